/*
 * Drives a native autoconfiguration session and relays its events to an IRcsAutoconfiguration
 * listener. start builds the object and stores the session handle returned by the native start
 * call; events that reach onConfigurationEvent are posted to the main looper, where EventRunnable
 * records the event as lastEvent and invokes the listener. setMsisdn and setPin answer a pending
 * request: each acts only while lastEvent is the matching request, then clears it and asks the
 * native session to continue.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.utils.RcsFields;

public class RcsAutoconfiguration {

    public static class ConfigurationParams {
        public String version;
        public String token;
        public String serverUri;
        public String configurationFile;
        public String sipUri;
        public String msisdn;
        public String imsi;
        public String imei;
        public String pinCode;

        public String clientVendor;
        public String clientVersion;
        public String terminalVendor;
        public String terminalModel;
        public String terminalOsVersion;
        public String acceptLanguage;
        public String rcsState;

        public String deviceType;
        public String rcsProfiles;
        public String rcsVersion;
        public String provisioningVersion;
        public String defaultVvmApp;
        public String defaultSmsApp;
        public String friendlyDeviceName;
        public String clientMNC;
        public String clientMCC;
        public String headerEnrichment;
        public String use500as511;
        public String smsPort;
    }

    private final IRcsAutoconfiguration listener;
    /**
     * Native session handle; 0 until the start call or the first event supplies one.
     */
    private long handler = 0;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread by EventRunnable and cleared by setMsisdn and setPin; null when
     * no request is pending.
     */
    private RcsAutoconfigurationEvent lastEvent = null;

    private ConfigurationParams params;

    private final class EventRunnable implements Runnable {
        private EventRunnable(long handle, int eventIndex, RcsFields fields) {
            this.handle = handle;
            this.eventIndex = eventIndex;
            this.fields = fields;
        }

        @Override
        public final void run() {
            // Adopts the event's handle only when none is stored yet, e.g. when the start call
            // returned 0, and never replaces a nonzero one.
            if (RcsAutoconfiguration.this.handler == 0) {
                RcsAutoconfiguration.this.handler = handle;
            }
            // The native index is taken as an ordinal, so RcsAutoconfigurationEvent must keep the
            // native order; a value outside 0..4 throws here.
            RcsAutoconfiguration.this.lastEvent = RcsAutoconfigurationEvent.values()[this.eventIndex];
            try {
                // The result argument is always 0 here, and listener exceptions are swallowed so
                // they do not escape the looper.
                RcsAutoconfiguration.this.listener.onAutoConfigurationEvent(RcsAutoconfiguration.this, RcsAutoconfiguration.this.lastEvent, 0, this.fields);
            } catch (Exception e) {
            }
        }

        private final RcsFields fields;
        private final long handle;
        private final int eventIndex;
    }

    private RcsAutoconfiguration(IRcsAutoconfiguration listener) {
        super();
        this.listener = listener;
    }

    public static RcsAutoconfiguration start(final RcsUseragent rcsUseragent, ConfigurationParams params, RcsProfile profile, IRcsAutoconfiguration listener) {
        final RcsAutoconfiguration config = new RcsAutoconfiguration(listener);
        // A null user agent starts the session with handle 0.
        long h = (rcsUseragent != null) ? rcsUseragent.getHandler() : 0L;
        config.params = params;
        config.handler = config.rcsStartConfigurationSession(h, config.params, profile);
        return config;
    }

    public void cancel() {
        rcsCancelSession(handler);
    }

    public void setMsisdn(String msisdn) {
        final long h = handler;
        // Any other pending event makes this call a no-op, so the number is only sent in reply to
        // an MSISDN request.
        if (lastEvent == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_MSISDN_REQUIRED) {
            rcsConfigureNumber(msisdn, h);
            // Cleared before continuing so a repeated call cannot resubmit until the session asks
            // again.
            lastEvent = null;
            rcsContinueSession(h);
        }
    }

    public void setPin(String pin) {
        final long h = handler;
        // The same pin path serves both pin and password requests.
        if (lastEvent == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_PIN_REQUIRED ||
                lastEvent == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_PASSWORD_REQUIRED) {
            rcsConfigurePincode(pin, h);
            lastEvent = null;
            rcsContinueSession(h);
        }
    }



    private void onConfigurationEvent(long handler, int eventIndex, RcsFields fields) {
        uiHandler.post(new EventRunnable(handler, eventIndex, fields));
    }

    //region Native methods
    private native long rcsStartConfigurationSession(long handler, RcsAutoconfiguration.ConfigurationParams params, RcsAutoconfiguration.RcsProfile profile);

    private native int rcsCancelSession(long handler);

    private native int rcsContinueSession(long handler);

    private native int rcsConfigureNumber(String msisdn, long handler);

    private native int rcsConfigurePincode(String pin, long handler);
    //endregion


    private static final String DTAG = "RcsAutoconfiguration";


    public enum RcsAutoconfigurationEvent {
        RCS_AUTOCONFIG_MSISDN_REQUIRED,
        RCS_AUTOCONFIG_PIN_REQUIRED,
        RCS_AUTOCONFIG_PASSWORD_REQUIRED,
        RCS_AUTOCONFIG_COMPLETED,
        RCS_AUTOCONFIG_ERROR

    }

    public enum RcsProfile {
        RCS_CONFIG_PROFILE_RCS_CRANE,
        RCS_CONFIG_PROFILE_RCS_51,
        RCS_CONFIG_PROFILE_RCS_52,
        RCS_CONFIG_PROFILE_RCS_53,
        RCS_CONFIG_PROFILE_RCS_BLACKBIRD,
        RCS_CONFIG_PROFILE_RCS_60,
        RCS_CONFIG_PROFILE_UP_10,
        RCS_CONFIG_PROFILE_VOIP
    }

}
