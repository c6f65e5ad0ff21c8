package fi.dormeza.vowifi.application.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the application running while the useragent exists; VoWifiEngine starts and stops it.
 */
public class RCSService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the process, the service is recreated later with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A start-only service: binding yields no binder.
		return null;
	}
}
