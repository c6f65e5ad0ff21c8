package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.SipCodes;
import fi.dormeza.vowifi.application.AlertActivity;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Control of the useragent's calls: tracks the live calls from the call events, rings for
 * incoming calls, places outgoing ones taken from the phone's dialler, runs the call audio and
 * tells the call screen after every change.
 */
public final class CallEngine {

    /**
     * Always called on the main thread; notifyListeners posts to it when needed.
     */
    public interface CallEngineListener {
        void onEngineStateChanged();
    }

    /**
     * Takes the phone's outgoing call broadcast while Wi-Fi calling is registered; a taken call is
     * cancelled on the phone network and placed on the useragent.
     */
    public static final class OutgoingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result data is the number to call; null when an earlier receiver cancelled it.
            String number = getResultData();
            // Only a call the useragent took clears the result, which cancels it on the phone
            // network; otherwise the broadcast passes unchanged.
            if (number != null && placeCall(number)) {
                setResultData(null);
            }
        }
    }

    private static final List<CallEngineListener> listeners = new ArrayList<>();
    /** The useragent's calls from their first event until they end. */
    private static final List<RcsCall> calls = new ArrayList<>();
    /** Calls that were connected. */
    private static final List<RcsCall> connectedCalls = new ArrayList<>();
    /** Incoming calls the user accepted or rejected (the others that end unconnected are missed). */
    private static final List<RcsCall> handledCalls = new ArrayList<>();
    private static RcsUseragent useragent = null;
    private static AudioToneController audioToneController = null;
    private static Handler handler = null;
    /** The last call that ended with no other active call, shown until the screen closes. */
    private static RcsCall endedCall = null;
    /** The number of a failed call placed again over the phone network, not to be taken again. */
    private static String fallbackNumber = null;

    private static final Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            // Iterates over a copy, so a listener may add or remove listeners while being told.
            for (CallEngineListener listener : new ArrayList<>(listeners)) {
                listener.onEngineStateChanged();
            }
        }
    };

    private static final IRcsCall callListener = new IRcsCall() {
        @Override
        public void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState previousState, RcsCall call, int result) {
            // An ended state and a removal event both end a call; remove returning false keeps
            // onCallEnded from running twice for one call.
            if (state == RcsCall.CallState.RCS_CALL_STATE_ENDED || event == CallEvent.CALL_REMOVED) {
                if (calls.remove(call)) {
                    onCallEnded(call);
                }
            } else {
                // Any other event adds an unknown call, so a call first seen mid-way is still
                // tracked.
                addCall(call);
                if (state == RcsCall.CallState.RCS_CALL_STATE_CONNECTED && !connectedCalls.contains(call)) {
                    connectedCalls.add(call);
                }
                // Rings only on the change into ringing, not on repeated ringing or media update
                // events, and only for incoming calls.
                if (state == RcsCall.CallState.RCS_CALL_STATE_RINGING && previousState != state
                        && event != CallEvent.CALL_MEDIA_UPDATED && call.isIncoming()) {
                    onIncomingCall(call);
                }
            }
            notifyListeners();
        }
    };

    private CallEngine() {
    }

    public static void init() {
        // Must run before any audio action or any notify from a background thread, since both use
        // these fields.
        handler = new Handler(Looper.getMainLooper());
        audioToneController = new AudioToneController(RcsApplication.getAppContext());
    }

    public static void setUseragent(RcsUseragent useragent) {
        // The old useragent's calls are dropped without onCallEnded, so they get no missed-call
        // notice or analytics entry.
        if (CallEngine.useragent != null) {
            CallEngine.useragent.removeListener(callListener);
        }
        calls.clear();
        connectedCalls.clear();
        handledCalls.clear();
        CallEngine.useragent = useragent;
        if (useragent != null) {
            useragent.addListener(callListener);
        }
    }

    public static void addListener(CallEngineListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(CallEngineListener listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners() {
        // On the main thread listeners are told at once; from other threads the notify is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyTask.run();
        } else {
            handler.post(notifyTask);
        }
    }

    private static void addCall(RcsCall call) {
        if (!calls.contains(call)) {
            calls.add(call);
            // A new call clears the ended call, so the screen moves on to the new call.
            endedCall = null;
        }
    }

    private static boolean isRinging(RcsCall call) {
        return call.getState() == RcsCall.CallState.RCS_CALL_STATE_RINGING && call.isIncoming();
    }

    // Queries

    /**
     * The call the screen shows and acts on: the foreground call, else the last held call or a lone
     * ringing call, or the call that just ended.
     */
    public static RcsCall getActiveCall() {
        // Starts from the ended call so the screen still has a call after the last one ends. E.g.
        // a held call plus a waiting call gives the held call.
        RcsCall shown = endedCall;
        for (RcsCall call : calls) {
            if (!isRinging(call) && !call.isLocallyHeld()) {
                return call;
            }
            // A ringing call counts only when it is the sole call; beside another call it is the
            // waiting call.
            if (!isRinging(call) || calls.size() == 1) {
                shown = call;
            }
        }
        return shown;
    }

    /** An incoming call that rings while another call is up (a waiting call). */
    public static RcsCall getIncomingCall() {
        for (RcsCall call : calls) {
            // Needs a second call; a lone ringing call is the active call instead.
            if (isRinging(call) && calls.size() > 1) {
                return call;
            }
        }
        return null;
    }

    public static RcsCall getCurrentCall() {
        RcsCall call = getIncomingCall();
        return call != null ? call : getActiveCall();
    }

    public static RcsCall getHeldCall() {
        for (RcsCall call : calls) {
            if (call.isLocallyHeld()) {
                return call;
            }
        }
        return null;
    }

    /** The other call of two: the one that is not the active call. */
    public static RcsCall getSecondaryCall() {
        if (calls.size() < 2) {
            return null;
        }
        // If no active call is found, the first call is returned.
        RcsCall active = getActiveCall();
        for (RcsCall call : calls) {
            if (!call.equals(active)) {
                return call;
            }
        }
        return null;
    }

    /** The outgoing call that is not connected yet. */
    public static RcsCall getRingingCall() {
        for (RcsCall call : calls) {
            // Relies on the order of CallState: every state declared before CONNECTED counts as
            // not yet connected.
            if (!call.isIncoming() && call.getState().ordinal() < RcsCall.CallState.RCS_CALL_STATE_CONNECTED.ordinal()) {
                return call;
            }
        }
        return null;
    }

    public static int getCallCount() {
        return calls.size();
    }

    /** 1 when the active call is connected and so can be held, else 0. */
    public static int getIpCallState() {
        RcsCall call = getActiveCall();
        return call != null && call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED ? 1 : 0;
    }

    public static ContactInfo findContact(RcsCall call) {
        return call == null ? null : VoWifiEngine.lookupContact(call.getMsisdn());
    }

    public static ContactInfo getCallPartyInfo(RcsCall call) {
        ContactInfo contact = findContact(call);
        return contact != null ? contact : new ContactInfo();
    }

    /** Any live call, a ringing one included, or a pending outgoing one. */
    public static boolean hasActiveCall() {
        return !calls.isEmpty() || isOutgoingCallPending();
    }

    public static boolean hasPendingCall() {
        return isOutgoingCallPending();
    }

    /** A failed call is being placed again over the phone network. */
    public static boolean isOutgoingCallPending() {
        return fallbackNumber != null;
    }

    public static boolean hasOtherCalls() {
        return calls.size() > 1;
    }

    public static boolean hasMultipleCalls() {
        return hasOtherCalls();
    }

    public static boolean isConnected() {
        RcsCall call = getActiveCall();
        return call != null && call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED;
    }

    /** The current call came in (rather than was placed here). */
    public static boolean isIncoming() {
        RcsCall call = getCurrentCall();
        return call != null && call.isIncoming();
    }

    /** A live call that is not ringing: dialling, connecting, connected or held. */
    public static boolean isCallActive() {
        for (RcsCall call : calls) {
            if (!isRinging(call)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInCall() {
        return !calls.isEmpty();
    }

    /** An incoming call rings, alone or waiting. */
    public static boolean isCallRinging() {
        for (RcsCall call : calls) {
            if (isRinging(call)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWifiCallingActive() {
        // Counts only a non-ringing call while VPS, the Wi-Fi method, is the active one.
        return isCallActive() && ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_VPS;
    }

    public static boolean isMuted() {
        return audioToneController.audioManager.isMicrophoneMute();
    }

    public static boolean isSpeakerOn() {
        return audioToneController.audioManager.isSpeakerphoneOn();
    }

    // Actions

    /** Accepts the ringing call once, holding a connected call first. */
    public static void acceptCall() {
        RcsCall call = getCurrentCall();
        // handledCalls stops a second accept of the same call, e.g. from both the notification and
        // the call screen.
        if (call == null || !isRinging(call) || handledCalls.contains(call)) {
            return;
        }
        handledCalls.add(call);
        // With a waiting call this is the call in progress; it is held before the accept so the
        // two are not both connected.
        RcsCall other = getActiveCall();
        if (other != null && other.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED && !other.isLocallyHeld()) {
            other.hold();
        }
        call.accept();
        startCallAudio();
    }

    /** Accepts from the notification, bringing up the call screen too. */
    public static void answerCall() {
        acceptCall();
        showCallScreen();
    }

    public static void rejectCall() {
        RcsCall call = getCurrentCall();
        if (call != null && isRinging(call)) {
            // Marked handled before the reject, so its end is not reported as missed.
            handledCalls.add(call);
            call.reject();
        }
    }

    public static void endCall(RcsCall call) {
        call.end();
    }

    /** Ends the current call, or rejects a ringing one; true if a call was ended. */
    public static boolean hangUp() {
        RcsCall call = getCurrentCall();
        if (call == null) {
            return false;
        }
        if (isRinging(call)) {
            handledCalls.add(call);
            return call.reject();
        }
        return call.end();
    }

    /** Holds the active call and connects the other one (accepting it if it is ringing). */
    public static void swapCalls() {
        RcsCall active = getActiveCall();
        RcsCall other = getSecondaryCall();
        if (other == null) {
            return;
        }
        // A ringing other call is the waiting call; acceptCall holds the active call itself.
        if (isRinging(other)) {
            acceptCall();
            return;
        }
        if (active != null && !active.isLocallyHeld()) {
            active.hold();
        }
        other.resume();
        notifyListeners();
    }

    public static void setMuted(boolean muted) {
        RcsCall call = getActiveCall();
        if (call != null) {
            // The device microphone is set even without an active call, and isMuted reads it back
            // from there.
            call.setMute(muted);
        }
        audioToneController.audioManager.setMicrophoneMute(muted);
        notifyListeners();
    }

    public static void setSpeakerOn(boolean on) {
        RcsCall call = getActiveCall();
        if (call != null) {
            // The device speaker is set even without an active call, and isSpeakerOn reads it back
            // from there.
            call.setLoud(on);
        }
        audioToneController.audioManager.setSpeakerphoneOn(on);
        notifyListeners();
    }

    public static void silenceRinger() {
        if (isCallRinging()) {
            audioToneController.muteRingStream(true);
        }
    }

    public static void increaseVolume() {
        audioToneController.adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public static void decreaseVolume() {
        audioToneController.adjustVolume(AudioManager.ADJUST_LOWER);
    }

    // Call handling

    /**
     * Places an outgoing call on the useragent, unless Wi-Fi calling is not registered, the number
     * is a service code or short number, or it is a failed call's phone network fallback.
     */
    static boolean placeCall(String number) {
        // fallbackNumber lets exactly one broadcast through: it is cleared on any outgoing call,
        // so the number dialled again later is taken again.
        boolean fallback = number.equals(fallbackNumber);
        fallbackNumber = null;
        // Only a registered or updating useragent takes calls; otherwise the phone network places
        // the call.
        if (fallback || useragent == null
                || (useragent.getRegistrationState() != RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED
                && useragent.getRegistrationState() != RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING)) {
            return false;
        }
        // Numbers matching any of these patterns are left to the phone network.
        for (String pattern : SipCodes.messagePatterns) {
            if (number.matches(pattern)) {
                return false;
            }
        }
        // A null call leaves the broadcast to the phone network.
        RcsCall call = useragent.mCalls.create(number);
        if (call == null) {
            return false;
        }
        // Known before its first event, so the call screen finds it at once.
        addCall(call);
        call.dial();
        startCallAudio();
        showCallScreen();
        notifyListeners();
        return true;
    }

    /** Rings for a new incoming call, or rejects it as busy while a phone network call is up. */
    private static void onIncomingCall(RcsCall call) {
        Context context = RcsApplication.getAppContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone network call is up; 486 is the SIP Busy Here response.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            call.reject(486);
            return;
        }
        call.doRinging();
        // The flag tells whether another call is already up.
        audioToneController.startRinging(calls.size() > 1);
        showCallScreen();
    }

    private static void onCallEnded(RcsCall call) {
        Context context = RcsApplication.getAppContext();
        // Removed from both lists so they hold only live calls; the results decide the logging and
        // notices below.
        boolean connected = connectedCalls.remove(call);
        boolean handled = handledCalls.remove(call);
        // Kept for the screen only when no non-ringing call remains.
        if (!isCallActive()) {
            endedCall = call;
        }
        int error = call.getError();
        if (error != 0) {
            AnalyticsLogger.logCallError(error, call.getMsisdn());
        } else if (connected) {
            // Whole seconds since the call's start, e.g. 95500 ms gives 95.
            AnalyticsLogger.logCallDuration((int) ((System.currentTimeMillis() - call.getStartTime().getTime()) / 1000));
        }
        // Missed: an incoming call that never connected and was neither accepted nor rejected
        // here.
        if (call.isIncoming() && !connected && !handled) {
            CallNotifications.showMissedCallNotification(call.getMsisdn());
        }
        // The first-call alert is shown once, after the first call that connected.
        if (connected && !AppPreferences.getBoolean("FirstCallCompleted", false)) {
            AppPreferences.setBoolean("FirstCallCompleted", true);
            Intent intent = new Intent(context, AlertActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, AlertIntentKeys.ALERT_FIRST_CALL_COMPLETED);
            context.startActivity(intent);
        }
        // Only unconnected outgoing calls whose error, as text, is listed in fallbackCodes are
        // placed again.
        if (!call.isIncoming() && !connected && Arrays.asList(SipCodes.fallbackCodes).contains(Integer.toString(error))) {
            // Placed again over the phone network; its outgoing call broadcast is let through.
            fallbackNumber = call.getMsisdn();
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", fallbackNumber, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // The ringing or waiting tone stops once no call rings; the session ends with the last call.
        if (!isCallRinging()) {
            audioToneController.endAudioSession();
        }
        if (calls.isEmpty()) {
            audioToneController.setFocusRequested(false);
        }
    }

    /** Stops any ringing and puts the audio in call mode. */
    private static void startCallAudio() {
        // The session is ended first so the ring stops before the call audio is set up.
        audioToneController.endAudioSession();
        audioToneController.audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioToneController.setFocusRequested(true);
        audioToneController.enableBluetoothSco();
    }

    private static void showCallScreen() {
        Context context = RcsApplication.getAppContext();
        Intent intent = new Intent(context, IpCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
