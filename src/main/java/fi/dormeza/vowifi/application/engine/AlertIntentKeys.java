package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;

import fi.dormeza.vowifi.application.AlertActivity;
import fi.dormeza.vowifi.application.InCallAlertActivity;
import fi.dormeza.vowifi.application.RcsApplication;

/**
 * Keys of the alert screens' intents and the triggers that start them. The alert that is up is
 * remembered, so a repeated show or hide of the same alert does nothing.
 */
public final class AlertIntentKeys {

    public static final String EXTRA_ALERT_TYPE = "fi.dormeza.vowifi.EXTRA_ALERT_TYPE";

    // Alert types, read by AlertActivity and InCallAlertActivity
    public static final int ALERT_CALL_DROPPED = 1;
    public static final int ALERT_FIRST_CALL_COMPLETED = 2;
    public static final int ALERT_FIRST_REGISTRATION_COMPLETED = 3;
    public static final int ALERT_CALL_MIGHT_DROP = 4;
    public static final int ALERT_DISMISS = 5;

    // Triggers
    public static final int FIRST_WIFI_REGISTRATION = 1;
    public static final int WEAK_SIGNAL = 2;
    public static final int NO_CONNECTION = 3;

    /**
     * The trigger whose alert is up; 0 means none, a value no trigger uses.
     */
    private static int shownAlert = 0;

    private AlertIntentKeys() {
    }

    /** Shows a one-off alert: the first registration over Wi-Fi. */
    public static void sendAlert(int trigger) {
        // This alert is not recorded in shownAlert, so it neither blocks nor is blocked by
        // showAlert or hideAlert.
        if (trigger == FIRST_WIFI_REGISTRATION) {
            start(AlertActivity.class, ALERT_FIRST_REGISTRATION_COMPLETED);
        }
    }

    public static synchronized void showAlert(int trigger) {
        // Repeated reports of the same trigger start the screen only once until it is hidden or
        // cleared.
        if (shownAlert == trigger) {
            return;
        }
        // An unknown trigger is recorded too; it starts nothing but still blocks its own repeats.
        shownAlert = trigger;
        if (trigger == WEAK_SIGNAL) {
            start(InCallAlertActivity.class, ALERT_CALL_MIGHT_DROP);
        } else if (trigger == NO_CONNECTION) {
            start(AlertActivity.class, ALERT_CALL_DROPPED);
        }
    }

    public static synchronized void hideAlert(int trigger) {
        if (shownAlert != trigger) {
            return;
        }
        shownAlert = 0;
        // The dismissal goes to the activity that showed the alert: the in-call screen for a weak
        // signal, else the alert screen.
        start(trigger == WEAK_SIGNAL ? InCallAlertActivity.class : AlertActivity.class, ALERT_DISMISS);
    }

    /** Called when the user closes an alert. */
    public static synchronized void clearAlertState() {
        shownAlert = 0;
    }

    private static void start(Class<?> activity, int alertType) {
        Context context = RcsApplication.getAppContext();
        Intent intent = new Intent(context, activity);
        intent.putExtra(EXTRA_ALERT_TYPE, alertType);
        // Starting an activity from the application context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
