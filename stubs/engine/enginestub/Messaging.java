package enginestub;

import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsMessage.MessageFileType;
import fi.dormeza.rcssdk.RcsMessage.MessageSendingState;
import fi.dormeza.rcssdk.RcsMessage.MessageTransferState;
import fi.dormeza.rcssdk.RcsMessage.MessageType;
import fi.dormeza.rcssdk.RcsUseragentSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the native engine's stand-in: the message database of each working directory (its
 * conversations and messages), the views on it (the conversation log, one conversation's
 * messages) and the rules of sending and file transfer. After each change every view of the
 * changed records is brought in step with its dataset's onDatasetUpdate, and registered
 * conversations hear of new messages and deletion through onConversationUpdate.
 */
final class Messaging {
    /** Milliseconds before the network answers a message the useragent sends. */
    static final long ROUND_TRIP_MS = 1000;

    static final Map<Long, Useragent> databases = new HashMap<>();
    static final Map<Long, Conv> conversations = new HashMap<>();
    static final Map<Long, Msg> messages = new HashMap<>();
    static final Map<Long, View> views = new HashMap<>();
    /** Per useragent handle: its active conversation's handle, and whether the user is typing. */
    static final Map<Long, Long> active = new HashMap<>();
    static final Map<Long, Boolean> typing = new HashMap<>();

    private Messaging() {
    }

    static final class Conv {
        final long handle = NativeEngine.newHandle();
        final NativeEngine.Store store;
        final int dbId;
        final boolean group;
        final String[] participants;
        final String subject;
        final List<Msg> messages = new ArrayList<>();
        final Set<RcsConversation> listeners = new LinkedHashSet<>();
        /** What the network carried to the remote party, in order. */
        final List<String> carried = new ArrayList<>();
        final long created = now();
        /** The store's id of its last activity: the log lists the most recent first. */
        long activity;

        Conv(NativeEngine.Store store, boolean group, String[] participants, String subject) {
            this.store = store;
            this.dbId = (int) ++store.lastId;
            this.activity = dbId;
            this.group = group;
            this.participants = participants != null ? participants.clone() : new String[0];
            this.subject = subject;
        }

        /** A log entry: time, conversation id, last message id (-1 when none), unread count. */
        long[] entry() {
            Msg last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            return new long[] {last != null ? last.time : created, dbId, last != null ? last.dbId : -1, unread()};
        }

        int unread() {
            return (int) messages.stream().filter(m -> m.unread).count();
        }
    }

    static final class Msg {
        final long handle = NativeEngine.newHandle();
        final long dbId;
        final Conv conv;
        final MessageType type;
        final boolean own;
        final String sender;
        final String body;
        final long time = now();
        MessageSendingState sending = MessageSendingState.RCS_MESSAGE_STATE_UNSENT;
        boolean unread;
        String fileName;
        byte[] content;
        MessageFileType fileType = MessageFileType.RCS_MESSAGE_FILE_TYPE_GENERIC;
        MessageTransferState transfer = MessageTransferState.RCS_FT_STATE_UNKNOWN;
        int chatEvent = -1;

        Msg(Conv conv, MessageType type, boolean own, String sender, String body) {
            this.dbId = ++conv.store.lastId;
            this.conv = conv;
            this.type = type;
            this.own = own;
            this.sender = sender;
            this.body = body;
        }

        String signature() {
            return sending + " " + transfer + " " + unread + " " + fileName;
        }
    }

    /** The log of a database (conv null) or the message list of one conversation. */
    static final class View {
        final long handle = NativeEngine.newHandle();
        final Object owner;
        final NativeEngine.Store store;
        final Conv conv;
        /** The ids the dataset holds, in its order, and what each showed when last told. */
        final List<Long> shown = new ArrayList<>();
        final Map<Long, String> signatures = new HashMap<>();

        View(Object owner, NativeEngine.Store store, Conv conv) {
            this.owner = owner;
            this.store = store;
            this.conv = conv;
            for (long id : ids()) {
                shown.add(id);
                signatures.put(id, signature(id));
            }
        }

        List<Long> ids() {
            List<Long> ids = new ArrayList<>();
            if (conv != null) {
                conv.messages.forEach(m -> ids.add(m.handle));
            } else {
                List<Conv> log = new ArrayList<>(store.conversations);
                log.sort((a, b) -> Long.compare(b.activity, a.activity));
                log.forEach(c -> ids.add((long) c.dbId));
            }
            return ids;
        }

