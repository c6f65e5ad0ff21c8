package enginestub;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragentSettings;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native RCS engine (the rcs_jni library), which does not exist here. This class
 * holds the engine's state that the Robolectric shadows of the fi.dormeza.rcssdk classes share:
 * handles, field maps, the stores of each working directory and the useragents.
 */
public final class NativeEngine {
    /** Seconds of a registration when setting 2010 holds none. */
    static final int DEFAULT_EXPIRES = 3600;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, Map<Integer, Object>> fields = new ConcurrentHashMap<>();
    static final Map<String, Store> stores = new HashMap<>();
    static final Map<Long, Useragent> useragents = new HashMap<>();
    /** Every call record by handle, ended ones included. */
    static final Map<Long, Call> calls = new ConcurrentHashMap<>();
    static volatile int connectionMode = RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_UNKNOWN.ordinal();

    private NativeEngine() {
    }

    /** What the engine keeps in one working directory. */
    static final class Store {
        final Map<Integer, Object> settings = new HashMap<>();
        final Map<Integer, Object> configuration = new HashMap<>();
        final Map<String, Map<String, Object>> profiles = new HashMap<>();
        int configurationProfile;
        /** The message database (see Messaging) and the last id it gave out. */
        final java.util.List<Messaging.Conv> conversations = new java.util.ArrayList<>();
        long lastId;
    }

    /** Handles are never reused. */
    static long newHandle() {
        return nextHandle.getAndIncrement();
    }

    static synchronized void reset() {
        fields.clear();
        stores.clear();
        useragents.clear();
        calls.clear();
        Messaging.reset();
        connectionMode = RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_UNKNOWN.ordinal();
    }

    static synchronized Store store(String workingDirectory) {
        return stores.computeIfAbsent(String.valueOf(workingDirectory), d -> new Store());
    }

    static synchronized Useragent useragent(long handle) {
        return useragents.get(handle);
    }

    /** The store of a useragent; an empty one for an unknown handle. */
    static synchronized Store storeOf(long useragentHandle) {
        Useragent ua = useragents.get(useragentHandle);
        return ua != null ? ua.store : new Store();
    }

    static synchronized void setConnectionMode(int mode) {
        connectionMode = mode;
        for (Useragent ua : useragents.values().toArray(new Useragent[0])) {
            ua.onConnectionModeChanged();
        }
    }

    static boolean connectionAllows() {
        return connectionMode == RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI.ordinal()
                || connectionMode == RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN.ordinal();
    }

    /** A new RcsFields object over a copy of the given values. */
    static RcsFields newFields(Map<Integer, Object> values) {
        long h = newHandle();
        fields.put(h, new ConcurrentHashMap<>(values));
        return ReflectionHelpers.callConstructor(RcsFields.class, ClassParameter.from(long.class, h));
    }

    /** The values behind an RcsFields object, or an empty map. */
    static Map<Integer, Object> valuesOf(RcsFields f) {
        if (f == null) {
            return new HashMap<>();
        }
        Map<Integer, Object> values = fields.get((Long) ReflectionHelpers.getField(f, "handler"));
        return values != null ? values : new HashMap<>();
    }

    static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** A number from an int or a numeric string; the default otherwise. */
    static long number(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? def : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The user part of the public identity (4017): "sip:+123@home" gives "+123". */
    static String ownNumber(Store store) {
        String uri = str(store.configuration.get(4017));
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        int at = uri.indexOf('@');
        return uri.substring(colon + 1, at > colon ? at : uri.length());
    }

    /** Seconds of a registration: setting 2010 or the engine default. */
    static long expires(Store store) {
        long v = number(store.settings.get(RcsUseragentSettings.RCS_SETTING_UA_REG_DEFAULT_EXPIRES), 0);
        return v > 0 ? v : DEFAULT_EXPIRES;
    }
}
