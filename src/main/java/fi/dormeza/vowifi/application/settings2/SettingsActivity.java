package fi.dormeza.vowifi.application.settings2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.application.LaunchActivityMain;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings.AppPreferences;

import ir.mci.vowifi.R;

/**
 *  Settings activity.
 */
public class SettingsActivity extends AppCompatActivity {
	/**
	 * Reads and fills values from configuration to the editbox
	 * @param resource Editbox resource
	 * @param key Configuration parameter key
	 */
	private void fillFromConfiguration(int resource, int key) {
		// A null value leaves the field as the layout defined it; an empty string is still
		// written.
		String value = VoWifiEngine.getUseragent().mConfiguration.getString(key);
		if (value != null) {
			EditText edit = findViewById(resource);
			if (edit != null) {
				edit.setText(value);
			}
		}
	}
	
	/**
	 * Reads and fills values from settings to the editbox. If value is not found or is empty, use the predefined value.
	 * @param resource Editbox resource
	 * @param key Settings parameter key
	 * @param defaultValue Default value
	 */
	private void fillFromSettings(int resource, int key, String defaultValue) {
		String value = VoWifiEngine.getUseragent().mSettings.getString(key);
		EditText edit = findViewById(resource);
		// Empty strings count as missing here, unlike fillFromConfiguration, so the default is
		// shown instead.
		if (value != null && value.length() > 0) {
			edit.setText(value);
		} else {
			edit.setText(defaultValue);
		}
	}
	
	/**
	 * Sets editbox text
	 * @param resource Editbox resource
	 * @param value Text to be set
	 */
	private void setFieldText(int resource, String value) {
		EditText edit = findViewById(resource);
		if (edit != null) {
			edit.setText(value);
		}
	}
	
	/**
	 * Checks checkbox
	 * @param resource Checkbox resource
	 */
	private void checkCheckBox(int resource) {
		CheckBox check = findViewById(resource);
		if (check != null) {
			check.setChecked(true);
		}
	}
	
	/**
	 * Returns text from editbox as string. If text length is zero returns "0"
	 * @param resource Editbox resource
	 * @return Editbox text
	 */
	private String getFieldText(int resource) {
		// A missing or empty field yields "0", never an empty string, so an empty field is checked
		// on the field itself.
		EditText edit = findViewById(resource);
		if (edit != null) {
			String value = edit.getText().toString();
			if (value.length() > 0) {
				return value;
			}
		}
		return "0";
	}
	
	/**
	 * True when activity is set manual config mode
	 */
	private boolean manualConfig = false;
	
	
	/**
	 * Back button handling using for reset modules when back button was pressed 
	 */
	@Override 
	public void onBackPressed() { 
		// Leaving with back resets modules, while the toolbar home and menu home paths only
		// finish.
		ModuleManager.resetModules();
    	finish();
	} 	
	
	/**
	 *  Creates view. In manual configuration mode fills the fields with defaults.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_activity);
        
        // reads manualConfig value from intent.
        this.manualConfig = this.getIntent().getBooleanExtra("fi.dormeza.vowifi.EXTRA_MANUAL_CONFIG", false);
        
        /*
		Title bar initialization.
		*/
		Toolbar toolbar = findViewById(R.id.settings_toolbar);
		toolbar.setTitle(this.getString(R.string.label_settings));
		
		// android toolbar control must be used instead default android actionbar
		this.setSupportActionBar(toolbar); 
		
		// Requires the toolbar to have been installed by the previous call; otherwise there is no
		// action bar to configure.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Home button will be visible
		

  		toolbar.setNavigationOnClickListener(new View.OnClickListener()
  		{
  			@Override public void onClick(View v)
  			{
  				/*
  					When user click home button - go to main application activity if application is already configured.
  				*/
  				if (VoWifiEngine.getUseragent().isConfigured()) {
  					Intent intent = new Intent(v.getContext(), MainActivity.class);
  					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  	                startActivity(intent);
  				}
  				finish();
  			}
  		});  
  		
