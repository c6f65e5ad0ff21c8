/*
 * Stores app settings in a private SharedPreferences file named "preferences", through
 * synchronized static typed getters and setters that every other method here builds on. Writes use
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 * ConnectionSettings adds Wi-Fi level and call-method rules whose defaults come from
 * EngineConfig's engine profile. A last known location is kept as a JSON string under the key
 * LOCATION.
 */
package fi.dormeza.vowifi.application.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.ConnectionMethod;

import org.json.JSONObject;

public final class AppPreferences {
    private static SharedPreferences sharedPreferences;
    /**
     * Created lazily by getConnectionSettings; every method of ConnectionSettings is static, so
     * this instance carries no state of its own.
     */
    public static AppPreferences.ConnectionSettings connectionSettings;

    public AppPreferences() {
    }

    /**
     * Opens the file lazily on first use. Every caller is a synchronized method of this class, so
     * the lazy assignment is only ever made under the class lock.
     */
    private static SharedPreferences getPreferences() {
        if(sharedPreferences == null) {
            sharedPreferences = RcsApplication.getAppContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    public static synchronized int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static synchronized void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static synchronized String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static synchronized void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static synchronized void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Writes two keys with separate apply calls, keeping ClientDeactivated the inverse of
     * ClientEnabled.
     */
    public static void setClientEnabled(boolean value) {
        setBoolean("ClientEnabled", value);
        setBoolean("ClientDeactivated", !value);
    }

    public static AppPreferences.ConnectionSettings getConnectionSettings() {
        if(connectionSettings == null) {
            connectionSettings = new AppPreferences.ConnectionSettings();
        }

        return connectionSettings;
    }

    /**
     * Expects JSON with latitude, longitude, accuracy and time; a missing key or bad text throws
     * inside the try, so the result is null rather than a partly filled Location. The provider
     * name is set to "STORAGE".
     */
    public static Location getStoredLocation() {
        String value = getString("LOCATION");
        Location storedLocation = null;
        if(value != null) {
            try {
                JSONObject obj = new JSONObject(value);
                Location location = new Location("STORAGE");
                location.setLatitude(obj.getDouble("latitude"));
                location.setLongitude(obj.getDouble("longitude"));
                location.setAccuracy((float)obj.getDouble("accuracy"));
                location.setTime(obj.getLong("time"));
                storedLocation = location;
            } catch (Exception e) {
                // A malformed stored value yields no location
            }
        }

        return storedLocation;
    }

    /**
     * Groups the network rules for calls, each read from the shared preferences with
     * engine-derived defaults.
     */
    public static final class ConnectionSettings {
        public static int getRequiredWifiLevel() {
            // When the user never set a level, the default comes from the engine profile, or -75
            // if no user agent exists.
            return AppPreferences.getInt("NetworkSettings_RequiredWiFiLevel", EngineConfig.getMinWifiStrengthForCall());
        }

        /**
         * Maps the required signal level to a percentage in steps of 10: 0 stays 0, above -55
         * gives 100, and -100 or lower gives 0.
         */
        public static int getWifiLevelPercent() {
            int rc = 0;
            int level = getRequiredWifiLevel();
            if(level != 0) {
                if(level > -55) {
                    rc = 100;
                } else if(level > -100) {
                    // The int cast truncates before the multiply by 10. For example, -75 gives 25
                    // * 9 / 45 = 5.0, so the result is 50; -77 gives 4.6, truncated to 4, so the
                    // result is 40.
                    rc = (int)((level + 100) * 9.0F / 45.0F) * 10;
                }
            }

            return rc;
        }

        public static void setMethodEnabled(ConnectionMethod.CallMethod method, boolean value) {
            AppPreferences.setBoolean("NetworkSettings_MethodMethodEnabled_" + method.toString(), value);
        }

        /**
         * The default is true, except for CALL_METHOD_VCS when the profile forbids mobile data,
         * where it is false. A value the user stored always overrides this default.
         */
        public static boolean isMethodEnabled(ConnectionMethod.CallMethod method) {
            boolean defaultValue = true;
            boolean mobileDataAllowed = EngineConfig.getProfileBoolean("mobile_data_allowed", defaultValue);
            if(mobileDataAllowed) {
                return AppPreferences.getBoolean("NetworkSettings_MethodMethodEnabled_" + method.toString(), defaultValue);
            } else if(method == ConnectionMethod.CallMethod.CALL_METHOD_VCS) {
                defaultValue = false;
                return AppPreferences.getBoolean("NetworkSettings_MethodMethodEnabled_" + method.toString(), defaultValue);
            } else {
                return AppPreferences.getBoolean("NetworkSettings_MethodMethodEnabled_" + method.toString(), defaultValue);
            }
        }
    }
}
