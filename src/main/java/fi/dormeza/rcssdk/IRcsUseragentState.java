/*
 * Callback receiving user agent state, registration state and a result code.
 */
package fi.dormeza.rcssdk;

public interface IRcsUseragentState extends RcsMarkerInterface {
    void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState registrationState, int result);
}
