package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RcsConversation {
	private static final String DTAG = "RcsConversation";

	// Conversation update flags.
	public static final int RCS_CONVERSATION_UPDATE_SUBJECT = 1;
	public static final int RCS_CONVERSATION_UPDATE_CONVERSATION_ID = 2;
	public static final int RCS_CONVERSATION_UPDATE_CONTRIBUTION_ID = 4;
	public static final int RCS_CONVERSATION_UPDATE_CONFERENCE_URI = 8;
	public static final int RCS_CONVERSATION_UPDATE_BACKGROUND = 16;
	public static final int RCS_CONVERSATION_UPDATE_EDITOR_TEXT = 32;
	public static final int RCS_CONVERSATION_UPDATE_PARTICIPANTS = 64;
	public static final int RCS_CONVERSATION_UPDATE_STATE = 128;
	public static final int RCS_CONVERSATION_UPDATE_NEW_MESSAGES = 256;
	public static final int RCS_CONVERSATION_UPDATE_PARTICIPANT_JOIN = 512;
	public static final int RCS_CONVERSATION_UPDATE_PARTICIPANT_LEAVE = 1024;
	/**
	 * The highest bit, so this constant is negative as an int; test it with a mask rather than a
	 * comparison.
	 */
	public static final int RCS_CONVERSATION_DELETED = 0x80000000;

	public static final int FT_ERROR_NO_ERROR = 0;
	public static final int FT_ERROR_TOO_BIG = 1;
	public static final int FT_ERROR_NOT_FOUND = 2;
	public static final int FT_ERROR_GENERAL = 3;

	public enum ChatState {
		RCS_CHAT_STATE_ACTIVE,
		RCS_CHAT_STATE_REJECTED,
		RCS_CHAT_STATE_LEAVED,
		RCS_CHAT_STATE_ENDED,
		RCS_CHAT_STATE_NEED_ACCEPTANCE,
		RCS_CHAT_STATE_REINVITE_NEED_ACCEPTANCE
	}

	public interface IRcsConversation {
		void onConversationUpdate(int flags, String data);
	}
	
	public enum ParticipantState {
		UNDEFINED,
		OFFLINE,
		ONLINE,
		LEFT,
		PENDING
	}

	private long mConversationHandle;
	private RcsDatabase mDatabase;
	private final boolean mIsGroupChat;
	private ChatState mChatState;
	private final int mDatabaseId;
	private List<String> mParticipants = new ArrayList<String>();
	private List<IRcsConversation> mListeners = new ArrayList<IRcsConversation>();
	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Maps engine file transfer results to FT_ERROR_ codes; -1 and -103 mean too big, -101 not
	 * found, -2 and -102 general, and any other value falls back to general.
	 */
	private int convertFileTransferErrorCode(int rcsValue) {
		switch (rcsValue) {
			case 0:
				return FT_ERROR_NO_ERROR;
			case -103:
			case -1:
				return FT_ERROR_TOO_BIG;
			case -101:
				return FT_ERROR_NOT_FOUND;
			case -102:
			case -2:
				return FT_ERROR_GENERAL;
			default:
				return FT_ERROR_GENERAL;
		}
	}
	
	/**
	 * Engine states 0 to 3 map to OFFLINE, ONLINE, LEFT and PENDING; any other value gives
	 * UNDEFINED.
	 */
	private ParticipantState convertParticipantState(int rcsParticipantState) {
		switch (rcsParticipantState) {
			case 0 :
				return ParticipantState.OFFLINE;
			case 1:
				return ParticipantState.ONLINE;
			case 2:
				return ParticipantState.LEFT;
			case 3:
				return ParticipantState.PENDING;
			default:
				return ParticipantState.UNDEFINED;
		}
	}

	/**
	 * Called from native code on an engine thread; the constructor of the task posts it to the
	 * main looper, so listeners and state updates always run on the UI thread.
	 */
	private void onConversationUpdate(int flags, String data) {
		new ConversationUpdateTask(flags, data);
	}

	// Delivers a conversation update to the listeners on the UI thread.
	private final class ConversationUpdateTask implements Runnable {		
		final int flags;
		final String data;
		
		ConversationUpdateTask(final int flags, final String data) {
			this.flags = flags;
			this.data = data;
			mUiHandler.post(this);
		}
		
		public final void run() {
			// State and participants are refreshed before listeners run, so a listener sees the
			// new values when it reads them.
			if ((flags & RCS_CONVERSATION_UPDATE_STATE) != 0)
				mChatState = ChatState.values() [rcsChatState(mConversationHandle)];
			
			if ((flags & RCS_CONVERSATION_UPDATE_PARTICIPANTS) != 0)
				updateParticipants();
			
			// An exception thrown by one listener is swallowed so the others still get the update; a
			// copy is walked, so a listener may remove itself.
			for (IRcsConversation listener : new ArrayList<IRcsConversation>(mListeners)) {
				try {
					listener.onConversationUpdate(flags, data);
				} catch (Exception e) {
				}
			}
		}
	}
	
	RcsConversation(RcsDatabase database, long convHandle) {
		mDatabase = database;
		mConversationHandle = convHandle;
				
		mIsGroupChat = rcsIsGroupChat(convHandle);
		// The group flag and database id are read once and never refreshed; the chat state is
		// refreshed only on a state update flag.
		mChatState = ChatState.values()[rcsChatState(convHandle)];
		mDatabaseId = rcsGetDatabaseId(mConversationHandle);
		updateParticipants();
	}

	private native boolean rcsAccept(long convHandle);
	private native boolean rcsAddParticipants(long convHandle, String[] participants);
	private native int rcsChatState(long convHandle);
	private native void rcsDelete(long convHandle);
	private native void rcsDeleteAllMessages(long convHandle);
	private native int rcsGetParticipantsCount(long convHandle);
	private native String [] rcsGetParticipants(long convHandle);
	private native String rcsGetParticipantMsisdn(long convHandle, int participantIndex);
	private native int rcsGetParticipantState(long convHandle, String msisdn);
	private native int rcsGetDatabaseId(long convHandle);
	private native String rcsGetSubject(long convHandle);
	private native boolean rcsIsComposing(long convHandle, int participantIndex);
	private native boolean rcsIsGroupChat(long convHandle);
	private native long rcsLastMessage(long convHandle);
	private native boolean rcsLeave(long convHandle);
	private native boolean rcsReject(long convHandle);
	private native void rcsRemoveCallback(long convHandle);
	private native int rcsSendFile(long convHandle, String filepath, String filename);
	private native int rcsSendFileConfirmed(long convHandle, String filepath, String filename);
	private native int rcsSendLocation(long convHandle, String address, double longitude, double latitude, double elevation);
	private native void rcsSetCallback(long convHandle);
	private native int rcsSendTextMessage(long convHandle, String message);
	private native void rcsSetSubject(long convHandle, String subject);
	private native int rcsUnreadMessages(long convHandle);
	
	/**
	 * Updates the participant list.
	 */
	private void updateParticipants() {
		// After destroy() the list is left as it was and not refreshed.
		if (mDatabase != null) {
			mParticipants.clear();
			String[] participants = rcsGetParticipants(mConversationHandle);
			// Arrays.asList throws on a null array, so the engine must return an empty array when
			// there are no participants.
			mParticipants.addAll(Arrays.asList(participants));
		}
	}	

	/**
	 * Accepts the conversation.
	 * @return true if OK.
	 */
	public boolean accept() {
		if (mDatabase == null)
			return false;

		return rcsAccept(mConversationHandle);
	}

	/**
	 * Set a listener monitor conversation changes.
	 * @param listener The listener to add.
	 */
	public void addListener(IRcsConversation listener) {
		if (mDatabase != null) {
			// The native callback is registered only for the first listener, so one registration
			// serves all of them.
			if (mListeners.isEmpty())
				rcsSetCallback(mConversationHandle);
			mListeners.add(listener);
		}
	}

	/**
	 * For group chats, adds participants to the conversation.
	 * @param participants List of participants to add.
	 * @return true if OK.
	 */
	public boolean addParticipants(String [] participants) {
		assert(mIsGroupChat);
		if (mDatabase == null)
			return false;

		return rcsAddParticipants(mConversationHandle, participants);
	}
	
	/**
	 * Creates and initializes dataset for this conversation. 
	 * @return The conversation dataset.
	 */
	public RcsConversationDataset createDataset() {
		if (mDatabase == null)
			return null;
		
		return new RcsConversationDataset(mDatabase, mConversationHandle);
	}

	/**
	 * Deletes the conversation from the database.
	 * @return true if OK.
	 */
	public boolean delete() {
		if (mDatabase == null)
			return false;

		rcsDelete(mConversationHandle);
		return true;
	}

	/**
	 * Deletes all messages from this conversation.
	 */
	public void deleteAllMessages() {
		if (mDatabase != null)
			rcsDeleteAllMessages(mConversationHandle);
	}

	/**
	 * Called on database shutdown; clearing mDatabase makes every public call afterwards return
	 * its failure value without touching the native handle.
	 */
	void destroy() {
		if (mDatabase != null) {
			mListeners.clear();
			rcsRemoveCallback(mConversationHandle);
			mDatabase = null;
		}
	}
	
	/**
	 * Gets the chat state in this conversation.
	 * @return The chat state.
	 */
	public ChatState getChatState() {
		return mChatState;
	}
	
	/**
	 * Returns the unique database id for the conversation.
	 * @return Conversation database id.
	 */
	public int getDatabaseId() {
		return mDatabaseId;
	}

	long getHandler() {
		return mConversationHandle;
	}

	/**
	 * Gets the last message in the conversation.
	 * @return The last message in the conversation, or null if there is none.
	 */
	public RcsMessage getLastMessage() {
		if (mDatabase == null)
			return null;

		long messageHandle = rcsLastMessage(mConversationHandle);
		return messageHandle != 0 ? new RcsMessage(messageHandle) : null;
	}

	/**
	 * Get message by database id.
	 * @param databaseId Database id to search for.
	 * @return The found message, null otherwise.
	 */
	public RcsMessage getMessageByDbId(long databaseId) {
		if (mDatabase == null)
			return null;
		return RcsMessage.messageInConversation(mConversationHandle, databaseId);
	}

	/**
	 * Gets the participant id of the conversation, for specific index.
	 * @param index Participant index.
	 * @return The participant id for the given index.
	 */
	public String getParticipant(int index) {
		// Reads the cached list; an index outside it throws IndexOutOfBoundsException.
		return mParticipants.get(index);
	}

	/**
	 * Gets the participant state of the given participant. Only group chats report a state.
	 * @param msisdn Participant to get the state for.
	 * @return The participant state of the given participant.
	 */
	public ParticipantState getParticipantState(String msisdn) {
		// One-to-one chats and destroyed conversations always report UNDEFINED.
		if (mDatabase == null)
			return ParticipantState.UNDEFINED;

		if (!isGroupChat())
			return ParticipantState.UNDEFINED;

		return convertParticipantState(rcsGetParticipantState(mConversationHandle, msisdn));
	}

	/**
	 * Gets the participants of the conversation.
	 * @return The participant list.
	 */
	public List<String> getParticipants() {
		// The live internal list is returned, and it changes on the UI thread when participants
		// update.
		return mParticipants;
	}

	/**
	 * Returns the first participant of the conversation.
	 * @return The remote partner.
	 */
	public String getRemote() {
		isGroupChat();
		// Throws IndexOutOfBoundsException when the participant list is empty.
		return getParticipant(0);
	}

	/**
	 * For group conversations, gets the conversation subject.
	 * @return The conversation subject.
	 */
	public String getSubject() {
		if (mDatabase == null)
			return null;
		
		return rcsGetSubject(mConversationHandle);
	}

	/**
	 * Gets a list of participants that are currently writing a message.
	 * @return Participants currently writing a message.
	 */
	public List<String> getTypingParticipants() {
		List<String> result = new ArrayList<String>();
		if (mDatabase != null) {
			// Typing state is read from the engine by index, not from the cached participant list.
			int participantCount = rcsGetParticipantsCount(mConversationHandle);
			for (int i = 0; i < participantCount; ++i) {
				if (rcsIsComposing(mConversationHandle, i))
					result.add(rcsGetParticipantMsisdn(mConversationHandle, i));
			}
		}

		return result;
	}

	/**
	 * Checks the conversation unread message count.
	 * @return The conversation unread message count.
	 */
	public int getUnreadMessageCount() {
		return (mDatabase != null ? rcsUnreadMessages(mConversationHandle) : 0);
	}

	/**
	 * Returns if the chat is group chat. I.e. not one-to-one chat.
	 * @return If the conversation is a group chat.
	 */
	public boolean isGroupChat() {
		return mIsGroupChat;
	}

	/**
	 * Leaves the conversation.
	 * @return true if OK.
	 */
	public boolean leave() {
		if (mDatabase == null)
			return false;

		return rcsLeave(mConversationHandle);
	}

	/**
	 * Rejects the conversation.
	 * @return true if OK.
	 */
	public boolean reject() {
		if (mDatabase == null)
			return false;

		return rcsReject(mConversationHandle);
	}

	/**
	 * Removes a specific listener for this conversation
	 * @param listener The listener to remove.
	 */
	public void removeListener(IRcsConversation listener) {
		if (mDatabase != null) {
			mListeners.remove(listener);
			// The native callback is removed once the last listener is gone; later addListener
			// registers it again.
			if (mListeners.isEmpty())
				rcsRemoveCallback(mConversationHandle);
		}
	}

	/**
	 * Sends the given file, with given file name to the recipient of this conversation.
	 * @param filepath Path to the file to send.
	 * @param filename File name to use as the attachment content.
	 * @return One of FT_ERROR_ error codes.
	 */
	public int sendFile(String filepath, String filename) {
		if (mDatabase == null)
			return FT_ERROR_GENERAL;

		return convertFileTransferErrorCode(rcsSendFile(mConversationHandle, filepath, filename));
	}

	/**
	 * Sends the given file with confirmation.
	 * @param filepath Path to the file to send.
	 * @param filename File name to use as the attachment content.
	 * @return One of FT_ERROR_ error codes.
	 */
	public int sendFileConfirmed(String filepath, String filename) {
		if (mDatabase == null)
			return FT_ERROR_GENERAL;

		return convertFileTransferErrorCode(rcsSendFileConfirmed(mConversationHandle, filepath, filename));
	}

	/**
	 * Send location to the remote.
	 * @param address Location address.
	 * @param longitude Location longitude.
	 * @param latitude Location latitude.
	 * @param altitude Location altitude.
	 * @return true if OK.
	 */
	public boolean sendLocation(String address, double longitude, double latitude, double altitude) {
		if (mDatabase == null)
			return false;

		// The engine returns 0 on success.
		return rcsSendLocation(mConversationHandle, address, longitude, latitude, altitude) == 0;
	}

	/**
	 * Sends the given text message to the recipient of this conversation. Success does not indicate that the
	 * actual message delivery would have been successful.
	 * @param text Text message to send.
	 * @return true if OK.
	 */
	public boolean sendMessage(String text) {
		if (mDatabase == null)
			return false;

		int id = rcsSendTextMessage(mConversationHandle, text);
		// The engine returns a negative value on failure and a message id of zero or more on
		// success.
		return id >= 0;
	}

	/**
	 * Sets the conversation subject.
	 * @param subject Subject for the group chat.
	 */
	public void setSubject(String subject) {
		if (mDatabase != null)
			rcsSetSubject(mConversationHandle, subject);
	}
}
