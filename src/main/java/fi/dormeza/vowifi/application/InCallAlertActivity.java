/*
 * Shows a non-cancelable warning dialog with the stock warning icon and a beep when the intent
 * carries ALERT_CALL_MIGHT_DROP, and closes for ALERT_DISMISS. onCreate handles the starting
 * intent and onNewIntent later ones, sharing the alertDialog field that holds the dialog on
 * screen. For any other alert type onCreate shows nothing and leaves the activity open.
 */
package fi.dormeza.vowifi.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import fi.dormeza.vowifi.application.engine.AlertIntentKeys;
import fi.dormeza.vowifi.application.engine.AudioToneController;

import ir.mci.vowifi.R;

public class InCallAlertActivity extends Activity {

    /**
     * Dialog currently shown, or null before the first one and after OK is pressed.
     */
    private AlertDialog alertDialog;

    public InCallAlertActivity() {
        alertDialog = null;
    }

    /**
     * The two branches differ only in the builder theme: the material dialog theme on API 21 and
     * above, the default one below.
     */
    private void showCallMightDropDialog()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.Theme_Lollipop_Material_Dialog_Alert)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_might_drop_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_might_drop_desc))
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                // OK clears the shared alert state, finishes the activity and
                                // drops the dialog reference, so a later dismiss intent finds null
                                // and skips dismiss().
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    InCallAlertActivity.this.finish();
                                    AlertIntentKeys.clearAlertState();
                                    alertDialog = null;
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
        else
        {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.alert_call_might_drop_title))
                    .setMessage(getApplicationContext().getString(R.string.alert_call_might_drop_desc))
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setPositiveButton(getApplicationContext().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertIntentKeys.clearAlertState();
                                    InCallAlertActivity.this.finish();
                                    AlertIntentKeys.clearAlertState();
                                    alertDialog = null;
                                }
                            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
        // The beep plays after the dialog is shown, whichever branch built it.
        AudioToneController.playBeep();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1 and matches neither branch.
        if(this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_CALL_MIGHT_DROP) {
            showCallMightDropDialog();
        }
        else if (this.getIntent().getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_DISMISS) {
            if (alertDialog != null)
                alertDialog.dismiss();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Repeated might-drop intents dismiss the dialog already shown before alertDialog is
        // replaced.
        if(intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_CALL_MIGHT_DROP) {
            if (alertDialog != null)
                alertDialog.dismiss();
            showCallMightDropDialog();
        }
        else if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, -1) == AlertIntentKeys.ALERT_DISMISS) {
            if (alertDialog != null)
                alertDialog.dismiss();
            finish();
        }
    }
}
