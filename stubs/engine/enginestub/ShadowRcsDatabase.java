package enginestub;

import fi.dormeza.rcssdk.RcsDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native database calls: a useragent's database is the message database of its
 * working directory (see Messaging); conversations are found or made there.
 */
@Implements(RcsDatabase.class)
public class ShadowRcsDatabase {

    @Implementation
    protected long rcsUseragentDatabase(long uaHandle) {
        Useragent ua = NativeEngine.useragent(uaHandle);
        if (ua == null) {
            return 0;
        }
        synchronized (Messaging.class) {
            long h = NativeEngine.newHandle();
            Messaging.databases.put(h, ua);
            return h;
        }
    }

    private static long handle(Messaging.Conv c) {
        return c != null ? c.handle : 0;
    }

    @Implementation
    protected long rcsConversationByDbId(long database, int dbid) {
        synchronized (Messaging.class) {
            return handle(Messaging.byDbId(Messaging.storeOfDatabase(database), dbid));
        }
    }

    @Implementation
    protected long rcsGetOneToOneConversation(long database, String contact) {
        synchronized (Messaging.class) {
            return Messaging.databases.containsKey(database)
                    ? handle(Messaging.oneToOne(Messaging.storeOfDatabase(database), contact, true)) : 0;
        }
    }

    @Implementation
    protected long rcsFindOneToOneConversation(long database, String contact) {
        synchronized (Messaging.class) {
            return handle(Messaging.oneToOne(Messaging.storeOfDatabase(database), contact, false));
        }
    }

    @Implementation
    protected long rcsNewGroupConversation(long database, String[] contacts, String subject) {
        synchronized (Messaging.class) {
            return Messaging.databases.containsKey(database)
                    ? Messaging.add(new Messaging.Conv(Messaging.storeOfDatabase(database), true, contacts, subject)).handle : 0;
        }
    }
}
