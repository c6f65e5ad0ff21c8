/*
 * Routes an app launch to either the setup wizard or the subclass's target screen, then closes
 * itself. When the client preference is on (default true), it clears the deactivated flag and
 * opens the wizard only while the module manager reports an active page; otherwise the target
 * opens. The launcher finishes before starting the next activity, which goes into a new task as
 * single-top.
 */
package fi.dormeza.vowifi.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;

public abstract class LauncherActivity extends AppCompatActivity {

    /**
     * Screen opened whenever no setup page is pending or the client is disabled.
     */
    protected abstract Class<?> getTargetActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startActivityIntent;
        if (AppPreferences.getBoolean("ClientEnabled", true)) {
            AppPreferences.setBoolean("ClientDeactivated", false);
            if (ModuleManager.getActivePage() != null) {
                startActivityIntent = new Intent(this, SetupWizardActivity.class);
            } else {
                startActivityIntent = new Intent(this, getTargetActivity());
            }
        } else {
            startActivityIntent = new Intent(this, getTargetActivity());
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	finishAndRemoveTask();
    	} else {
    		finish();
    	}
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startActivityIntent);
    }
}
