package enginestub;

import android.util.Log;

import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native fields objects: one map of field id to int or string value per handle.
 */
@Implements(RcsFields.class)
public class ShadowRcsFields {

    private static Map<Integer, Object> values(long handle) {
        Map<Integer, Object> v = NativeEngine.fields.get(handle);
        return v != null ? v : new HashMap<>();
    }

    @Implementation
    protected long rcsCreateFields() {
        long h = NativeEngine.newHandle();
        NativeEngine.fields.put(h, new ConcurrentHashMap<>());
        return h;
    }

    @Implementation
    protected long rcsCreateFieldsCopy(long handle) {
        long h = NativeEngine.newHandle();
        NativeEngine.fields.put(h, new ConcurrentHashMap<>(values(handle)));
        return h;
    }

    @Implementation
    protected void rcsDestroyFields(long handle) {
        NativeEngine.fields.remove(handle);
    }

    @Implementation
    protected int[] rcsListFields(long handle) {
        return values(handle).keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    @Implementation
    protected static String rcsDumpFieldName(int field) {
        return Schema.fieldName(field);
    }

    @Implementation
    protected int rcsFieldsCount(long handle) {
        return values(handle).size();
    }

    /** {0, value} when the field holds a number, {1, 0} otherwise. */
    @Implementation
    protected int[] rcsGetIntValue(long handle, int field) {
        Object v = values(handle).get(field);
        long n = NativeEngine.number(v, Long.MIN_VALUE);
        return n == Long.MIN_VALUE ? new int[] {1, 0} : new int[] {0, (int) n};
    }

    @Implementation
    protected String rcsGetStrValue(long handle, int field) {
        return NativeEngine.str(values(handle).get(field));
    }

    @Implementation
    protected int rcsSetIntValue(long handle, int field, int value) {
        values(handle).put(field, value);
        return 0;
    }

    @Implementation
    protected int rcsSetStrValue(long handle, int field, String value) {
        if (value == null) {
            values(handle).remove(field);
        } else {
            values(handle).put(field, value);
        }
        return 0;
    }

    @Implementation
    protected int rcsRemoveValue(long handle, int field) {
        return values(handle).remove(field) != null ? 0 : -1;
    }

    @Implementation
    protected boolean rcsHasValue(long handle, int field) {
        return values(handle).containsKey(field);
    }

    @Implementation
    protected int rcsCopyFields(long handle, long from, boolean overwrite) {
        Map<Integer, Object> to = values(handle);
        for (Map.Entry<Integer, Object> e : values(from).entrySet()) {
            if (overwrite || !to.containsKey(e.getKey())) {
                to.put(e.getKey(), e.getValue());
            }
        }
        return 0;
    }

    @Implementation
    protected void rcsResetFields(long handle) {
        values(handle).clear();
    }

    @Implementation
    protected void rcsFieldsDump(long handle) {
        for (Map.Entry<Integer, Object> e : new TreeMap<>(values(handle)).entrySet()) {
            Log.d("RcsFields", Schema.fieldName(e.getKey()) + " = " + e.getValue());
        }
    }
}
