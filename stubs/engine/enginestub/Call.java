package enginestub;

import fi.dormeza.rcssdk.RcsCall.CallState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the native engine's stand-in: the record of one call leg of a useragent, kept after the
 * call is removed. Each change is told to the Java side as a useragent call event (8 added,
 * 9 removed, 10 state changed, 11 media updated) carrying fields 9 (new state) and 10 (previous
 * state), with the call's handle as the event's extra.
 */
final class Call {
    static final int ADDED = 8;
    static final int REMOVED = 9;
    static final int STATE_CHANGED = 10;
    static final int MEDIA_UPDATED = 11;

    final long handle = NativeEngine.newHandle();
    final Useragent ua;
    final String msisdn;
    final boolean incoming;
    final String callId = UUID.randomUUID() + "@leg";
    CallState state;
    CallState previous = CallState.RCS_CALL_STATE_INIT;
    int error;
    /** Seconds since the epoch when connected, 0 before. */
    long startTime;
    boolean mute;
    boolean loud;
    boolean localHold;
    boolean remoteHold;
    /** The caller was told that the call rings here. */
    boolean alerted;
    /** The DTMF digits sent, and the tone playing now (0 when none). */
    final StringBuilder dtmf = new StringBuilder();
    char tone;

    private Call(Useragent ua, String msisdn, boolean incoming, CallState state) {
        this.ua = ua;
        this.msisdn = msisdn;
        this.incoming = incoming;
        this.state = state;
    }

    /** A new call of the useragent, told to the Java side as added in its first state. */
    static Call create(Useragent ua, String msisdn, boolean incoming) {
        Call call = new Call(ua, msisdn, incoming, incoming ? CallState.RCS_CALL_STATE_RINGING : CallState.RCS_CALL_STATE_INIT);
        NativeEngine.calls.put(call.handle, call);
        call.emit(ADDED, call.previous);
        return call;
    }

    /** The record of an unknown handle: an ended call that nothing can change. */
    static Call unknown() {
        return new Call(null, "", false, CallState.RCS_CALL_STATE_ENDED);
    }

    boolean live() {
        return state != CallState.RCS_CALL_STATE_ENDED;
    }

    boolean connected() {
        return state == CallState.RCS_CALL_STATE_CONNECTED;
    }

    void to(CallState newState) {
        previous = state;
        state = newState;
        if (newState == CallState.RCS_CALL_STATE_CONNECTED) {
            startTime = System.currentTimeMillis() / 1000;
        }
        emit(STATE_CHANGED, previous);
    }

    /** Hold or resume of either side: a media update of the connected call. */
    boolean hold(boolean local, boolean on) {
        if (!connected()) {
            return false;
        }
        if (local) {
            localHold = on;
        } else {
            remoteHold = on;
        }
        emit(MEDIA_UPDATED, state);
        return true;
    }

    /** Ends a live call with the given error code, then removes it. */
    boolean end(int code, boolean disconnect) {
        if (!live()) {
            return false;
        }
        error = code;
        tone = 0;
        if (disconnect) {
            to(CallState.RCS_CALL_STATE_DISCONNECTING);
        }
        to(CallState.RCS_CALL_STATE_ENDED);
        emit(REMOVED, previous);
        return true;
    }

    private void emit(int event, CallState previousState) {
        Map<Integer, Object> payload = new HashMap<>();
        payload.put(9, state.ordinal());
        payload.put(10, previousState.ordinal());
        ua.emit(event, error, payload, handle);
    }
}