        String signature(long id) {
            return conv != null ? messages.get(id).signature() : Arrays.toString(byDbId(store, (int) id).entry());
        }

        /** Tells the dataset what changed since it was last told: removals, moves, additions, updates. */
        void sync() {
            List<Long> target = ids();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (!target.contains(shown.get(i))) {
                    emit(-1, i, shown.remove(i));
                }
            }
            for (int i = 0; i < target.size(); i++) {
                long id = target.get(i);
                int at = shown.indexOf(id);
                String signature = signature(id);
                if (at != i) {
                    if (at >= 0) {
                        emit(-1, at, shown.remove(at));
                    }
                    shown.add(i, id);
                    emit(1, i, id);
                } else if (!signature.equals(signatures.get(id))) {
                    emit(0, i, id);
                }
                signatures.put(id, signature);
            }
        }

        private void emit(int change, int index, long id) {
            if (conv == null) {
                ReflectionHelpers.callInstanceMethod(owner, "onDatasetUpdate",
                        ClassParameter.from(int.class, change), ClassParameter.from(int.class, index),
                        ClassParameter.from(int.class, (int) id));
            } else {
                ReflectionHelpers.callInstanceMethod(owner, "onDatasetUpdate",
                        ClassParameter.from(int.class, change), ClassParameter.from(int.class, index),
                        ClassParameter.from(long.class, id), ClassParameter.from(long.class, dayStart(messages.get(id).time)));
            }
        }
    }

    static synchronized void reset() {
        databases.clear();
        conversations.clear();
        messages.clear();
        views.clear();
        active.clear();
        typing.clear();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seconds since the epoch of the local midnight that starts the given time's day. */
    static long dayStart(long seconds) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    static NativeEngine.Store storeOfDatabase(long database) {
        Useragent ua = databases.get(database);
        return ua != null ? ua.store : new NativeEngine.Store();
    }

    static Conv byDbId(NativeEngine.Store store, int dbId) {
        return store.conversations.stream().filter(c -> c.dbId == dbId).findFirst().orElse(null);
    }

    static Conv oneToOne(NativeEngine.Store store, String remote, boolean create) {
        for (Conv c : store.conversations) {
            if (!c.group && c.participants.length == 1 && c.participants[0].equals(remote)) {
                return c;
            }
        }
        return create && remote != null ? add(new Conv(store, false, new String[] {remote}, null)) : null;
    }

    static synchronized Conv add(Conv c) {
        c.store.conversations.add(c);
        conversations.put(c.handle, c);
        changed(c, 0);
        return c;
    }

    static Msg find(Conv c, long dbId) {
        return c == null ? null : c.messages.stream().filter(m -> m.dbId == dbId).findFirst().orElse(null);
    }

    /** A useragent working on the store, a registered one if there is. */
    static Useragent useragentOf(NativeEngine.Store store) {
        Useragent found = null;
        for (Useragent ua : NativeEngine.useragents.values()) {
            if (ua.store == store && (found == null || ua.registered())) {
                found = ua;
            }
        }
        return found;
    }

    /** Brings every view of the conversation's records in step, then tells its listeners. */
    static synchronized void changed(Conv c, int flags) {
        for (View v : new ArrayList<>(views.values())) {
            if (v.conv == c || (v.conv == null && v.store == c.store)) {
                v.sync();
            }
        }
        if (flags != 0) {
            for (RcsConversation listener : new ArrayList<>(c.listeners)) {
                ReflectionHelpers.callInstanceMethod(listener, "onConversationUpdate",
                        ClassParameter.from(int.class, flags), ClassParameter.from(String.class, null));
            }
        }
    }

    static synchronized Msg addMessage(Conv c, Msg m) {
        c.messages.add(m);
        c.activity = m.dbId;
        messages.put(m.handle, m);
        changed(c, m.own ? 0 : RcsConversation.RCS_CONVERSATION_UPDATE_NEW_MESSAGES);
        return m;
    }

    /**
     * An own message goes PENDING; it is SENT (the remote party has it) when the network answers
     * a round trip later, or FAILED at once when no useragent of its store is registered.
     * Returns its id.
     */
    static synchronized long send(Conv c, Msg m) {
        if (!c.messages.contains(m)) {
            addMessage(c, m);
        }
        m.sending = MessageSendingState.RCS_MESSAGE_STATE_PENDING;
        changed(c, 0);
        Runnable answer = () -> {
            synchronized (Messaging.class) {
                Useragent ua = useragentOf(c.store);
                if (ua == null || !c.messages.contains(m) || m.sending != MessageSendingState.RCS_MESSAGE_STATE_PENDING) {
                    return;
                }
                m.sending = ua.registered() ? MessageSendingState.RCS_MESSAGE_STATE_SENT : MessageSendingState.RCS_MESSAGE_STATE_FAILED;
                if (ua.registered()) {
                    c.carried.add(m.body);
                }
                changed(c, 0);
            }
        };
        Useragent ua = useragentOf(c.store);
        if (ua != null && ua.registered()) {
            new Handler(Looper.getMainLooper()).postDelayed(answer, ROUND_TRIP_MS);
        } else {
            answer.run();
        }
        return m.dbId;
    }

    /** The remote party's message, file or voice message (content null for a text). */
    static synchronized void receive(Useragent ua, String from, String text, byte[] content, boolean voice) {
        Conv c = oneToOne(ua.store, from, true);
        Msg m = new Msg(c, content == null ? MessageType.RCS_MESSAGE_TYPE_TEXT
                : voice ? MessageType.RCS_MESSAGE_TYPE_VOICE : MessageType.RCS_MESSAGE_TYPE_FILE, false, from, text);
        m.unread = true;
        if (content != null) {
            m.fileName = text;
            m.content = content.clone();
            m.fileType = fileType(voice ? "audio/*" : URLConnection.guessContentTypeFromName(text));
            m.transfer = MessageTransferState.RCS_FT_STATE_NEED_ACCEPTANCE;
        }
        addMessage(c, m);
        // A voice message is fetched on arrival, as are all files with automatic acceptance on.
        if (voice || NativeEngine.number(ua.store.settings.get(RcsUseragentSettings.RCS_SETTING_FT_AUTO_ACCEPT), 0) > 0) {
            accept(m);
        }
    }

    static MessageFileType fileType(String mime) {
        String kind = mime == null ? "" : mime.substring(0, mime.indexOf('/') + 1);
        return kind.equals("image/") ? MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE
                : kind.equals("video/") ? MessageFileType.RCS_MESSAGE_FILE_TYPE_VIDEO
                : kind.equals("audio/") ? MessageFileType.RCS_MESSAGE_FILE_TYPE_AUDIO
                : MessageFileType.RCS_MESSAGE_FILE_TYPE_GENERIC;
    }

    /**
     * Downloads a received file that waits for acceptance or failed before: IN_PROGRESS, then
     * COMPLETED into the download directory (setting 2021), or FAILED when no useragent is
     * registered or the file cannot be written there.
     */
    static synchronized int accept(Msg m) {
        MessageTransferState t = m.transfer;
        if (m.own || m.content == null || t == MessageTransferState.RCS_FT_STATE_COMPLETED
                || t == MessageTransferState.RCS_FT_STATE_IN_PROGRESS) {
            return -1;
        }
        m.transfer = MessageTransferState.RCS_FT_STATE_IN_PROGRESS;
        changed(m.conv, 0);
        Useragent ua = useragentOf(m.conv.store);
        String dir = NativeEngine.str(m.conv.store.settings.get(RcsUseragentSettings.RCS_SETTING_FT_DOWNLOAD_PATH));
        m.transfer = MessageTransferState.RCS_FT_STATE_FAILED;
        if (ua != null && ua.registered() && dir != null) {
            try {
                File file = new File(dir, new File(m.body).getName());
                Files.write(file.toPath(), m.content);
                m.fileName = file.getPath();
                m.transfer = MessageTransferState.RCS_FT_STATE_COMPLETED;
            } catch (IOException e) {
                // The download fails: the message stays FAILED and may be reloaded.
            }
        }
        changed(m.conv, 0);
        return 0;
    }

    /** The remote party's delivery or display report for each message the network carried to it. */
    static synchronized void report(Conv c, boolean displayed) {
        for (Msg m : c.messages) {
            int s = m.sending.ordinal();
            if (m.own && s >= MessageSendingState.RCS_MESSAGE_STATE_SENT.ordinal() && s < MessageSendingState.RCS_MESSAGE_STATE_FAILED.ordinal()) {
                m.sending = displayed ? MessageSendingState.RCS_MESSAGE_STATE_DISPLAYED
                        : s == MessageSendingState.RCS_MESSAGE_STATE_SENT.ordinal() ? MessageSendingState.RCS_MESSAGE_STATE_DELIVERED : m.sending;
            }
        }
        changed(c, 0);
    }
}
