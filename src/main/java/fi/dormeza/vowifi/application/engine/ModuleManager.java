/*
 * Builds a fixed, ordered list of modules once and advances through them one at a time.
 * refreshModules, which Module.setState calls on every state change, enables the first DISABLED
 * module, waits on any transitional one, and stops at the first ACTIVE module, whose wizard page
 * then blocks the flow. When no module blocks, the framework becomes ready and a pending
 * MainActivity launch fires. All state is static, and initModules must run before the other
 * methods touch the list.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.Module.ModuleState;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public final class ModuleManager {

	private static ArrayList<Module> modules = null;
	private static Module activeModule = null;
	private static ConnectionMethodManager service = null;
	private static boolean ready = false;
	private static boolean pendingStart = false;
	
	public static void initModules() {
		if (modules == null) {
			modules = new ArrayList<>();
			
			// List order is the enabling order; the battery check is added only on Android 6.0 and
			// later.
			modules.add(new SplashEngine());
			modules.add(new NativeServiceModule());
			modules.add(new DeviceModelCheck());
			modules.add(new ActivationStep());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				modules.add(new BatteryOptimizationCheck());
			}
			
			modules.add(new SimEngine());
			modules.add(new VoWifiEngine());
			modules.add(new AutoconfigManager());
			modules.add(new LocationModule());
			// The same object is both the last module and the service returned by getService,
			// which LocationModule uses for header updates.
			service = new ConnectionMethodManager();
			modules.add(service);
		}
	}

	public static void setFrameworkEnabled(boolean enabled) {
		Iterator<Module> moduleIterator = modules.iterator();
		while(moduleIterator.hasNext()) {
			Module item = moduleIterator.next();
			if (item instanceof AutoconfigManager) {
				((AutoconfigManager)item).retryConfiguration(enabled);
				break;
			}
		}
	}

	/**
	 * Enabling a module may call setState, which calls back here, so one call can cascade down the
	 * list until a module stays ENABLING, DISABLING or ACTIVE.
	 */
	public static void refreshModules() {
		Iterator<Module> moduleIterator = modules.iterator();
		while(moduleIterator.hasNext()) {
			Module item = moduleIterator.next();
			switch (item.state) {
				case DISABLED : {
					item.setEnabled(true);
					return;
				}
				case ENABLING : {
			        return;
				}
				case ENABLED : {
					break;
				}
				case DISABLING : {
			        return;
				}
				// An ACTIVE module makes the client not ready, and the modules after it are wound
				// down one per refresh, from the end of the list backwards.
				case ACTIVE : {
					activeModule = item;
					setReady(false);
					
					// Disable the last running module placed after the active one
					for (int i = modules.size() - 1; i >= 0; i--) {
						if (modules.get(i) == item) {
					        return;
						}
						else {
							switch (modules.get(i).state) {
								case DISABLED : {
									break;
								}
								case DISABLING : {
							        return;
								}
								case ENABLING : {
									modules.get(i).setEnabled(false);
							        return;
								}
								case ENABLED: {
									modules.get(i).setEnabled(false);
							        return;
								}
								case ACTIVE : {
									modules.get(i).setEnabled(false);
							        return;
								}
							}
						}
					}
				}
				default : {
					break;
				}
			}
		}
		
		// Reached when nothing blocks the walk; ClientDeactivated is then set to the inverse of
		// ClientEnabled.
		setReady(true);
		activeModule = null;
		if (AppPreferences.getBoolean("ClientEnabled", true)) {
			AppPreferences.setBoolean("ClientDeactivated", false);
		}
		else {
			AppPreferences.setBoolean("ClientDeactivated", true);
		}
	}

	/**
	 * A call with false always marks a start as pending. A later change to true then launches
	 * MainActivity after 500 ms on a Timer thread if ClientEnabled holds, and clears the pending
	 * flag once it has started.
	 */
	private static void setReady(boolean rdy) {
		if (ready != rdy) {
			ready = rdy;
			if ((ready) && (AppPreferences.getBoolean("ClientEnabled", true))
				&& (pendingStart))
			{
				new Timer()
					.schedule(new TimerTask() {
						@Override
						public final void
						run()
						{
							Context context = RcsApplication.getAppContext();
							
							Intent start_intent = new Intent(context, MainActivity.class);
							start_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
							context.startActivity(start_intent);
							pendingStart = false;
						}
					}, 500);
			}
		}
		if (!ready) {
			pendingStart = true;
		}
	}

	/**
	 * getPage is called on every module visited, and the first ACTIVE module with a page wins.
	 */
	public static SetupPage getActivePage() {
		Iterator<Module> moduleIterator = modules.iterator();
		while (moduleIterator.hasNext()) {
			Module item = moduleIterator.next();
			Module.ModuleState state = item.state;
			SetupPage page = item.getPage();
			if (state == ModuleState.ACTIVE && page != null) {
				return page;
			}
		}
		return null;
	}
	
	public static void resetClient() {
		// Only when the user agent exists are its configuration, the stored ClientSelectedIMSI,
		// AutoconfigMsisdn and AutoconfigImsi values, and every module reset.
		if (VoWifiEngine.getUseragent() != null) {
			VoWifiEngine.getUseragent().resetConfiguration();
	        AppPreferences.setString("ClientSelectedIMSI", null);
			AppPreferences.setString("AutoconfigMsisdn", null);
			AppPreferences.setString("AutoconfigImsi", null);
			
			resetModules();
		}
	}
	
	public static void resetModules() {
		Iterator<Module> moduleIterator = modules.iterator();
		while(moduleIterator.hasNext()) {
			moduleIterator.next().reset();
		}
	}

	public static boolean isReady() {
		return ready;
	}

	public static ConnectionMethodManager getService() {
		return service;
	}
}
