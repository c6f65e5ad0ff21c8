package enginestub;

import fi.dormeza.rcssdk.RcsProfile;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native profile calls: named profiles of key and value in the working
 * directory's store. A getter gives the caller's default for a missing key.
 */
@Implements(RcsProfile.class)
public class ShadowRcsProfile {

    private static Map<String, Object> profile(long handle, String name) {
        return NativeEngine.storeOf(handle).profiles.computeIfAbsent(name, n -> new HashMap<>());
    }

    private static Object get(long handle, String name, String key) {
        synchronized (NativeEngine.class) {
            Map<String, Object> p = NativeEngine.storeOf(handle).profiles.get(name);
            return p != null ? p.get(key) : null;
        }
    }

    private static int set(long handle, String name, String key, Object value) {
        synchronized (NativeEngine.class) {
            profile(handle, name).put(key, value);
            return 0;
        }
    }

    @Implementation
    protected int rcsProfileCreate(long handle, String name) {
        synchronized (NativeEngine.class) {
            profile(handle, name);
            return 0;
        }
    }

    @Implementation
    protected int rcsProfileDelete(long handle, String name) {
        synchronized (NativeEngine.class) {
            return NativeEngine.storeOf(handle).profiles.remove(name) != null ? 0 : -1;
        }
    }

    @Implementation
    protected String[] rcsAllParams(long handle, String name) {
        synchronized (NativeEngine.class) {
            return profile(handle, name).keySet().toArray(new String[0]);
        }
    }

    @Implementation
    protected String[] rcsGetArrayValue(long handle, String name, String key) {
        Object v = get(handle, name, key);
        return v instanceof String[] ? ((String[]) v).clone() : null;
    }

    @Implementation
    protected boolean rcsGetBoolValue(long handle, String name, String key, boolean defaultValue) {
        Object v = get(handle, name, key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? defaultValue : NativeEngine.number(v, defaultValue ? 1 : 0) != 0;
    }

    @Implementation
    protected long rcsGetIntValue(long handle, String name, String key, long defaultValue) {
        return NativeEngine.number(get(handle, name, key), defaultValue);
    }

    @Implementation
    protected String rcsGetStringValue(long handle, String name, String key) {
        Object v = get(handle, name, key);
        return v instanceof String[] ? null : NativeEngine.str(v);
    }

    @Implementation
    protected int rcsProfileDeleteParam(long handle, String name, String key) {
        synchronized (NativeEngine.class) {
            return profile(handle, name).remove(key) != null ? 0 : -1;
        }
    }

    @Implementation
    protected int rcsSetArrayValue(long handle, String name, String key, String[] value) {
        return set(handle, name, key, value == null ? null : value.clone());
    }

    @Implementation
    protected int rcsSetBooleanValue(long handle, String name, String key, boolean value) {
        return set(handle, name, key, value);
    }

    @Implementation
    protected int rcsSetIntValue(long handle, String name, String key, long value) {
        return set(handle, name, key, value);
    }

    @Implementation
    protected int rcsSetStringValue(long handle, String name, String key, String value) {
        return set(handle, name, key, value);
    }
}
