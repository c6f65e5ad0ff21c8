/*
 * Tracks a device location from the GPS and network providers, ignoring mock fixes, keeps it in
 * the static lastLocation, and persists it as JSON in the preferences. The location mode drives
 * module state: mode 0 stays ENABLED with no tracking. Any other mode registers a
 * providers-changed receiver and requests updates until the first usable fix arrives; the listener
 * then stops the requests and schedules refreshRunnable to restart them after the refresh time. In
 * mode 2, validityRunnable switches the module to ACTIVE once the fix ages past the validity time,
 * and getPage then shows a waiting page or a location-disabled page.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

import ir.mci.vowifi.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class LocationModule extends Module {

	/** The last known location */
	static Location lastLocation;
	/** Receiver for location provider change broadcasts. */
	private static BroadcastReceiver providerReceiver;

	/** Handler on the main thread. */
	final Handler handler;
	/** The system location manager. */
	private final LocationManager locationManager;
	/** The location listener of this module. */
	private LocationListener locationListener;
	/** Status of location update requests. */
	private boolean requestingUpdates;

	/** Creates a new instance of the location module;
	 * fetches the location system service, a main
	 * thread handler and the stored location, if any.
	 */
	public LocationModule() {
		// The listener acts only on non-mock GPS or network fixes. Each accepted fix is stored and
		// ends a waiting ACTIVE state. It stops the update requests, so tracking runs one fix per
		// cycle, and it times the next refresh and validity checks from the fix's own timestamp.
		locationListener = new LocationListener() {
			@Override
			public final void
			onLocationChanged(Location location) {
				// isFromMockProvider exists only from API 18, so on older releases every fix
				// passes this check.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
					|| !location.isFromMockProvider())
				{
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)
						|| location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
					{
						LocationModule.setLocation(location);
						if (state == ModuleState.ACTIVE)
						{
							LocationModule.this.setState(ModuleState.ENABLED);
							LocationModule.this.requestUiUpdate();
						}
						if (requestingUpdates)
						{
							locationManager.removeUpdates(LocationModule.this.locationListener);
							requestingUpdates = false;
						}
						
						// The delay counts from the fix time, not from now. With a fix stamped T,
						// a refresh time of 300 s and now at T+20 s, the delay is 280000 ms; a fix
						// older than the refresh time gives a negative value, which is clamped to
						// 0 below.
						long delay = location.getTime()
							+ 1000 * EngineConfig.getLocationRefreshTime()
							- System.currentTimeMillis();
						delay = Math.max(0L, delay);
						
						handler.postDelayed(refreshRunnable, delay);
						if (EngineConfig.getLocationMode()
							== 2
						) {
							// Cancels any earlier validity check, so only the one tied to this
							// newest fix stays pending.
							handler.removeCallbacks(validityRunnable);
							delay = location.getTime()
								+ 1000 * EngineConfig.getLocationValidityTime()
								- System.currentTimeMillis();
							delay = Math.max(0L, delay);
							
							handler.postDelayed(validityRunnable, delay);
						}
					}
				}
			}
			@Override
			public final void
			onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public final void
			onProviderEnabled(String provider) {}
			@Override
			public final void
			onProviderDisabled(String provider) {}
		};
		
		// Restores the fix persisted by setLocation, so a stored location can count as valid right
		// after start.
		lastLocation = AppPreferences.getStoredLocation();
		locationManager = (LocationManager)RcsApplication.getAppContext()
			.getSystemService(Context.LOCATION_SERVICE);
		
		// The runnables below run on the main thread through this handler.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Static and shared by every instance: updates lastLocation and mirrors it under the LOCATION
	 * preference as JSON with latitude, longitude, accuracy and time, or clears that key on null.
	 * It then calls updatePaniHeader on the service if ModuleManager has created one. Storage
	 * errors are swallowed, so the in-memory value and the header call still happen.
	 */
	static void setLocation(Location location) {
		lastLocation = location;
		JSONObject json;
		try {
			if (location == null) {
				AppPreferences.setString("LOCATION", null);
			}
			else {
				json = new JSONObject();
				json.put("latitude", location.getLatitude());
				json.put("longitude", location.getLongitude());
				json.put("accuracy", location.getAccuracy());
				json.put("time", location.getTime());
				AppPreferences.setString("LOCATION", json.toString());
			}
		}
		catch (Exception e) {}
		
		ConnectionMethodManager service
			= ModuleManager.getService();
		if (service != null) {
			service.updatePaniHeader();
		}
	}

	/**
	 * Returns whether a location younger than the validity time exists. When none is held, it
	 * first adopts the newest non-mock last-known network or GPS fix. A fix found to be expired is
	 * cleared as a side effect.
	 */
	private boolean hasValidLocation() {
		try {
			if (lastLocation == null) {
				Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (networkLoc != null
						&& networkLoc.isFromMockProvider())
					{
							networkLoc = null;
					}
					if (gpsLoc != null
						&& gpsLoc.isFromMockProvider())
					{
							gpsLoc = null;
					}
				}
				if (gpsLoc != null && networkLoc != null) {
					// On equal timestamps the network fix wins.
					if (networkLoc.getTime() >= gpsLoc.getTime()) {
						setLocation(networkLoc);
					}
					else {
						setLocation(gpsLoc);
					}
				}
				else if (networkLoc != null) {
					setLocation(networkLoc);
				}
				else {
					// gpsLoc may be null here, and then the stored location is cleared.
					setLocation(gpsLoc);
				}
				if (lastLocation == null) {
					return false;
				}
			}
		}
		catch (SecurityException e) {}
		catch (Exception e) {}
		
		// The lookup above may have failed without setting a location
		if (lastLocation == null) {
			return false;
		}
		
		// Example: with a validity time of 600 s, a fix at T is valid until T+600000 ms; a check
		// at T+600001 clears it and returns false.
		if (new Date()
			.getTime() > lastLocation.getTime()
				+ 1000 * EngineConfig.getLocationValidityTime())
		{
			setLocation(null);
			return false;
		}
		
		return true;
	}

	@Override
	public final SetupPage getPage() {
		// No page is shown unless this module is holding the chain in ACTIVE.
		if (state != ModuleState.ACTIVE) {
			return null;
		}
		SetupPage setupPage = new SetupPage();
		Context context = RcsApplication.getAppContext();
		// With a provider on, the page only waits for a fix; otherwise it offers the location
		// settings screen or disabling the client.
		if (isLocationAvailable()) {
			setupPage.title = context.getString(R.string.activation_location_waiting_title);
			setupPage.description = context.getString(R.string.activation_location_waiting_body);
			setupPage.type = SetupPage.PageType.WAITING;
			return setupPage;
		}
		setupPage.title = context.getString(R.string.activation_location_disabled_title);
		setupPage.description = context.getString(R.string.activation_location_disabled_body);
		setupPage.type = SetupPage.PageType.DEFAULT;
		
		SetupPage.PageAction settingsAction = setupPage.new PageAction();
		settingsAction.text = context.getString(R.string.label_settings);
		settingsAction.intent = new Intent();
		settingsAction.intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		settingsAction.runnable = new Runnable() {
			@Override
			public final void
			run() {
				
			}
		};
		setupPage.primaryAction = settingsAction;
		
		SetupPage.PageAction disableAction = setupPage.new PageAction();
		disableAction.text = context.getString(R.string.activation_disable_client,
			context.getString(R.string.app_name));
		disableAction.runnable = new Runnable() {
			@Override
			public final void
			run() {
				AppPreferences.setClientEnabled(false);
				SetupWizardActivity.deactivateClient();
			}
		};
		setupPage.secondaryAction = disableAction;
		return setupPage;
	}

	/**
	 * The provider receiver is static and registered once, so a second enabled instance does not
	 * add another; disabling unregisters it and stops the updates and pending checks.
	 */
	@Override
	public final void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (enable) {
			// Mode 0 needs no tracking, so the module counts as ENABLED at once and registers
			// nothing.
			int locationMode = EngineConfig.getLocationMode();
			if (locationMode == 0) {
				setState(ModuleState.ENABLED);
			}
			else {
				if (providerReceiver == null) {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
					// On a provider change, updates restart when GPS or network is on. Otherwise
					// requests are dropped and a refresh retry is queued one refresh time later.
					// Either way the wizard is then asked to redraw.
					providerReceiver = new BroadcastReceiver() {
						@Override
						public final void onReceive(Context context, Intent intent) {
							if (isLocationAvailable()) {
								startLocationUpdates();
							}
							else {
								if (requestingUpdates) {
									locationManager.removeUpdates(locationListener);
									requestingUpdates = false;
								}
								int refreshTime = 1000 * EngineConfig.getLocationRefreshTime();
								
								handler.postDelayed(refreshRunnable, refreshTime);
							}
							requestUiUpdate();
						}
					};
					RcsApplication.getAppContext().registerReceiver(providerReceiver, intentFilter);
				}
				// A valid fix lets the module pass. Without one, only mode 2 holds the chain in
				// ACTIVE; other non-zero modes stay ENABLED and keep tracking.
				if (hasValidLocation()) {
					setState(ModuleState.ENABLED);
					// Schedules the expiry check for the remaining validity of the held fix,
					// clamped to 0 when it is already due.
					if (locationMode == 2) {
						long delay = lastLocation.getTime()
							+ EngineConfig.getLocationValidityTime() * 1000
							- new Date().getTime();
						delay = Math.max(0L, delay);
						
						handler.postDelayed(validityRunnable, delay);
					}
				}
				else if (locationMode == 2) {
					setState(ModuleState.ACTIVE);
					requestUiUpdate();
				}
				else {
					setState(ModuleState.ENABLED);
				}
				// Runs in every non-zero mode, even with a valid fix, so the location keeps being
				// refreshed.
				startLocationUpdates();
			}
		}
		else {
			setState(ModuleState.DISABLED);
			if (providerReceiver != null) {
				RcsApplication.getAppContext().unregisterReceiver(providerReceiver);
				providerReceiver = null;
			}
			if (requestingUpdates) {
				locationManager.removeUpdates(locationListener);
				requestingUpdates = false;
			}
			handler.removeCallbacks(refreshRunnable);
			handler.removeCallbacks(validityRunnable);
		}
	}

	/**
	 * Requests both providers with a 1 ms minimum interval and a 10 m minimum distance. The flag
	 * is set whether or not the requests succeed, because exceptions such as SecurityException are
	 * swallowed.
	 */
	final void startLocationUpdates() {
		if (isLocationAvailable()) {
			if (!requestingUpdates)
			{
				try
				{
					locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						1L, 10.0f, locationListener);
					locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						1L, 10.0f, locationListener);
				}
				catch (SecurityException e)
				{
				}
				catch (Exception e)
				{
				}
				requestingUpdates = true;
			}
		}
	}

	/**
	 * True when GPS or network is among the enabled providers; any other provider does not count.
	 */
	final boolean isLocationAvailable() {
		List<String> activeProviders = locationManager.getProviders(true);
		for (String provider : activeProviders) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				return true;
			}
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A periodic check that clears an expired fix, then restarts updates if a provider is on, or
	 * retries after one refresh time if none is. The listener posts it again after each accepted
	 * fix.
	 */
	Runnable refreshRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (lastLocation != null)
			{
				Date now = new Date();
				long validWindow = (1000
					* EngineConfig.getLocationValidityTime());
				
				// Same expiry rule as hasValidLocation.
				if (now.getTime() > lastLocation.getTime()
					+ validWindow)
				{
					setLocation(null);
				}
			}
			if (isLocationAvailable())
			{
				startLocationUpdates();
			}
			else
			{
				int refreshTime = 1000 * EngineConfig.getLocationRefreshTime();
				
				handler.postDelayed(refreshRunnable,
					refreshTime);
			}
		}
	};

	/**
	 * The mode 2 expiry check. While the held fix is still inside its window, it re-posts itself
	 * for the remaining time, so a newer fix that arrived meanwhile extends the wait. Once the fix
	 * is expired or absent, it moves the module to ACTIVE and requests a wizard update.
	 */
	Runnable validityRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			Date now = new Date();
			long delay = -1L;
			
			if (lastLocation != null)
			{
				delay = lastLocation.getTime()
					+ 1000 * EngineConfig.getLocationValidityTime()
					- now.getTime();
			}
			// delay stays -1 when no location is held, which leads straight to ACTIVE.
			if (delay > 0L)
			{
				handler.postDelayed(validityRunnable, delay);
			}
			else
			{
				setState(ModuleState.ACTIVE);
				requestUiUpdate();
			}
		}
	};
}
