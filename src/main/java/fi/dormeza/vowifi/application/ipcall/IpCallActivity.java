/*
 * Hosts the in-call screen and keeps its fragments in step with the call engine while the activity
 * is resumed. It registers as a CallEngine listener in onResume and removes itself in onPause. On
 * each engine change it enables or disables the proximity fragment, schedules finishing when no
 * calls remain, and shows or hides the secondary call panel. The active call fragment is added the
 * first time there is an active call. Finishing goes through one delayed runnable that is created
 * at most once, which also stops updateFragments from finishing immediately once it exists.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import fi.dormeza.vowifi.application.engine.CallEngine;

import ir.mci.vowifi.R;

public class IpCallActivity extends AppCompatActivity implements CallEngine.CallEngineListener {
    private IpCallFragment activeCallFragment;

    private SecondaryCallFragment callPanelFragment;

    private Handler handler = new Handler();

    /**
     * Non-null once a finish has been scheduled; it is never set back to null.
     */
    private Runnable finishRunnable = null;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
    }

    private void scheduleFinish(int delay) {
        // Only the first request counts, so a later call with a different delay, such as the back
        // button's 0 after an engine change's 600, is ignored.
        if (finishRunnable == null) {
            finishRunnable = new Runnable() {
                @Override
                public void run() {
                    // The task is moved to the back only when no calls remain; the activity
                    // finishes either way.
                    if (CallEngine.getCallCount() == 0) {
                        moveTaskToBack(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                }
            };
            handler.postDelayed(finishRunnable, delay);
        }
    }

    @Override
    public final void onEngineStateChanged() {
        IpCallProximityFragment proximityFragment = (IpCallProximityFragment) getSupportFragmentManager().findFragmentById(
                R.id.ip_call_proximity_fragment);
        if (proximityFragment != null) {
            // The proximity blanking is enabled while a call is active or pending, and disabled
            // otherwise.
            if (CallEngine.hasActiveCall() || CallEngine.hasPendingCall()) {
                proximityFragment.proximityEnabled = true;
            } else {
                proximityFragment.proximityEnabled = false;
            }
        }

        // With no calls left, finishing waits 600 ms; updateFragments then sees finishRunnable and
        // does not finish at once.
        if (CallEngine.getCallCount() == 0) {
            scheduleFinish(600);
        }
        if (!isFinishing()) {
            updateFragments();
        }
    }

    private void updateFragments() {
        if (!isFinishing()) {
            // No active call and no scheduled finish: the activity finishes right away.
            if (!CallEngine.hasActiveCall()) {
                if (finishRunnable == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                }
            } else {
                // Reuses a fragment already in the container, and creates and adds one only when
                // none exists.
                activeCallFragment = (IpCallFragment) getSupportFragmentManager().findFragmentById(R.id.ipcall_active_call_fragment_container);
                if (activeCallFragment == null) {
                    activeCallFragment = IpCallFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.ipcall_active_call_fragment_container, activeCallFragment).commit();
                }
                // An incoming call with no held call shows the panel; both fragments are hidden
                // and shown again in one transaction, panel first.
                if (CallEngine.getIncomingCall() != null && CallEngine.getHeldCall() == null) {
                    if (!callPanelFragment.isVisible()) {
                        getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                                .hide(activeCallFragment).hide(callPanelFragment)
                                .show(callPanelFragment).show(activeCallFragment).commit();
                    }
                } else if (callPanelFragment.isVisible()) {
                    // Otherwise a visible panel is hidden while the active call fragment stays
                    // shown.
                    getSupportFragmentManager().beginTransaction().hide(activeCallFragment).hide(callPanelFragment).show(activeCallFragment).commit();
                }
            }
        }
    }

    private void applyWindowFlags() {
        // Any exception from setting these lock-screen and screen-on flags is ignored.
        try {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_call_activity);
        // The "finishActivity" extra starts finishing immediately, but the rest of onCreate still
        // runs.
        if (getIntent().getBooleanExtra("finishActivity", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
        applyWindowFlags();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.voip_background_start));
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // A panel restored with the activity is reused; otherwise a new one is added, hidden.
        callPanelFragment = (SecondaryCallFragment) getSupportFragmentManager().findFragmentById(R.id.ipcall_secondary_call_fragment_container);
        if (callPanelFragment == null) {
            callPanelFragment = SecondaryCallFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ipcall_secondary_call_fragment_container, callPanelFragment)
                    .hide(callPanelFragment)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending finish so it does not run after the activity is destroyed.
        if (finishRunnable != null) {
            handler.removeCallbacks(finishRunnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Volume down also silences the ringer before lowering the volume.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            CallEngine.silenceRinger();
            CallEngine.decreaseVolume();
            result = true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            CallEngine.increaseVolume();
            result = true;
        }
        if (result || super.onKeyDown(keyCode, event)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Engine changes that happen while paused are not received; onResume calls updateFragments
        // to catch up.
        CallEngine.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyWindowFlags();
        updateFragments();
        CallEngine.addListener(this);
    }

    @Override
    public void onBackPressed() {
        if (this.activeCallFragment != null) {
            if (this.activeCallFragment != null) {
                IpCallFragment fragment = this.activeCallFragment;
                // While the dialpad panel is visible, back toggles the controls instead of
                // leaving.
                if (fragment.dialpadFragment.isPanelVisible()) {
                    fragment.toggleControls();
                    return;
                }
            }
        }
        // Otherwise finishing is requested immediately, unless a finish is already scheduled.
        scheduleFinish(0);
    }
}
