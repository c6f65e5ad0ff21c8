package enginestub;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsMessage.MessageType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native conversation calls over the records of Messaging. A conversation that
 * registered its callback hears of new messages and of its deletion.
 */
@Implements(RcsConversation.class)
public class ShadowRcsConversation {
    @RealObject
    private RcsConversation realConversation;

    private static Messaging.Conv conv(long handle) {
        synchronized (Messaging.class) {
            return Messaging.conversations.get(handle);
        }
    }

    @Implementation
    protected boolean rcsIsGroupChat(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c != null && c.group;
    }

    /** Every conversation here is active (ChatState 0). */
    @Implementation
    protected int rcsChatState(long convHandle) {
        return RcsConversation.ChatState.RCS_CHAT_STATE_ACTIVE.ordinal();
    }

    @Implementation
    protected int rcsGetDatabaseId(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c != null ? c.dbId : -1;
    }

    @Implementation
    protected String[] rcsGetParticipants(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c != null ? c.participants.clone() : new String[0];
    }

    @Implementation
    protected String rcsGetSubject(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c != null ? c.subject : null;
    }

    @Implementation
    protected int rcsUnreadMessages(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c != null ? c.unread() : 0;
    }

    @Implementation
    protected long rcsLastMessage(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        return c == null || c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).handle;
    }

    @Implementation
    protected void rcsSetCallback(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        if (c != null) {
            c.listeners.add(realConversation);
        }
    }

    @Implementation
    protected void rcsRemoveCallback(long convHandle) {
        Messaging.Conv c = conv(convHandle);
        if (c != null) {
            c.listeners.remove(realConversation);
        }
    }

    @Implementation
    protected void rcsDelete(long convHandle) {
        synchronized (Messaging.class) {
            Messaging.Conv c = Messaging.conversations.remove(convHandle);
            if (c != null) {
                c.store.conversations.remove(c);
                c.messages.clear();
                Messaging.changed(c, RcsConversation.RCS_CONVERSATION_DELETED);
            }
        }
    }

    @Implementation
    protected void rcsDeleteAllMessages(long convHandle) {
        synchronized (Messaging.class) {
            Messaging.Conv c = conv(convHandle);
            if (c != null) {
                c.messages.clear();
                Messaging.changed(c, 0);
            }
        }
    }

    /** The message's id, or -1 for an unknown conversation. */
    @Implementation
    protected int rcsSendTextMessage(long convHandle, String message) {
        synchronized (Messaging.class) {
            Messaging.Conv c = conv(convHandle);
            if (c == null || message == null) {
                return -1;
            }
            return (int) Messaging.send(c, new Messaging.Msg(c, MessageType.RCS_MESSAGE_TYPE_TEXT, true,
                    NativeEngine.ownNumber(c.store), message));
        }
    }
}