  		/*
  		Shows available parameters from settings and configuration, or defaults in manual configuration mode.
  		*/
  		if (!this.manualConfig) { 
  			
  			/*
  			Endpoint specific settings. (= values those related this user agent) 
  			*/
  			this.fillFromSettings(R.id.initial_authentication_header_edit, 2006, "0");
  			// Both settings default to "0" when absent, matching what getFieldText returns for an
  			// empty field.
  			this.fillFromSettings(R.id.gruu_edit, 2008, "0");
  			
  			/*
  			Configuration settings.
  			*/
  			this.fillFromConfiguration(R.id.private_username_edit, 4016);
  			this.fillFromConfiguration(R.id.public_user_identity_edit, 4017);
  			this.fillFromConfiguration(R.id.mobile_management_edit, 4041);
  			this.fillFromConfiguration(R.id.label_lbo_p_cscf_address_edit, 4035);
  			this.fillFromConfiguration(R.id.home_domain_edit, 4018);
  			this.fillFromConfiguration(R.id.realm_edit, 4047);
  			this.fillFromConfiguration(R.id.user_name_edit, 4048);
  			this.fillFromConfiguration(R.id.user_password_edit, 4049);
  			// Only the exact text "1", case ignored, checks the box; any other non-null value
  			// clears it.
  			String preconditions = VoWifiEngine.getUseragent().mConfiguration.getString(4063);
  			if (preconditions != null) {
	  			CheckBox preconditionsCheck = findViewById(R.id.enable_ip_voice_call_check_box);
	  			if (preconditionsCheck != null) {
	  				preconditionsCheck.setChecked(preconditions.equalsIgnoreCase("1"));
	  			}
  			}
  			this.fillFromConfiguration(R.id.version_edit, 4000);
  			this.fillFromConfiguration(R.id.version_validity_edit, 4001);
  		 
  		} else {
  			/*
  			Manual configuration. Sets defaults
  			*/
  			this.setFieldText(R.id.private_username_edit, "");
  			this.setFieldText(R.id.public_user_identity_edit, "");
  			// Unlike the other text fields this one starts at "0", the same value saved when it is
  			// left empty.
  			this.setFieldText(R.id.mobile_management_edit, "0");
  			this.setFieldText(R.id.label_lbo_p_cscf_address_edit, "");
  			this.setFieldText(R.id.home_domain_edit, "");
  			this.setFieldText(R.id.realm_edit, "");
  			this.setFieldText(R.id.user_name_edit, "");
  			this.setFieldText(R.id.user_password_edit, "");
  			this.checkCheckBox(R.id.enable_ip_voice_call_check_box);
  			// This checkbox is set only in manual mode; the saved branch never reads it and save
  			// never stores it.
  			this.checkCheckBox(R.id.enable_sip_preconditions_check_box);
  			this.setFieldText(R.id.version_edit, "1");
  			// 15552000 seconds is 180 days (180 x 86400).
  			this.setFieldText(R.id.version_validity_edit, "15552000");
  		}
  		
	} 
	
	/**
	 *  Android home button handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home)
		{
			result = true;
			this.finish();
		} else result = super.onOptionsItemSelected(item);

    return result;
	}
	
	/**
	 * Resets configuration.
	 * @param v View from clicked button.
	 */
	public void onResetSettingsButtonClick(View v) {
		// finish() is called before the reset, so the reset runs while this activity is already
		// finishing.
		this.finish();
		ModuleManager.resetClient();
	}
	
	/**
	 * Saves configuration.
	 * @param v View from clicked button.
	 */
	public void onSaveSettingsButtonClick(View v) {
		// Since getFieldText turns empty input into "0", the length checks read the fields
		// themselves, so the toast is reached for empty fields.
		if (((EditText) this.findViewById(R.id.private_username_edit)).length() == 0
				|| ((EditText) this.findViewById(R.id.public_user_identity_edit)).length() == 0
				|| ((EditText) this.findViewById(R.id.label_lbo_p_cscf_address_edit)).length() == 0
				|| ((EditText) this.findViewById(R.id.realm_edit)).length() == 0
				|| ((EditText) this.findViewById(R.id.user_name_edit)).length() == 0
				|| ((EditText) this.findViewById(R.id.home_domain_edit)).length() == 0
				) {
			Toast.makeText(this, this.getResources().getString(R.string.manual_settings_invalid_settings), Toast.LENGTH_LONG).show();
		} else {
			RcsFields config = new RcsFields();
			// If the checkbox is absent, an empty string is stored for 4063 rather than "0".
			String preconditions = "";
			CheckBox preconditionsCheck = findViewById(R.id.enable_ip_voice_call_check_box);
			if (preconditionsCheck != null) {
				preconditions = (preconditionsCheck.isChecked() ? "1" : "0");
			}
			config.setValue(4063, preconditions);
				config.setValue(4000, this.getFieldText(R.id.version_edit));
				String validity = this.getFieldText(R.id.version_validity_edit);
				// The manual default is a validity period in seconds; field 4001 holds an absolute
				// expiry in ms, as AutoconfigManager stores and reads it.
				if (this.manualConfig) {
					try {
						validity = String.valueOf(System.currentTimeMillis() + Long.parseLong(validity) * 1000L);
					} catch (NumberFormatException exception) {
					}
				}
				config.setValue(4001, validity);
		
				config.setValue(4016, this.getFieldText(R.id.private_username_edit));
				config.setValue(4017, this.getFieldText(R.id.public_user_identity_edit));
				config.setValue(4041, this.getFieldText(R.id.mobile_management_edit));
				config.setValue(4035, this.getFieldText(R.id.label_lbo_p_cscf_address_edit));
				config.setValue(4018, this.getFieldText(R.id.home_domain_edit));
				config.setValue(4047, this.getFieldText(R.id.realm_edit));
				config.setValue(4048, this.getFieldText(R.id.user_name_edit));
				config.setValue(4049, this.getFieldText(R.id.user_password_edit));
			
			// Configuration is pushed in one call before the per-endpoint settings are written
			// individually.
			VoWifiEngine.getUseragent().updateConfiguration(config);
			AppPreferences.setBoolean("DoNotShowWelcomeWizard", false);
		
			VoWifiEngine.getUseragent().mSettings.setValue(2006, this.getFieldText(R.id.initial_authentication_header_edit));
			VoWifiEngine.getUseragent().mSettings.setValue(2008, this.getFieldText(R.id.gruu_edit));
			
			// Manual mode always relaunches through LaunchActivityMain, even if the client is not
			// yet configured.
			if (this.manualConfig || VoWifiEngine.getUseragent().isConfigured()) {
				Intent intent = new Intent(this, LaunchActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
			}
			this.finish();
		}
	}

}
