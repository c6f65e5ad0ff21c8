/*
 * Broadcast receiver that waits for a Wi-Fi scan-results broadcast, releases the held wake lock
 * and reports through ScanCallback whether the current signal meets the configured minimum. finish
 * unregisters when registered is set, then invokes the callback. Registration, acquiring the wake
 * lock and starting the scan are not done in this class.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WlanScanner extends BroadcastReceiver
{
    public PowerManager.WakeLock wakeLock;
    public boolean registered = false;
    public Context context = null;
    public ScanCallback callback = null;
    
    public interface ScanCallback
    {
    	public abstract void onScanFinished(boolean success);
    }
    
    public WlanScanner(Context context)
    {
        this.context = context;
    }

    /**
     * Package-private so helpers in this package can end a scan; registered is cleared even if it
     * was already false, and a null callback is skipped.
     */
    final void finish(boolean result)
    {
        if (registered) {
        	context.unregisterReceiver(this);
        }
        registered = false;
        if (callback != null) {
        	callback.onScanFinished(result);
        } 
       
    }
    
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        	// The isHeld check keeps a lock that was already released from being released again.
        	if (wakeLock != null && wakeLock.isHeld()) {
	            wakeLock.release();
	        }
            // Success depends on the current RSSI against the configured minimum, not on the scan
            // results themselves.
            if (NetworkUtils.isSignalAboveMinimum(context)) {
                finish(true);
			} else {
                finish(false);
			}
        }
        
    }
}
