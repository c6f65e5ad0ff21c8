/*
 * Mirrors a native message view of one conversation as an ordered list of entries, each pairing a
 * message with its section time in milliseconds. The constructor opens the view, loads the initial
 * pairs and registers with the database for shutdown. Later changes come in through
 * onDatasetUpdate, which posts a task to the main looper; the task changes the list at the given
 * index and then notifies listeners. destroy releases the native view once and unregisters,
 * whether it is called directly, on database shutdown or from finalize.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps the messages of a conversation with their section times and informs listeners of changes.
 */
public class RcsConversationDataset implements RcsDatabase.ShutdownListener {
	private static final String DTAG = "RcsConversationDataset";

	/**
	 * Each index is a position in the list after the change has been applied.
	 */
	public interface IRcsConversationDataset {
		void onMessageUpdated(int index);
		void onMessageAdded(int index);
		void onMessageRemoved(int index);
	}

	private final class MessageEntry {
		final RcsMessage message;
		final long sectionTimeMs;

		private MessageEntry(RcsMessage message, long sectionTimeMs) {
			this.message = message;
			this.sectionTimeMs = sectionTimeMs;
		}
	}
	
	private RcsDatabase database;
	private long handler;
	private final Vector<IRcsConversationDataset> listeners = new Vector<IRcsConversationDataset>();

	private ArrayList<MessageEntry> messages = new ArrayList<MessageEntry>(0);

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Only queues a task, so the list itself is changed on the main thread.
	 */
	private void onDatasetUpdate(int type, int position, long messageDbId, long timeInSeconds) {
		new DatasetUpdateTask(type, position, messageDbId, timeInSeconds);
	}

	private final class DatasetUpdateTask implements Runnable {
		final int type;
		final int index;
		final long messageId;
		final long sectionTime;

		DatasetUpdateTask(final int type, final int index, final long messageId, final long sectionTime) {
			this.type = type;
			this.index = index;
			this.messageId = messageId;
			this.sectionTime = sectionTime;
			uiHandler.post(this);
		}

		public final void run() {
			// Type 1 adds, -1 removes and 0 updates; any other type leaves the list alone and
			// notifies no one. Seconds become milliseconds, so 60 is stored as 60000.
			if (type == 1) // added
				messages.add(index, new MessageEntry(new RcsMessage(messageId), sectionTime * 1000));
			else if (type == -1) // removed
				messages.remove(index);
			else if (type == 0) // updated: the section time may have changed
				messages.set(index, new MessageEntry(messages.get(index).message, sectionTime * 1000));

			// Inform listeners after update.
			for (IRcsConversationDataset listener : new ArrayList<IRcsConversationDataset>(listeners)) {
				try {
					// A listener that throws is ignored, so the rest still get the event; a copy
					// of the listeners is walked, so a listener may remove itself.
					if (type == 0) // updated
						listener.onMessageUpdated(index);
					else if (type == 1) // added
						listener.onMessageAdded(index);
					else if (type == -1) // removed
						listener.onMessageRemoved(index);
				} catch (Exception e) {
				}
			}
		}
	}

	private native long rcsCreateMessageView(long convHandle);
	private native void rcsDestroyMessageView(long handle);
	private native long [] rcsGetAllMessages(long handle);

	public RcsConversationDataset(RcsDatabase database, long convHandle) {
		this.database = database;

		handler = rcsCreateMessageView(convHandle);
		if (handler != 0) {
			// Entries come in pairs: message handle, section time in seconds.
			long [] entries = rcsGetAllMessages(handler);
			if (entries != null) {
				// Stopping at length - 1 skips an unpaired last element; five longs give two
				// messages.
				for (int i = 0; i < entries.length - 1; i += 2)
					messages.add(new MessageEntry(new RcsMessage(entries [i]), entries [i + 1] * 1000));
			}
			// Registered only when the view was created; with a zero handle the dataset stays
			// empty and unregistered.
			database.registerObject(this);
		}
	}
	
	/**
	 * Set a listener monitor message list changes.
	 * @param listener The listener to add.
	 */
	public void addListener(IRcsConversationDataset listener) {
		listeners.add(listener);
	}
	
	public void destroy() {
		if (handler != 0) {
			rcsDestroyMessageView(handler);
			database.unregisterObject(this);
			// Zeroing the handle makes later calls, such as a shutdown after an explicit destroy,
			// do nothing.
			handler = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Finalizers run on their own thread, which is registered before any native call.
		RcsEngine.registerThread();
		if (handler != 0) {
			destroy();
		}
	}

	public RcsMessage getById(long id) {
		for (MessageEntry entry : messages) {
			// Linear scan that returns the first match, or null if there is none.
			if (entry.message.dbId() == id)
				return entry.message;
		}

		return null;
	}

	public int getCount() {
		return messages.size();
	}

	public RcsMessage getItem(int index) {
		if (messages.isEmpty() || index >= messages.size() || index < 0) {
			return null;
		}

		return messages.get(index).message;
	}

	public boolean needHeader(int index) {
		if (messages.isEmpty() || index >= messages.size() || index < 0) {
			return false;
		}

		// A header starts the list and marks every change of section time; with times 60000, 60000
		// and 120000, indexes 0 and 2 need one.
		return (index == 0 || messages.get(index).sectionTimeMs != messages.get(index - 1).sectionTimeMs);
	}
	
	@Override
	public void onDatabaseShutdown() {
		destroy();
	}
	
	/**
	 * Removes a specific listener for the message list
	 * @param listener The listener to remove.
	 */
	public void removeListener(IRcsConversationDataset listener) {
		listeners.remove(listener);
	}

	public long sectionTimeMs(int index) {
		if (messages.isEmpty() || index >= messages.size() || index < 0) {
			// An index out of range gives 0 rather than throwing.
			return 0;
		}

		return messages.get(index).sectionTimeMs;
	}
}
