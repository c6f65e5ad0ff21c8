/*
 * Runs the first-time and periodic retrieval of the VoWiFi client configuration through
 * RcsAutoconfiguration and drives the setup wizard pages for it. The autoconfigState field selects
 * the page that getPage builds, and the page buttons run the Runnable fields below, which submit
 * input or restart the run. Callbacks from RcsAutoconfiguration then move the state on, and the
 * NetworkMonitor callbacks restart or stop the run when connectivity changes. Every run that ends,
 * fails or is cancelled must go through releaseAutoconfig, so that the OTP task and the wake lock
 * do not outlive it. A finished configuration is written to the user agent by syncConfiguration,
 * either at once or after the user accepts a server message.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import fi.dormeza.rcssdk.IRcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;
import fi.dormeza.vowifi.application.settings2.SettingsActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.utils.ConfigTask;
import fi.dormeza.vowifi.application.utils.CountedConfigTask;
import fi.dormeza.vowifi.application.utils.NetworkMonitor;
import fi.dormeza.vowifi.application.utils.NetworkMonitor.ConnectionType;
import fi.dormeza.vowifi.application.utils.SimpleConfigTask;

import ir.mci.vowifi.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Acts as the wizard module. While it is ACTIVE it shows pages; once it is ENABLED it only
 * refreshes the configuration in the background through retryConfiguration, and getPage returns
 * null.
 */
