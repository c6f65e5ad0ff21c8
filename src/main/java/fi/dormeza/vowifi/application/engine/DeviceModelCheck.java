/*
 * Setup wizard step that blocks device models listed as unsupported. Enabling compares Build.MODEL
 * with each regular expression in the disabled_devices resource array. A match leaves the module
 * ACTIVE and asks for a UI update. getPage then returns a page with the detection title and body
 * and no actions.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.os.Build;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupPage.PageType;

import ir.mci.vowifi.R;

import java.util.regex.Pattern;

/**
 * 
 * Prevent using unsupported device.
 * 
 */
public final class DeviceModelCheck extends Module {

    DeviceModelCheck() {}

    @Override
    public final SetupPage getPage() {
        // Only a blocked device, with the module in ACTIVE state, gets a page.
        if (state != ModuleState.ACTIVE) {
            return null;
        }
        SetupPage setupPage = new SetupPage();
        Context appContext = RcsApplication.getAppContext();
        setupPage.title = appContext.getString(R.string.activation_model_detection_title);
        setupPage.description = appContext.getString(R.string.activation_model_detection_body);
        setupPage.type = PageType.DEFAULT;
        return setupPage;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            boolean supported = true;
            String[] disabledDevices =
                    RcsApplication.getAppContext().getResources().getStringArray(R.array.disabled_devices);
            // An empty array leaves supported true, so every model passes.
            if (disabledDevices.length != 0) {
                String buildModel = Build.MODEL;
                for (String deviceRegexPattern : disabledDevices) {
                    // matches needs the whole model string to match: pattern "ABC-.*" matches
                    // "ABC-100" but not "X-ABC-100". An invalid pattern throws
                    // PatternSyntaxException.
                    if (Pattern.compile(deviceRegexPattern).matcher(buildModel).matches()) {
                        supported = false;
                        break;
                    }
                }
            }
            if (supported) {
                setState(ModuleState.ENABLED);
            } else {
                setState(ModuleState.ACTIVE);
                requestUiUpdate();
            }
        } else {
            setState(ModuleState.DISABLED);
        }
    }
}
