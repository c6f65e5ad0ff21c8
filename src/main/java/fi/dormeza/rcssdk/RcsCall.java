/*
 * Wraps one native call handle and forwards call control and queries to native functions keyed by
 * that handle. Call id, msisdn and direction are read once in the constructor and cached, while
 * state, hold, mute, loudness, error and start time are fetched on every call. RcsCalls creates
 * these wrappers and caches them by handle; equality compares handles, so two wrappers for the
 * same handle are equal.
 */
package fi.dormeza.rcssdk;

import java.util.Date;

public class RcsCall {

    private final long mHandler;
    private final String mCallId;
    private final String mMsisdn;
    private final boolean mIsIncoming;

    RcsCall(long handler) {
        mHandler = handler;
        mCallId = rcsCallId(mHandler);
        mMsisdn = rcsCallMsisdn(mHandler);
        mIsIncoming = rcsCallIsIncoming(mHandler) != 0;
    }

    // Control call

    public boolean accept() {
        // accept, end and reject succeed only on a native return of 0, whereas hold and resume
        // treat any non-negative return as success.
        return rcsCallAccept(mHandler) == 0;

    }

    public void cancelDtmf(char dtmf) {
        rcsCallCancelDtmf(mHandler, dtmf);

    }

    public void dial() {
        // dial and dialWithVideo share one native entry point and differ only in the video flag.
        rcsCallDial(mHandler, false);

    }

    public void dialWithVideo() {
        rcsCallDial(mHandler, true);

    }

    public void doRinging() {
        rcsCallDoRinging(mHandler);

    }

    public boolean end() {
        return rcsCallEnd(mHandler) == 0;

    }

    public int getError() {
        return rcsCallError(mHandler);

    }

    public boolean getLoud() {
        return rcsCallGetLoud(mHandler) != 0;

    }

    public boolean getMute() {
        return rcsCallGetMute(mHandler) != 0;

    }

    public Date getStartTime() {
        // The native value is in seconds and Date wants milliseconds, e.g. 1500 becomes 1500000.
        long seconds = rcsCallStartTime(mHandler);
        return new Date(seconds * 1000);

    }

    public CallState getState() {
        // The native state is used as an ordinal into CallState, so the enum must keep the native
        // order; a value outside 0..9 throws ArrayIndexOutOfBoundsException.
        return CallState.values()[rcsCallState(mHandler)];
    }

    public CallType getType() {
        return CallType.RCS_CALL_TYPE_FULL;

    }

    public boolean hold() {
        return rcsCallHold(mHandler) >= 0;
    }

    public boolean isIncoming() {
        // Cached at construction, unlike the held and mute queries.
        return mIsIncoming;
    }

    public void sendDtmf(char dtmf) {
        rcsCallSendDtmf(mHandler, dtmf);

    }

    public boolean isLocallyHeld() {
        return rcsCallIsLocallyHeld(mHandler) != 0;

    }

    public void setLoud(boolean loud) {
        rcsCallSetLoud(mHandler, loud);

    }

    public void setMute(boolean mute) {
        rcsCallSetMute(mHandler, mute);

    }

    public void stopVideo() {
    }

    public void startVideo() {
    }

    private native int rcsCallSendDtmf(long handler, char dtmf);

    public boolean isRemotlyHeld() {
        return rcsCallIsRemotlyHeld(mHandler) != 0;

    }

    public boolean reject() {
        // The no-argument form passes code 0 to the native reject.
        return rcsCallReject(mHandler, 0) == 0;

    }

    public boolean reject(int code) {
        return rcsCallReject(mHandler, code) == 0;

    }

    public boolean resume() {
        return rcsCallResume(mHandler) >= 0;

    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to a plain RcsCall.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        RcsCall otherCall = (RcsCall) other;
        // Call id and msisdn are not compared; the handle alone identifies the call.
        return otherCall.mHandler == mHandler;

    }

    public String getCallId() {
        return mCallId;

    }

    /**
     * Package-private so RcsCalls can pass the handle as the search start in findNext.
     */
    long getHandler() {
        return mHandler;

    }

    public String getMsisdn() {
        return mMsisdn;

    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(isIncoming() ? "Incoming" : "Outgoing");
        s.append(" call, mMsisdn = ");
        s.append(mMsisdn);
        s.append(", state = ");

        // Queries the state live, so the text reflects the moment of the call; each CallState
        // constant prints its name without the prefix.
        switch (getState()) {
            case RCS_CALL_STATE_INIT: {
                s.append("INIT");
                break;
            }
            case RCS_CALL_STATE_VERIFYING: {
                s.append("VERIFYING");
                break;
            }
            case RCS_CALL_STATE_DIALLING: {
                s.append("DIALLING");
                break;
            }
            case RCS_CALL_STATE_RINGING: {
                s.append("RINGING");
                break;
            }
            case RCS_CALL_STATE_CONNECTING: {
                s.append("CONNECTING");
                break;
            }
            case RCS_CALL_STATE_CONNECTED: {
                s.append("CONNECTED");
                break;
            }
            case RCS_CALL_STATE_DISCONNECTING: {
                s.append("DISCONNECTING");
                break;
            }
            case RCS_CALL_STATE_RECONNECTING: {
                s.append("RECONNECTING");
                break;
            }
            case RCS_CALL_STATE_UPDATING: {
                s.append("UPDATING");
                break;
            }
            case RCS_CALL_STATE_ENDED: {
                s.append("ENDED");
                break;
            }
        }
        s.append(", mCallId = ").append(mCallId);
        return s.toString();

    }

    //region Native methods
    private native int rcsCallAccept(long handler);

    private native int rcsCallCancelDtmf(long handler, char dtmf);

    private native String rcsCallId(long handler);

    private native int rcsCallDial(long handler, boolean withVideo);

    private native int rcsCallDoRinging(long handler);

    private native int rcsCallEnd(long handler);

    private native int rcsCallError(long handler);

    private native int rcsCallGetLoud(long handler);

    private native int rcsCallSetMute(long handler, boolean mute);

    private native int rcsCallGetMute(long handler);

    private native String rcsCallMsisdn(long handler);

    private native long rcsCallStartTime(long handler);

    private native int rcsCallState(long handler);

    private native int rcsCallHold(long handler);

    private native int rcsCallIsIncoming(long handler);

    private native int rcsCallIsLocallyHeld(long handler);

    private native int rcsCallResume(long handler);

    private native int rcsCallSetLoud(long handler, boolean loud);

    private native int rcsCallIsRemotlyHeld(long handler);

    private native int rcsCallReject(long handler, int code);
    //endregion


    public enum CallState {
        /**
         * Declaration order is the native index order used by getState and by RcsCalls when
         * decoding event payloads.
         */
        RCS_CALL_STATE_INIT,
        RCS_CALL_STATE_VERIFYING,
        RCS_CALL_STATE_DIALLING,
        RCS_CALL_STATE_RINGING,
        RCS_CALL_STATE_CONNECTING,
        RCS_CALL_STATE_CONNECTED,
        RCS_CALL_STATE_DISCONNECTING,
        RCS_CALL_STATE_RECONNECTING,
        RCS_CALL_STATE_UPDATING,
        RCS_CALL_STATE_ENDED
    }


    enum CallType {
        RCS_CALL_TYPE_FULL,
        RCS_CALL_TYPE_VOIP,
        RCS_CALL_TYPE_VS_IN,
        RCS_CALL_TYPE_VS_OUT
    }

}
