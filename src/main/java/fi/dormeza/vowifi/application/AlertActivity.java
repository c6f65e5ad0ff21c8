/*
 * Shows one of three non-cancelable alert dialogs chosen by the integer EXTRA_ALERT_TYPE extra of
 * the intent, or closes itself for a dismiss or unrecognised type. onCreate handles the starting
 * intent and onNewIntent handles intents delivered to a running instance, using the same dispatch.
 * The only state is the alertDialog field, which keeps the last dialog built so a later intent can
 * dismiss it. Every dialog button calls AlertIntentKeys.clearAlertState() and then finish(), so
 * the shared alert state is reset whenever the user leaves a dialog through a button.
 */
package fi.dormeza.vowifi.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.vowifi.application.engine.AlertIntentKeys;
import fi.dormeza.vowifi.application.engine.AudioToneController;
import fi.dormeza.vowifi.application.engine.ConnectionMethod;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

import ir.mci.vowifi.R;

/**
 * Each show method builds its dialog in two branches, one with the Lollipop material dialog theme
 * on API 21 and above and one with the default builder theme below it; texts and button actions
 * are the same in both, so a change to one branch must be copied to the other.
 */
public class AlertActivity extends Activity {

    /**
     * Last dialog built by a show method, or null until one is; it is not reset after a dialog
     * closes, so it may refer to a dialog that is no longer visible.
     */
    private AlertDialog alertDialog;

    public AlertActivity() {
        alertDialog = null;
    }

