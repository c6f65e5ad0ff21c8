/*
 * Shows and edits the call-method connection settings: a master Wi-Fi calling switch, one
 * MethodSwitchView per CallMethod that can be toggled and reordered by drag and drop, checkboxes
 * and numeric fields stored in AppPreferences, and a status block for the active method and the
 * user agent. Many edits write a preference and then ask the service from ModuleManager to reload
 * its method order. refreshViews reads the preferences back into the widgets. A connectivity or
 * service-state broadcast reruns each item's refresh and refreshStatus. The methodOrder array is
 * shared with that service, so drags reorder it in place, and the order is saved when the drag
 * ends.
 */
package fi.dormeza.vowifi.application.settings2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.engine.ConnectionMethodManager;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings.AppPreferences;

import ir.mci.vowifi.R;

import java.util.LinkedList;
import java.util.List;

public class ConnectionSettingsActivity extends android.support.v7.app.AppCompatActivity {
	
	protected String tag = "ConnectionSettings";
	
	/**
	 * The row being dragged, or null when no drag is running; the long-click listener sets it and
	 * drag end clears it, and while it is set no second drag can start.
	 */
	private MethodSwitchView draggedItem;
	/**
	 * Holds the same array object as the service's methodOrder, assigned in onCreate, so the swaps
	 * made during a drag change the service's order directly.
	 */
	CallMethod[] methodOrder;
	/**
	 * Item views indexed by CallMethod ordinal, built once in onCreate and reattached by
	 * layoutItems in the order methodOrder gives.
	 */
	MethodSwitchView[] itemViews;
	/**
	 * When true, the next call of the master switch's change listener is swallowed and clears the
	 * flag, so a programmatic setChecked does not save and reload a second time.
	 */
	boolean ignoreSwitchChange = false;
	
	BroadcastReceiver receiver;
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Click handler for the master Wi-Fi calling row. It negates the stored ClientEnabled flag
	 * (default true) and mirrors it on the switch with the change listener suppressed, then saves
	 * the value and reloads the order itself. Example: stored true gives value false, so the
	 * switch is unchecked and false is saved.
	 */
	public void onConnectionSettingsEnableWifiCallsClick(View view) {
		boolean value = !AppPreferences.getBoolean("ClientEnabled", true);
		
		ignoreSwitchChange = true;
		((Switch)findViewById(R.id.cm_wifi_calls_enabled_switch)).setChecked(value);
		AppPreferences.setClientEnabled(value);
		ModuleManager.getService().reloadMethodOrder();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_settings_activity);
		
		Switch swt = (Switch)findViewById(R.id.cm_wifi_calls_enabled_switch);
		
