package enginestub;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsCall.CallState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native calls on one call. Control calls return 0 when done and -1 when the
 * call's state does not allow them; the remote party (Network) answers, rejects, hangs up or holds.
 */
@Implements(RcsCall.class)
public class ShadowRcsCall {

    private static Call call(long handle) {
        Call call = NativeEngine.calls.get(handle);
        return call != null ? call : Call.unknown();
    }

    private static int result(boolean done) {
        return done ? 0 : -1;
    }

    @Implementation
    protected String rcsCallId(long handle) {
        return call(handle).callId;
    }

    @Implementation
    protected String rcsCallMsisdn(long handle) {
        return call(handle).msisdn;
    }

    @Implementation
    protected int rcsCallIsIncoming(long handle) {
        return call(handle).incoming ? 1 : 0;
    }

    @Implementation
    protected int rcsCallState(long handle) {
        return call(handle).state.ordinal();
    }

    @Implementation
    protected int rcsCallError(long handle) {
        return call(handle).error;
    }

    @Implementation
    protected long rcsCallStartTime(long handle) {
        return call(handle).startTime;
    }

    /** An outgoing call goes from INIT to DIALLING; it connects when the remote party answers. */
    @Implementation
    protected int rcsCallDial(long handle, boolean withVideo) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            boolean dial = !call.incoming && call.state == CallState.RCS_CALL_STATE_INIT;
            if (dial) {
                call.to(CallState.RCS_CALL_STATE_DIALLING);
            }
            return result(dial);
        }
    }

    @Implementation
    protected int rcsCallDoRinging(long handle) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            call.alerted = call.incoming && call.state == CallState.RCS_CALL_STATE_RINGING;
            return result(call.alerted);
        }
    }

    @Implementation
    protected int rcsCallAccept(long handle) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            boolean accept = call.incoming && call.state == CallState.RCS_CALL_STATE_RINGING;
            if (accept) {
                call.to(CallState.RCS_CALL_STATE_CONNECTING);
                call.to(CallState.RCS_CALL_STATE_CONNECTED);
            }
            return result(accept);
        }
    }

    /** Refuses a ringing incoming call with the code (0: the engine's own); it ends with that code. */
    @Implementation
    protected int rcsCallReject(long handle, int code) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            return result(call.incoming && call.state == CallState.RCS_CALL_STATE_RINGING && call.end(code, false));
        }
    }

    @Implementation
    protected int rcsCallEnd(long handle) {
        synchronized (NativeEngine.class) {
            return result(call(handle).end(0, true));
        }
    }

    @Implementation
    protected int rcsCallHold(long handle) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            return result(!call.localHold && call.hold(true, true));
        }
    }

    @Implementation
    protected int rcsCallResume(long handle) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            return result(call.localHold && call.hold(true, false));
        }
    }

    @Implementation
    protected int rcsCallIsLocallyHeld(long handle) {
        return call(handle).localHold ? 1 : 0;
    }

    @Implementation
    protected int rcsCallIsRemotlyHeld(long handle) {
        return call(handle).remoteHold ? 1 : 0;
    }

    @Implementation
    protected int rcsCallSetMute(long handle, boolean mute) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            call.mute = mute && call.live();
            return result(call.live());
        }
    }

    @Implementation
    protected int rcsCallGetMute(long handle) {
        return call(handle).mute ? 1 : 0;
    }

    @Implementation
    protected int rcsCallSetLoud(long handle, boolean loud) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            call.loud = loud && call.live();
            return result(call.live());
        }
    }

    @Implementation
    protected int rcsCallGetLoud(long handle) {
        return call(handle).loud ? 1 : 0;
    }

    /** A tone of a connected call plays until it is cancelled. */
    @Implementation
    protected int rcsCallSendDtmf(long handle, char dtmf) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            if (!call.connected()) {
                return -1;
            }
            call.dtmf.append(dtmf);
            call.tone = dtmf;
            return 0;
        }
    }

    @Implementation
    protected int rcsCallCancelDtmf(long handle, char dtmf) {
        synchronized (NativeEngine.class) {
            Call call = call(handle);
            boolean playing = call.tone == dtmf && call.tone != 0;
            if (playing) {
                call.tone = 0;
            }
            return result(playing);
        }
    }
}
