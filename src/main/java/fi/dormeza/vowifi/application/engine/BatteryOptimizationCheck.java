/*
 * Setup wizard step that asks the user to exempt the app from Android battery optimizations.
 * setEnabled checks the exemption through PowerManager: it either moves straight to ENABLED, or
 * goes ACTIVE and asks for a UI update. getPage then builds a page whose actions send the user to
 * system settings. On return they re-check the exemption and move batteryStep from 1 to 2 to 3. At
 * step 3 the user may go on without the exemption, and that choice is remembered in proceeded. The
 * API 23 target matches PowerManager.isIgnoringBatteryOptimizations.
 */
package fi.dormeza.vowifi.application.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupPage.PageType;

import ir.mci.vowifi.R;

/**
 * 
 * Handle battery optimization.
 * 
 */
@TargetApi(Build.VERSION_CODES.M)
public final class BatteryOptimizationCheck extends Module {
    private Context appContext;
    private PowerManager powerManager;
    /**
     * Current wizard step, one of the BatteryOptimizationStep values; it decides the texts and
     * actions that getPage builds.
     */
    int batteryStep = BatteryOptimizationStep.STEP_INITIAL;
    /** Set when the user chose at step 3 to continue without the exemption. */
    private boolean proceeded = false;

    /**
     * Step numbers as int constants; values hands out a copy, so callers cannot change the shared
     * array.
     */
    static final class BatteryOptimizationStep {
        private static final int[] STEPS = new int[] { 1, 2, 3 };
        public static final int STEP_INITIAL = 1;
        public static final int STEP_RETRY = 2;
        public static final int STEP_SETTINGS = 3;

        public static int[] values() {
            return STEPS.clone();
        }

        protected BatteryOptimizationStep() {}
    }

    /**
     * Whether the app is exempt from battery optimizations.
     *
     */
    final boolean isIgnoringBatteryOptimizations() {
        // Needs appContext and powerManager, which only setEnabled(true) sets and which
        // setEnabled(false) clears.
        return powerManager.isIgnoringBatteryOptimizations(appContext.getPackageName());
    }

