/*
 * Shows the development settings screen: buttons that open ConnectionSettingsActivity or
 * SettingsListActivity, a client reset, a test action that enables the framework, and a checkbox
 * for the ShowDevelopmentMenu preference. The public handlers that take a View have the signature
 * used for click handlers named in a layout.
 */
package fi.dormeza.vowifi.application.settings2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.settings.AppPreferences;

import ir.mci.vowifi.R;

public class DevelopmentSettingsActivity extends android.support.v7.app.AppCompatActivity
{
    protected String tag = "DevelopmentSettings";

    public void onConnectionSettingsClick(View view)
    {
        Intent intent = new Intent(this, ConnectionSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Both list screens open the same activity, told apart by the type extra: configuration here,
     * settings in onUseragentSettingsClick.
     */
    public void onUseragentConfigurationClick(View view)
    {
        Intent intent = new Intent(this, SettingsListActivity.class);
        intent.putExtra("type", "configuration");
        startActivity(intent);
    }

    /**
     * Closes this screen first, then asks ModuleManager to reset the client.
     */
    public void onUseragentConfigurationReset(View view)
    {
        finish();

        ModuleManager.resetClient();
    }

    public void onTest(View view)
    {
        ModuleManager.setFrameworkEnabled(true);
    }

    public void onUseragentSettingsClick(View view)
    {
        Intent intent = new Intent(this, SettingsListActivity.class);
        intent.putExtra("type", "settings");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.development_settings_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.settings_toolbar);
        toolbar.setTitle(getString(R.string.label_settings));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CheckBox checkBox = (CheckBox)findViewById(R.id.show_dev_menu);
        // The box is set from the stored flag (default false) before the listener is attached, so
        // this first setChecked saves nothing.
        checkBox.setChecked(AppPreferences.getBoolean("ShowDevelopmentMenu", false));
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked)
            {
                // Negates the stored flag rather than saving checked; since the box started from
                // that flag, each toggle keeps the two equal.
                AppPreferences.setBoolean("ShowDevelopmentMenu", !AppPreferences.getBoolean("ShowDevelopmentMenu", false));
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
