package enginestub;

import fi.dormeza.rcssdk.RcsUseragent;

import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the native engine's stand-in: the network side that a test or a try drives and reads
 * (what the useragent sends to it).
 */
public final class Network {
    private Network() {
    }

    static Useragent useragentOf(RcsUseragent useragent) {
        return NativeEngine.useragent((Long) ReflectionHelpers.getField(useragent, "mHandler"));
    }

    /** The value of a header the useragent adds to its requests, or null. */
    public static String header(RcsUseragent useragent, String name) {
        synchronized (NativeEngine.class) {
            Useragent ua = useragentOf(useragent);
            return ua != null ? ua.headers.get(name) : null;
        }
    }
}