public final class AutoconfigManager extends Module
		implements IRcsAutoconfiguration, NetworkMonitor.ConnectionListener {

	/**
	 * Each value selects one page layout in getPage. INIT and ERROR are also the states from which
	 * decideStateTask picks the next step.
	 */
	private enum AutoconfigState {
		INIT, WAITING, MAN, MSISDN, PIN, AUTOPIN, PASSWORD, ERROR, USER_CONFIRMATION, NO_NETWORK
	}

	/**
	 * OTP modes compared with EngineConfig.getOtpMode(). NONE means no config task is started, and
	 * AUTO_PIN shows a timed wait page instead of a PIN input page.
	 */
	public static final class ProfileId {
		public static final int NONE = 1;
		public static final int SMS = 2;

		public static final int AUTO_PIN = 3;
		private static final int[] ALL = { NONE, SMS, AUTO_PIN };

		protected ProfileId() {
		}
	}

	/**
	 * Reads a hidden platform property by reflection, because android.os.SystemProperties is not
	 * public API. Any failure, a null result or an empty result gives "unknown", so callers can
	 * always call length() and substring() on the value.
	 */
	private static String getSystemProperty(String property) {
		String value = "unknown";
		try {
			 Class<?> c = Class.forName("android.os.SystemProperties");
			 Method get = c.getMethod("get", new Class<?>[]{String.class});
			 Object res = get.invoke(c, new Object[]{property});
			 if (res != null) {
				 value = (String)res;
			 }
			 if (value.length() == 0) {
				 value = "unknown";
			 }
		} catch (Exception exc) {
			//ignore
		}
		return value;
	}

	/**
	 * Holds the fields of a completed run while the user confirmation page is showing, because
	 * getPage and acceptTask read them later. syncConfiguration and rejectTask set it back to
	 * null.
	 */
	private RcsFields configFields;

	/**
	 * OTP helper bound to the current run. It exists only while a run is in progress and the OTP
	 * mode is not NONE.
	 */
	private ConfigTask configTask = null;

	/**
	 * The run in progress, or null. retryConfiguration and msisdnSubmitTask use null to mean that
	 * a new run has to be started.
	 */
	private RcsAutoconfiguration autoconfiguration = null;

	/**
	 * The receiver is registered by startAutoconfig on first-time runs and unregistered when the
	 * module becomes ENABLED.
	 */
	private NetworkMonitor networkMonitor = new NetworkMonitor(this);

	private AutoconfigState autoconfigState;

	/**
	 * Counts PIN submissions since the last startAutoconfig. It is compared with the retry limit
	 * when the server asks for the PIN again.
	 */
	private int pinAttempts;

	/**
	 * Main-looper handler used for the auto-PIN timeout and the delayed refresh after reset.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The auto-PIN timeout currently posted, kept so that getPage can cancel it before it builds
	 * the next page.
	 */
	private Runnable pendingTimeout;

	PowerManager.WakeLock wakeLock = null;

	private Runnable decideStateTask = new Runnable() {
		@Override
		public final void run() {
			// Manual options take priority. The MSISDN page is shown when the number must be asked
			// for, or when there is no IMSI and no cellular data to identify the SIM. A retry from
			// ERROR also goes to the MSISDN page if neither earlier rule applies. Only otherwise
			// does the run start directly.
			if (EngineConfig.isShowManualSettings()
					|| EngineConfig.isShowFilenameInput()
					|| EngineConfig.isShowAcUrlInput())
				autoconfigState = AutoconfigState.MAN;

			else if (EngineConfig.isAskMsisdn()
					|| ((SimEngine.getImsi() == null || SimEngine.getImsi()
							.isEmpty()) && networkMonitor.currentType() != NetworkMonitor.ConnectionType.CELLULAR))
				autoconfigState = AutoconfigState.MSISDN;

			else if (autoconfigState == AutoconfigState.ERROR)
				autoconfigState = AutoconfigState.MSISDN;

			else {
				autoconfigState = AutoconfigState.WAITING;
				startAutoconfig(false);
			}

			requestUiUpdate();
		}
	};

	private Runnable manualSourceTask = new Runnable() {
		@Override
		public final void run() {
			// The entered value can be a "file:" path or a server address. getManualConfigFile and
			// getServerAddress tell the two apart by that prefix.
			AppPreferences.setString("AutoconfigManualSource",
					SetupWizardActivity.getEnteredInput());

			autoconfigState = AutoconfigState.WAITING;
			startAutoconfig(false);
			requestUiUpdate();
		}
	};

	private Runnable msisdnSubmitTask = new Runnable() {
		@Override
		public final void run() {
			AppPreferences.setString("AutoconfigMsisdn",
					SetupWizardActivity.getEnteredInput());

			// If a run is already waiting for the number, it is passed to that run; otherwise a
			// new run starts, and it picks up the saved number through resolveMsisdn.
			if (autoconfiguration == null)
				startAutoconfig(false);

			else
				autoconfiguration.setMsisdn(resolveMsisdn());
		}
	};

	private Runnable pinSubmitTask = new Runnable() {
		@Override
		public final void run() {
			String pin = SetupWizardActivity.getEnteredInput();
			if (autoconfiguration != null) {
				// Counted before the PIN is sent, so that a rejected PIN, which arrives as a new
				// PIN_REQUIRED event, is compared with the limit using the updated count.
				pinAttempts++;

				autoconfiguration.setPin(pin);

				autoconfigState = AutoconfigState.WAITING;
				requestUiUpdate();
			}
		}
	};

	private Runnable editMsisdnTask = new Runnable() {
		@Override
		public final void run() {
			// The run is dropped so that the MSISDN page can start a new one with the edited
			// number.
			autoconfiguration.cancel();
			releaseAutoconfig();

			autoconfigState = AutoconfigState.MSISDN;
			requestUiUpdate();
		}
	};

	private Runnable resendPinTask = new Runnable() {
		@Override
		public final void run() {
			// The PIN is sent again by cancelling the current run and starting a fresh one. That
			// new run also sets pinAttempts back to zero.
			autoconfiguration.cancel();
			releaseAutoconfig();
			autoconfigState = AutoconfigState.WAITING;
			startAutoconfig(false);

			Context appContext = RcsApplication.getAppContext();
			Toast toast = Toast.makeText(appContext,
					appContext
							.getString(R.string.activation_config_pin_toast_code_resend),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 200);
			toast.show();
			requestUiUpdate();
		}
	};

	private Runnable closeTask = new Runnable() {
		@Override
		public final void run() {
			SetupWizardActivity.deactivateClient();
		}
	};

	/**
	 * Discards the received configuration without storing it and closes the client, so the next
	 * reset starts from INIT.
	 */
	private Runnable rejectTask = new Runnable() {
		@Override
		public final void run() {
			// Reset configuration
			configFields = null;

			autoconfigState = AutoconfigState.INIT;
			SetupWizardActivity.deactivateClient();
		}
	};

	private Runnable acceptTask = new Runnable() {
		@Override
		public final void run() {
			// Store configuration
			syncConfiguration();

			RcsUseragent useragent = VoWifiEngine.getUseragent();

			// The result only matters while the wizard is active. The module becomes ENABLED only
			// if the stored configuration now counts as configured; otherwise the wizard shows the
			// error page.
			if (state == ModuleState.ACTIVE)
				if (useragent != null && useragent.isConfigured()) {
					setState(ModuleState.ENABLED);

					networkMonitor.unregister();
					requestUiUpdate();

				} else {
					autoconfigState = AutoconfigState.ERROR;
					requestUiUpdate();
				}
		}
	};

	/**
	 * Looks up the number in this order: the configured own number, then the number the user
	 * saved, then the SIM number. A SIM number that is found is saved, so later lookups find it
	 * under the saved key. The result can be null or empty.
	 */
	private static String resolveMsisdn() {
		String msisdn = null;

		RcsUseragent useragent = VoWifiEngine.getUseragent();
		if (useragent != null)
			msisdn = useragent.mConfiguration.getOwnNumber();

		if (msisdn == null || msisdn.isEmpty()) {
			msisdn = AppPreferences.getString("AutoconfigMsisdn");
			if (msisdn == null || msisdn.isEmpty()) {
				msisdn = SimEngine.getPhoneNumber();
				if (msisdn != null && !msisdn.isEmpty()) {
					AppPreferences.setString("AutoconfigMsisdn", msisdn);
				}
			}
		}

		return msisdn;
	}

	private static String getManualConfigFile() {
		String file = null;
		if (EngineConfig.isShowFilenameInput()) {
			String src = AppPreferences.getString("AutoconfigManualSource");
			// Only a "file:" source counts as a file. For example, "file:/sdcard/c.xml" gives
			// "/sdcard/c.xml", while a bare "file:" gives null.
			if (src != null && !src.isEmpty() && src.startsWith("file:")) {
				file = src.substring(5);
				if (file == null || file.isEmpty())
					file = null;
			}
		}

		return file;
	}

	private static String getServerAddress() {
		String address;
		// A manual source is used as the server address only when it is not a "file:" value.
		// Otherwise the bundled resource address is used, and an empty resource becomes null.
		if (EngineConfig.isShowAcUrlInput()) {
			address = AppPreferences.getString("AutoconfigManualSource");
			if (address != null && !address.isEmpty()
					&& !address.startsWith("file:"))
				return address;
		}

		address = RcsApplication.getAppContext().getResources()
				.getString(R.string.autoconfig_server_address);
		if (address == null || address.isEmpty())
			address = null;

		return address;
	}

	/**
	 * The version of the stored configuration, or 0 when there is no user agent. It is sent in
	 * each request and compared with the incoming version in syncConfiguration.
	 */
	private static long getConfigVersion() {
		RcsUseragent useragent = VoWifiEngine.getUseragent();
		return useragent != null ? useragent.mConfiguration.getLong(4000, 0L)
				: 0L;
	}

	/**
	 * configRetry is true for background refreshes. In that case no network receiver is
	 * registered, no NO_NETWORK check is made, and an empty token resets the configuration instead
	 * of starting a run.
	 */
	private void startAutoconfig(boolean configRetry) {
		String cuSignalingFile = null;

		RcsAutoconfiguration.ConfigurationParams configParams = new RcsAutoconfiguration.ConfigurationParams();

		// In assets mode the file is expected at filesDir/<imsi>/configure.xml, or at
		// filesDir/configure.xml when there is no IMSI. A file that is missing ends in ERROR
		// without starting a run.
		if (RcsApplication
				.getAppContext()
				.getResources()
				.getBoolean(R.bool.config_from_assets_folder)) {
			cuSignalingFile = RcsApplication.getAppContext().getFilesDir()
					.getPath();
			String imsi = SimEngine.getImsi();
			if (imsi != null)
				cuSignalingFile = cuSignalingFile + "/" + imsi;
			cuSignalingFile = cuSignalingFile + "/configure.xml";
		} else {
			cuSignalingFile = getManualConfigFile();
		}

		boolean primaryDevice = EngineConfig.isPrimaryDeviceMode();
		if (cuSignalingFile != null) {
			File file = new File(cuSignalingFile);
			if (!file.exists()) {
				autoconfigState = AutoconfigState.ERROR;
				requestUiUpdate();
				return;
			}

			configParams.configurationFile = file.getAbsolutePath();

		} else {
			configParams.serverUri = getServerAddress();
		}

		// serverUri is null when a file is used or when no address is known. In that case the MCC
		// and MNC from the SIM are supplied as well.
		if (configParams.serverUri == null) {
			configParams.clientMCC = SimEngine.getMcc();
			configParams.clientMNC = SimEngine.getMnc();
		}

		// The connectivity receiver is registered here once, and lastType is set from the current
		// type. With no connection the run is not started, and onConnectionChanged starts it when
		// a network appears.
		if (configParams.serverUri != null && configRetry == false) {
			if (!networkMonitor.registered) {
				IntentFilter filter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				networkMonitor.context.registerReceiver(networkMonitor, filter);
				networkMonitor.lastType = networkMonitor.currentType();
				networkMonitor.registered = true;
			}

			if (networkMonitor.currentType() == ConnectionType.NONE) {
				autoconfigState = AutoconfigState.NO_NETWORK;
				requestUiUpdate();
				return;
			}
		}

		configParams.version = String.valueOf(getConfigVersion());

		if (primaryDevice) {
			configParams.imsi = SimEngine.getImsi();
		}

		// These four switches set the request parameters for each configuration profile. Profiles
		// that are not listed get null, which leaves the parameter unset.
		switch (EngineConfig.getConfigProfile()) {
		default:
			configParams.provisioningVersion = null;
			break;
		case RCS_CONFIG_PROFILE_VOIP:
			configParams.provisioningVersion = null;
			break;
		case RCS_CONFIG_PROFILE_RCS_CRANE:
		case RCS_CONFIG_PROFILE_RCS_53:
			configParams.provisioningVersion = "1.0";
			break;
		case RCS_CONFIG_PROFILE_UP_10:
		case RCS_CONFIG_PROFILE_RCS_60:
			configParams.provisioningVersion = "2.0";
			break;
		}

		switch (EngineConfig.getConfigProfile()) {
		default:
			configParams.rcsVersion = null;
			break;
		case RCS_CONFIG_PROFILE_VOIP:
			configParams.rcsVersion = null;
			break;
		case RCS_CONFIG_PROFILE_RCS_CRANE:
			configParams.rcsVersion = "5.3";
			break;
		case RCS_CONFIG_PROFILE_RCS_53:
			configParams.rcsVersion = "5.3";
			break;
		case RCS_CONFIG_PROFILE_RCS_BLACKBIRD:
			configParams.rcsVersion = "5.1";
			break;
		case RCS_CONFIG_PROFILE_RCS_52:
			configParams.rcsVersion = "5.2";
			break;
		case RCS_CONFIG_PROFILE_RCS_51:
			configParams.rcsVersion = "5.1";
			break;
		case RCS_CONFIG_PROFILE_UP_10:
		case RCS_CONFIG_PROFILE_RCS_60:
			configParams.rcsVersion = "6.0";
			break;
		}

		switch (EngineConfig.getConfigProfile()) {
		default:
			configParams.rcsProfiles = null;
			break;
		case RCS_CONFIG_PROFILE_UP_10:
			configParams.rcsProfiles = "UP_1.0";
			break;
		case RCS_CONFIG_PROFILE_RCS_CRANE:
			configParams.rcsProfiles = "joyn_crane";
			break;
		case RCS_CONFIG_PROFILE_RCS_BLACKBIRD:
			configParams.rcsProfiles = "joyn_blackbird";
			break;
		}

		// For the CRANE and 5.3 profiles, the state parameter repeats the stored configuration
		// version.
		switch (EngineConfig.getConfigProfile()) {
		default:
			configParams.rcsState = null;
			break;
		case RCS_CONFIG_PROFILE_RCS_CRANE:
		case RCS_CONFIG_PROFILE_RCS_53:
			configParams.rcsState = String.valueOf(getConfigVersion());
			break;
		}

		configParams.clientVendor = RcsApplication.getAppContext()
				.getResources().getString(R.string.product_vendor);

		// The value is cut to at most 15 characters before it is URI-encoded, so the encoded
		// result can be longer than 15 if characters get percent-encoded.
		configParams.clientVersion = "1.0.1804.56";
		if (configParams.clientVersion.length() > 15) {
			configParams.clientVersion = configParams.clientVersion.substring(
					0, 15);
		}
		configParams.clientVersion = Uri.encode(configParams.clientVersion);

		// Spaces are removed before the value is cut to 4 characters. For example, "Ab Cd Ef"
		// becomes "AbCdEf" and then "AbCd".
		configParams.terminalVendor = getSystemProperty("ro.product.manufacturer")
				.replace(" ", "");
		if (configParams.terminalVendor.length() > 4) {
			configParams.terminalVendor = configParams.terminalVendor
					.substring(0, 4);
		}

		configParams.terminalModel = getSystemProperty("ro.product.device");
		if (configParams.terminalModel.length() > 10) {
			configParams.terminalModel = configParams.terminalModel.substring(0,
					10);
		}

		configParams.terminalOsVersion = getSystemProperty("ro.build.version.release");
		if (configParams.terminalOsVersion.length() > 10) {
			configParams.terminalOsVersion = configParams.terminalOsVersion
					.substring(0, 10);
		}

		configParams.imei = SimEngine.getImei();

		configParams.friendlyDeviceName = null;

		// The SMS app flag "0" and the OTP SMS port are sent only in primary device mode. Outside
		// that mode the device type is sent as "Tablet".
		if (!EngineConfig.isPrimaryDeviceMode()) {
			configParams.defaultSmsApp = null;
		} else {
			switch (EngineConfig.getConfigProfile()) {
			default:
				configParams.defaultSmsApp = null;
				break;
			case RCS_CONFIG_PROFILE_RCS_CRANE:
			case RCS_CONFIG_PROFILE_RCS_53:
			case RCS_CONFIG_PROFILE_RCS_52:
				configParams.defaultSmsApp = "0";
				break;
			}
		}

		configParams.defaultVvmApp = null;

		configParams.smsPort = !EngineConfig.isPrimaryDeviceMode() ? null : String
				.valueOf(EngineConfig.getOtpSmsPort());

		configParams.msisdn = resolveMsisdn();

		configParams.sipUri = null;

		if (!primaryDevice) {
			configParams.deviceType = "Tablet";
		}

		// An expired token is sent as an empty one
		RcsUseragent useragent = VoWifiEngine.getUseragent();
		// The token is null only when there is no user agent. A missing token, or one whose stored
		// expiry time has passed, is sent as "". For example, an expiry time one minute in the
		// past gives "".
		String token;
		if (useragent == null)
			token = null;

		else {
			token = useragent.mConfiguration
					.getString(4002);
			if (token != null && !token.isEmpty()) {
				long tokenExpiry = useragent.mConfiguration
						.getLong(
								4003,
								0L);
				if (tokenExpiry != 0L && new Date().getTime() > tokenExpiry)
					token = "";
			} else
				token = "";
		}
		configParams.token = token;

		// On a background refresh, an empty token means the stored configuration cannot be
		// refreshed. It is reset, and the wizard is shown again from INIT.
		if ((configParams.token == null || configParams.token.isEmpty()) && configRetry) {
			useragent = VoWifiEngine.getUseragent();
			if (useragent != null)
				useragent.resetConfiguration();

			autoconfigState = AutoconfigState.INIT;
			setState(ModuleState.ACTIVE);
			requestUiUpdate();

		} else {
			// Header enrichment is requested only on cellular data, and only if the resource flag
			// does not skip it.
			if (!RcsApplication
					.getAppContext()
					.getResources()
					.getBoolean(
							R.bool.autoconfig_skip_header_enrichment_request))
				if (networkMonitor.currentType() == ConnectionType.CELLULAR)
					configParams.headerEnrichment = "1";

			PackageManager manager = RcsApplication.getAppContext()
					.getPackageManager();
			// The language of the system resources is used, and "en" is used when it cannot be
			// read.
			String language = null;
			try {
				language = manager
						.getResourcesForApplication("android")
						.getConfiguration().locale.getLanguage();
			} catch (PackageManager.NameNotFoundException exception) {
			}
			if (language == null || language.isEmpty())
				language = "en";
			configParams.acceptLanguage = language;

			// Each new run gets its own PIN attempt count.
			pinAttempts = 0;

			autoconfiguration = RcsAutoconfiguration.start(
					VoWifiEngine.getUseragent(), configParams,
					EngineConfig.getConfigProfile(), this);
			// An OTP task is attached only when OTP is enabled. The counted variant is used when
			// an SMS port is configured.
			if (autoconfiguration != null
					&& EngineConfig.getOtpMode() != ProfileId.NONE) {
				int otpSmsPort = EngineConfig.getOtpSmsPort();
				if (otpSmsPort != 0) {
					configTask = new CountedConfigTask(autoconfiguration,
							otpSmsPort);

				} else {
					configTask = new SimpleConfigTask(autoconfiguration);
				}

				configTask.start();
			}

			// Background runs do not touch the wizard state. Only the active wizard shows WAITING,
			// or ERROR if the start returned null.
			if (state == ModuleState.ACTIVE) {
				if (autoconfiguration == null) {
					autoconfigState = AutoconfigState.ERROR;
				} else {
					autoconfigState = AutoconfigState.WAITING;
				}

				requestUiUpdate();
			}
		}
	}

	/**
	 * Frees everything a run holds. It is safe to call when nothing is held, so every end path can
	 * call it without checking first.
	 */
	private void releaseAutoconfig() {
		if (autoconfiguration != null) {
			autoconfiguration = null;
		}

		if (configTask != null) {
			configTask.stop();
			configTask = null;
		}

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Reacts to the run's progress, and behaves differently in the active wizard and in a
	 * background refresh. In the background, any step that needs the user cancels the run, except
	 * PIN input when OTP is enabled.
	 */
	@Override
	public final void onAutoConfigurationEvent(
			RcsAutoconfiguration autoconfiguration,
			RcsAutoconfiguration.RcsAutoconfigurationEvent configurationEvent,
			int eventCode, RcsFields configurationFields) {
		switch (configurationEvent) {
		default:
			break;

		// A number that is already known is answered without showing a page. With no number and no
		// wizard, the background run is cancelled.
		case RCS_AUTOCONFIG_MSISDN_REQUIRED:
			String msisdn = resolveMsisdn();
			if (msisdn != null && !msisdn.isEmpty()) {
				autoconfiguration.setMsisdn(msisdn);

			} else if (state == ModuleState.ACTIVE) {
				autoconfigState = AutoconfigState.MSISDN;

				requestUiUpdate();

			} else {
				autoconfiguration.cancel();
				releaseAutoconfig();
			}
			break;

		// Since mode is not AUTO_PIN in this branch, the limit is the autoconfig_otp_max_retries
		// resource. With a limit of 3, the fourth rejected PIN gives pinAttempts 4 > 3, so the
		// state becomes ERROR and the run is cancelled. In the background, only mode NONE cancels
		// the run; other modes leave it to the OTP task.
		case RCS_AUTOCONFIG_PIN_REQUIRED:
			if (configTask != null)
				configTask.onPinRequired();
			int mode = EngineConfig.getOtpMode();
			if (state == ModuleState.ACTIVE) {
				if (mode != ProfileId.AUTO_PIN) {
					autoconfigState = pinAttempts > (EngineConfig.getOtpMode() != ProfileId.AUTO_PIN ? RcsApplication
							.getAppContext().getResources()
							.getInteger(
									R.integer.autoconfig_otp_max_retries) : 0) ? AutoconfigState.ERROR
							: AutoconfigState.PIN;

					if (autoconfigState == AutoconfigState.ERROR) {
						autoconfiguration.cancel();
						releaseAutoconfig();
					}

				} else {
					autoconfigState = AutoconfigState.AUTOPIN;
				}

				requestUiUpdate();

			} else if (mode == ProfileId.NONE) {
				autoconfiguration.cancel();
				releaseAutoconfig();
			}
			break;

		case RCS_AUTOCONFIG_PASSWORD_REQUIRED:
			autoconfigState = AutoconfigState.PASSWORD;
			requestUiUpdate();
			break;

		// If the server sends a title or a message and the wizard is active, storing waits for the
		// user's choice, and configFields is kept for that page. Otherwise the fields are stored
		// at once.
		case RCS_AUTOCONFIG_COMPLETED:
			boolean hasMessage;
			String title;
			String message;

			configFields = configurationFields;

			title = configFields.strValue(4004);
			message = configFields.strValue(4005);

			if ((title == null || title.length() <= 0)
					&& (message == null || message.length() <= 0))
				hasMessage = false;

			else
				hasMessage = true;

			if (state == ModuleState.ACTIVE && hasMessage) {
				autoconfigState = AutoconfigState.USER_CONFIRMATION;
				requestUiUpdate();

			} else {
				syncConfiguration();
				RcsUseragent useragent = VoWifiEngine.getUseragent();
				if (state == ModuleState.ACTIVE)
					if (useragent != null && useragent.isConfigured()) {
						setState(ModuleState.ENABLED);

						networkMonitor.unregister();
						requestUiUpdate();

					} else {
						autoconfigState = AutoconfigState.ERROR;
						requestUiUpdate();
					}
			}

			// The run is released even while confirmation is pending, because the received fields
			// are already held in configFields.
			releaseAutoconfig();

			break;

		// A NO_NETWORK state is kept, so a failure caused by a lost connection still shows the
		// no-connection page.
		case RCS_AUTOCONFIG_ERROR:
			if (state == ModuleState.ACTIVE
					&& autoconfigState != AutoconfigState.NO_NETWORK) {
				autoconfigState = AutoconfigState.ERROR;
				requestUiUpdate();
			}

			releaseAutoconfig();
			break;
		}
	}

	/**
	 * Stores the received fields only if they carry a positive version and a positive validity
	 * time. When the incoming version differs from the stored one, the user agent gets a full
	 * update. When it is the same, the new fields are merged into the current configuration.
	 */
	private void syncConfiguration() {
		long configVersion = 0;
		long configExpiryTime = 0;
		long tokenExpiryTime = 0;

		configFields.dump();

		RcsUseragent useragent = VoWifiEngine.getUseragent();
		if (useragent == null)
			return;

		String configVersionVal = configFields.strValue(4000);
		String configExpiryTimeVal = configFields.strValue(4001);
		String tokenExpiryTimeVal = configFields.strValue(4003);
		configFields.strValue(4002);

		// An early return leaves configFields set; it is cleared only when the method reaches its
		// end.
		if (configVersionVal == null || configVersionVal.isEmpty())
			return;

		Date date = new Date();

		// Validity periods arrive in seconds and are stored as absolute times
		try {
			// Example: a validity of "86400" received at time T (in milliseconds) is stored as T +
			// 86,400,000. A value that is not a number stays 0, and nothing is stored.
			configExpiryTime = Long.valueOf(configExpiryTimeVal);
		} catch (NumberFormatException exception) {
		}
		if (configExpiryTime > 0)
			configExpiryTime = date.getTime() + configExpiryTime * 1000L;

		try {
			tokenExpiryTime = Long.valueOf(tokenExpiryTimeVal);
		} catch (NumberFormatException exception) {
		}
		if (tokenExpiryTime > 0)
			tokenExpiryTime = date.getTime() + tokenExpiryTime * 1000L;

		try {
			configVersion = Long.valueOf(configVersionVal);
		} catch (NumberFormatException exception) {
		}

		// A token validity that is missing or not positive is stored as 0, which startAutoconfig
		// treats as a token that never expires.
		if (configVersion > 0 && configExpiryTime > 0) {
			configFields.setValue(4001, String.valueOf(configExpiryTime));
			configFields.setValue(4003, String.valueOf(tokenExpiryTime));

			// A new version also turns the welcome wizard back on, and sets settings and
			// configuration values that are fixed here.
			if (getConfigVersion() != configVersion) {
				configFields.setValue(4063, "1");
				AppPreferences.setBoolean("DoNotShowWelcomeWizard", false);

				useragent.updateConfiguration(configFields);

				useragent.mSettings.setValue(2054, "0");
			} else {
				// Same version: the incoming values are copied over the current configuration, so
				// the stored fields are kept and the update only refreshes values.
				RcsFields current = useragent.mConfiguration.getCurrent();
				current.copyFrom(configFields, true);
				useragent.updateConfiguration(current);
			}
		}

		configFields = null;
	}

	/**
	 * Builds the page for the current state. Each call first cancels any pending auto-PIN timeout,
	 * so an AUTOPIN page that is built again posts a fresh timeout and the countdown starts over.
	 */
	@Override
	public final SetupPage getPage() {
		SetupPage page;

		if (state != ModuleState.ACTIVE)
			page = null;

		else {
			Context context = RcsApplication.getAppContext();
			page = new SetupPage();

			String myNumber = resolveMsisdn();
			if (myNumber != null && !myNumber.isEmpty()) {
				// Keep the number left-to-right in right-to-left layouts
				myNumber = "\u202d" + myNumber + "\u202c";
			}

			String applicationName = context.getString(R.string.app_name);

			if (pendingTimeout != null) {
				handler.removeCallbacks(pendingTimeout);
				pendingTimeout = null;
			}

			switch (autoconfigState) {
			default:
				break;

			case INIT:
				page.title = context.getString(
						R.string.activation_config_init_title,
						applicationName);
				page.description = context.getString(
						R.string.activation_config_init_description,
						applicationName);
				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.label_start);
				page.primaryAction.runnable = decideStateTask;
				break;

			case WAITING:
				page.title = context.getString(R.string.label_please_wait);
				page.type = SetupPage.PageType.WAITING;
				break;

			case MAN:
				page.title = context
						.getString(R.string.activation_config_man_title);
				page.description = context
						.getString(R.string.activation_config_man_description);
				page.type = SetupPage.PageType.AUTOCONF_SRC_INPUT;

				// A saved manual source is shown first; without one, the server address is shown.
				page.prefilledInput = AppPreferences.getString("AutoconfigManualSource");
				if (page.prefilledInput == null || page.prefilledInput.isEmpty())
					page.prefilledInput = getServerAddress();

				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.label_configure);
				page.primaryAction.runnable = manualSourceTask;

				if (EngineConfig.isShowManualSettings()) {
					page.secondaryAction = page.new PageAction();
					page.secondaryAction.text = context
							.getString(R.string.label_manual_settings);
					page.secondaryAction.intent = new Intent(context,
							SettingsActivity.class);
					page.secondaryAction.intent
							.putExtra(
									"fi.dormeza.vowifi.EXTRA_MANUAL_CONFIG",
									true);
					// Leaving manual settings enables the module only if the user agent is then
					// configured; otherwise the error page is shown.
					page.secondaryAction.runnable = new Runnable() {
						@Override
						public final void run() {
							RcsUseragent useragent = VoWifiEngine
									.getUseragent();

							if (useragent != null && useragent.isConfigured())
								setState(ModuleState.ENABLED);

							else {
								autoconfigState = AutoconfigState.ERROR;
							}
							requestUiUpdate();
						}
					};
				}
				break;

			case MSISDN:
				page.title = context
						.getString(R.string.activation_config_init_title,
								applicationName);
				page.description = context
						.getString(R.string.activation_config_msisdn_description);
				page.type = SetupPage.PageType.USER_INPUT;

				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.activation_config_msisdn_label_activate);
				page.primaryAction.runnable = msisdnSubmitTask;

				page.prefilledInput = myNumber;
				break;

			// A PIN attempt count above zero means that this page follows a rejected PIN, so the
			// title says the PIN was wrong.
			case PIN:
				if (pinAttempts > 0)
					page.title = context
							.getString(R.string.activation_config_pin_title_wrong_pin);
				else
					page.title = context
							.getString(R.string.activation_config_pin_title);

				page.description = (myNumber == null || myNumber.isEmpty()) ? context
						.getString(R.string.activation_config_pin_input_description)
						: context
								.getString(
										R.string.activation_config_pin_input_description_with_number,
										myNumber);

				page.type = SetupPage.PageType.PIN_INPUT_NUMERIC;

				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.activation_config_msisdn_label_activate);
				page.primaryAction.runnable = pinSubmitTask;

				page.secondaryAction = page.new PageAction();
				page.secondaryAction.text = context
						.getString(R.string.activation_config_pin_edit_phone_number);
				page.secondaryAction.runnable = editMsisdnTask;

				page.action1 = page.new PageAction();
				page.action1.text = context
						.getString(R.string.activation_config_pin_resend_pin_code);
				page.action1.runnable = resendPinTask;
				break;

			case AUTOPIN:
				page.title = context.getString(R.string.label_please_wait);
				page.type = SetupPage.PageType.WAITING;
				page.countdownMillis = EngineConfig.getOtpWaitTimeoutMillis();

				// The timeout acts only if the state is still AUTOPIN when it fires. A run that
				// has moved on in the meantime is left alone.
				pendingTimeout = new Runnable() {
					@Override
					public final void run() {
						if (autoconfigState == AutoconfigState.AUTOPIN) {
							autoconfigState = AutoconfigState.ERROR;
							if (autoconfiguration != null) {
								autoconfiguration.cancel();
								releaseAutoconfig();
							}

							requestUiUpdate();
						}
					}
				};
				handler.postAtTime(
						pendingTimeout,
						SystemClock.uptimeMillis()
								+ EngineConfig.getOtpWaitTimeoutMillis());
				break;

			case PASSWORD:
				page.title = context
						.getString(R.string.activation_config_pin_title);
				page.description = (myNumber == null || myNumber.isEmpty()) ? context
						.getString(
								R.string.activation_config_password_description,
								"") : context
						.getString(
								R.string.activation_config_password_description,
								myNumber);

				page.type = SetupPage.PageType.PIN_INPUT_ALPHANUMERIC;

				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.activation_config_msisdn_label_activate);
				page.primaryAction.runnable = pinSubmitTask;

				page.secondaryAction = page.new PageAction();
				page.secondaryAction.text = context
						.getString(R.string.activation_config_pin_edit_phone_number);
				page.secondaryAction.runnable = editMsisdnTask;
				break;

			// Closing here deactivates the client; the run restarts from onConnectionChanged only
			// if the receiver is still registered.
			case NO_NETWORK:
				page.type = SetupPage.PageType.DEFAULT;
				page.title = context.getString(R.string.activation_config_no_connection_title);
				page.description = context.getString(R.string.activation_config_no_connection_description);

				page.primaryAction = page.new PageAction();
				page.primaryAction.text = context
						.getString(R.string.label_close);
				page.primaryAction.runnable = closeTask;
				break;

			case ERROR:
				page.type = SetupPage.PageType.DEFAULT;
				page.title = context
						.getString(R.string.activation_config_error_title);
				page.description = context
						.getString(R.string.activation_config_error_description);

				// Retry is offered only when the SIM gives no number, or when the number must be
				// asked for anyway. Close is always offered.
				myNumber = SimEngine.getPhoneNumber();
				if (myNumber == null || myNumber.isEmpty()
						|| EngineConfig.isAskMsisdn()) {
					page.primaryAction = page.new PageAction();
					page.primaryAction.text = context
							.getString(R.string.label_retry);
					page.primaryAction.runnable = decideStateTask;
				}

				page.secondaryAction = page.new PageAction();
				page.secondaryAction.text = context
						.getString(R.string.label_close);
				page.secondaryAction.runnable = closeTask;
				break;

			case USER_CONFIRMATION:
				page.title = configFields.strValue(4004);
				page.description = configFields.strValue(4005);
				// Any value other than "0", including a missing one, counts as set. If both fields
				// are "0", the page has no buttons.
				int closeable = "0".equals(configFields.strValue(4006)) ? 0 : 1;
				int cancelable = "0".equals(configFields.strValue(4007)) ? 0 : 1;

				if (cancelable != 0) {
					page.secondaryAction = page.new PageAction();
					page.secondaryAction.text = context
							.getString(R.string.activation_config_acceptance_reject);
					page.secondaryAction.runnable = rejectTask;
					page.secondaryAction.style = 2;
				}

				if (closeable != 0) {
					page.primaryAction = page.new PageAction();
					page.primaryAction.text = context
							.getString(R.string.activation_config_acceptance_accept);
					page.primaryAction.runnable = acceptTask;
					page.primaryAction.style = 1;
				}
				break;
			}
		}

		return page;
	}

	/**
	 * Three cases: the network comes back after NO_NETWORK, which starts a run; the network is
	 * lost, which cancels the run and shows NO_NETWORK; any other change of type cancels the run
	 * and starts it again.
	 */
	@Override
	public final void onConnectionChanged(ConnectionType type) {
		if (autoconfigState == AutoconfigState.NO_NETWORK
				&& type != NetworkMonitor.ConnectionType.NONE) {
			autoconfigState = AutoconfigState.WAITING;
			requestUiUpdate();

			startAutoconfig(false);

		} else if (type == ConnectionType.NONE) {
			if (autoconfiguration != null)
				autoconfiguration.cancel();

			releaseAutoconfig();
			autoconfigState = AutoconfigState.NO_NETWORK;
			requestUiUpdate();

		} else {
			if (autoconfiguration != null)
				autoconfiguration.cancel();

			releaseAutoconfig();
			startAutoconfig(false);
		}
	}

	@Override
	public final void setEnabled(boolean flag) {
		super.setEnabled(flag);
		reset();
	}

	/**
	 * Chooses between background refresh mode and the wizard. Being disabled only sets DISABLED.
	 */
	@Override
	public final void reset() {
		boolean complete = false;
		if (enabled) {
			String imsi = SimEngine.getImsi();
			String savedImsi = AppPreferences.getString("AutoconfigImsi");
			// A different IMSI means a different SIM, so the saved number is cleared and the new
			// IMSI is saved.
			if (imsi != null && !imsi.equals(savedImsi)) {
				AppPreferences.setString("AutoconfigMsisdn", null);
				AppPreferences.setString("AutoconfigImsi", imsi);
			}

			RcsUseragent useragent = VoWifiEngine.getUseragent();
			if (useragent != null && useragent.isConfigured()) {
				long configExpiryTime = useragent.mConfiguration.getLong(4001, 0L);
				if (configExpiryTime != 0) {
					Date date = new Date(configExpiryTime);
					new StringBuilder(
							"Configuration valid until ")
							.append(date);
				}
				complete = true;
			}

			// A configured client becomes ENABLED and checks whether it needs a refresh 10 seconds
			// later; otherwise the wizard starts at INIT.
			if (complete) {
				setState(ModuleState.ENABLED);

				handler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						retryConfiguration(false);
					}
				}, 10000L);

			}else {
				setState(ModuleState.ACTIVE);
				autoconfigState = AutoconfigState.INIT;
				requestUiUpdate();
			}
		} else {
			setState(ModuleState.DISABLED);
		}
	}

	/**
	 * Runs only while the module is ENABLED and no run is in progress. With configRetry false, a
	 * run starts only when there is no manual file and the configuration expires within 7200 s,
	 * has already expired, or has no expiry time. For example, 3600 s remaining starts a run, and
	 * 10800 s remaining returns without one.
	 */
	public final void retryConfiguration(boolean configRetry) {
		if (state == ModuleState.ENABLED && autoconfiguration == null) {
			RcsUseragent useragent = VoWifiEngine.getUseragent();
			if (useragent != null) {
				if (!configRetry) {
					if (getManualConfigFile() != null) {
						return;
					}

					long configExpiryTime = useragent.mConfiguration.getLong(4001, 0L);
					if (configExpiryTime != 0) {
						configExpiryTime = (configExpiryTime - (new Date())
								.getTime()) / 1000L;
						if (configExpiryTime < 0L) {
							new StringBuilder(
									"Configuration expired ")
									.append(-configExpiryTime / 60L)
									.append("min ago");
						} else {
							if (configExpiryTime >= 7200L) {
								return;
							}

							new StringBuilder(
									"Configuration will expire in ")
									.append(configExpiryTime / 60L)
									.append(" min; will send request now");
						}
					}
				}

				// The wake lock keeps the device awake for the refresh and is released in
				// releaseAutoconfig when the run ends, fails or is cancelled, or when no run starts.
				if (wakeLock == null) {
					wakeLock = ((PowerManager) RcsApplication
							.getAppContext().getSystemService(
									Context.POWER_SERVICE)).newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK,
							"ConfigurationWakelock");
					wakeLock.acquire();
				}

				// If startAutoconfig started no run, for example because of an empty token or a
				// missing file, the wake lock taken above is released at once.
				startAutoconfig(true);
				if (autoconfiguration == null) {
					releaseAutoconfig();
				}
			}
		}
	}
}
