package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * Receives events from RcsAutoconfiguration sessions, with status and fields passed through.
 */
public interface IRcsAutoconfiguration extends RcsMarkerInterface {
    /**
     * fields carries the configuration received with the event, if any.
     */
    void onAutoConfigurationEvent(RcsAutoconfiguration session, RcsAutoconfiguration.RcsAutoconfigurationEvent event, int status, RcsFields fields);
}
