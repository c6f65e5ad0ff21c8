package fi.dormeza.vowifi.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import enginestub.Network;
import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.AlertIntentKeys;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.ipcall.BaseCallFragment;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.ipcall.IpCallFragment;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.utils.Dialpad;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Calls from the app's start: outgoing, incoming and in-call controls over the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTestSupport {
    /**
     * The far party of most calls; OTHER is the second caller in the call-waiting and missed-call
     * tests.
     */
    private static final String PEER = "+358409876543";
    private static final String OTHER = "+358501112222";
    /** The connected call's timer in the call screen's header (m:ss). */
    private static final String TIMER = "\\d+:\\d\\d";

    /**
     * Built by callScreen from the first call-screen intent and rebuilt when the previous screen
     * is finishing.
     */
    private ActivityController<IpCallActivity> screen;
    /** The activities the app started, as the call screen was looked for. */
    private final List<Intent> started = new ArrayList<>();
    private RcsUseragent useragent;

    /**
     * Registers 30 s of media with no preparation delay for the default ringtone, so the shadow
     * media player can load and play it.
     */
    @Before
    public void ringtoneOnTheDevice() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Sends the phone's outgoing-call broadcast; the number left to the phone, null when taken. */
    private String dial(String number) {
        // Holder the final receiver writes into, since the anonymous class can only reach
        // effectively final locals.
        String[] result = new String[1];
        // Ordered broadcast whose initial result data is the number; a receiver in the app that
        // places the call itself changes that result.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The final receiver sees the result data after every other receiver:
                        // "*100#" comes back unchanged, a number the app takes comes back null.
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Delivers the broadcast and its final receiver before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** The call screen the app started last (a closed one is started anew); null when none. */
    private IpCallActivity callScreen() {
        Intent intent;
        // Every started intent is recorded, not only call-screen ones, so started(action, class)
        // can look through them later.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            if (intent.getComponent() != null && IpCallActivity.class.getName().equals(intent.getComponent().getClassName())) {
                // A finishing screen cannot take new intents, so a fresh one is built as the app
                // would start it.
                if (screen == null || screen.get().isFinishing()) {
                    screen = Robolectric.buildActivity(IpCallActivity.class, intent).setup();
                } else {
                    screen.newIntent(intent);
                }
            }
        }
        // Null only when no call screen was ever started in this test.
        return screen == null ? null : screen.get();
    }

    /** The last activity started by the action or for the class. */
    private Intent started(String action, Class<?> activity) {
        // Drains newly started activities into started first.
        callScreen();
        Intent found = null;
        for (Intent intent : started) {
            // With an action only the action is compared; otherwise the component class, skipping
            // intents that have none.
            if (action != null ? action.equals(intent.getAction()) : intent.getComponent() != null
                    && activity.getName().equals(intent.getComponent().getClassName())) {
                // No break: a later match replaces an earlier one, giving the most recent.
                found = intent;
            }
        }
        return found;
    }

    private List<String> analyticsEvents() {
        List<String> names = new ArrayList<>();
        // Reads the events field of the instance FirebaseAnalytics.getInstance returns, keeping
        // only each event's name in order.
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).events) {
            names.add(event.first);
        }
        return names;
    }

    /**
     * Goes through callScreen(), so pending call-screen intents are delivered before the header is
     * read.
     */
    private String status() {
        return ((TextView) callScreen().findViewById(R.id.ipcall_status_textview)).getText().toString();
    }

    private String title() {
        return ((TextView) callScreen().findViewById(R.id.ipcall_title_textview)).getText().toString();
    }

    private void press(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        // One looper round so the app acts on the click before the test checks.
        waitFor(() -> true);
    }

    private void press(int id) throws InterruptedException {
        // Searches the whole window, so buttons inside fragments are found too.
        press(callScreen().getWindow().getDecorView(), id);
    }

    /** A finger down on the ringing call screen, moved by dy (up: negative) and lifted. */
    private void swipeOnRingingScreen(float dy) throws InterruptedException {
        // Touches only count once the overlay is shown, which happens while the call rings.
        waitFor(() -> callScreen().findViewById(R.id.touch_capture_overlay).getVisibility() == View.VISIBLE);
        View view = callScreen().findViewById(R.id.touch_capture_overlay);
        long t = SystemClock.uptimeMillis();
        // The gesture starts at (100, 400); dy -300 ends at y 100 (the accept swipe here), +300 at
        // y 700 (the reject swipe).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // Move and lift come 50 ms apart with the same end point, a fast swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
        waitFor(() -> true);
    }

    /** A registered app with an answered outgoing call to PEER on its call screen. */
    private void connectedCall() throws Exception {
        // The subscriber line turns on hold support, so the hold button is offered in call.
        useragent = registerThroughChain(MSISDN + ".AndroidWFC.network_supports_hold=1"); // the operator's profile
        // null means the app took the call over Wi-Fi instead of leaving it to the phone.
        assertNull(dial(PEER));
        waitFor(() -> status().equals(app.getString(R.string.ipcall_status_call_dialing)));
        assertTrue(Network.answer(useragent, PEER));
        // The header shows the timer once the call is connected.
        waitFor(() -> status().matches(TIMER));
    }

    /**
     * First active notification with the tag, or null when none is posted.
     */
    private Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            if (tag.equals(n.getTag())) {
                return n.getNotification();
            }
        }
        return null;
    }

    /** A view of the call notification's content, as the notification shade shows it. */
    private View callNotificationView(int id) {
        // Inflates the notification's RemoteViews into a throwaway parent, giving real views that
        // can be read and clicked.
        return notification("VOIP_CALL").contentView.apply(app, new LinearLayout(app)).findViewById(id);
    }

    /** The swipe hints' animators of the call screen's footer; null when it has none. */
    private static AnimatorSet hints(Object footer) {
        // Read by reflection; the footer drops this field while the screen is paused.
        return ReflectionHelpers.getField(footer, "hintAnimatorSet");
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void outgoingCallIsTakenDialsConnectsAndEnds() throws Exception {
        // Ends the call from the screen, then checks that audio mode is back to normal, that the
        // first-call alert was started and that the success event was logged.
        connectedCall();
        press(R.id.ipcall_end_button);
        waitFor(() -> callScreen().isFinishing() && useragent.mCalls.getCallCount() == 0);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals(AlertIntentKeys.ALERT_FIRST_CALL_COMPLETED,
                started(null, AlertActivity.class).getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, 0));
        assertTrue(analyticsEvents().contains("Successful_Call_event"));
    }

    @Test
    public void audioFocusGivenBackDuringACallIsAskedForAgainForTheNext() throws Exception {
        connectedCall();
        // The request the app made when the call started; its listener is where the app hears
        // focus changes.
        ShadowAudioManager.AudioFocusRequest first = shadowOf(audio()).getLastAudioFocusRequest();
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // another app takes it a while
        // A transient loss makes the app ask for focus again, so the latest request changes.
        waitFor(() -> shadowOf(audio()).getLastAudioFocusRequest() != first);
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // and gives it back
        press(R.id.ipcall_end_button);
        waitFor(() -> callScreen().isFinishing() && useragent.mCalls.getCallCount() == 0);
        // The last request of the ended call; the next call must make a request of its own.
        ShadowAudioManager.AudioFocusRequest last = shadowOf(audio()).getLastAudioFocusRequest();
        assertNull(dial(PEER));
        waitFor(() -> useragent.mCalls.getCallCount() == 1);
        assertNotSame(last, shadowOf(audio()).getLastAudioFocusRequest());
    }

    @Test
    public void starCodesAndFailedCallsGoToThePhoneNetwork() throws Exception {
        // A star code is left to the phone; a call the network rejects is redone on the phone
        // network, and then PEER is no longer taken by the app.
        useragent = registerThroughChain();
        // Returned unchanged: the app did not take the code and no call screen opens.
        assertEquals("*100#", dial("*100#"));
        assertNull(callScreen());
        assertNull(dial(PEER));
        waitFor(() -> useragent.mCalls.getCallCount() == 1);
        // 404 from the far end; the app starts ACTION_CALL with a tel URI so the phone places the
        // call.
        assertTrue(Network.reject(useragent, PEER, 404));
        waitFor(() -> started(Intent.ACTION_CALL, null) != null);
        assertEquals(PEER, started(Intent.ACTION_CALL, null).getData().getSchemeSpecificPart());
        // After the failure the same number is left to the phone instead of being tried over Wi-Fi
        // again.
        assertEquals(PEER, dial(PEER));
        assertTrue(analyticsEvents().contains("Failed_Call_event"));
    }

    @Test
    public void incomingCallDuringACellularCallIsRejectedAsBusy() throws Exception {
        useragent = registerThroughChain();
        // The phone shows a cellular call in progress.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Network.incomingCall(useragent, PEER));
        // 486 is the SIP busy code; the call is refused without a screen and without a failed-call
        // event.
        waitFor(() -> Network.endCode(useragent, PEER) == 486);
        assertNull(callScreen());
        assertFalse(analyticsEvents().contains("Failed_Call_event"));
    }

    @Test
    public void incomingCallRingsAndIsAcceptedBySwipe() throws Exception {
        // Follows one ringing call through its screen, hint animations, notification, ringtone and
        // vibration, then accepts it by swipe.
        useragent = registerThroughChain();
        assertTrue(Network.incomingCall(useragent, PEER));
        waitFor(() -> callScreen() != null && status().equals(app.getString(R.string.ipcall_status_incoming_call)));
        IpCallFragment shown = (IpCallFragment) callScreen().getSupportFragmentManager()
                .findFragmentById(R.id.ipcall_active_call_fragment_container);
        // Read by reflection from the shown call fragment.
        Object footer = ReflectionHelpers.getField(shown, "footerFragment");
        waitFor(() -> hints(footer) != null);
        // The controller's pause and resume stand for the screen leaving and coming back.
        screen.pause(); // the swipe hints' endless animators are dropped while the screen is away
        assertNull(hints(footer));
        screen.resume();
        waitFor(() -> hints(footer) != null);
        assertEquals(PEER, title());
        assertFalse(callScreen().findViewById(R.id.contact_name).isShown()); // no call-waiting panel
        assertEquals(app.getString(R.string.notifications_call_state_incoming),
                ((TextView) callNotificationView(R.id.ip_call_notification_status)).getText().toString());
        waitFor(() -> audio().getMode() == AudioManager.MODE_RINGTONE);
        // The ringtone player is taken from CallEngine's static tone controller.
        MediaPlayer ringtone = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(CallEngine.class, "audioToneController"), "mediaPlayer");
        waitFor(ringtone::isPlaying);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Array so the anonymous listener can count; it is added beside the fragment's own
        // listener and only counts.
        int[] accepts = {0};
        ReflectionHelpers.<List<Object>>getField(ReflectionHelpers.getField(shown, "touchHandler"), "listeners")
                .add(new BaseCallFragment() {
                    @Override
                    public void onAccept() {
                        accepts[0]++;
                    }
                });
        swipeOnRingingScreen(-300);
        waitFor(() -> status().matches(TIMER));
        // Exactly one accept for one fast swipe, not one per move event.
        assertEquals(1, accepts[0]); // a fast swipe accepts once
        // END means the ringtone player was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        // The mode moves from ringtone to in-call once the call is accepted.
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
    }

    @Test
    public void aCallListenerMayRemoveItselfAsItHearsAnEvent() throws Exception {
        useragent = registerThroughChain();
        // This listener removes itself while the event is being delivered; the app's own listener
        // must still get the call, which the ringing screen shows.
        useragent.addListener(new IRcsCall() {
            @Override
            public void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState previous, RcsCall call, int result) {
                useragent.removeListener(this);
            }
        });
        assertTrue(Network.incomingCall(useragent, PEER));
        waitFor(() -> callScreen() != null && status().equals(app.getString(R.string.ipcall_status_incoming_call)));
    }

    @Test
    public void incomingCallsAnsweredFromTheNotificationRejectedBySwipeOrMissed() throws Exception {
        useragent = registerThroughChain();
        assertTrue(Network.incomingCall(useragent, PEER));
        waitFor(() -> notification("VOIP_CALL") != null);
        // Clicks the answer button in the inflated notification view, as a tap in the shade would.
        callNotificationView(R.id.ip_call_notification_answer_button).performClick();
        waitFor(() -> callScreen() != null && status().matches(TIMER));
        assertTrue(Network.hangUp(useragent, PEER));
        // A call the far end ends closes both the screen and the call notification.
        waitFor(() -> callScreen().isFinishing() && notification("VOIP_CALL") == null);

        assertTrue(Network.incomingCall(useragent, OTHER));
        // The previous screen is finishing, so callScreen builds a new one for this call.
        waitFor(() -> !callScreen().isFinishing());
        swipeOnRingingScreen(300);
        waitFor(() -> callScreen().isFinishing() && useragent.mCalls.getCallCount() == 0);
        // A call the user rejects does not count as missed.
        assertNull(notification("VOIP_CALL_MISSED"));

        assertTrue(Network.incomingCall(useragent, OTHER));
        waitFor(() -> useragent.mCalls.getCallCount() == 1);
        // The caller gives up before any answer, which posts the missed-call notification.
        assertTrue(Network.hangUp(useragent, OTHER));
        waitFor(() -> notification("VOIP_CALL_MISSED") != null);
        assertEquals(app.getString(R.string.notifications_missed_call_title),
                notification("VOIP_CALL_MISSED").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void muteSpeakerHoldAndDtmfInCall() throws Exception {
        connectedCall();
        RcsCall call = CallEngine.getActiveCall();
        press(R.id.ipcall_mute_button);
        press(R.id.ipcall_speaker_button);
        assertTrue(audio().isMicrophoneMute() && call.getMute() && callScreen().findViewById(R.id.ipcall_mute_button).isSelected());
        assertTrue(audio().isSpeakerphoneOn() && call.getLoud() && callScreen().findViewById(R.id.ipcall_speaker_button).isSelected());
        press(R.id.ipcall_mute_button);
        press(R.id.ipcall_speaker_button);
        assertFalse(audio().isMicrophoneMute() || call.getMute() || audio().isSpeakerphoneOn() || call.getLoud());

        // Shown because connectedCall's profile line enables hold.
        assertTrue(callScreen().findViewById(R.id.ipcall_hold_button).isShown());
        press(R.id.ipcall_hold_button);
        waitFor(() -> status().equals(app.getString(R.string.ipcall_status_on_hold)));
        press(R.id.ipcall_hold_button);
        waitFor(() -> status().matches(TIMER));

        press(R.id.ipcall_dialpad_button);
        Dialpad dialpad = callScreen().findViewById(R.id.dialpad);
        waitFor(dialpad::isShown);
        // The key in row 2, column 1 of the dialpad's layout, which sends "5".
        View five = ((LinearLayout) dialpad.getChildAt(2)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // A press alone sends the digit and starts its tone; lifting stops the tone.
        five.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("5", Network.dtmf(useragent, PEER));
        assertTrue(Network.tonePlaying(useragent, PEER));
        five.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(Network.tonePlaying(useragent, PEER));
        // Child 0 of the dialpad is its text display, which keeps the digit typed.
        assertEquals("5", ((TextView) dialpad.getChildAt(0)).getText().toString());
    }

    @Test
    public void switchingWifiCallsOffEndsTheCall() throws Exception {
        connectedCall();
        // Turning Wi-Fi calls off from the main screen while a call is connected.
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.wifi_calls_enabled_item).performClick();
        // The call ends and its screen closes.
        waitFor(() -> callScreen().isFinishing() && CallEngine.getCallCount() == 0);
    }

    @Test
    public void callWaitingSwapsHoldsAndEndingTheShownCallBringsBackTheHeldOne() throws Exception {
        connectedCall();
        RcsCall first = CallEngine.getActiveCall();
        assertTrue(Network.incomingCall(useragent, OTHER));
        // The call-waiting tone is played instead of the ringtone while a call is active.
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(ToneGenerator.TONE_SUP_CALL_WAITING, ShadowToneGenerator.getPlayedTones().get(0).type());
        View panel = callScreen().findViewById(R.id.ipcall_secondary_call_fragment_container);
        waitFor(() -> panel.findViewById(R.id.contact_name).isShown()
                && OTHER.equals(((TextView) panel.findViewById(R.id.contact_name)).getText().toString()));
        // The waiting panel's hold button holds the first call and makes the waiting one the
        // shown, connected call.
        press(panel, R.id.ipcall_hold_button);
        waitFor(() -> first.isLocallyHeld() && title().equals(OTHER) && status().matches(TIMER));
        press(R.id.ipcall_hold_button); // holds the shown call, the second
        waitFor(() -> title().equals(OTHER) && status().equals(app.getString(R.string.ipcall_status_on_hold)));
        press(R.id.ipcall_end_button);
        // End code 0 means the second call was ended from the app's side, and the held first call
        // comes back to the screen.
        waitFor(() -> Network.endCode(useragent, OTHER) == 0 && title().equals(PEER)
                && status().equals(app.getString(R.string.ipcall_status_on_hold)));
        assertTrue(callScreen().findViewById(R.id.ipcall_hold_button).isShown());
        // Hold on the held call resumes it.
        press(R.id.ipcall_hold_button); // resumes the first
        waitFor(() -> !first.isLocallyHeld() && status().matches(TIMER));
    }

    @Test
    public void aRecreatedCallScreenShowsAndSwapsAWaitingCall() throws Exception {
        connectedCall();
        RcsCall first = CallEngine.getActiveCall();
        // Recreating the call screen mid-call must bring back its header and menu and keep call
        // waiting working.
        screen.recreate(); // its header and menu are shown again
        waitFor(() -> callScreen().findViewById(R.id.ipcall_status_textview).isShown()
                && callScreen().findViewById(R.id.menu_content_wrapper).isShown());
        assertTrue(Network.incomingCall(useragent, OTHER));
        View panel = callScreen().findViewById(R.id.ipcall_secondary_call_fragment_container);
        waitFor(() -> panel.findViewById(R.id.contact_name).isShown()
                && OTHER.equals(((TextView) panel.findViewById(R.id.contact_name)).getText().toString()));
        press(panel, R.id.ipcall_hold_button);
        waitFor(first::isLocallyHeld);
    }

    @Test
    public void weakWifiInACallWarnsAndLosingItWithNoOtherMethodDropsTheCall() throws Exception {
        // With calls over mobile data off, losing Wi-Fi leaves the call no other way to go.
        AppPreferences.ConnectionSettings.setMethodEnabled(CallMethod.CALL_METHOD_VCS, false); // no calls over mobile data
        connectedCall();
        // Tones played so far, so the warning's single beep can be counted.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        // The shadows change silently; the broadcast is what makes the app read the new signal.
        setWifi(true, -80);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // -80 dBm makes the app start the in-call warning.
        waitFor(() -> started(null, InCallAlertActivity.class) != null);
        Intent shown = started(null, InCallAlertActivity.class);
        // The warning activity is built by the test from the intent the app sent, as Robolectric
        // does not start it.
        ActivityController<InCallAlertActivity> weak = Robolectric.buildActivity(InCallAlertActivity.class, shown).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_call_might_drop_title), shadowOf(dialog).getTitle().toString());
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size()); // its beep
        // -50 dBm makes the app send a new intent to the warning, which dismisses its dialog and
        // finishes it.
        setWifi(true, -50);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        waitFor(() -> started(null, InCallAlertActivity.class) != shown);
        weak.newIntent(started(null, InCallAlertActivity.class));
        assertFalse(dialog.isShowing());
        assertTrue(weak.get().isFinishing());

        // Disconnected Wi-Fi reports -127 dBm whatever the second argument is.
        setWifi(false, 0); // other alerts (first registration, first call) may come in between
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent[] dropped = new Intent[1];
        // Searches all intents recorded so far rather than only the latest, since other alerts may
        // be started after the drop alert.
        waitFor(() -> {
            callScreen();
            for (Intent intent : started) {
                if (intent.getIntExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, 0) == AlertIntentKeys.ALERT_CALL_DROPPED) {
                    dropped[0] = intent;
                }
            }
            return dropped[0] != null;
        });
        // Built from the drop intent so its dialog can be checked.
        Robolectric.buildActivity(AlertActivity.class, dropped[0]).setup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_call_dropped_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.alert_call_dropped_view_networks),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dropped call is gone from the useragent as well.
        waitFor(() -> useragent.mCalls.getCallCount() == 0);
    }
}
