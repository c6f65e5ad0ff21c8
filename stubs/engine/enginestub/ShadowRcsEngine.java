package enginestub;

import fi.dormeza.rcssdk.RcsEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native RCS engine's global calls. The licence always reports an expiry in the
 * past: this stand-in holds no licence.
 */
@Implements(RcsEngine.class)
public class ShadowRcsEngine {

    @Implementation
    protected static int rcsGetConnectionMode() {
        return NativeEngine.connectionMode;
    }

    @Implementation
    protected static void rcsSetConnectionMode(int mode) {
        NativeEngine.setConnectionMode(mode);
    }

    @Implementation
    protected static void registerThread() {
        // Every thread may call the stand-in; nothing to record.
    }

    /** Seconds since the epoch; a day ago, so the licence has expired. */
    @Implementation
    protected static long rcsLicenseExpiryTime() {
        return System.currentTimeMillis() / 1000 - 24 * 3600;
    }

    @Resetter
    public static void reset() {
        NativeEngine.reset();
    }
}
