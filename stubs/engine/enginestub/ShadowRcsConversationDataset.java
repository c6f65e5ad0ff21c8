package enginestub;

import fi.dormeza.rcssdk.RcsConversationDataset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for the native message view of one conversation, oldest message first. */
@Implements(RcsConversationDataset.class)
public class ShadowRcsConversationDataset {
    @RealObject
    private RcsConversationDataset realDataset;

    @Implementation
    protected long rcsCreateMessageView(long convHandle) {
        synchronized (Messaging.class) {
            Messaging.Conv c = Messaging.conversations.get(convHandle);
            if (c == null) {
                return 0;
            }
            Messaging.View view = new Messaging.View(realDataset, c.store, c);
            Messaging.views.put(view.handle, view);
            return view.handle;
        }
    }

    @Implementation
    protected void rcsDestroyMessageView(long handle) {
        synchronized (Messaging.class) {
            Messaging.views.remove(handle);
        }
    }

    /** Pairs of message handle and the start of its day (seconds). */
    @Implementation
    protected long[] rcsGetAllMessages(long handle) {
        synchronized (Messaging.class) {
            Messaging.View view = Messaging.views.get(handle);
            if (view == null) {
                return new long[0];
            }
            long[] pairs = new long[view.shown.size() * 2];
            for (int i = 0; i < view.shown.size(); i++) {
                pairs[i * 2] = view.shown.get(i);
                pairs[i * 2 + 1] = Messaging.dayStart(Messaging.messages.get(view.shown.get(i)).time);
            }
            return pairs;
        }
    }
}