		swt.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				if (!ignoreSwitchChange) {
					AppPreferences.setClientEnabled(checked);
					ModuleManager.getService().reloadMethodOrder();
				}
				else {
					ignoreSwitchChange = false;
				}
			}
			
		});
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.connection_settings_toolbar); 
        toolbar.setTitle(getString(R.string.devui_connect_connection_settings));

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		methodOrder = ModuleManager.getService().methodOrder;
		
		// One view per enum constant, stored at its ordinal, so an order that names each constant
		// once lays out every row.
		itemViews = new MethodSwitchView[CallMethod.values().length];
		for (CallMethod method : CallMethod.values()) {
			MethodSwitchView itemView = new MethodSwitchView(this, method);
			itemViews[method.ordinal()] = itemView;
			itemView.setOnLongClickListener(longClickListener);
			itemView.setOnDragListener(dragListener);
			// Toggling a row's switch enables or disables that method in the service and redraws
			// the whole screen, including the enabled-methods list.
			itemView.setOnMethodSwitchListener(new MethodSwitchView.OnMethodSwitchListener() {

				@Override
				public void onMethodSwitch(CallMethod method, boolean value) {
					ModuleManager.getService().setMethodEnabled(method, value);
					refreshViews();
				}
				
			});
		}
		
		Switch wifiSwitch = (Switch)findViewById(R.id.cm_wifi_calls_enabled_switch);
		// The change listener is already attached, so if this changes the switch's state it stores
		// the same value again and reloads the order.
		wifiSwitch.setChecked(AppPreferences.getBoolean("ClientEnabled", true));

		// Runs before the checkbox and text listeners below are attached, so filling those widgets
		// from preferences here writes nothing back.
		refreshViews();
		
		CheckBox fallback = (CheckBox)findViewById(R.id.cm_common_fallback_to_gsm);
		// Each checkbox saves its own NetworkSettings_ key and reloads the method order; the
		// roaming, GPRS, EDGE and flight-mode boxes below repeat this pattern.
		fallback.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_Fallback_GSM", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		CheckBox gsmUseInRoaming = (CheckBox)findViewById(R.id.cm_gsm_use_in_roaming);
		gsmUseInRoaming.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_GSM_UseInRoaming", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		CheckBox vcsUseInRoaming = (CheckBox)findViewById(R.id.cm_vcs_use_in_roaming);
		vcsUseInRoaming.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_VCS_UseInRoaming", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		CheckBox vcsUseGPRS = (CheckBox)findViewById(R.id.cm_vcs_use_gprs);
		vcsUseGPRS.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_VCS_UseGPRS", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		CheckBox vcsUseEDGE = (CheckBox)findViewById(R.id.cm_vcs_use_edge);
		vcsUseEDGE.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_VCS_UseEDGE", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		CheckBox vpsUseInFlightMode = (CheckBox)findViewById(R.id.cm_vps_use_in_flight_mode);
		vpsUseInFlightMode.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.getConnectionSettings();
				AppPreferences.setBoolean("NetworkSettings_VPS_UseInFlightMode", value);
				ModuleManager.getService().reloadMethodOrder();
			}
			
		});
		
		EditText gsmMinSignalLevel = (EditText)findViewById(R.id.cm_gsm_min_signal_level);
		gsmMinSignalLevel.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editableText) {
				// Empty or non-numeric text, e.g. a cleared field or a lone minus sign, saves
				// nothing.
				int value = 0;
				try {
					value = Integer.parseInt(editableText.toString());
				} catch (Exception ex) {
					return;
				}
				
				AppPreferences.getConnectionSettings();
				// Saving only on a real change means a later refreshViews, which puts the stored
				// value back into this field, triggers no reload.
				if (value != AppPreferences.getInt("NetworkSettings_GSM_MinSignalLevel", 0)) {
					AppPreferences.getConnectionSettings();
					AppPreferences.setInt("NetworkSettings_GSM_MinSignalLevel", value);
					ModuleManager.getService().reloadMethodOrder();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		EditText wifiRequiredLevel = (EditText)findViewById(R.id.cm_wifi_required_level);
		// Parses the text as above, but compares it with ConnectionSettings.getRequiredWifiLevel
		// and saves it without reloading the method order.
		wifiRequiredLevel.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editableText) {
				int value = 0;
				try {
					value = Integer.parseInt(editableText.toString());
				} catch (Exception ex) {
					return;
				}
				
				AppPreferences.getConnectionSettings();
				if (value != AppPreferences.ConnectionSettings.getRequiredWifiLevel()) {
					AppPreferences.getConnectionSettings();
					AppPreferences.setInt("NetworkSettings_RequiredWiFiLevel", value);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		EditText vpsMinSignalLevel = (EditText)findViewById(R.id.cm_vps_min_signal_level);
		vpsMinSignalLevel.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editableText) {
				int value = 0;
				try {
					value = Integer.parseInt(editableText.toString());
				} catch (Exception ex) {
					return;
				}
				
				AppPreferences.getConnectionSettings();
				// The default -95 is the same one refreshViews shows, so an untouched setting does
				// not count as a change.
				if (value != AppPreferences.getInt("NetworkSettings_VPS_MinSignalLevel", -95)) {
					AppPreferences.getConnectionSettings();
					AppPreferences.setInt("NetworkSettings_VPS_MinSignalLevel", value);
					ModuleManager.getService().reloadMethodOrder();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		// Either broadcast redraws every row's state and the status block.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
		filter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
		
		receiver = new BroadcastReceiver() {
			// Created in onCreate on the UI thread, so each posted refresh runs on that thread
			// after onReceive returns.
			private Handler handler = new Handler();

			@Override
			public void onReceive(Context context, Intent intent) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						for (MethodSwitchView v : itemViews) {
							v.refresh();
						}
						refreshStatus();
					}
					
				});
			}
			
		};
		
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);

		refreshStatus();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (receiver != null) {
			unregisterReceiver(receiver);
		}		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Detaches all rows and adds them back in methodOrder order; both a drag swap and refreshViews
	 * make a new order visible this way.
	 */
	private void layoutItems() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.items_layout);
		layout.removeAllViews();

		for (CallMethod method : methodOrder) {
			layout.addView(itemViews[method.ordinal()]);
		}		
	}
	
	/**
	 * Rebuilds the list and copies the current order, the enabled methods and every stored
	 * connection setting into the widgets. The checkbox and text listeners are attached after the
	 * first call, so later calls go through them; an unchanged checkbox fires no callback and the
	 * text watchers skip equal values.
	 */
	private void refreshViews() {
		layoutItems();
		
		((TextView)findViewById(R.id.cm_common_order)).setText(TextUtils.join(",", methodOrder));
		
		TextView commonEnabledView = (TextView)findViewById(R.id.cm_common_enabled);
		
		// Example: with only GSM and VPS enabled the field shows those two names joined by a
		// comma, in enum order rather than in the configured order.
		List<String> methodStringList = new LinkedList<String>();
		for (CallMethod method : CallMethod.values()) {
			if (ConnectionMethodManager.isMethodEnabled(method))
				methodStringList.add(method.toString());
		}
		
		commonEnabledView.setText(TextUtils.join(",", methodStringList.toArray()));
		
		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_common_fallback_to_gsm)).setChecked(AppPreferences.getBoolean("NetworkSettings_Fallback_GSM", true));
		
		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_gsm_use_in_roaming)).setChecked(AppPreferences.getBoolean("NetworkSettings_GSM_UseInRoaming", true));

		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_vcs_use_in_roaming)).setChecked(AppPreferences.getBoolean("NetworkSettings_VCS_UseInRoaming", true));

		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_vcs_use_gprs)).setChecked(AppPreferences.getBoolean("NetworkSettings_VCS_UseGPRS", true));
		
		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_vcs_use_edge)).setChecked(AppPreferences.getBoolean("NetworkSettings_VCS_UseEDGE", true));
		
		AppPreferences.getConnectionSettings();
		((CheckBox)findViewById(R.id.cm_vps_use_in_flight_mode)).setChecked(AppPreferences.getBoolean("NetworkSettings_VPS_UseInFlightMode", true));
		
		AppPreferences.getConnectionSettings();
		((EditText)findViewById(R.id.cm_gsm_min_signal_level)).setText(String.valueOf(AppPreferences.getInt("NetworkSettings_GSM_MinSignalLevel", 0)));
		
		AppPreferences.getConnectionSettings();
		((EditText)findViewById(R.id.cm_wifi_required_level)).setText(String.valueOf(AppPreferences.ConnectionSettings.getRequiredWifiLevel()));
		
		AppPreferences.getConnectionSettings();
		((EditText)findViewById(R.id.cm_vps_min_signal_level)).setText(String.valueOf(AppPreferences.getInt("NetworkSettings_VPS_MinSignalLevel", -95)));
	}
	
	/**
	 * Shows the service's active method, or Undefined when there is none, and a
	 * useragent-state/registration-state pair such as CONNECTED/REGISTERED with a background
	 * colour chosen as below.
	 */
	private void refreshStatus() {
		
		int color = 0;
		
		CallMethod activeMethod = ModuleManager.getService().activeMethod;
		String target = activeMethod == null ? "Undefined" : activeMethod.toString();
		
		target = "Target connection: " + target;
		
		TextView targetView = (TextView)findViewById(R.id.cm_status_target);
		targetView.setText(target);
		
		String reg = "";

		RcsUseragent.State state = VoWifiEngine.getUseragent().getState();
		RcsUseragent.RegistrationState regState = VoWifiEngine.getUseragent().getRegistrationState();
		
		// 0 means no colour was chosen; CONNECTED and unlisted states leave it at 0.
		int stateColor = 0;
		switch (state) {
		case USERAGENT_STATE_CONNECTED:
			reg += "CONNECTED";
			break;
		case USERAGENT_STATE_DISABLED:
			reg += "DISABLED";
			stateColor = Color.GRAY;
			break;
		case USERAGENT_STATE_DISABLING:
			reg += "DISABLING";
			stateColor = Color.LTGRAY;
			break;
		case USERAGENT_STATE_ENABLING:
			reg += "ENABLING";
			stateColor = Color.LTGRAY;
			break;
		case USERAGENT_STATE_FAILED:
			reg += "FAILED";
			stateColor = Color.RED;
			break;
		case USERAGENT_STATE_UNCONFIGURED:
			reg += "UNCONFIGURED";
			stateColor = Color.GRAY;
			break;
		default:
			break;
		}

		reg += "/";
		
		// Used only when the useragent state chose no colour. Example: CONNECTED with REGISTERING
		// gives light grey, while FAILED with REGISTERING stays red.
		int regStateColor = 0;
		switch (regState) {
		// disabled and failed registrations override the useragent state colour
		case USERAGENT_REGISTRATION_STATE_DISABLED:
			reg += "DISABLED";
			stateColor = 0xFFFF8800;
			break;
		case USERAGENT_REGISTRATION_STATE_FAILED:
			reg += "FAILED";
			stateColor = Color.RED;
			break;
		case USERAGENT_REGISTRATION_STATE_REGISTERED:
			reg += "REGISTERED";
			break;
		case USERAGENT_REGISTRATION_STATE_REGISTERING:
			reg += "REGISTERING";
			regStateColor = Color.LTGRAY;
			break;
		case USERAGENT_REGISTRATION_STATE_UNREGISTERING:
			reg += "UNREGISTERING";
			regStateColor = Color.LTGRAY;
			break;
		case USERAGENT_REGISTRATION_STATE_UPDATING:
			reg += "UPDATING";
			break;
		}
		
		// A colour of 0 is fully transparent, so CONNECTED/REGISTERED shows no background.
		if (stateColor != 0)
			color = stateColor;
		else
			color = regStateColor;
		
		TextView regView = (TextView)findViewById(R.id.cm_status_reg);
		regView.setText(reg);
		regView.setBackgroundColor(color);
	}
	
	/**
	 * A long press starts a drag with no clip data and hides the row, leaving only its shadow
	 * visible; a long press during a running drag is consumed and ignored.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (draggedItem == null) {
				draggedItem = (MethodSwitchView)v;
				
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(draggedItem);				
				draggedItem.startDrag(null, shadowBuilder, null, 0);
				draggedItem.setVisibility(View.INVISIBLE);
			} 
			
			return true;
		}
		
	};
	
	private View.OnDragListener dragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent dragEvent) {
			// Every row has this listener and returns true, so each row receives the drag events
			// and the swap follows whichever row is under the finger.
			switch(dragEvent.getAction()){
				case DragEvent.ACTION_DRAG_STARTED:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// DRAG_ENDED reaches every row, so the null check in the posted task lets only
					// the first row act. That row is shown again, the service's order is set and
					// saved as a comma-joined string, connectivity is updated and the screen is
					// refreshed.
					v.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (draggedItem != null) {
								draggedItem.setVisibility(View.VISIBLE);
								draggedItem = null;
								
								ConnectionMethodManager manager = ModuleManager.getService();
								// A null service order is replaced by enum declaration order;
								// otherwise the service takes the array edited during the drag.
								if (manager.methodOrder == null) {
									manager.methodOrder = CallMethod.values();
								}
								else {
									manager.methodOrder = methodOrder;
								}
								AppPreferences.getConnectionSettings();
								AppPreferences.setString("NetworkSettings_MethodOrder", TextUtils.join(",", manager.methodOrder));
								manager.updateConnectivity();
								refreshViews();
							}
						}
					});
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				case DragEvent.ACTION_DROP:
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					// Swaps the dragged and hovered methods wherever they appear. Example: the
					// order GSM,VCS,VPS with GSM dragged over VPS becomes VPS,VCS,GSM; hovering
					// over the dragged row itself changes nothing.
					MethodSwitchView view = (MethodSwitchView)v;
					CallMethod draggedMethod = draggedItem.getMethodId();
					CallMethod hoveredMethod = view.getMethodId();
					
					for (int i = 0; i < methodOrder.length; i++) {
						if (methodOrder[i] == draggedMethod) {
							methodOrder[i] = hoveredMethod;
						}
						else if (methodOrder[i] == hoveredMethod) {
							methodOrder[i] = draggedMethod;
						}
					}
					
					// The relayout is posted, so it runs after this drag callback returns.
					v.post(new Runnable() {
						@Override
						public void run() {
							layoutItems();
						}
					});
					break;
			}
			return true;
		}
	};
}
