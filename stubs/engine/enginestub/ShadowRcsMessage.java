package enginestub;

import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsMessage.MessageSendingState;
import fi.dormeza.rcssdk.RcsMessage.MessageTransferState;
import fi.dormeza.rcssdk.RcsMessage.MessageType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native message calls over the records of Messaging. A message's handle stays
 * valid after the message is deleted; it is then found in no conversation.
 */
@Implements(RcsMessage.class)
public class ShadowRcsMessage {
    /** What an unknown handle reads: a message in no conversation's list. */
    private static final Messaging.Msg NONE = new Messaging.Msg(
            new Messaging.Conv(new NativeEngine.Store(), false, null, null), MessageType.RCS_MESSAGE_TYPE_TEXT, false, null, null);

    private static Messaging.Msg msg(long handle) {
        synchronized (Messaging.class) {
            return Messaging.messages.getOrDefault(handle, NONE);
        }
    }

    private static long handle(Messaging.Msg m) {
        return m != null ? m.handle : 0;
    }

    @Implementation
    protected static long rcsFindMsgInConversation(long handler, long dbId) {
        synchronized (Messaging.class) {
            return handle(Messaging.find(Messaging.conversations.get(handler), dbId));
        }
    }

    @Implementation
    protected static long rcsFindMsgInDb(long handler, long dbId) {
        synchronized (Messaging.class) {
            for (Messaging.Conv c : Messaging.storeOfDatabase(handler).conversations) {
                if (Messaging.find(c, dbId) != null) {
                    return Messaging.find(c, dbId).handle;
                }
            }
            return 0;
        }
    }

    @Implementation
    protected long rcsGetDbId(long handler) {
        return msg(handler).dbId;
    }

    @Implementation
    protected int rcsGetType(long handler) {
        return msg(handler).type.ordinal();
    }

    @Implementation
    protected boolean rcsIsOwn(long handler) {
        return msg(handler).own;
    }

    @Implementation
    protected String rcsGetSender(long handler) {
        return msg(handler).sender;
    }

    @Implementation
    protected String rcsGetBody(long handler) {
        return msg(handler).body;
    }

    @Implementation
    protected long rcsGetTime(long handler) {
        return msg(handler).time;
    }

    @Implementation
    protected boolean rcsIsUnread(long handler) {
        return msg(handler).unread;
    }

    @Implementation
    protected int rcsGetSendingState(long handler) {
        return msg(handler).sending.ordinal();
    }

    @Implementation
    protected int rcsGetChatEventType(long handler) {
        return msg(handler).chatEvent;
    }

    @Implementation
    protected String rcsGetFilename(long handler) {
        return msg(handler).fileName;
    }

    @Implementation
    protected int rcsGetFileType(long handler) {
        return msg(handler).fileType.ordinal();
    }

    @Implementation
    protected long rcsFileSize(long handler) {
        byte[] content = msg(handler).content;
        return content != null ? content.length : 0;
    }

    @Implementation
    protected int rcsGetTransferState(long handler) {
        return msg(handler).transfer.ordinal();
    }

    /** The remote party is told nothing; the unread mark goes. */
    @Implementation
    protected void rcsSetDisplayed(long handler) {
        synchronized (Messaging.class) {
            Messaging.Msg m = msg(handler);
            if (m.unread) {
                m.unread = false;
                Messaging.changed(m.conv, 0);
            }
        }
    }

    @Implementation
    protected int rcsDelete(long handler) {
        synchronized (Messaging.class) {
            Messaging.Msg m = msg(handler);
            if (!m.conv.messages.remove(m)) {
                return -1;
            }
            Messaging.changed(m.conv, 0);
            return 0;
        }
    }

    /** Only a failed own text is sent again. */
    @Implementation
    protected int rcsResend(long handler) {
        synchronized (Messaging.class) {
            Messaging.Msg m = msg(handler);
            if (!m.own || m.type != MessageType.RCS_MESSAGE_TYPE_TEXT || m.sending != MessageSendingState.RCS_MESSAGE_STATE_FAILED
                    || !m.conv.messages.contains(m)) {
                return -1;
            }
            return (int) Messaging.send(m.conv, m);
        }
    }

    /** A text goes into the target conversation as a new own message, sent by the same rules. */
    @Implementation
    protected int rcsForward(long handler, long conversationHandler) {
        synchronized (Messaging.class) {
            Messaging.Msg m = msg(handler);
            Messaging.Conv target = Messaging.conversations.get(conversationHandler);
            if (target == null || m.type != MessageType.RCS_MESSAGE_TYPE_TEXT || m.body == null) {
                return -1;
            }
            return (int) Messaging.send(target, new Messaging.Msg(target, m.type, true,
                    NativeEngine.ownNumber(target.store), m.body));
        }
    }

    @Implementation
    protected int rcsFtAccept(long handler) {
        return Messaging.accept(msg(handler));
    }

    /** A failed, rejected or cancelled download is fetched again. */
    @Implementation
    protected int rcsFtReload(long handler) {
        synchronized (Messaging.class) {
            Messaging.Msg m = msg(handler);
            return m.transfer == MessageTransferState.RCS_FT_STATE_NEED_ACCEPTANCE ? -1 : Messaging.accept(m);
        }
    }
}
