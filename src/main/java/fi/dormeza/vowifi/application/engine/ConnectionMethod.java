/*
 * Each subclass watches the network behind one way of placing calls and maps what it reads to one
 * of four states. Only while enabled does it keep a broadcast receiver for its own actions; every
 * such broadcast re-reads the state and reports a change to the manager under its CallMethod. The
 * enum builds the subclass for each method, the enabled, selected and started flags are set from
 * outside, and the subclasses also supply the PANI header text and a line of network info for
 * display. A method that is not enabled reads as disabled whatever its network is doing.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

import ir.mci.vowifi.R;

/**
 * One way of placing calls, watching its own network while it is enabled: VPS is Wi-Fi, VCS is
 * mobile data and GSM the circuit-switched fallback. A change of its state is passed to the
 * ConnectionMethodManager, which picks the active method.
 */
public abstract class ConnectionMethod {

    /** In the default order of preference: Wi-Fi, mobile data, the phone network. */
    public enum CallMethod {
        /**
         * getTag indexes the connection_method_tags array by ordinal, so adding or reordering
         * constants needs that array changed to match.
         */
        CALL_METHOD_VPS, CALL_METHOD_VCS, CALL_METHOD_GSM;

        /** Reads back what toString wrote; an unknown name gives null. */
        public static CallMethod fromString(String name) {
            // The name is trimmed so stored text with surrounding spaces still matches; a null
            // name throws a NullPointerException at trim.
            for (CallMethod method : values()) {
                if (method.toString().equals(name.trim())) {
                    return method;
                }
            }
            return null;
        }

        public ConnectionMethod createConnectionMethod(Context context) {
            switch (this) {
            case CALL_METHOD_VPS:
                return new WifiMethod(context);
            case CALL_METHOD_VCS:
                return new MobileDataMethod(context);
            // The default branch covers GSM and any constant not listed above.
            default:
                return new GsmMethod(context);
            }
        }
    }

    public enum ConnectionState {
        /**
         * readState implementations return only MISSED, BAD or READY; DISABLED comes from getState
         * for a method that is not enabled.
         */
        CONNECTION_DISABLED, CONNECTION_MISSED, CONNECTION_BAD, CONNECTION_READY
    }

    /**
     * setEnabled keeps this in step with the receiver registration; writing it directly leaves the
     * two out of step.
     */
    public boolean enabled = false;
    protected boolean selected = false;
    protected boolean started = false;
    protected final Context context;
    private final CallMethod method;
    private final String[] actions;
    /**
     * The state last reported or seeded, so update reacts only to real changes.
     */
    private ConnectionState lastState = ConnectionState.CONNECTION_DISABLED;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    protected ConnectionMethod(Context context, CallMethod method, String... actions) {
        // The application context lets the receiver registration outlive whatever component built
        // the method.
        this.context = context.getApplicationContext();
        this.method = method;
        this.actions = actions;
    }

    /** The state of the method's network, read now. */
    protected abstract ConnectionState readState();

    public abstract String getPaniHeader();

    protected abstract String getNetworkInfo();

