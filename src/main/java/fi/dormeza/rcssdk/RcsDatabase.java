package fi.dormeza.rcssdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Used to fetch conversations and keep them in memory. Cleared when the database is shut down.
 */
public class RcsDatabase {
	private static final String DTAG = "RcsDatabase";

	private long mDatabase;
	/**
	 * Conversations are cached by native handle, so the same handle always yields the same
	 * RcsConversation object while the database is open.
	 */
	private final HashMap<Long, RcsConversation> conversations = new HashMap<Long, RcsConversation>();
	/**
	 * Held weakly, so that a dataset its caller drops without destroy() can still be finalized and
	 * release its native view; finalizers unregister from their own thread.
	 */
	private final Set<ShutdownListener> objects = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ShutdownListener, Boolean>()));

	private native long rcsConversationByDbId(long database, int dbid);
	private native long rcsGetOneToOneConversation(long database, String contact);
	private native long rcsNewGroupConversation(long database, String [] contacts, String subject);
	private native long rcsUseragentDatabase(long uaHandle);
	private native long rcsFindOneToOneConversation(long database, String contact);

	RcsDatabase(RcsUseragent useragent) {
		mDatabase = rcsUseragentDatabase(useragent.getHandler());
	}

	/**
	 * Looks for a one to one conversation between the local user and the given remote.
	 * @param remote Remote to look conversation for.
	 * @return The conversation between the remote, if it exist.
	 */
	public RcsConversation findOneToOneConversation(String remote) {
		return (mDatabase != 0 ? getConversationWithHandler(rcsFindOneToOneConversation(mDatabase, remote)) : null);
	}

	/**
	 * Get a conversation by the unique database id.
	 * @param databaseId Database id of the conversation.
	 * @return The conversation with the given id, if it exists, otherwise null.
	 */
	public RcsConversation getConversationWithDatabaseId(int databaseId) {
		// An id of -1 is treated as no conversation and returns null without asking the engine.
		if (mDatabase == 0 || databaseId == -1)
			return null;
		
		return getConversationWithHandler(rcsConversationByDbId(mDatabase, databaseId));
	}
	
	RcsConversation getConversationWithHandler(long handler) {
		// A zero handle from any native lookup returns null, so a failed lookup never creates a
		// conversation.
		if (mDatabase == 0 || handler == 0)
			return null;
		
		RcsConversation conversation = conversations.get(handler);
		if (conversation == null) {
			conversation = new RcsConversation(this, handler);
			conversations.put(handler, conversation);
		}
		return conversation;
	}
	
	long getHandler() {
		return mDatabase;
	}
	
	/**
	 * Gets the log dataset.
	 * @return The created log dataset.
	 */
	public RcsLogDataset getLogDataset() {
		return (mDatabase == 0 ? null : new RcsLogDataset(this));
	}

	/**
	 * Gets the message by its database id.
	 * @param dbId The database id of the message.
	 * @return The message in the database that matched to the given database id.
	 */
	public RcsMessage getMessageWithDbId(long dbId) {
		return (mDatabase == 0 ? null : RcsMessage.messageInDatabase(mDatabase, dbId));
	}
	
	public RcsConversation getOneToOneConversation(String contact) {
		if (mDatabase == 0) {
			return null;
		}
		return getConversationWithHandler(rcsGetOneToOneConversation(mDatabase, contact));
		
	}	

	/**
	 * Create a new group chat for the selected participants.
	 * @param participants Group chat participants.
	 * @param subject Group chat subject.
	 * @return The created group chat conversation.
	 */
	public RcsConversation newGroupConversation(String [] participants, String subject) {
		return (mDatabase == 0 ? null : getConversationWithHandler(rcsNewGroupConversation(mDatabase, participants, subject)));
	}

	/**
	 * Register an object that wants to be notified when the database shuts down.
	 */
	void registerObject(ShutdownListener listener) {
		objects.add(listener);
	}
	
	/**
	 * Notifies the registered objects, destroys the known conversations and invalidates the database handle.
	 */
	void shutdown() {
		// Listeners are notified first and conversations destroyed after; the handle is cleared
		// last so every public method then returns null. The cache is kept after shutdown.
		for (ShutdownListener obj : objects.toArray(new ShutdownListener[0]))
			obj.onDatabaseShutdown();
		
		for (RcsConversation conversation : conversations.values())
			conversation.destroy();
		mDatabase = 0;
	}
	
	/**
	 * Unregister a given object that wants to be notified when the database shuts down.
	 */
	void unregisterObject(ShutdownListener listener) {
		objects.remove(listener);
	}
	
	/**
	 * Implemented by objects holding native resources tied to the database, which they must
	 * release on shutdown.
	 */
	interface ShutdownListener {
		public void onDatabaseShutdown();
	}
}
