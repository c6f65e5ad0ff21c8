/*
 * Broadcast receiver that classifies the active network as none, Wi-Fi or cellular and notifies a
 * listener only when that classification changes. lastType holds the last reported value, and
 * unregister clears it so the next broadcast reports again. unregister only calls
 * unregisterReceiver while registered is true, and this class never sets that flag itself.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.dormeza.vowifi.application.RcsApplication;

public final class NetworkMonitor extends BroadcastReceiver
{
    public ConnectionType lastType;
    public boolean registered = false;
    private final ConnectionListener listener;
    private ConnectivityManager connectivityManager;
    public Context context;
    
    public NetworkMonitor(ConnectionListener listener)
    {
        this.listener = listener;
        this.context = RcsApplication.getAppContext();
        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public final void unregister()
    {
        if (registered)
        {
        	context.unregisterReceiver(this);
        	lastType = null;
        	registered = false;
        }
    }
    
    public final ConnectionType currentType()
    {
    	  ConnectionType type = ConnectionType.NONE;
    	  
    	  // Any connected network whose type is not TYPE_WIFI, for example mobile or ethernet, is
    	  // reported as CELLULAR; no network or a disconnected one gives NONE.
    	  NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	  if ((networkInfo != null) && (networkInfo.isConnected()))
    	  {
    		  if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
    			  type = ConnectionType.WIFI;
    		  } else {
    			  type = ConnectionType.CELLULAR;
    		  }
    	  }
    	  return type;
     }
    
    /**
     * Also unregisters when the object is finalized, subject to the same registered check.
     */
    protected final void finalize()
            throws Throwable
         {
           super.finalize();
           unregister();
         }
    
    public final void onReceive(Context context, Intent intent)
    {
        ConnectionType type = currentType();
        ConnectionType previous = lastType;
        // lastType is null after construction or unregister, so the first broadcast always
        // notifies, even when the result is NONE.
        if (type != previous) {
            lastType = type;
            listener.onConnectionChanged(type);
        }
    }
    
    public enum ConnectionType
    {
      NONE, WIFI, CELLULAR;
    }
    
    public static abstract interface ConnectionListener
    {
      public abstract void onConnectionChanged(ConnectionType type);
    }
}
