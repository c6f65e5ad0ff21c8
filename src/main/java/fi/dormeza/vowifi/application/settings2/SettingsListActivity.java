/*
 * Lists the engine's settings or configuration parameters, one row per parameter, and writes the
 * user's edits back to the engine when the activity stops. The intent's "type" extra picks the
 * schema: "settings" selects settings mode, and any other value selects configuration. The adapter
 * reads each parameter's stored value the first time its row is shown and caches it in
 * originalValues. The row listeners record each text or switch change in changedValues. onStop
 * copies only values that differ from the cached originals into the engine's current field set and
 * pushes that set back.
 */
package fi.dormeza.vowifi.application.settings2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings.AppPreferences;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsListActivity extends AppCompatActivity {
	protected String tag = "SettingsListActivity";
	
	/**
	 * Holds the value first read from the engine for each parameter id. A null read is cached too,
	 * so that id is not read again.
	 */
	private	Map<Integer, String> originalValues = null;
	/**
	 * Holds the latest text or switch value for each parameter id, including values recorded by
	 * the adapter itself when it binds a row.
	 */
	private	Map<Integer, String> changedValues = null;
	private boolean settingsMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.originalValues = new HashMap<Integer, String>();
		this.changedValues = new HashMap<Integer, String>();
		
		
		this.setContentView(R.layout.activity_settings_list);
		
		ArrayList<RcsEngineParamDescription> descriptions;
		
		if (this.getIntent().getStringExtra("type").equals("settings")) {
			this.settingsMode = true;
			descriptions = RcsEngineParamDescription.settingsScema(VoWifiEngine.getUseragent());
		} else {
			this.settingsMode = false;
			descriptions = RcsEngineParamDescription.configurationScema(VoWifiEngine.getUseragent());
		}
		
		ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new SettingsAdapter(this, descriptions));
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	
	@Override
	public void onStop() {
		super.onStop();
		RcsFields fields;
		if (this.settingsMode) {
			fields = VoWifiEngine.getUseragent().mSettings.getCurrent();
		} else {
			fields = VoWifiEngine.getUseragent().mConfiguration.getCurrent();
		}
		for (Map.Entry<Integer, String> entry : this.changedValues.entrySet()) {
			String value = entry.getValue();
			String oldValue = this.originalValues.get(entry.getKey());
			// A parameter never read, or read as null, is written only if the new value is
			// non-empty; otherwise it is written when it differs. For example, original "5" with
			// edit "5" is skipped, "6" is written, and null with "" is skipped.
			if ((oldValue == null && value != null && value.length() > 0) || (oldValue != null && !oldValue.equals(value))) {
                fields.setValue(entry.getKey(), value);
			}
		}
		
		if (this.settingsMode) {
			VoWifiEngine.getUseragent().mSettings.update(fields);
		} else {
			// Configuration saves also set the DoNotShowWelcomeWizard preference to false, as
			// SettingsActivity does on save.
			VoWifiEngine.getUseragent().updateConfiguration(fields);
			AppPreferences.setBoolean("DoNotShowWelcomeWizard", false);
		}
    }
	
	
	public final class SettingsAdapter extends ArrayAdapter<RcsEngineParamDescription> {
	    /**
	     * There is one holder per inflated row, and it also serves as that row's text and switch
	     * listener. Its param must point at the row's current parameter because the listeners key
	     * their changes by param.id().
	     */
	    private final class ViewHolder implements TextWatcher, CompoundButton.OnCheckedChangeListener {
	        TextView idText;
	        TextView titleText;
	        TextView descriptionText;
	        EditText valueEdit;
	        Switch switchView;
			int viewType;
			
			RcsEngineParamDescription param;
			
			String currentValue;
			
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			
			@Override
			public final void afterTextChanged(Editable s) {
				 String value = s.toString();
				 changedValues.put(param.id(), value);
			}

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 String value = isChecked ? "1" : "0";
				 changedValues.put(param.id(), value);
			}
	    }
	    
	    public SettingsAdapter(Context context, List<RcsEngineParamDescription> items) {
	        super(context, R.layout.activity_settings_list_item, items);
	    }
	    
	    @Override
	    public final int getItemViewType(int position) {
	        RcsEngineParamDescription item = getItem(position);
	        // Boolean parameters use type 0 (switch layout), and everything else, including a null
	        // item, uses type 1. getViewTypeCount must stay 2 so that recycled views are reused
	        // only for rows of the same type.
	        return  item != null && item.paramType() == RcsEngineParamDescription.ParamType.PARAM_TYPE_BOOL ? 0 : 1;
	    }
	    
	    @Override
	    public final int getViewTypeCount() {
	        return 2;
	    }
	    
	    @Override
	    public final View getView(int position, View convertView, ViewGroup parent) {
	    	View result = null;
	    	RcsEngineParamDescription item = getItem(position);
	    	if (item != null) {
		        int viewType = getItemViewType(position);
		
		    	ViewHolder viewHolder;
		        if (convertView == null) {
		        	int resource;
		            switch (viewType) {
		                case 0:
		                	resource = R.layout.activity_settings_list_item_bin;
		                	break;
		                default:
		                	resource = R.layout.activity_settings_list_item;
		                	break;
		            }
		    		result = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		    		viewHolder = new ViewHolder();
		    		viewHolder.idText = (TextView) result.findViewById(R.id.id_text);
		    		viewHolder.titleText = (TextView) result.findViewById(R.id.title);
		    		viewHolder.descriptionText = (TextView) result.findViewById(R.id.description);
		    		viewHolder.switchView = (Switch) result.findViewById(R.id.swt);
		    		viewHolder.valueEdit = (EditText) result.findViewById(R.id.value);
		    		if (viewHolder.valueEdit != null) {
		    			viewHolder.valueEdit.addTextChangedListener(viewHolder);
		    		}
		    		if (viewHolder.switchView != null) {
		    			viewHolder.switchView.setOnCheckedChangeListener(viewHolder);
		    		}
		    		viewHolder.viewType = viewType;
		    		
		    		result.setTag(viewHolder);
		        } else {
		        	result = convertView;
		    		viewHolder = (ViewHolder) convertView.getTag();
		    	}
		    	
				String value;
				int id = item.id();
				// Values are looked up in this order: the user's change, then the cached original,
				// then the engine, whose answer is cached for later.
				if (changedValues.containsKey(id)) {
					value = changedValues.get(id);
				} else if (originalValues.containsKey(id)) {
					value = originalValues.get(id);
				} else {
					if (settingsMode) {
						value = VoWifiEngine.getUseragent().mSettings.getString(id);
					} else {
						value = VoWifiEngine.getUseragent().mConfiguration.getString(id);
					}
					originalValues.put(id, value);
				}
				
				// The holder's param is updated before the value is set below, because setText and
				// setChecked can fire this holder's listeners. Binding a recycled row in the other
				// order would record the new value under the previous row's id.
				if (viewHolder.param != item) {
					viewHolder.param = item;
					viewHolder.titleText.setText(item.title());
					viewHolder.descriptionText.setText(item.description());
					viewHolder.idText.setText(item.enumVal());
				}
				viewHolder.currentValue = value;
				
				if (viewHolder.switchView != null) {
					// Only the exact string "1" turns the switch on; null and any other value
					// leave it off.
					boolean checked = value != null && value.equals("1");
					viewHolder.switchView.setChecked(checked);
				}
				
				
				if (viewHolder.valueEdit != null) {
					// setText triggers afterTextChanged, so binding a row puts its displayed value
					// into changedValues. The comparison with originalValues in onStop keeps such
					// unchanged values from being written.
					viewHolder.valueEdit.setText(value);
				}
	    	}
	    	
	        return result;
	    }
	}
}