    @Override
    public final SetupPage getPage() {
        // A page exists only while the check is ACTIVE, that is, while the exemption is still
        // missing.
        if (state != ModuleState.ACTIVE) {
            return null;
        }
        SetupPage setupPage = new SetupPage();
        // This description is overwritten in each case below; it stays only if batteryStep holds a
        // value other than 1, 2 or 3.
        setupPage.description = appContext.getString(R.string.activation_background_text,
                appContext.getString(R.string.app_name));
        setupPage.type = PageType.DEFAULT;
        String appName = appContext.getString(R.string.app_name);
        switch (batteryStep) {
            case BatteryOptimizationStep.STEP_INITIAL:
                setupPage.title = appContext.getString(R.string.activation_background_title);
                setupPage.description = appContext
                        .getString(R.string.activation_background_text, appName);
                break;
            case BatteryOptimizationStep.STEP_RETRY:
                setupPage.title = appContext
                        .getString(R.string.activation_background_title_error, appName);
                setupPage.description = appContext
                        .getString(R.string.activation_background_text, appName);
                break;
            case BatteryOptimizationStep.STEP_SETTINGS:
                setupPage.title = appContext
                        .getString(R.string.activation_background_title_error, appName);
                setupPage.description = appContext.getString(R.string.battery_opt_error_proceed_anyway);
                break;
        }
        SetupPage.PageAction pageAction = setupPage.new PageAction();
        // At steps 1 and 2 the primary action opens the system request to ignore battery
        // optimizations for this package.
        if (batteryStep == BatteryOptimizationStep.STEP_INITIAL || batteryStep == BatteryOptimizationStep.STEP_RETRY) {
            pageAction.intent = new Intent();
            pageAction.intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            pageAction.intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            // If no activity handles that request, the app details settings screen is opened
            // instead.
            if (pageAction.intent.resolveActivity(appContext.getPackageManager()) == null) {
                pageAction.intent = new Intent();
                pageAction.intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                pageAction.intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            }
            // Re-checks the exemption after returning from settings and advances the step
            pageAction.runnable = new Runnable() {
                public final void run() {
                    // This runs only while the module is enabled. An exempt app becomes ENABLED,
                    // returning early without a UI update if the module had already left ACTIVE. A
                    // module that left ACTIVE without the exemption starts over at step 1.
                    // Otherwise step 1 moves to 2 and step 2 to 3, and requestUiUpdate rebuilds
                    // the page.
                    if (enabled) {
                        if (isIgnoringBatteryOptimizations()) {
                            if (state != ModuleState.ACTIVE) {
                                setState(ModuleState.ENABLED);
                                return;
                            }
                            setState(ModuleState.ENABLED);
                        } else if (state != ModuleState.ACTIVE) {
                            setState(ModuleState.ACTIVE);
                            batteryStep = BatteryOptimizationStep.STEP_INITIAL;
                        } else if (batteryStep == BatteryOptimizationStep.STEP_INITIAL) {
                            batteryStep = BatteryOptimizationStep.STEP_RETRY;
                        } else {
                            batteryStep = BatteryOptimizationStep.STEP_SETTINGS;
                        }
                        requestUiUpdate();
                    }
                }
            };
        } else {
            // At step 3 the primary action gives up on the exemption and finishes the module;
            // proceeded keeps setEnabled(true) from asking again.
            pageAction.runnable = new Runnable() {
                public final void run() {
                    proceeded = true;
                    setState(ModuleState.ENABLED);
                }
            };
        }
        // The label is Retry at step 2 and Next at steps 1 and 3.
        if (batteryStep == BatteryOptimizationStep.STEP_RETRY) {
            pageAction.text = appContext.getString(R.string.label_retry);
        } else {
            pageAction.text = appContext.getString(R.string.label_next);
        }
        setupPage.primaryAction = pageAction;
        // Step 1 has no secondary action; steps 2 and 3 add a Settings button that opens the app
        // details screen.
        if (batteryStep == BatteryOptimizationStep.STEP_INITIAL) {
            pageAction = null;
        } else {
            pageAction = setupPage.new PageAction();
            pageAction.intent = new Intent();
            pageAction.intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            pageAction.intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            pageAction.text = appContext.getString(R.string.label_settings);
            // Same re-check as the primary action, so returning from settings at step 3 keeps the
            // step at 3 unless the exemption was granted.
            pageAction.runnable = new Runnable() {
                public final void run() {
                    if (enabled) {
                        if (isIgnoringBatteryOptimizations()) {
                            if (state != ModuleState.ACTIVE) {
                                setState(ModuleState.ENABLED);
                                return;
                            }
                            setState(ModuleState.ENABLED);
                        } else if (state != ModuleState.ACTIVE) {
                            setState(ModuleState.ACTIVE);
                            batteryStep = BatteryOptimizationStep.STEP_INITIAL;
                        } else if (batteryStep == BatteryOptimizationStep.STEP_INITIAL) {
                            batteryStep = BatteryOptimizationStep.STEP_RETRY;
                        } else {
                            batteryStep = BatteryOptimizationStep.STEP_SETTINGS;
                        }
                        requestUiUpdate();
                    }
                }
            };
        }
        setupPage.secondaryAction = pageAction;
        return setupPage;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            appContext = RcsApplication.getAppContext();
            powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            // A user who chose to proceed at step 3 is not asked again.
            if (isIgnoringBatteryOptimizations() || proceeded) {
                setState(ModuleState.ENABLED);
            } else {
                setState(ModuleState.ACTIVE);
                requestUiUpdate();
            }
            return;
        }
        setState(ModuleState.DISABLED);
        // Disabling drops the context and power manager, so isIgnoringBatteryOptimizations must
        // not be called until the module is enabled again.
        appContext = null;
        powerManager = null;
    }
}
