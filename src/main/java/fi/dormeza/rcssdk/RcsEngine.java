/*
 * Loads the rcs_jni native library when the class is first initialized and exposes engine-wide
 * native calls: reading and setting the connection mode, which crosses to native code as an enum
 * ordinal, registering threads, and reading the license expiry time.
 */
package fi.dormeza.rcssdk;

public class RcsEngine {

    private static final String DTAG = "RcsEngine";

    static {
        try {
            System.loadLibrary("rcs_jni");
        } catch (Exception ex) {
        }
    }
    
	public enum ConnectionMode {
		USERAGENT_CONNECTION_MODE_UNKNOWN,
		USERAGENT_CONNECTION_MODE_WIFI,
		USERAGENT_CONNECTION_MODE_WWAN,
		USERAGENT_CONNECTION_MODE_NOT_AVAILABLE
	};
	
	
	private static native int rcsGetConnectionMode();
	
	/**
	 * The native int is used as an index into ConnectionMode.values(), so native codes must follow
	 * the declared order; a code outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static ConnectionMode getConnectionMode() {
		return ConnectionMode.values()[rcsGetConnectionMode()];
	}
	
	private static native void rcsSetConnectionMode(int mode);

	public static void setConnectionMode(ConnectionMode mode) {
		rcsSetConnectionMode(mode.ordinal());
	}

    /**
     * This method must be called for each thread, that will use Engine API.
     */
    public static native void registerThread();

    public static void rcsInit() {
    }

    public static native long rcsLicenseExpiryTime();
}
