/*
 * Reads engine and build settings from two sources: Android resources bundled with the app,
 * reached through the application context, and the "AndroidWFC" profile of the engine's user
 * agent. Profile readers fetch the user agent from VoWifiEngine on each call. When it is null they
 * return the supplied or built-in default, so they can be called before the engine exists.
 * Resource readers turn configured text into codes or enum values, with a fallback for text they
 * do not recognise.
 */
package fi.dormeza.vowifi.application.settings;

import android.os.Environment;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.AutoconfigManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;

import ir.mci.vowifi.R;

import java.io.File;

public final class EngineConfig {
    public EngineConfig() {
    }

    /**
     * The profile value overrides def only while a user agent exists; otherwise def is returned
     * unchanged.
     */
    public static long getLong(String name, long def) {
        RcsUseragent ua = VoWifiEngine.getUseragent();
        if(ua != null) {
            def = ua.profile("AndroidWFC").getInt(name, def);
        }

        return def;
    }

    public static boolean isShowManualSettings() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.config_show_manual_settings);
    }

    public static boolean getProfileBoolean(String name, boolean def) {
        RcsUseragent ua = VoWifiEngine.getUseragent();
        if(ua != null) {
            def = ua.profile("AndroidWFC").getBool(name, def);
        }

        return def;
    }

    /**
     * Falls back to def both when there is no user agent and when the profile returns null for the
     * name.
     */
    public static String[] getProfileArray(String name, String[] def) {
        RcsUseragent ua = VoWifiEngine.getUseragent();
        String[] r = def;
        if(ua != null) {
            r = ua.profile("AndroidWFC").getArray(name);
            if(r == null) {
                r = def;
            }
        }

        return r;
    }

    public static boolean isShowFilenameInput() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.config_show_filename_input);
    }

    public static boolean isShowAcUrlInput() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.config_show_ac_url_input);
    }

    public static boolean isPrimaryDeviceMode() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.autoconfig_primary_device_mode);
    }

    /**
     * Ends with a separator so callers can append a file name directly.
     */
    public static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    public static RcsAutoconfiguration.RcsProfile getConfigProfile() {
        String profile = RcsApplication.getAppContext().getResources().getString(R.string.autoconfig_config_profile);
        // Matching ignores case; any text other than the seven listed names, including an empty
        // resource, selects RCS_CONFIG_PROFILE_VOIP.
        return profile.equalsIgnoreCase("rcscrane")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_CRANE:(profile.equalsIgnoreCase("rcs51")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_51:(profile.equalsIgnoreCase("rcs52")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_52:(profile.equalsIgnoreCase("rcs53")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_53:(profile.equalsIgnoreCase("rcsblackbird")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_BLACKBIRD:(profile.equalsIgnoreCase("up10")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_UP_10:(profile.equalsIgnoreCase("rcs60")?RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_60:RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_VOIP))))));
    }

    public static boolean isAskMsisdn() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.autoconfig_ask_msisdn);
    }

    public static String getLockedCountryCode() {
        return RcsApplication.getAppContext().getResources().getString(R.string.autoconfig_locked_country_code);
    }

    public static int getLocationMode() {
        String m = RcsApplication.getAppContext().getResources().getString(R.string.location_mode);
        // Maps "optional" to 1 and "required" to 2, ignoring case; any other text gives 0.
        return "optional".equalsIgnoreCase(m)?1:("required".equalsIgnoreCase(m)?2:0);
    }

    /**
     * Unrecognised text falls back to ProfileId.NONE.
     */
    public static int getOtpMode() {
        String mode = RcsApplication.getAppContext().getResources().getString(R.string.autoconfig_otp_mode);
        // "mixed" maps to ProfileId.SMS and "auto" to ProfileId.AUTO_PIN, ignoring case.
        return "mixed".equalsIgnoreCase(mode)? AutoconfigManager.ProfileId.SMS:("auto".equalsIgnoreCase(mode)? AutoconfigManager.ProfileId.AUTO_PIN: AutoconfigManager.ProfileId.NONE);
    }

    public static int getOtpSmsPort() {
        return RcsApplication.getAppContext().getResources().getInteger(R.integer.autoconfig_otp_sms_port);
    }

    public static int getOtpWaitTimeoutMillis() {
        // The resource holds seconds; for example, 60 becomes 60000 milliseconds.
        return RcsApplication.getAppContext().getResources().getInteger(R.integer.autoconfig_otp_wait_timeout) * 1000;
    }

    public static boolean isReadMsisdnFromSim() {
        return RcsApplication.getAppContext().getResources().getBoolean(R.bool.autoconfig_read_msisdn_from_sim);
    }

    /**
     * Returns an empty string, never null, when there is no user agent or the profile lacks the
     * service center number.
     */
    public static String getSmsOverIpServiceCenter() {
        String defaultValue = "";
        RcsUseragent ua = VoWifiEngine.getUseragent();
        if(ua != null) {
            String r = ua.profile("AndroidWFC").getString("sms_over_ip_service_center_number");
            if(r != null) {
                return r;
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static int getMinWifiStrengthForCall() {
        // Without a user agent, or without the key in the profile, this is -75. The long result is
        // narrowed to int.
        return (int)getLong("min_wifi_strength_for_call", -75L);
    }

    /**
     * Defaults to 7200 when the engine profile does not supply a value.
     */
    public static int getLocationValidityTime() {
        return (int)getLong("location_validity_time", 7200L);
    }

    /**
     * Defaults to 1800 when the engine profile does not supply a value.
     */
    public static int getLocationRefreshTime() {
        return (int)getLong("location_refresh_time", 1800L);
    }
}
