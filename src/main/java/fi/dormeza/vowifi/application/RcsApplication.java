package fi.dormeza.vowifi.application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.settings2.CrashHandler;

/**
 * Application class. It stores the application context statically and starts the modules before
 * any activity is created.
 */
public class RcsApplication extends MultiDexApplication {

	private CrashHandler crashHandler = null;
	// Declare the static member to store the context
	private static Context appContext;



	public static Context getAppContext()
	{
		return appContext;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
		// Assign the context to the class's static variable
		appContext = getApplicationContext();
		crashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		// Modules are initialized before they are refreshed.
		ModuleManager.initModules();
		ModuleManager.refreshModules();

    }
}
