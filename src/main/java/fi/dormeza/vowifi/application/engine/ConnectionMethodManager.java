/*
 * Chooses the connection method that carries calls and keeps the user agent in step with it.
 * updateConnectivity walks methodOrder and marks the first enabled method as selected. It makes
 * the first method in READY state active, and falls back to GSM when none is ready and the
 * fallback preference allows it. A move to GSM while the user agent is connected is a soft
 * shutdown: the agent is disabled, and the switch completes only when a SERVICE_STATE_CHANGED
 * broadcast finds it disabled or failed. Method objects live in a static cache shared with the
 * static query methods, and every update ends by broadcasting INTENT_CONNECTIVITY_UPDATED.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsEngine.ConnectionMode;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsUseragent.State;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.ConnectionState;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;

import java.util.HashMap;

/**
 * 
 * Handles connection method enabling/disabling and keeps the active method
 * up-to-date. Different methods are invoked in the order defined by
 * preferences (failover).
 * 
 */
public final class ConnectionMethodManager extends Module {
    /**
     * One ConnectionMethod per CallMethod, created on first use and shared by all instances and
     * the static getters; the getters never create entries.
     */
    private static HashMap<CallMethod, ConnectionMethod> methodCache =
            new HashMap<CallMethod, ConnectionMethod>();
    public static final String INTENT_CONNECTIVITY_UPDATED =
            "fi.dormeza.rcs.CONNECTIVITY_UPDATED";
    /**
     * Failover order read from preferences by reloadMethodOrder. updateConnectivity walks it only
     * while the module is enabled, and setEnabled(true) fills it before that happens.
     */
    public CallMethod[] methodOrder;
    private final Context appContext;
    private Handler handler = new Handler();
    /**
     * Registered in the constructor and unregistered in finalize. The check is posted to the
     * handler, so it runs on the thread that built this object.
     */
    protected BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                public final void run() {
                    handleSoftShutdown();
                }
            });
        }
    };
    public CallMethod activeMethod = null;
    /**
     * True from the moment a connected user agent is told to disable for a GSM switch until
     * handleSoftShutdown sees it disabled or failed.
     */
    private boolean softShuttingDown = false;

    public ConnectionMethodManager() {
        appContext = RcsApplication.getAppContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
        appContext.registerReceiver(serviceStateReceiver, filter);
    }

    /**
     * Formats a coordinate to nine digits in total, integer and fraction together, for example
     * 60.1 becomes "60.1000000", 24.123456789 becomes "24.1234567" and 0.0001 becomes "0.00010000".
     */
    private static String formatCoordinate(Double number) {
        String asString = java.math.BigDecimal.valueOf(number).toPlainString();
        String[] integerAndFraction = asString.split("\\.");
        if (integerAndFraction[0].length() > 0) {
            asString = integerAndFraction[0];
        }
        if (integerAndFraction[1].length() > 0) {
            // The sign of a negative value counts toward the nine characters. For example, -24.5
            // gives integer part "-24", which leaves six places for the fraction, so the result is
            // "-24.500000".
            if (integerAndFraction[1].length() > 9 - asString.length()) {
                asString = asString + "."
                           + integerAndFraction[1].substring(0, 9 - asString.length());
            } else if (integerAndFraction[1].length() < 9 - integerAndFraction[0].length()) {
                String append = integerAndFraction[1];
                for (int i = 0; i < 9 - integerAndFraction[0].length()
                                    - integerAndFraction[1].length(); i++) {
                    append = append + "0";
                }
                asString = asString + "." + append;
            } else {
                asString = asString + "." + integerAndFraction[1];
            }
        }
        return asString;
    }

    public static boolean isMethodEnabled(CallMethod method) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        // A method that was never created counts as disabled, and getMethodState reports
        // CONNECTION_DISABLED for it.
        return connectionMethod != null ? connectionMethod.enabled : false;
    }

    public static String getMethodTag(CallMethod method) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        return connectionMethod != null ? connectionMethod.getTag() : null;
    }

    public static String getMethodAccessInfo(CallMethod method) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        return connectionMethod != null ? connectionMethod.getAccessInfo() : null;
    }

    public static ConnectionState getMethodState(CallMethod method) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        return connectionMethod != null ? connectionMethod.getState() : ConnectionState.CONNECTION_DISABLED;
    }

    /**
     * createConnectionMethod may return null, and null is stored as it is; every caller checks the
     * result for null.
     */
    private ConnectionMethod getOrCreateMethod(CallMethod method) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        if (connectionMethod == null) {
            connectionMethod = method.createConnectionMethod(appContext);
            methodCache.put(method, connectionMethod);
        }
        return connectionMethod;
    }

    private void startActiveMethod() {
        if (activeMethod != null) {
            ConnectionMethod connectionMethod = getOrCreateMethod(activeMethod);
            if (connectionMethod != null) {
                connectionMethod.start();
            }
        }
    }

    private void stopActiveMethod() {
        if (activeMethod != null) {
            ConnectionMethod connectionMethod = getOrCreateMethod(activeMethod);
            if (connectionMethod != null) {
                connectionMethod.stop();
            }
        }
    }

    public final void setMethodEnabled(CallMethod method, boolean enabled) {
        ConnectionMethod connectionMethod = methodCache.get(method);
        // Disabling a method that was never created does not create it, but the saved flag is
        // still written and connectivity is recomputed.
        if (connectionMethod == null && enabled) {
            connectionMethod = getOrCreateMethod(method);
        }
        if (connectionMethod != null) {
            connectionMethod.setEnabled(enabled);
        }
        AppPreferences.getConnectionSettings();
        AppPreferences.connectionSettings.setMethodEnabled(method, enabled);
        updateConnectivity();
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            reloadMethodOrder();
            setState(ModuleState.ENABLED);
            return;
        }
        // Recomputing with enabled now false picks GSM, which may start a soft shutdown. The flag
        // read next decides whether the module waits in DISABLING or becomes DISABLED at once.
        updateConnectivity();
        if (softShuttingDown) {
            setState(ModuleState.DISABLING);
        } else {
            setState(ModuleState.DISABLED);
        }
    }

    /**
     * The argument is not used; every method is re-evaluated.
     */
    public final void refreshMethod(CallMethod method) {
        updateConnectivity();
    }

    public final void reloadMethodOrder() {
        AppPreferences.getConnectionSettings();
        String property = AppPreferences.getString("NetworkSettings_MethodOrder");
        // The saved order is a comma-separated list that CallMethod.fromString turns into values.
        // Without a saved list, all CallMethod values are used in declaration order.
        if (property == null) {
            methodOrder = CallMethod.values();
        } else {
            String[] split = property.split(",");
            // split drops trailing empty strings, so only a value made of bare commas, such as
            // ",,", gives zero tokens; an empty string gives one empty token.
            if (split.length == 0) {
                methodOrder = CallMethod.values();
            } else {
                CallMethod[] results = new CallMethod[split.length];
                for (int i = 0; i < split.length; i++) {
                    results[i] = CallMethod.fromString(split[i]);
                }
                methodOrder = results;
            }
        }
        // Applies the saved enabled flag of every method, not only those in the order, and lets
        // each cached method refresh. Each setMethodEnabled call also recomputes connectivity.
        for (CallMethod callMethod : CallMethod.values()) {
            AppPreferences.getConnectionSettings();
            setMethodEnabled(callMethod,
                    AppPreferences.connectionSettings.isMethodEnabled(callMethod));
            ConnectionMethod connectionMethod = methodCache.get(callMethod);
            if (connectionMethod != null) {
                connectionMethod.update();
            }
        }
        updateConnectivity();
    }

    public final void updateConnectivity() {
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        CallMethod activeCallMethod = null;
        // GSM is forced unless the module is enabled, the user agent exists and is configured, and
        // ClientEnabled is on.
        if (enabled && useragent != null && useragent.isConfigured()
                && AppPreferences.getBoolean("ClientEnabled", true)) {
            boolean methodActivated = false;
            for (CallMethod callMethod : methodOrder) {
                ConnectionMethod connectionMethod = getOrCreateMethod(callMethod);
                if (connectionMethod != null) {
                    // Only the first enabled method in the order is selected. The active method is
                    // the first one whose state is READY, whether selected or not. For order [A,
                    // B] with A disabled, B is selected and becomes active once it is READY.
                    if (!connectionMethod.enabled || methodActivated) {
                        connectionMethod.setSelected(false);
                    } else {
                        connectionMethod.setSelected(true);
                        methodActivated = true;
                    }
                    if (activeCallMethod == null
                            && connectionMethod.getState() == ConnectionState.CONNECTION_READY) {
                        activeCallMethod = callMethod;
                    }
                }
            }
            // With nothing ready, GSM is used only if NetworkSettings_Fallback_GSM (default true)
            // is set. Otherwise activeCallMethod stays null, and below the active method is
            // stopped and the connection mode is set to NOT_AVAILABLE.
            if (activeCallMethod == null) {
                AppPreferences.getConnectionSettings();
                if (AppPreferences.getBoolean("NetworkSettings_Fallback_GSM",
                        true)) {
                    activeCallMethod = CallMethod.CALL_METHOD_GSM;
                }
            }
        } else {
            activeCallMethod = CallMethod.CALL_METHOD_GSM;
        }
        if (activeCallMethod != activeMethod) {
            // VPS maps to the Wi-Fi mode, VCS to the WWAN mode and anything else to NOT_AVAILABLE.
            ConnectionMode targetConnectionMode = ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE;
            if (activeCallMethod == CallMethod.CALL_METHOD_VPS) {
                targetConnectionMode = ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI;
            } else if (activeCallMethod == CallMethod.CALL_METHOD_VCS) {
                targetConnectionMode = ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN;
            }
            if (activeCallMethod == CallMethod.CALL_METHOD_GSM) {
                // Nothing is done here during a soft shutdown; handleSoftShutdown completes the
                // switch.
                if (!softShuttingDown) {
                    // An agent that is absent or not connected can be dropped at once; a connected
                    // one is disabled first, and the switch waits for it to stop.
                    if (useragent == null
                            || useragent.getState() != State.USERAGENT_STATE_CONNECTED) {
                        stopActiveMethod();
                        activeMethod = activeCallMethod;
                        startActiveMethod();
                        if (useragent != null) {
                            useragent.setEnabled(false);
                        }
                    } else {
                        softShuttingDown = true;
                        useragent.setEnabled(false);
                        // Checked at once in case the agent is already disabled or failed.
                        handleSoftShutdown();
                    }
                }
            } else {
                // Any target other than GSM cancels a pending soft shutdown. The new method is
                // started before the header and connection mode are set and the agent is enabled.
                softShuttingDown = false;
                stopActiveMethod();
                activeMethod = activeCallMethod;
                startActiveMethod();
                if (useragent != null) {
                    updatePaniHeader();
                }
                RcsEngine.setConnectionMode(targetConnectionMode);
                if (useragent != null) {
                    useragent.setEnabled(true);
                }
            }
        }
        // Sent on every call, even when the active method did not change.
        appContext.getApplicationContext().sendBroadcast(new Intent(INTENT_CONNECTIVITY_UPDATED));
    }

    final void handleSoftShutdown() {
        if (softShuttingDown) {
            // Relies on the user agent existing, since the flag is raised only while a connected
            // agent is present.
            State state = VoWifiEngine.getUseragent().getState();
            if (state == State.USERAGENT_STATE_DISABLED
                    || state == State.USERAGENT_STATE_FAILED) {
                softShuttingDown = false;
                stopActiveMethod();
                activeMethod = CallMethod.CALL_METHOD_GSM;
                startActiveMethod();
                // A disable that was waiting on the shutdown finishes here.
                if (this.state == ModuleState.DISABLING) {
                    setState(ModuleState.DISABLED);
                }
            }
        }
    }

    public final void updatePaniHeader() {
        // Needs a user agent, an active method and the profile flag voip_pani_header_enabled,
        // which defaults to true.
        if (VoWifiEngine.getUseragent() != null && activeMethod != null
                && EngineConfig.getProfileBoolean("voip_pani_header_enabled",
                        true)) {
            ConnectionMethod connectionMethod = getOrCreateMethod(activeMethod);
            if (connectionMethod != null) {
                String paniString = connectionMethod.getPaniHeader();
                Location location = LocationModule.lastLocation;
                // With a known location the header ends in ";geoloc=<lat>!<lon>", for example
                // ";geoloc=60.1000000!24.1234567".
                if (location != null) {
                    paniString = paniString + ";geoloc=";
                    paniString = paniString + formatCoordinate(location.getLatitude());
                    paniString = paniString + "!";
                    paniString = paniString + formatCoordinate(location.getLongitude());
                }
                VoWifiEngine.getUseragent().setHeader("P-Access-Network-Info", paniString,
                        40, 8);
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        // Undoes the receiver registration made in the constructor.
        appContext.unregisterReceiver(serviceStateReceiver);
    }
}