    /**
     * Call-dropped dialog with a beep: the positive button sends the user to the system Wi-Fi
     * settings, the negative one only closes. setCancelable(false) stops the back key from closing
     * it, so leaving the dialog goes through a button and its clearAlertState() call.
     */
    private void showCallDroppedDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.Theme_Lollipop_Material_Dialog_Alert)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_dropped_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_dropped_desc))
                    .setPositiveButton(getApplicationContext().getString(R.string.alert_call_dropped_view_networks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The settings intent is sent while this activity is still
                                    // alive, before clearAlertState() and finish().
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setNegativeButton(getApplicationContext().getString(R.string.alert_call_dropped_no_thanks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_dropped_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_dropped_desc))
                    .setPositiveButton(getApplicationContext().getString(R.string.alert_call_dropped_view_networks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setNegativeButton(getApplicationContext().getString(R.string.alert_call_dropped_no_thanks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }

        // The beep follows show() whichever branch built the dialog, and it is the only difference
        // from showCallDroppedDialogWithoutBeep.
        AudioToneController.playBeep();
    }

    /**
     * Same title, message and buttons as showCallDroppedDialog but silent; onCreate and
     * onNewIntent pick it only when the active call method is VPS and the device is not on Wi-Fi.
     */
    private void showCallDroppedDialogWithoutBeep() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.Theme_Lollipop_Material_Dialog_Alert)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_dropped_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_dropped_desc))
                    .setPositiveButton(getApplicationContext().getString(R.string.alert_call_dropped_view_networks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setNegativeButton(getApplicationContext().getString(R.string.alert_call_dropped_no_thanks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_dropped_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_dropped_desc))
                    .setPositiveButton(getApplicationContext().getString(R.string.alert_call_dropped_view_networks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setNegativeButton(getApplicationContext().getString(R.string.alert_call_dropped_no_thanks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Shows a one-button OK dialog whose custom layout text and title both take the application
     * name from R.string.app_name as a format argument.
     */
    private void showFirstCallCompletedDialog() {

        // Inflated with a null parent because the dialog becomes its parent through setView; the
        // description TextView is filled before the dialog is built.
        View view = getLayoutInflater().inflate(R.layout.first_call_completed_layout, null);
        String appName = getApplicationContext().getString(R.string.app_name);
        TextView firstCallCompletedDesc1TextView = (TextView) view.findViewById(R.id.firstCallCompletedDesc1);
        firstCallCompletedDesc1TextView.setText(getApplicationContext().getString(
                R.string.alert_first_call_completed_desc1, appName));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.Theme_Lollipop_Material_Dialog_Alert)
                    .setTitle(getApplicationContext().getString(R.string.alert_first_call_completed_title, appName))
                    .setView(view)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.alert_first_call_completed_title, appName))
                    .setView(view)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Shows a one-button OK dialog whose description names the Wi-Fi network the device is
     * currently joined to, when that can be determined.
     */
    private void showFirstRegistrationCompletedDialog() {
        View view = getLayoutInflater().inflate(R.layout.first_registration_completed_layout, null);
        TextView firstRegistrationCompletedDesc1TextView = (TextView) view.findViewById(R.id.firstRegistrationCompletedDesc1TextView);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String ssid = null;
        // The SSID is read only when Wi-Fi is on and the supplicant state maps to CONNECTED or
        // OBTAINING_IPADDR. Example: Wi-Fi enabled but still authenticating maps to
        // AUTHENTICATING, so ssid stays null and the description gets an empty network name.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // getSSID() returns the name as Android reports it, wrapped in double quotes
                    // when it decodes as UTF-8, and those quotes reach the text unchanged.
                    ssid = wifiInfo.getSSID();
                }
            }
        }
        // A null ssid becomes an empty string so the formatted text never shows the word null.
        firstRegistrationCompletedDesc1TextView.setText(getString(R.string.alert_first_registration_completed_desc1, ssid == null ? "" : ssid));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.Theme_Lollipop_Material_Dialog_Alert)
                    .setTitle(getApplicationContext().getString(R.string.alert_first_registration_completed_title))
                    .setView(view)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.alert_first_registration_completed_title))
                    .setView(view)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * The extra is compared against each alert type in turn; a missing extra reads as -1, matches
     * none of the three dialog types and falls through to the final branch, which finishes the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_CALL_DROPPED) {
            // Beep choice: VPS method while off Wi-Fi gives the silent dialog; VPS on Wi-Fi, or
            // any other active method, gives the beeping one. ModuleManager.getService() is
            // dereferenced directly, so a service must exist whenever a call-dropped alert
            // arrives.
            if ((ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_VPS) && !NetworkUtils.isOnWifi(this))
                showCallDroppedDialogWithoutBeep();
            else
                showCallDroppedDialog();
        }
        else if (this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_FIRST_CALL_COMPLETED) {
            showFirstCallCompletedDialog();
        }
        else if (this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_FIRST_REGISTRATION_COMPLETED) {
            showFirstRegistrationCompletedDialog();
        }
        else {
            // Dismiss type: with no dialog stored there is nothing to close, so the activity
            // finishes and returns; otherwise the stored dialog is dismissed first. Any other
            // value skips the dismiss and only finishes.
            if (this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_DISMISS) {
                if (alertDialog == null) {
                    finish();
                    return;
                }
                alertDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Same dispatch as onCreate, but for intents delivered to an already running instance,
        // where alertDialog may still hold a dialog shown earlier; that dialog is dismissed first.
        if (alertDialog != null)
            alertDialog.dismiss();
        // Reads the extra from the delivered intent parameter; getIntent() would still return the
        // intent that created the activity, because setIntent is not called here.
        if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_CALL_DROPPED) {
            // A new dialog replaces the stored reference once the previous one is dismissed, so a
            // second call-dropped intent does not stack dialogs.
            if ((ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_VPS) && !NetworkUtils.isOnWifi(this))
                showCallDroppedDialogWithoutBeep();
            else
                showCallDroppedDialog();
        }
        else if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_FIRST_CALL_COMPLETED) {
            showFirstCallCompletedDialog();
        }
        else if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_FIRST_REGISTRATION_COMPLETED) {
            showFirstRegistrationCompletedDialog();
        }
        else {
            // Any stored dialog was already dismissed at the top of this method; this branch ends
            // in finish() for both the dismiss type and unrecognised types, without calling
            // clearAlertState().
            if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_DISMISS) {
                if (alertDialog == null) {
                    finish();
                    return;
                }
                alertDialog.dismiss();
            }
            finish();
        }
    }

}
