/*
 * Static helpers that read the current Wi-Fi RSSI, compare it with the minimum level configured in
 * AppPreferences, start Wi-Fi scans and test whether the active network is connected Wi-Fi.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import fi.dormeza.vowifi.application.settings.AppPreferences;

public final class NetworkUtils
{
    public static boolean isSignalAboveMinimum(Context context)
    {
    	int rssi = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
    	AppPreferences.getConnectionSettings();
    	// RSSI is in dBm, so with a required level of -70 a reading of -65 passes and -80 fails.
    	int requireRssi = AppPreferences.connectionSettings.getRequiredWifiLevel();
    	// A required level of 0 means there is no minimum
    	return (requireRssi == 0) || (rssi >= requireRssi);
               
    }
    
    /**
     * Returns the raw connection RSSI, whatever the configured minimum is.
     */
    public static int getRssi(Context context)
    {
    	
        int rssi = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
        AppPreferences.getConnectionSettings();
        int requireRssi = AppPreferences.connectionSettings.getRequiredWifiLevel();
        return rssi;
               
   }
    
    public static boolean startWifiScan(Context context)
    {
    	// Returns WifiManager's answer to the scan request; false means the scan was not started.
    	return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).startScan();
    }
    
    public static boolean isOnWifi(Context context)
    {
    	NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    	// Wi-Fi that is present but not connected gives false, as does having no active network.
    	if ((networkInfo != null) && (ConnectivityManager.TYPE_WIFI == networkInfo.getType())) {
    		return networkInfo.isConnected();
    	}
    		return false;
    }
}
