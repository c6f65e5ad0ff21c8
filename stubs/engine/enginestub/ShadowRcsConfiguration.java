package enginestub;

import fi.dormeza.rcssdk.RcsConfiguration;
import fi.dormeza.rcssdk.utils.RcsFields;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native configuration calls over the working directory's configuration. */
@Implements(RcsConfiguration.class)
public class ShadowRcsConfiguration {

    private static Object get(long handle, int key) {
        synchronized (NativeEngine.class) {
            return NativeEngine.storeOf(handle).configuration.get(key);
        }
    }

    @Implementation
    protected RcsFields rcsGetCurrent(long handle) {
        synchronized (NativeEngine.class) {
            return NativeEngine.newFields(NativeEngine.storeOf(handle).configuration);
        }
    }

    @Implementation
    protected int rcsGetInt(long handle, int key, int defaultValue) {
        return (int) NativeEngine.number(get(handle, key), defaultValue);
    }

    @Implementation
    protected long rcsGetLong(long handle, int key, long defaultValue) {
        return NativeEngine.number(get(handle, key), defaultValue);
    }

    @Implementation
    protected String rcsGetString(long handle, int key) {
        return NativeEngine.str(get(handle, key));
    }

    @Implementation
    protected String rcsGetOwnNumber(long handle) {
        synchronized (NativeEngine.class) {
            return NativeEngine.ownNumber(NativeEngine.storeOf(handle));
        }
    }

    @Implementation
    protected String rcsGetOwnUri(long handle) {
        return NativeEngine.str(get(handle, 4017));
    }

    @Implementation
    protected String rcsGetPublicUserId(long handle) {
        return NativeEngine.str(get(handle, 4017));
    }
}
