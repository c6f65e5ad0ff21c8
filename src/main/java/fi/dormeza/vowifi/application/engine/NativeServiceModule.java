/*
 * Holds the setup chain in ACTIVE while a running service is found whose class name contains any
 * entry of the native_services array, showing a page about the detection. While enabled, it
 * rescans the running services every 30 s, or every 1 s while one is found, through a self-posting
 * handler chain. Disabling sets DISABLED, and the next scheduled scan sees enabled as false and
 * stops.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;

import ir.mci.vowifi.R;

public final class NativeServiceModule extends Module {

    private Handler handler = new Handler(Looper.getMainLooper());
    
    NativeServiceModule() {
        super();
    }

    private void checkNativeServices() {
        // The delay is in seconds; a match switches it to 1.
        int delay = 30;
        if (enabled) {
            final String[] nativeServices = RcsApplication.getAppContext().getResources().getStringArray(R.array.native_services);
            boolean found = false;
            // An empty list never matches, so the module just becomes ENABLED.
            if (nativeServices.length != 0){
                ActivityManager activityManager = (ActivityManager) RcsApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    String className = serviceInfo.service.getClassName();
                    for (String nativeService : nativeServices) {
                        if (className.contains(nativeService)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
            
            if (found) {
                // The wizard is updated only when the module switches into or out of ACTIVE;
                // repeated hits leave the state unchanged.
                if (state != ModuleState.ACTIVE) {
                    setState(ModuleState.ACTIVE);
                    requestUiUpdate();
                }
                delay = 1;
            }
            else {
                if (state == ModuleState.ACTIVE) {
                    setState(ModuleState.ENABLED);
                    requestUiUpdate();
                }
                else {
                    setState(ModuleState.ENABLED);
                }
            }
            
            // Each scan posts one follow-up, so the loop continues for as long as enabled stays
            // true.
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public final void run() {
                        checkNativeServices();
                    }
                }, delay * 1000);
        }
    }

    @Override
    public final SetupPage getPage() {
        if (state != ModuleState.ACTIVE) {
            return null;
        }
        
        SetupPage page = new SetupPage();
        Context context = RcsApplication.getAppContext();
        page.title = context.getString(R.string.activation_native_detection_title,
            context.getString(R.string.app_name));
        page.description = context.getString(R.string.activation_native_detection_description);
        page.type = SetupPage.PageType.DEFAULT;
        return page;
    }

    @Override
    public final void setEnabled(boolean enable) {
        // super stores the flag first, because checkNativeServices reads enabled.
        super.setEnabled(enable);
        if (enable) {
            checkNativeServices();
            return;
        } else {
            this.setState(ModuleState.DISABLED);
            return;
        }
    }
}
