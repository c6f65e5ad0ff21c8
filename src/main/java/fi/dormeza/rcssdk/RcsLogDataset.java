/*
 * Mirrors a native log view as an in-memory list of entries and notifies listeners when that list
 * changes. The constructor creates the native view, registers with the database for shutdown, and
 * loads flat records of five longs each. onDatasetUpdate posts a DatasetUpdateTask to the main
 * looper, so the list is changed and listeners are told on the UI thread. Entries build their
 * conversation, date and last message lazily and drop those cached objects when a refetch changes
 * the underlying id or time. destroy releases the native view at most once and is reached from
 * database shutdown or finalization.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class RcsLogDataset implements RcsDatabase.ShutdownListener {
	
	public interface IRcsLogDataset {
		
		public void onEntryAdded(int idx);
		public void onEntryRemoved(int idx);
		public void onEntryUpdated(int idx);
		
	}

    // DEBUG stuff
    private final static String DTAG = "RcsLogDataset";
	
	/**
	 * Holds raw ids and the epoch time and builds the related objects only on first request;
	 * fetchEntry clears a cached object only when its source value changed, so an unchanged entry
	 * keeps its objects across refetches.
	 */
	public class RcsLogEntry {
		
		private RcsMessage lastMessage = null;
		private Date date = null;
		private RcsConversation conversation = null;
		private int unreadMessagesCount = 0;
		
		private long epochDate = 0;
        private int conversationId = -1;
		private long lastMessageId = -1;
		
		private final RcsDatabase database;
		private final int logId;
		
		/**
		 * Fetches its fields from the native side at once; if that fetch returns null, the
		 * defaults stay (conversation and last message ids -1, epoch 0).
		 */
		RcsLogEntry(RcsDatabase database, int logId) {
			this.database = database;
			this.logId = logId;
			fetchEntry(logId);
		}
			
		RcsLogEntry(RcsDatabase database, int logId, int conversationId, long lastMessageId, long epochDate, int unreadMessageCounter) {
			this.database = database;
			this.logId = logId;
            this.conversationId = conversationId;
			this.lastMessageId = lastMessageId;
			this.epochDate = epochDate;
			this.unreadMessagesCount = unreadMessageCounter;
		}
		
		void fetch() {
			fetchEntry(logId);
		}

		/**
		 * The native array holds epoch seconds, conversation id, last message id and unread count
		 * in that order; a null result leaves the entry unchanged.
		 */
		private void fetchEntry(int id) {
			long[] entry = rcsFetchLogEntry(database.getHandler(), id);

			if (entry != null) {
				long newEpochDate = entry[0];
                int newConversationId = (int)entry[1];
                long newLastMessageId = entry[2];
				int newUnreadMessageCount = (int) entry[3];

                if (conversationId != newConversationId) {
                    conversationId = newConversationId;
                    conversation = null;
                }
				
				if (lastMessageId != newLastMessageId) {
                    lastMessageId = newLastMessageId;
					lastMessage = null;
				}
				
				if (epochDate != newEpochDate) {
					epochDate = newEpochDate;
					date = null;
				}
				
				unreadMessagesCount = newUnreadMessageCount;
			}
		}
		
		public RcsConversation getConversation() {
			if (conversation == null) {
				conversation = database.getConversationWithDatabaseId(conversationId );
			}
			return conversation;
		}

		public Date getDate() {
			if (date == null) {
				// epochDate is in seconds, so it is scaled to milliseconds for Date: 1500000000
				// becomes 1500000000000.
				date = new Date(epochDate * 1000);
			}
			return date;
		}
		
		public RcsMessage getLastMessage() {
			if (lastMessage == null) {
                // A null result is not cached, so the next call repeats the lookup.
                lastMessage = RcsMessage.messageInDatabase(database.getHandler(), lastMessageId);
			}
			return lastMessage;
		}
		
		public int getUnreadMessagesCount() {
			return unreadMessagesCount;
		}
		
	}
	
	/**
	 * A Vector, and run iterates over a copy, so a listener may add or remove listeners while
	 * being notified.
	 */
	private final Vector<IRcsLogDataset> listeners = new Vector<IRcsLogDataset>();
	
    private final ArrayList<RcsLogEntry> entries;
    private final RcsDatabase database;
    private long handler = 0;
	
    /**
     * All list changes run on the main thread; item and itemCount read the same list without
     * locking.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
	
	private final class DatasetUpdateTask implements Runnable {

		final int change;
		final int idx;
		final int logId;
		
		DatasetUpdateTask(int change, int idx, int logId) {
			this.change = change;
			this.idx = idx;
			this.logId = logId;
			
			// Creating the task is enough to schedule it; callers keep no reference.
			uiHandler.post(this);
		}
		
		// change: 0 = entry updated, 1 = entry added, -1 = entry removed
		@Override
		public final void run() {
			// The change is applied once, whatever the number of listeners, and then each listener
			// is told; an exception from the change leaves the listeners untold, and one from a
			// listener is swallowed.
			try {
				switch (change) {
				case 0:
					entries.get(idx).fetch();
					break;
				case 1:
					// The new entry fetches its data from the native side immediately, on the main
					// thread.
					entries.add(idx, new RcsLogEntry(database, logId));
					break;
				case -1:
					entries.remove(idx);
					break;
				}
			} catch (Exception ex) {
				return;
			}
			for (IRcsLogDataset l : new ArrayList<IRcsLogDataset>(RcsLogDataset.this.listeners)) {
				try {
					switch (change) {
					case 0:
						l.onEntryUpdated(idx);
						break;
					case 1:
						l.onEntryAdded(idx);
						break;
					case -1:
						l.onEntryRemoved(idx);
						break;
					}
				} catch (Exception ex) {
					
				}
			}
		}
	};
		
    public void addListener(IRcsLogDataset listener) {
	    listeners.add(listener);
    }
	
    private void onDatasetUpdate(int change, int idx, int logId) {
	    new DatasetUpdateTask(change, idx, logId);
    }
	
	public void destroy() {
		// The zero check makes repeated calls do nothing, so shutdown and finalize may both call
		// it.
		if (handler != 0) {
			database.unregisterObject(this);
			rcsLogViewDestroy(database.getHandler(), handler);
			handler = 0;
		}
	}
	
	protected void finalize() throws Throwable {
	    super.finalize();
	    if (handler != 0) {
	    	// finalize runs on the finalizer thread, which has to be registered with the engine
	    	// before destroy makes native calls.
	    	RcsEngine.registerThread();
	    	destroy();
	    }
	}
	
    private native long rcsLogViewCreate(long database);
    private native void rcsLogViewDestroy(long database, long handler);
    private native long[] rcsLoadData(long handler);
	private native long[] rcsFetchLogEntry(long database, int index);
	
    RcsLogDataset(RcsDatabase database) {
		this.database = database;
		
		// A zero handler means creation failed: the dataset stays empty, is not registered for
		// shutdown, and destroy does nothing.
		handler = rcsLogViewCreate(this.database.getHandler());
		
		entries = new ArrayList<RcsLogEntry>(0);
		
		if (handler != 0) {
			this.database.registerObject(this);
			
			long[] data = rcsLoadData(handler);
			
			// Each record is five longs: log id, epoch seconds, conversation id, last message id,
			// unread count; a 10-long array gives 2 entries, and leftover longs that don't fill a
			// record are dropped by the integer division.
			int nbr = data.length / 5;
			
			for (int i = 0; i < nbr; i++) {
				// The first value of each record becomes the entry's logId, which later refetches
				// use.
				int idx = (int)data[(i * 5) + 0];
				long epochDate = data[(i * 5) + 1];
				int conversationId = (int)data[(i * 5) + 2];
				long lastMessageId = data[(i * 5) + 3];
				int unreadMessageCount = (int)data[(i * 5) + 4];
				entries.add(new RcsLogEntry(this.database, idx, conversationId, lastMessageId, epochDate, unreadMessageCount));
			}
		}
		
	}

	public int itemCount() {
		return entries.size();
	}

	public RcsLogEntry item(int index) {
		return entries.get(index);
	}

	@Override
	public void onDatabaseShutdown() {
		destroy();
	}
	
	public void removeListener(IRcsLogDataset listener) {
	    listeners.remove(listener);
	}
	
}