    public final void setEnabled(boolean enable) {
        // Registration happens only on a false-to-true change, so calling setEnabled(true) twice
        // registers the receiver once.
        if (enable && !enabled) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            context.registerReceiver(networkReceiver, filter);
        } else if (!enable && enabled) {
            context.unregisterReceiver(networkReceiver);
        }
        enabled = enable;
        // lastState is reset here without calling the manager, so a later update reports only
        // changes from this point on.
        lastState = getState();
    }

    public final void setSelected(boolean select) {
        selected = select;
    }

    public final ConnectionState getState() {
        // A method that is not enabled skips readState, so no system service is queried for it.
        return enabled ? readState() : ConnectionState.CONNECTION_DISABLED;
    }

    public final void start() {
        started = true;
    }

    public final void stop() {
        started = false;
    }

    /** Re-reads the network and the settings; a changed state is passed to the manager. */
    public final void update() {
        ConnectionState state = getState();
        // For example, Wi-Fi going from READY to BAD on an RSSI broadcast calls
        // refreshMethod(CALL_METHOD_VPS) once; further broadcasts with the same state do nothing.
        if (state != lastState) {
            lastState = state;
            ConnectionMethodManager manager = ModuleManager.getService();
            // With no manager the new state is still recorded, so this change is not reported
            // again later.
            if (manager != null) {
                manager.refreshMethod(method);
            }
        }
    }

    public final String getTag() {
        // The tags array needs an entry for every CallMethod ordinal, or this throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.connection_method_tags)[method.ordinal()];
    }

    /** The network the method uses, and whether it is the selected or the active one. */
    public final String getAccessInfo() {
        String info = getNetworkInfo();
        // started wins over selected, so an active method shows only the active suffix.
        if (started) {
            info += " (" + context.getString(R.string.connection_method_active) + ")";
        } else if (selected) {
            info += " (" + context.getString(R.string.connection_method_selected) + ")";
        }
        return info;
    }

    protected final boolean isAirplaneMode() {
        // A missing setting counts as 0, meaning flight mode is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    protected final TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** "3GPP-..." network info with the operator's MCC and MNC. */
    protected final String cellularPani(String accessType) {
        String operator = telephony().getNetworkOperator();
        // For example, operator "12345" with "3GPP-GERAN" gives
        // "3GPP-GERAN;utran-cell-id-3gpp=12345"; a null or empty operator gives the access type
        // alone.
        return accessType + (operator == null || operator.isEmpty() ? "" : ";utran-cell-id-3gpp=" + operator);
    }

    /** Wi-Fi: ready at or above the required level, bad below it, missed without Wi-Fi. */
    static final class WifiMethod extends ConnectionMethod {
        WifiMethod(Context context) {
            super(context, CallMethod.CALL_METHOD_VPS, WifiManager.RSSI_CHANGED_ACTION,
                    WifiManager.NETWORK_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION);
        }

        private WifiInfo wifiInfo() {
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        }

        @Override
        protected ConnectionState readState() {
            // Any of three conditions gives MISSED: no Wi-Fi, flight mode with the in-flight
            // setting off, or an RSSI below the minimum setting (default -95 dBm). So RSSI -97 dBm
            // with the default is MISSED rather than BAD; BAD comes only from isSignalAboveMinimum
            // failing.
            if (!NetworkUtils.isOnWifi(context)
                    || (isAirplaneMode() && !AppPreferences.getBoolean("NetworkSettings_VPS_UseInFlightMode", true))
                    || wifiInfo().getRssi() < AppPreferences.getInt("NetworkSettings_VPS_MinSignalLevel", -95)) {
                return ConnectionState.CONNECTION_MISSED;
            }
            return NetworkUtils.isSignalAboveMinimum(context) ? ConnectionState.CONNECTION_READY
                    : ConnectionState.CONNECTION_BAD;
        }

        @Override
        public String getPaniHeader() {
            String bssid = wifiInfo().getBSSID();
            // Colons are stripped, so BSSID "aa:bb:cc:dd:ee:ff" gives
            // "IEEE-802.11;i-wlan-node-id=aabbccddeeff"; a null BSSID gives "IEEE-802.11" alone.
            return "IEEE-802.11" + (bssid == null ? "" : ";i-wlan-node-id=" + bssid.replace(":", ""));
        }

        @Override
        protected String getNetworkInfo() {
            WifiInfo info = wifiInfo();
            return NetworkUtils.isOnWifi(context) ? info.getSSID() + ", " + info.getRssi() + " dBm"
                    : context.getString(R.string.connection_method_no_network);
        }
    }

    /** Mobile data: ready when connected and allowed by the roaming, GPRS and EDGE settings. */
    static final class MobileDataMethod extends ConnectionMethod {
        MobileDataMethod(Context context) {
            super(context, CallMethod.CALL_METHOD_VCS, ConnectivityManager.CONNECTIVITY_ACTION);
        }

        private NetworkInfo mobileInfo() {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        @Override
        protected ConnectionState readState() {
            NetworkInfo info = mobileInfo();
            // A null NetworkInfo (no mobile network type) counts as missed; roaming is refused
            // only when its setting is false.
            if (info == null || !info.isConnected()
                    || (info.isRoaming() && !AppPreferences.getBoolean("NetworkSettings_VCS_UseInRoaming", true))) {
                return ConnectionState.CONNECTION_MISSED;
            }
            int type = info.getSubtype();
            // Only GPRS and EDGE can be turned off by settings; any other connected subtype is
            // READY.
            if ((type == TelephonyManager.NETWORK_TYPE_GPRS && !AppPreferences.getBoolean("NetworkSettings_VCS_UseGPRS", true))
                    || (type == TelephonyManager.NETWORK_TYPE_EDGE && !AppPreferences.getBoolean("NetworkSettings_VCS_UseEDGE", true))) {
                return ConnectionState.CONNECTION_BAD;
            }
            return ConnectionState.CONNECTION_READY;
        }

        @Override
        public String getPaniHeader() {
            // Any network type other than LTE, 2G types included, is sent as UTRAN-FDD.
            return cellularPani(telephony().getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE
                    ? "3GPP-E-UTRAN-FDD" : "3GPP-UTRAN-FDD");
        }

        @Override
        protected String getNetworkInfo() {
            NetworkInfo info = mobileInfo();
            return info != null && info.isConnected() ? telephony().getNetworkOperatorName() + ", " + info.getSubtypeName()
                    : context.getString(R.string.connection_method_no_network);
        }
    }

    /**
     * The phone network: ready with a SIM in service, unless roaming or flight mode forbid it; bad
     * below the minimum signal level (0: none), once the phone has reported its signal.
     */
    static final class GsmMethod extends ConnectionMethod {
        /** The last signal level the phone reported, in dBm; 0 while unknown. */
        private int signalLevel = 0;

        GsmMethod(Context context) {
            super(context, CallMethod.CALL_METHOD_GSM, Intent.ACTION_AIRPLANE_MODE_CHANGED,
                    "android.intent.action.SERVICE_STATE");
            // The listener is registered at construction, not in setEnabled, so signal reports
            // call update even while disabled; update then reads DISABLED, which matches lastState
            // after disabling, and stays quiet.
            telephony().listen(new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    int asu = signalStrength.getGsmSignalStrength();
                    // An ASU of 99 is treated as unknown and stored as 0; otherwise dBm = -113 + 2
                    // * asu, e.g. asu 10 gives -93 dBm.
                    signalLevel = asu == 99 ? 0 : -113 + 2 * asu;
                    update();
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        @Override
        protected ConnectionState readState() {
            TelephonyManager telephony = telephony();
            if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY || isAirplaneMode()
                    || (telephony.isNetworkRoaming() && !AppPreferences.getBoolean("NetworkSettings_GSM_UseInRoaming", true))) {
                return ConnectionState.CONNECTION_MISSED;
            }
            int minimum = AppPreferences.getInt("NetworkSettings_GSM_MinSignalLevel", 0);
            // With a minimum of -100 dBm, a level of -105 is BAD and -93 is READY; a minimum or
            // level of 0 is always READY.
            return minimum == 0 || signalLevel == 0 || signalLevel >= minimum ? ConnectionState.CONNECTION_READY
                    : ConnectionState.CONNECTION_BAD;
        }

        @Override
        public String getPaniHeader() {
            return cellularPani("3GPP-GERAN");
        }

        @Override
        protected String getNetworkInfo() {
            String name = telephony().getNetworkOperatorName();
            // A null or empty operator name shows the no-network string instead.
            return name == null || name.isEmpty() ? context.getString(R.string.connection_method_no_network) : name;
        }
    }
}
