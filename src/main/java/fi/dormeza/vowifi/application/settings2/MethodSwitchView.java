/*
 * Draws one call method as a row: a fixed title, a switch for its enabled state, optional settings
 * and access-info lines, and a coloured state label. refresh reads all of these from
 * ConnectionMethodManager each time it is called. Flipping the switch is passed, with the row's
 * method, to the registered OnMethodSwitchListener.
 */
package fi.dormeza.vowifi.application.settings2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.vowifi.application.engine.ConnectionMethod;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.engine.ConnectionMethodManager;

import ir.mci.vowifi.R;

public final class MethodSwitchView extends RelativeLayout {
	
	/**
	 * Fixed at construction; identifies the row in drag swaps and in switch callbacks.
	 */
	private final CallMethod methodId;
	private String settingsText;
	private String statusText;
	private OnMethodSwitchListener listener;

	public MethodSwitchView(Context context, CallMethod method) {
		super(context);

		methodId = method;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.connection_settings_item, this);
		
		((Switch)findViewById(R.id.swt)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// No listener is set during construction, so the setChecked in the first refresh
				// reports nothing.
				if (listener != null) {
					listener.onMethodSwitch(methodId, checked);
				}
			}
			
		});
		
		refresh();
	}
	
	/**
	 * Rereads the tag, access info, enabled flag and state; if this changes the switch's checked
	 * state, it also fires the listener.
	 */
	public final void refresh() {
		String title = getTitle();
		((TextView)findViewById(R.id.title_text)).setText(title);
		
		setSettingsText(ConnectionMethodManager.getMethodTag(methodId));
		setStatusText(ConnectionMethodManager.getMethodAccessInfo(methodId));
		
		((Switch)findViewById(R.id.swt)).setChecked(ConnectionMethodManager.isMethodEnabled(methodId));
		
		// an unlisted state keeps the title as its label
		String stateString = title;
		int stateColor = Color.GRAY;
		// Example: CONNECTION_BAD shows BAD in orange (255, 165, 0), while CONNECTION_DISABLED
		// keeps the grey default.
		switch (ConnectionMethodManager.getMethodState(methodId)) {
		case CONNECTION_DISABLED:
			stateString = "DISABLED";
			break;
		case CONNECTION_MISSED:
			stateString = "NOT AVAILABLE";
			stateColor = Color.RED;
			break;
		case CONNECTION_BAD:
			stateString = "BAD";
			stateColor = Color.rgb(255, 165, 0);
			break;
		case CONNECTION_READY:
			stateString = "READY";
			stateColor = Color.GREEN;
			break;
		}		
		
		TextView stateView = (TextView)findViewById(R.id.status);
		stateView.setText(stateString);
		stateView.setTextColor(stateColor);
	}
	
	public final ConnectionMethod.CallMethod getMethodId() {
		return methodId;
	}
	
	public final String getSettingsText() {
		return settingsText;
	}
	
	public final String getStatusText() {
		return statusText;
	}
	
	public final void setOnMethodSwitchListener(OnMethodSwitchListener listener) {
		this.listener = listener;
	}
		
	/**
	 * Null or empty text hides both the label and the value, so a method without settings shows no
	 * empty line; setStatusText does the same for the status pair.
	 */
	public final void setSettingsText(String value) {
		settingsText = value;
		
		TextView labelView = (TextView)findViewById(R.id.cfg_label);
		TextView view = (TextView)findViewById(R.id.cfg);
		if (TextUtils.isEmpty(settingsText)) {
			labelView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
		else {
			labelView.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view.setText(settingsText);
		}
	}
	
	public final void setStatusText(String value) {
		statusText = value;
		TextView labelView = (TextView)findViewById(R.id.state_label);
		TextView view = (TextView)findViewById(R.id.state);
		if (TextUtils.isEmpty(statusText)) {
			labelView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
		else {
			labelView.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view.setText(statusText);
		}
	}
	
	/**
	 * Methods other than the three listed get an empty title.
	 */
	private String getTitle() {
		String title = "";
		
		switch (methodId) {
		case CALL_METHOD_GSM:
			title = "Mobile Call";
			break;
		case CALL_METHOD_VCS:
			title = "VoIP over Mobile Data";
			break;
		case CALL_METHOD_VPS:
			title = "VoIP over WLAN";
			break;
		}
		
		return title;
	}
	
	public interface OnMethodSwitchListener {
		void onMethodSwitch(CallMethod method, boolean enabled);
	}
}
