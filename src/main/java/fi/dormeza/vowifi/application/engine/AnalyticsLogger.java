/*
 * Builds Firebase Analytics events for registration errors, failed calls and call durations. Each
 * logging method fills a Bundle and hands it to logEvent. logEvent drops the event when the
 * profile flag enable_firebase_analytic is false; otherwise it creates the FirebaseAnalytics
 * instance from the application context on first use. Phone numbers are cut to their last four
 * characters before they go into any event.
 */
package fi.dormeza.vowifi.application.engine;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.SipCodes;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.settings.EngineConfig;

/**
 * 
 * This class handle the logging.
 * 
 */
public final class AnalyticsLogger {
    /**
     * Event names passed as the first argument of FirebaseAnalytics.logEvent; the three kinds of
     * event are told apart only by these names.
     */
    private static String registrationEventName = "Registration_event";
    private static String successCallEventName = "Successful_Call_event";
    private static String failedCallEventName = "Failed_Call_event";
    /**
     * Created lazily in logEvent and then reused for every later event.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Returns the last four characters of the configured own number, or "unknown" when there is no
     * user agent or own number; a shorter number is returned unchanged.
     */
    private static String getOwnNumberSuffix() {
        String ownMsisdn = "unknown";
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        if (useragent != null) {
            String internalNumber = useragent.mConfiguration.getOwnNumber();
            if (internalNumber != null) {
                ownMsisdn = internalNumber.length() > 4
                        ? internalNumber.substring(internalNumber.length() - 4) : internalNumber;
            }
        }
        return ownMsisdn;
    }

    static void logRegistrationError(int errorCode) {
        String ownMsisdn = getOwnNumberSuffix();
        Bundle bundle = new Bundle();
        bundle.putString("Event_Data", "Reg error: " + errorCode + " Own MSISDN: " + ownMsisdn);
        bundle.putString("Reg_error", "error: " + errorCode);
        bundle.putString("Own_MSISDN", ownMsisdn);
        logEvent(registrationEventName, bundle);
    }

    /**
     * Skips codes listed in the profile array ignored_analytic_errors, which defaults to
     * SipCodes.busyCodes. Codes are compared as strings ignoring case, so errorCode 486 is dropped
     * when the list holds "486". remoteNumber must not be null because its length is read; a
     * number such as "0401234567" is reported as "4567".
     */
    static void logCallError(int errorCode, String remoteNumber) {
        String[] ignoredErrorCodes =
                EngineConfig.getProfileArray("ignored_analytic_errors", SipCodes.busyCodes);
        String errorCodeAsString = Integer.toString(errorCode);
        for (String ignoredErrorCode : ignoredErrorCodes) {
            if (ignoredErrorCode.equalsIgnoreCase(errorCodeAsString)) {
                return;
            }
        }
        String ownMsisdn = getOwnNumberSuffix();
        Bundle bundle = new Bundle();
        if (remoteNumber.length() > 4) {
            remoteNumber = remoteNumber.substring(remoteNumber.length() - 4);
        }
        bundle.putString("Event_data", "call error: " + errorCode + " Own MSISDN: " + ownMsisdn
                                       + " Remote MSISDN: " + remoteNumber);
        bundle.putString("call_error", "error: " + errorCode);
        bundle.putString("Own_MSISDN", ownMsisdn);
        bundle.putString("remote_MSISDN", remoteNumber);
        logEvent(failedCallEventName, bundle);
    }

    private static void logEvent(String eventName, Bundle bundle) {
        // The flag defaults to true, so events are sent unless the profile turns them off; when it
        // is off, the FirebaseAnalytics instance is not even created.
        if (EngineConfig.getProfileBoolean("enable_firebase_analytic", true)) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(RcsApplication.getAppContext());
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    static void logCallDuration(int callDuration) {
        Bundle bundle = new Bundle();
        // The duration is stored twice, as an int and as its decimal string, under separate keys.
        bundle.putInt("duration", callDuration);
        bundle.putString("duration_Str", String.valueOf(callDuration));
        logEvent(successCallEventName, bundle);
    }
}
