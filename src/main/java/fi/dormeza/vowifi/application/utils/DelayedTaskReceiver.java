package fi.dormeza.vowifi.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import fi.dormeza.vowifi.application.RcsApplication;

/**
 * Runs a task after a delay, or at once when the screen is turned off (the power key silences a
 * ringing tone). The owner unregisters it and clears the fields when the task has run.
 */
public final class DelayedTaskReceiver extends BroadcastReceiver {

    /** The longest a tone plays before the task stops it. */
    private static final long DELAY_MILLIS = 60000;

    public boolean registered = false;

    public Handler handler = new Handler(Looper.getMainLooper());

    public Runnable task = null;

    /** The broadcast that ran the task early, if any. */
    public Intent payload = null;

    public void start(Runnable task) {
        this.task = task;
        handler.postDelayed(task, DELAY_MILLIS);
        // Registers once, however often start runs.
        if (!registered) {
            RcsApplication.getAppContext().registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read into a local, so the owner clearing task during run does not affect this call.
        Runnable task = this.task;
        if (task != null) {
            // Set before run, so the task can tell an early run by a non-null payload.
            payload = intent;
            // The delayed posting is removed so the task does not run a second time.
            handler.removeCallbacks(task);
            task.run();
        }
    }
}
