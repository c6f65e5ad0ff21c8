/*
 * Main screen that shows the calling client's registration status and lets the user toggle the
 * client, call notifications and mobile-data calling, and pick a minimum Wi‑Fi signal level.
 * onCreate builds the layout, registers three broadcast receivers (time tick, service state or
 * connectivity, Wi‑Fi RSSI) that re-run the license check or updateRegistrationStatus, and wires
 * switch listeners that write AppPreferences and make the module manager's service reload its
 * method order. onResume copies stored preferences back into the switches, the about text and the
 * license line, and onDestroy unregisters the receivers.
 */
package fi.dormeza.vowifi.application;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.ConnectionMethod;
import fi.dormeza.vowifi.application.engine.CallNotifications;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;
import fi.dormeza.vowifi.application.settings2.DevelopmentSettingsActivity;
import fi.dormeza.vowifi.application.settings2.SettingsActivity;
import fi.dormeza.vowifi.application.utils.ExpandableImageView;
import fi.dormeza.vowifi.application.utils.NetworkUtils;
import fi.dormeza.vowifi.application.utils.ViewUtils;

import ir.mci.vowifi.R;

import java.util.Calendar;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
	/**
	 * Reset to zero in each onResume and counted up only by onAboutItemClick.
	 */
	int aboutTapCount;
	/**
	 * Created and registered in onCreate; they stay null when onCreate exits early on the EXIT
	 * extra.
	 */
	BroadcastReceiver timeTickReceiver, serviceStateReceiver, signalStrengthReceiver;
	private ExpandableImageView titleLogo;
	private ImageView expandedBackground;
	private FrameLayout expandedContent;
	private AppBarLayout appBar;

	/**
	 * Expiry as epoch milliseconds; zero skips every license dialog and hides the expiry line in
	 * onResume.
	 */
	private long licenseExpiryMillis;

	/**
	 * Background colour last animated to; updateRegistrationStatus starts a fade only when the new
	 * colour differs, so repeated broadcasts with unchanged state do not restart the animation.
	 */
	private int statusColor;

	/**
	 * Turns the bar's scroll offset into a collapse fraction: an offset of -150 in a 300 px range
	 * gives 0.5, so the logo is drawn at 0.5 expansion, the expanded content is hidden (from 0.3
	 * on) and the background stays visible until 0.8.
	 */
	private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            int maxScroll = appBarLayout.getTotalScrollRange();
            float percentage = (float) Math.abs(verticalOffset) / maxScroll;
            titleLogo.setExpansionLevel(1.0f - percentage);
            if (percentage >= 0.3f) {
                ViewUtils.setVisibility(expandedContent, View.INVISIBLE);
            } else {
                ViewUtils.setVisibility(expandedContent, View.VISIBLE);
            }
            if (percentage >= 0.8f) {
                ViewUtils.setVisibility(expandedBackground, View.INVISIBLE);
            } else {
                ViewUtils.setVisibility(expandedBackground, View.VISIBLE);
            }

        }
    };

	/**
	 * Flips the switch only when it is enabled, so a row click cannot change a disabled setting;
	 * the switch's own listener then stores the change.
	 */
	private void toggleSwitch(int switchId) {
		Switch sw = (Switch) findViewById(switchId);
		if (sw.isEnabled()) {
			sw.setChecked(!sw.isChecked());
		}
	}

	/**
	 * Shows a dialog only when an expiry is known: once it has passed, a non-cancelable dialog
	 * whose OK ends the process; within the last seven days (7 × 24 × 3600 × 1000 ms), a
	 * non-cancelable notice titled with the remaining time. It runs from onCreate and on every
	 * time-tick broadcast, so the notice is shown again on each tick while the screen is alive.
	 */
	private void showLicenseDialog() {
		if (licenseExpiryMillis != 0) {
			long remainingMillis = getRemainingLicenseMillis();
			String title = getLicenseTitle();
			// API 21 and up use the Lollipop material alert theme; older releases use the default
			// dialog theme.
			final android.app.AlertDialog.Builder builder = android.os.Build.VERSION.SDK_INT>=21?
					new android.app.AlertDialog.Builder(MainActivity.this, R.style.Theme_Lollipop_Material_Dialog_Alert)
					: new android.app.AlertDialog.Builder(MainActivity.this);
			if (remainingMillis <= 0) {
				builder.setTitle(title).setMessage(R.string.main_license_error_expired_body);
				builder.setPositiveButton(R.string.label_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								System.exit(0);
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			} else if (remainingMillis <= 7L * 24 * 3600 * 1000) {
				builder.setMessage(title);
				builder.setPositiveButton(R.string.label_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			}
		}
	}

	/**
	 * Picks the text by remaining time: expired at 0 or below, today up to one day, tomorrow up to
	 * two days, else whole days, so 3.5 days (302,400,000 ms) formats as 3.
	 */
	private String getLicenseTitle() {
		long remainingMillis = getRemainingLicenseMillis();
		if (remainingMillis <= 0)
			return getString(R.string.main_license_error_expired_title);
		else if (remainingMillis <= 1 * 24 * 3600 * 1000L)
			return getString(R.string.main_license_error_expired_title_today);
		else if (remainingMillis <= 2 * 24 * 3600 * 1000L)
			return getString(R.string.main_license_error_expired_title_tomorrow);
		else
			return getString(R.string.main_license_error_expired_title_other,
					(int) (remainingMillis / (long) (24 * 3600 * 1000L)));
	}

	/**
	 * Stored expiry minus the current clock; negative once the license has expired.
	 */
	private long getRemainingLicenseMillis() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(licenseExpiryMillis);
		Calendar now = Calendar.getInstance();
		return licenseExpiryMillis - now.getTimeInMillis();
	}

	/**
	 * Keeps the activation row always editable, while the notification and signal-strength rows
	 * are enabled only when the client preference is on (default true); runs at the end of each
	 * status update and after the activation switch changes.
	 */
	private void updateItemsEnabled() {
		// activation can't be disabled:
		findViewById(R.id.wifi_calls_enabled_item).setEnabled(true);
		findViewById(R.id.wifi_calls_enabled_switch).setEnabled(true);
		findViewById(R.id.wifi_calls_enabled_item_text).setEnabled(true);
		findViewById(R.id.wifi_calls_enabled_item_text_def).setEnabled(true);
		// all other buttons and switches are disabled if client is deactivated:
		boolean clientEnabled = AppPreferences.getBoolean(
				"ClientEnabled",
				true);
		findViewById(R.id.wifi_call_notification_enabled_item).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_notification_enabled_switch).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_notification_item_text).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_notification_item_text_def).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_signal_strength_item).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_signal_strength_item_value).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_signal_strength_item_text).setEnabled(
				clientEnabled);
		findViewById(R.id.wifi_call_signal_strength_item_text_def).setEnabled(
				clientEnabled);

	}

	/**
	 * Works out the status text, background colour and spinner from three checks in order: the
	 * client preference, module readiness with a present user agent, then the agent's own state
	 * and registration state. For example, a configured agent that is CONNECTED and REGISTERED,
	 * with Wi‑Fi below the minimum and an active method other than VCS, shows the poor-signal text
	 * and keeps the primary colour set at the start.
	 */
	public final void updateRegistrationStatus() {
		int color = ContextCompat.getColor(getApplicationContext(), R.color.primary);
		String text = null;
		View progressBar = findViewById(R.id.wifi_calls_enabled_item_progressbar);
		boolean clientEnabled = AppPreferences.getBoolean(
				"ClientEnabled",
				true);
		if (!clientEnabled) {
			text = getString(R.string.main_registration_status_disabled);
			color = Color.GRAY;
			ViewUtils.setVisibility(progressBar, View.GONE);
		} else if (!ModuleManager.isReady() ||
				VoWifiEngine.getUseragent() == null) {
			text = getString(R.string.label_please_wait);
			color = Color.GRAY;
			ViewUtils.setVisibility(progressBar, View.VISIBLE);
		} else {
			// already checked above, so the useragent can't be null here:
			RcsUseragent.State uaState = VoWifiEngine.getUseragent().getState();
			RcsUseragent.RegistrationState regState = VoWifiEngine.getUseragent().getRegistrationState();
			boolean isUseragentConfigured = VoWifiEngine.getUseragent().isConfigured();
			// The spinner shows during any transition (enabling, disabling, registering,
			// unregistering), whichever text is picked below.
			if (uaState == RcsUseragent.State.USERAGENT_STATE_ENABLING
					|| uaState == RcsUseragent.State.USERAGENT_STATE_DISABLING
					|| regState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERING
					|| regState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UNREGISTERING) {
				ViewUtils.setVisibility(progressBar, View.VISIBLE);
			} else {
				ViewUtils.setVisibility(progressBar, View.GONE);
			}
			if (!isUseragentConfigured) {
				text = getString(R.string.main_registration_status_not_configured);
				color = Color.GRAY;
			} else if (ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_GSM) {
				text = getString(R.string.main_registration_status_not_supported);
				color = Color.rgb(255, 136, 0);
			} else {
				// Text follows the agent state; only CONNECTED looks further at the registration
				// state.
				switch (uaState) {
					case USERAGENT_STATE_DISABLED: {
						text = getString(R.string.main_registration_status_not_supported);
						color = Color.rgb(255, 136, 0);
						break;
					}
					case USERAGENT_STATE_UNCONFIGURED: {
						text = getString(R.string.main_registration_status_not_configured);
						color = Color.GRAY;
						break;
					}
					case USERAGENT_STATE_ENABLING: {
						text = getString(R.string.main_registration_status_registering);
						color = Color.LTGRAY;
						break;
					}
					case USERAGENT_STATE_CONNECTED: {
						switch (regState) {
							case USERAGENT_REGISTRATION_STATE_DISABLED: {
								text = getString(R.string.main_registration_status_disabled);
								color = Color.RED;
								break;
							}
							case USERAGENT_REGISTRATION_STATE_REGISTERING: {
								text = getString(R.string.main_registration_status_registering);
								color = Color.LTGRAY;
								break;
							}
							// REGISTERED and UPDATING share one branch; the signal check is
							// skipped for VCS, the method the mobile-data switch toggles.
							case USERAGENT_REGISTRATION_STATE_REGISTERED:
							case USERAGENT_REGISTRATION_STATE_UPDATING:
								if(!NetworkUtils.isSignalAboveMinimum(getApplicationContext())&&
                                        ModuleManager.getService().activeMethod!=ConnectionMethod.CallMethod.CALL_METHOD_VCS) {
									text = getString(R.string.main_registration_status_poor_wifi_signal);
								}else {
									text = getString(R.string.main_registration_status_online);
									color = ContextCompat.getColor(getApplicationContext(), R.color.primary);
								}
								break;

							case USERAGENT_REGISTRATION_STATE_UNREGISTERING: {
								text = getString(R.string.main_registration_status_unregistering);
								color = Color.LTGRAY;
								break;
							}
							case USERAGENT_REGISTRATION_STATE_FAILED: {
								text = getString(R.string.main_registration_status_failed);
								color = Color.RED;
								break;
							}
						}
						break;
					}
					case USERAGENT_STATE_DISABLING: {
						text = getString(R.string.main_registration_status_unregistering);
						color = Color.LTGRAY;
						break;
					}
					case USERAGENT_STATE_FAILED: {
						text = getString(R.string.main_registration_status_failed);
						color = Color.RED;
						break;
					}
				}
			}
		}
		TextView statusTextView = (TextView) findViewById(R.id.wifi_status_text);
        if(statusTextView!=null)
            statusTextView.setText(text);
		// Fades over 300 ms from the previous colour, e.g. primary to gray when the client is
		// switched off, then records the new colour for the next comparison.
		if (color != statusColor) {
            ObjectAnimator colorFade = ObjectAnimator.ofObject(statusTextView, "backgroundColor", new ArgbEvaluator(), statusColor, color);
            colorFade.setDuration(300);
            colorFade.start();
			statusColor = color;
		}
		
		updateItemsEnabled();
	}

    public void onAboutItemClick(View v) {
        // Seven taps on About, counted from the last resume, show the development menu row.
        if (++aboutTapCount >= 7) {
            AppPreferences.setBoolean("ShowDevelopmentMenu", true);
            findViewById(R.id.development_menu_item).setVisibility(View.VISIBLE);
        }
    }
    /**
     * An EXIT extra closes the activity (and its task on API 21+) without building the UI;
     * otherwise the layout, receivers and listeners are set up once here, to be released in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (this.getIntent().getBooleanExtra("EXIT", false)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else if (!isFinishing()) {
            setContentView(R.layout.main_activity);
            // The engine's value is multiplied by 1000 to get milliseconds, which are compared
            // with the system clock.
            this.licenseExpiryMillis = RcsEngine.rcsLicenseExpiryTime() *
                    1000l;
            showLicenseDialog();
            IntentFilter timeTickFilter = new IntentFilter();
            timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showLicenseDialog();
                }
            };
            registerReceiver(timeTickReceiver, timeTickFilter);
            IntentFilter serviceStateChangedFilter = new IntentFilter();
            serviceStateChangedFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
            serviceStateChangedFilter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
            serviceStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateRegistrationStatus();
                }
            };
            registerReceiver(serviceStateReceiver, serviceStateChangedFilter);
            IntentFilter signalStrengthFilter = new IntentFilter();
            signalStrengthFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            signalStrengthReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateRegistrationStatus();
                }
            };
            registerReceiver(signalStrengthReceiver, signalStrengthFilter);
            ((Switch) findViewById(R.id.wifi_calls_enabled_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    AppPreferences.setClientEnabled(isChecked);
                    if (isChecked) {
                        ModuleManager.refreshModules();
                        if (ModuleManager.getActivePage() != null)
                            SetupWizardActivity.relaunchOrExit();
                    }
                    ModuleManager.getService().reloadMethodOrder();
                    updateRegistrationStatus();
                    updateItemsEnabled();
                }
            });
            ((Switch) findViewById(R.id.wifi_call_notification_enabled_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    AppPreferences.setBoolean("WifiCallNotification",
                            isChecked);
                    CallNotifications.refresh();
                }
            });
            ((Switch) findViewById(R.id.mobile_data_enabled_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Called before each use of the static connectionSettings field, which is read
                    // right after.
                    AppPreferences.getConnectionSettings();
                    AppPreferences.connectionSettings.
                            setMethodEnabled(ConnectionMethod.CallMethod.CALL_METHOD_VCS,
                                    isChecked);
                    ModuleManager.getService().reloadMethodOrder();
                }
            });
            // statusColor is still zero here, so this first status colour fades in from fully
            // transparent.
            updateRegistrationStatus();
            findViewById(R.id.manual_settings_item).setVisibility(
                    EngineConfig.isShowManualSettings() ? View.VISIBLE : View.GONE);
            // These profile flags default to hidden: an optional row stays visible only when the
            // profile sets its flag to false.
            if (EngineConfig.getProfileBoolean(
                    "hide_use_mobile_data_main_item", true)) {
                findViewById(R.id.enable_mobile_data_item).setVisibility(View.GONE);
                findViewById(R.id.mobile_data_enabled_switch).setVisibility(View.GONE);
                findViewById(R.id.enable_mobile_data_item_text).setVisibility(View.GONE);
                findViewById(R.id.enable_mobile_data_item_text_def).setVisibility(View.GONE);
            }
            if (EngineConfig.getProfileBoolean(
                    "hide_minimum_signal_strength_main_item", true)) {
                findViewById(R.id.wifi_call_signal_strength_item).setVisibility(View.GONE);
                findViewById(R.id.wifi_call_signal_strength_item_value).setVisibility(View.GONE);
                findViewById(R.id.wifi_call_signal_strength_item_text).setVisibility(View.GONE);
                findViewById(R.id.wifi_call_signal_strength_item_text_def).setVisibility(View.GONE);
            }
            appBar = (AppBarLayout) findViewById(R.id.main_appbar);

            appBar.addOnOffsetChangedListener(offsetListener);

            Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);


            titleLogo = (ExpandableImageView) findViewById(R.id.expandable_title_logo);
            int toolBarHeight = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
            int targetLogoSize = getResources().getDimensionPixelOffset(R.dimen.home_icon_size_collapsed);
            // Centres the collapsed logo in the toolbar: a 56 px bar and a 40 px icon give an 8 px
            // top margin.
            int margin = (toolBarHeight - targetLogoSize) / 2;
            titleLogo.setMarginTopCollapsed(margin);
            titleLogo.setExpansionLevel(1f);

            expandedBackground = (ImageView) findViewById(R.id.expanded_background_imageview);
            expandedContent = (FrameLayout) findViewById(R.id.expanded_content);
            float expandedBackgroundHeightPortion = 0.9f;

            // Gives the background (0.9) and the content (0.7) different parallax multipliers so
            // they move at different speeds while the bar collapses; the params are set back on
            // the views to apply them.
            CollapsingToolbarLayout.LayoutParams expandedBackgroundParams = (CollapsingToolbarLayout.LayoutParams) expandedBackground.getLayoutParams();
            CollapsingToolbarLayout.LayoutParams expandedContentParams = (CollapsingToolbarLayout.LayoutParams) expandedContent.getLayoutParams();
            float mainContentPortion = 0.7f;
            expandedContentParams.setParallaxMultiplier(mainContentPortion);
            expandedBackgroundParams.setParallaxMultiplier(expandedBackgroundHeightPortion);
            expandedBackground.setLayoutParams(expandedBackgroundParams);
            expandedContent.setLayoutParams(expandedContentParams);


            // Sets the baseline that the next status update compares against.
            statusColor = ContextCompat.getColor(getApplicationContext(),R.color.primary);
        }
    }

	/**
	 * Each receiver is unregistered in its own try block so one failure does not skip the others;
	 * after an EXIT launch the receivers and appBar are null and nothing is removed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        if(appBar!=null){
            appBar.removeOnOffsetChangedListener(offsetListener);
        }
		try {
			if (timeTickReceiver != null)
				unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			// Ignore if already unregistered
		}
		try {
			if (serviceStateReceiver != null)
				unregisterReceiver(serviceStateReceiver);
		} catch (Exception e) {
			// Ignore if already unregistered
		}
		try {
			if (signalStrengthReceiver != null)
				unregisterReceiver(signalStrengthReceiver);
		} catch (Exception e) {
			// Ignore if already unregistered
		}

	}

	public void onDevelopmentMenuItemClick(View v) {

		startActivity(new Intent(this, DevelopmentSettingsActivity.class));
	}

	public void onEnableMobileDataItemClick(View v) {
		toggleSwitch(R.id.mobile_data_enabled_switch);
	}

	public void onEnableWifiCallNotificationItemClick(View v) {
		toggleSwitch(R.id.wifi_call_notification_enabled_switch);
	}

	public void onEnableWifiCallsEnabledItemClick(View v) {
		toggleSwitch(R.id.wifi_calls_enabled_switch);
	}

	public void onManualSettingsItemClick(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	/**
	 * A running instance that gets an EXIT extra closes the same way onCreate does; any other new
	 * intent leaves the screen as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("EXIT", false)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}

	}
    /**
     * Runs only when the layout was inflated, so not after an EXIT launch; setChecked fires each
     * switch's listener if the stored value differs from what is shown.
     */
    @Override
	protected void onResume() {
		super.onResume();
		if (findViewById(R.id.main_layout) != null) {
			((Switch) findViewById(R.id.wifi_calls_enabled_switch))
					.setChecked(AppPreferences.getBoolean(
							"ClientEnabled",
							true));
			AppPreferences.getConnectionSettings();
			((Switch) findViewById(R.id.mobile_data_enabled_switch))
					.setChecked(AppPreferences.connectionSettings
							.isMethodEnabled(ConnectionMethod.CallMethod.CALL_METHOD_VCS));
			((Switch) findViewById(R.id.wifi_call_notification_enabled_switch))
					.setChecked(AppPreferences.
							getBoolean("WifiCallNotification",
									true));
			AppPreferences.getConnectionSettings();
			int minimumWiFiLevel = AppPreferences.connectionSettings.getWifiLevelPercent();
			((TextView) findViewById(R.id.wifi_call_signal_strength_item_value))
					.setText(getString(R.string.main_signal_selector_percent_format, minimumWiFiLevel));

			findViewById(R.id.development_menu_item).setVisibility(
					AppPreferences.getBoolean("ShowDevelopmentMenu",
							false) ? View.VISIBLE : View.GONE);
			// Starts a new count of seven taps each time the screen returns.
			aboutTapCount = 0;
			TextView licenseExpiryDateTextView = (TextView) findViewById(R.id.about_item_license_expiry_date_text_view);
			// A random UUID is a placeholder that cannot clash with real text; it goes into the
			// about string as a format argument and is then replaced by an img tag, so the logo
			// lands where that argument sits, while newlines become br tags for Html.fromHtml.
			String triggerString = UUID.randomUUID().toString();
			String aboutMsg = getString(R.string.vowifi_label_app_about, "1.0.1804.56", triggerString);
			aboutMsg = aboutMsg.replace(triggerString, "<img src=\"ic_about_logo.png\"/>");
			aboutMsg = aboutMsg.replace("\n", "<br>");
			aboutMsg = "<html><p>" + aboutMsg + "</p></html>";
			Spanned span = Html.fromHtml(aboutMsg ,
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            // Only the logo source gets a drawable; any other img source returns
                            // null.
                            Drawable drawable = null;
                            if( source.equals( "ic_about_logo.png" ) ) {
                                drawable = ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_about_logo);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            }
                            return drawable;
                        }
                    },null);
			((TextView) (findViewById(R.id.about_item_def))).setText(span);
			// The expiry line appears only when a license expiry is known, using the same wording
			// as the dialog title.
			if (this.licenseExpiryMillis != 0) {

				licenseExpiryDateTextView.setText(getLicenseTitle());
				licenseExpiryDateTextView.setVisibility(View.VISIBLE);
			} else {
				licenseExpiryDateTextView.setVisibility(View.GONE);
			}

			updateRegistrationStatus();
		}
	}
	/**
	 * Offers 11 choices: always (0), 10 to 90 percent in steps of 10, and default, which stores
	 * the profile's minimum level.
	 */
	public void onWifiCallSignalStrengthItemClick(View v) {
		CharSequence[] entries = new CharSequence[11];
		int minVowifi = EngineConfig.getMinWifiStrengthForCall();
		AppPreferences.getConnectionSettings();
		final int minimumSignal = AppPreferences.connectionSettings
				.getWifiLevelPercent();
		final int[] entryValues = new int[] {
				0, 10, 20, 30, 40, 50, 60, 70, 80, 90, minVowifi
		};
		entries[0] = getString(R.string.main_signal_selector_always);
		for (int i = 1; i < 10; i++) {
			entries[i] = getString(R.string.main_signal_selector_percent_format, entryValues[i]);
		}
		entries[10] = getString(R.string.main_signal_selector_default);
		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setItems(entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int percent = entryValues[which];
				AppPreferences.getConnectionSettings();
				// Writes a level to the preference: "default" stores the profile's level, 100 or more
				// gives -55, 0 or less gives 0, and other values scale to -100 plus 0..45.
				if (which == 10) {
                    AppPreferences.setInt("NetworkSettings_RequiredWiFiLevel", minVowifi);
				} else if (percent >= 100){
                    AppPreferences.setInt("NetworkSettings_RequiredWiFiLevel", -55);
				}else if (percent <= 0){
                    AppPreferences.setInt("NetworkSettings_RequiredWiFiLevel", 0);
				}else{
					// E.g. 50 gives 5 × 45 / 9 = 25, then -75; 10 gives -95 and 90 gives -55.
					percent = (percent/10) * 45 / 9;
					percent-=100;
                    AppPreferences.setInt("NetworkSettings_RequiredWiFiLevel"
                                    ,percent);
				}

				// Reads back the percent derived from the stored level for display, and compares
				// it with the value from before the change.
				int levelPercent = AppPreferences.connectionSettings.getWifiLevelPercent();
				((TextView) (findViewById(R.id.wifi_call_signal_strength_item_value))).setText(getString(R.string.main_signal_selector_percent_format, levelPercent));
				// Method order, notifications and status all depend on the threshold, so each is
				// refreshed after it is written.
				ModuleManager.getService().reloadMethodOrder();
				CallNotifications.refresh();
				updateRegistrationStatus();
				if (levelPercent != minimumSignal) {
					// Rescan since the required signal level changed
					NetworkUtils.startWifiScan(MainActivity.this);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
