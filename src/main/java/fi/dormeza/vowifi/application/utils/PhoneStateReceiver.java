/*
 * Handles broadcasts about boot, screen unlock, Wi-Fi signal, scan results, phone state,
 * connectivity and the useragent's service state, dispatching on the intent action. It shows or
 * hides weak-signal and no-connection alerts through AlertIntentKeys. It starts a Wi-Fi scan when
 * the user unlocks the device while the useragent is ready and idle. On pre-Lollipop devices it
 * asks ModuleManager's service to refresh the VCS call method on connectivity changes. Work posted
 * to the Handler runs on the looper of the thread that created the receiver.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.AlertIntentKeys;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.engine.CallNotifications;
import fi.dormeza.vowifi.application.engine.ConnectionMethod;
import fi.dormeza.vowifi.application.engine.ConnectionMethodManager;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings.EngineConfig;

public class PhoneStateReceiver extends BroadcastReceiver
{
    private int lastRssi = -127;
    boolean scanning = false;
    private Handler handler =  new Handler();
    
    public void onReceive(final Context context, Intent intent)
    {
        // Boot and quick-boot broadcasts are accepted but trigger no work.
        if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) || (intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")))
             return;
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
        	 // A scan starts on unlock only when a useragent exists, is enabled and configured,
        	 // and no call is active or ringing.
        	 if ((VoWifiEngine.getUseragent() == null) || (!VoWifiEngine.getUseragent().isEnabled()) || (!VoWifiEngine.getUseragent().isConfigured()) || (CallEngine.isInCall()) || (CallEngine.isCallRinging())) {
         		return;
         	 }
        	 // Posted so the scan request runs after onReceive returns, on the handler's looper.
        	 handler.post(new Runnable()
         	 {
         		public void run()
         		{
         			NetworkUtils.startWifiScan(context);
         		}
         	 });
        }
        else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
        {
        	// Call notifications are refreshed on every RSSI change, before the alert decision.
        	CallNotifications.refresh();
        	// The weak-signal alert is shown only during Wi-Fi calling, when RSSI is at or below
        	// wifi_warning_level_dbm (default -75) and differs from lastRssi. With the default,
        	// -80 shows it and -70 hides it; every other case hides it.
        	if ((CallEngine.isWifiCallingActive()) && (NetworkUtils.getRssi(context) <= (int)EngineConfig.getLong("wifi_warning_level_dbm", -75L)) && (NetworkUtils.getRssi(context) != lastRssi)) {
        		AlertIntentKeys.showAlert(AlertIntentKeys.WEAK_SIGNAL);
        	} else {
        		AlertIntentKeys.hideAlert(AlertIntentKeys.WEAK_SIGNAL);
        	}
        }
        else if (intent.getAction().equals("fi.dormeza.rcs.SERVICE_STATE_CHANGED"))
        {
        	RcsUseragent useragent = VoWifiEngine.getUseragent();
        	if (useragent != null)
        	{
        		RcsUseragent.RegistrationState state = useragent.getRegistrationState();
        		if (CallEngine.isWifiCallingActive()) {
        			// No connection is shown only when not registered or updating and the VCS
        			// call method is not enabled.
        			if ((RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED != state) && (RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING != state) && (!ConnectionMethodManager.isMethodEnabled(ConnectionMethod.CallMethod.CALL_METHOD_VCS))) {
        				// Inside that case the alert appears only if RSSI reads -127 or the active
        				// network is not connected Wi-Fi; this branch never hides NO_CONNECTION.
        				if ((NetworkUtils.getRssi(context) == -127) || (!NetworkUtils.isOnWifi(context))) {
        					AlertIntentKeys.showAlert(AlertIntentKeys.NO_CONNECTION);
        					
        				}
        			}
        		}
        		handler.post(new Runnable()
        		{
        			public void run()
        			{
        			}
        		});
        	}
        }
        else if ((intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) || (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)))
        {
        	handler.post(new Runnable()
        	{
        		public void run()
        		{
        		}
        	});
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
        	// On these releases CALL_METHOD_VCS is refreshed for every connectivity change,
        	// whatever the active network's type or state.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        	{
        		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        		boolean connectedOrConnecting = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
        		if ((connectedOrConnecting) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
        		{
        			ModuleManager.getService().refreshMethod(ConnectionMethod.CallMethod.CALL_METHOD_VCS);
        		}
        		else
        		{	
        			ModuleManager.getService().refreshMethod(ConnectionMethod.CallMethod.CALL_METHOD_VCS);
        		}
        	}
        }
    }
}
