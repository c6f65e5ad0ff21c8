package enginestub;

import fi.dormeza.rcssdk.RcsLogDataset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native conversation log view: one entry per conversation of the database, the
 * most recently active first; the log id is the conversation's id.
 */
@Implements(RcsLogDataset.class)
public class ShadowRcsLogDataset {
    @RealObject
    private RcsLogDataset realDataset;

    @Implementation
    protected long rcsLogViewCreate(long database) {
        synchronized (Messaging.class) {
            if (!Messaging.databases.containsKey(database)) {
                return 0;
            }
            Messaging.View view = new Messaging.View(realDataset, Messaging.storeOfDatabase(database), null);
            Messaging.views.put(view.handle, view);
            return view.handle;
        }
    }

    @Implementation
    protected void rcsLogViewDestroy(long database, long handler) {
        synchronized (Messaging.class) {
            Messaging.views.remove(handler);
        }
    }

    /** Five longs per entry: log id, time, conversation id, last message id, unread count. */
    @Implementation
    protected long[] rcsLoadData(long handler) {
        synchronized (Messaging.class) {
            Messaging.View view = Messaging.views.get(handler);
            if (view == null) {
                return new long[0];
            }
            long[] data = new long[view.shown.size() * 5];
            for (int i = 0; i < view.shown.size(); i++) {
                data[i * 5] = view.shown.get(i);
                System.arraycopy(Messaging.byDbId(view.store, view.shown.get(i).intValue()).entry(), 0, data, i * 5 + 1, 4);
            }
            return data;
        }
    }

    /** Time, conversation id, last message id, unread count; null for a log id no longer there. */
    @Implementation
    protected long[] rcsFetchLogEntry(long database, int index) {
        synchronized (Messaging.class) {
            Messaging.Conv c = Messaging.byDbId(Messaging.storeOfDatabase(database), index);
            return c != null ? c.entry() : null;
        }
    }
}
