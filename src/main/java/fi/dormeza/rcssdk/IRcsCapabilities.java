/*
 * Callback receiving an options value reported for an msisdn.
 */
package fi.dormeza.rcssdk;

public interface IRcsCapabilities extends RcsMarkerInterface {
    void onCapabilitiesUpdate(String msisdn, int options);
}
