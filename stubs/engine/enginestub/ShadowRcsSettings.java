package enginestub;

import fi.dormeza.rcssdk.RcsSettings;
import fi.dormeza.rcssdk.utils.RcsFields;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native settings calls over the working directory's settings store. */
@Implements(RcsSettings.class)
public class ShadowRcsSettings {

    @Implementation
    protected int rcsUpdate(long handle, RcsFields settings) {
        synchronized (NativeEngine.class) {
            NativeEngine.storeOf(handle).settings.putAll(NativeEngine.valuesOf(settings));
            return 0;
        }
    }

    @Implementation
    protected RcsFields rcsGetCurrent(long handle) {
        synchronized (NativeEngine.class) {
            return NativeEngine.newFields(NativeEngine.storeOf(handle).settings);
        }
    }

    @Implementation
    protected String rcsGetStringValue(long handle, int name) {
        synchronized (NativeEngine.class) {
            return NativeEngine.str(NativeEngine.storeOf(handle).settings.get(name));
        }
    }

    @Implementation
    protected int rcsSetStringValue(long handle, int name, String value) {
        return set(handle, name, value);
    }

    @Implementation
    protected int rcsGetIntValue(long handle, int name) {
        synchronized (NativeEngine.class) {
            return (int) NativeEngine.number(NativeEngine.storeOf(handle).settings.get(name), 0);
        }
    }

    @Implementation
    protected int rcsSetIntValue(long handle, int name, int value) {
        return set(handle, name, value);
    }

    @Implementation
    protected void rcsReset(long handle) {
        synchronized (NativeEngine.class) {
            NativeEngine.storeOf(handle).settings.clear();
        }
    }

    private static int set(long handle, int name, Object value) {
        synchronized (NativeEngine.class) {
            if (value == null) {
                NativeEngine.storeOf(handle).settings.remove(name);
            } else {
                NativeEngine.storeOf(handle).settings.put(name, value);
            }
            return 0;
        }
    }
}
