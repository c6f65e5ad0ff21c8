package enginestub;

import fi.dormeza.rcssdk.RcsCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native calls list of a useragent: a call is created only on a registered
 * useragent; the list holds its live calls.
 */
@Implements(RcsCalls.class)
public class ShadowRcsCalls {

    @Implementation
    protected int rcsCallsCount(long handle) {
        synchronized (NativeEngine.class) {
            int count = 0;
            for (Call call : NativeEngine.calls.values()) {
                if (call.live() && call.ua.handle == handle) {
                    count++;
                }
            }
            return count;
        }
    }

    /** The engine's connected call that is not held here, 0 when none. */
    @Implementation
    protected long rcsCallsActive() {
        synchronized (NativeEngine.class) {
            for (Call call : NativeEngine.calls.values()) {
                if (call.connected() && !call.localHold && NativeEngine.useragent(call.ua.handle) == call.ua) {
                    return call.handle;
                }
            }
            return 0;
        }
    }

    @Implementation
    protected long rcsCallsCreate(long handle, String msisdn) {
        synchronized (NativeEngine.class) {
            Useragent ua = NativeEngine.useragent(handle);
            if (ua == null || !ua.registered() || msisdn == null || msisdn.isEmpty()) {
                return 0;
            }
            return Call.create(ua, msisdn, false).handle;
        }
    }

    @Implementation
    protected long rcsCallsCreateVoip(long handle, String msisdn) {
        return rcsCallsCreate(handle, msisdn);
    }

    /** The next live call of the number (any number when null) after the given handle. */
    @Implementation
    protected long rcsCallsFindNext(long handle, String msisdn, long after) {
        synchronized (NativeEngine.class) {
            long next = 0;
            for (Call call : NativeEngine.calls.values()) {
                if (call.live() && call.ua.handle == handle && call.handle > after
                        && (msisdn == null || msisdn.equals(call.msisdn)) && (next == 0 || call.handle < next)) {
                    next = call.handle;
                }
            }
            return next;
        }
    }
}
