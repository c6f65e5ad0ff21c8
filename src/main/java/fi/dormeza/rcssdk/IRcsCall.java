/*
 * Listener that RcsCalls notifies with each call event, the new and previous state, the call and a
 * result code.
 */
package fi.dormeza.rcssdk;

public interface IRcsCall extends RcsMarkerInterface {
    enum CallEvent {
        CALL_ADDED,
        CALL_STATE_CHANGED,
        CALL_MEDIA_UPDATED,
        CALL_REMOVED
    }

    void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState previousState, RcsCall call, int result);
}
