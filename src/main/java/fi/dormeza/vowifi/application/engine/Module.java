/*
 * Base for the setup-chain modules: each holds a state and an enabled flag, subclasses react to
 * setEnabled, and any real state change makes ModuleManager walk the chain again.
 */
package fi.dormeza.vowifi.application.engine;

import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

public class Module {

	ModuleState state;
	boolean enabled;
	
	protected Module() {
		state = ModuleState.DISABLED;
		enabled = false;
	}

	public SetupPage getPage() {
		return null;
	}

	public enum ModuleState {
		DISABLED, ENABLING, ENABLED, ACTIVE, DISABLING
	}

	public final void setState(ModuleState newState) {
		if (state != newState) {
			state = newState;
			ModuleManager.refreshModules();
		}
	}

	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	public void reset() {
		
	}

	protected final void requestUiUpdate() {
		// The wizard is relaunched only while the client is not marked deactivated.
		if (!AppPreferences.getBoolean("ClientDeactivated", false)) {
			SetupWizardActivity.relaunchOrExit();
		}
	}
}
