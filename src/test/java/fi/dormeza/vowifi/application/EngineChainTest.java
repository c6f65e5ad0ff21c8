/*
 * Drives the app's start end to end under Robolectric: the setup chain, autoconfiguration against
 * a local test server, registration of the RcsUseragent, and how the engine reacts to later device
 * events. Each test either prepares the device and walks the chain, or registers fully through the
 * inherited helpers. It then changes shadowed system state such as the SIM, subscriptions, Wi-Fi,
 * location providers or running services. The main looper is then advanced or polled with waitFor,
 * so the engine's callbacks run before the assertions. Those assertions read the engine's static
 * accessors (ModuleManager, VoWifiEngine, SimEngine), the broadcasts sent, the alarms scheduled,
 * the analytics events recorded and the wake locks taken.
 */
package fi.dormeza.vowifi.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import enginestub.Network;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.SimEngine;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings2.CrashHandler;
import fi.dormeza.vowifi.application.settings2.DevelopmentSettingsActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import ir.mci.vowifi.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The app's start: the setup chain, autoconfiguration and registration (engine side). */
@RunWith(RobolectricTestRunner.class)
public class EngineChainTest extends AppTestSupport {

    /**
     * Reads the active setup page's title. getActivePage can be null once the chain is done, so
     * callers that may reach that point check for null first, as the built-in service test does.
     */
    private String pageTitle() {
        return ModuleManager.getActivePage().title;
    }

    @Test
    public void autoconfigurationRegistersTheUseragent() throws Exception {
        // Registration should leave the module ready, the useragent configured with the test
        // subscriber's number, and its state connected.
        RcsUseragent useragent = registerThroughChain();
        assertTrue(ModuleManager.isReady());
        assertTrue(useragent.isConfigured());
        assertEquals(MSISDN, useragent.mConfiguration.getOwnNumber());
        assertEquals(RcsUseragent.State.USERAGENT_STATE_CONNECTED, useragent.getState());
        boolean stateSent = false;
        // The |= keeps the flag set once any broadcast matches, so the order of the broadcasts
        // does not matter.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            stateSent |= "fi.dormeza.rcs.SERVICE_STATE_CHANGED".equals(intent.getAction());
        }
        assertTrue(stateSent);
        // The re-registration alarm is expected 10000 ms before the useragent's next registration
        // time. For example, a next registration at T schedules the alarm at T - 10000.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(useragent.getNextRegistration().getTime() - 10000,
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void eventsQueuedAtDestroyLeaveTheUseragentDestroyed() throws Exception {
        RcsUseragent useragent = registerThroughChain();
        // register queues state events instead of delivering them, so destroy runs while they are
        // still pending. waitFor with an always-true condition then lets the queued events run
        // against the destroyed useragent.
        useragent.register(); // its state events wait on the main looper
        useragent.destroy();
        waitFor(() -> true);
        // The test passes if this second destroy completes without throwing after the queued
        // events have run.
        useragent.destroy(); // the engine's useragent is not destroyed a second time
    }

    @Test
    public void wrongCodeAsksAgainAndTooManyEndInError() throws Exception {
        startServer();
        reachCodePage();
        // Picks a first digit that differs from the server's code: "2" if the code starts with
        // "1", otherwise "1". A code of "123456" therefore gets "200000", which is always wrong.
        String wrong = "1".equals(server.lastCode(MSISDN).substring(0, 1)) ? "2" : "1";
        // Four wrong entries are made. After each of the first three the page asks again with the
        // wrong-PIN title, and the fourth ends on the error page with the useragent left
        // unconfigured.
        for (int attempt = 1; attempt <= 4; attempt++) {
            ((EditText) wizard().findViewById(R.id.password_edittext)).setText(wrong + "00000");
            click(R.id.primary_button);
            // Each entry first shows a WAITING page while the code is checked. Reading the title
            // before the page moves on would see the waiting page.
            waitFor(() -> ModuleManager.getActivePage().type != SetupPage.PageType.WAITING);
            if (attempt < 4) {
                assertEquals(app.getString(R.string.activation_config_pin_title_wrong_pin), pageTitle());
            }
        }
        assertEquals(app.getString(R.string.activation_config_error_title), pageTitle());
        assertFalse(VoWifiEngine.getUseragent().isConfigured());
    }

    @Test
    public void blockedModelHoldsTheChain() throws Exception {
        prepareDevice();
        // The model is set after prepareDevice, so the model check sees it. walkChain returns the
        // page the chain stops on.
        ShadowBuild.setModel("Unsupported Model");
        assertEquals(app.getString(R.string.activation_model_detection_title), walkChain(true).title);
    }

    @Test
    public void missingSimHoldsTheChain() throws Exception {
        prepareDevice();
        // An absent SIM stops the chain on the no-SIM page instead of letting it go on to
        // configuration.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(app.getString(R.string.activation_sim_err_no_sim_title), walkChain(true).title);
    }

    /** Starts (or stops) the device's built-in Wi-Fi calling service. */
    private void setBuiltInService(boolean running) {
        // Fakes the running-services list that ActivityManager reports, either holding one
        // built-in Wi-Fi calling service or empty. A fresh mutable list is passed each time.
        ActivityManager.RunningServiceInfo builtIn = new ActivityManager.RunningServiceInfo();
        builtIn.service = new ComponentName("com.example.builtin", "com.example.builtin.wificalling.CallService");
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(running ? new ArrayList<>(Collections.singletonList(builtIn)) : new ArrayList<>());
    }

    @Test
    public void runningBuiltInServiceHoldsTheChainUntilItStops() throws Exception {
        prepareDevice();
        setBuiltInService(true);
        // The native-detection title is formatted with the app name, so the expected string is
        // built the same way.
        String nativeTitle = app.getString(R.string.activation_native_detection_title, app.getString(R.string.app_name));
        assertEquals(nativeTitle, walkChain(true).title);
        setBuiltInService(false);
        // Waits until the chain leaves the native-detection page. The null check comes first
        // because pageTitle would throw when no page is active.
        waitFor(() -> ModuleManager.getActivePage() == null || !nativeTitle.equals(pageTitle()));
        assertEquals(app.getString(R.string.activation_config_init_title, app.getString(R.string.app_name)),
                walkChain(true).title);
    }

    @Test
    public void builtInServiceAfterRegistrationTearsTheChainDownUntilItStops() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, registration sets up location listeners. The later checks use those
        // listeners to show the teardown and the restart.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        registerThroughChain();
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        setBuiltInService(true);
        // Advancing the clock 30 seconds lets the periodic service check run again and notice the
        // built-in service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the service check's next round
        // Teardown means the module is not ready and no useragent exists. The location listeners
        // are also removed.
        waitFor(() -> !ModuleManager.isReady() && VoWifiEngine.getUseragent() == null);
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        setBuiltInService(false);
        // Once the service stops, the chain runs again by itself, up to a registered useragent and
        // a ready module.
        waitFor(() -> VoWifiEngine.getUseragent() != null && VoWifiEngine.getUseragent().getRegistrationState()
                == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED && ModuleManager.isReady());
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void simRemovedWhileItsChangeIsBeingTakenStaysMissing() throws Exception {
        registerThroughChain();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A new subscriber id stands for a different SIM, so the SIM change broadcast starts
        // reading it again.
        shadowOf(telephony).setSubscriberId("244059876543210"); // another SIM
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.activation_sim_reading_sim_title), pageTitle());
        // The SIM is removed while its change is still being handled. After two seconds of looper
        // time, no IMSI is kept and the no-SIM page is shown.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT); // and taken out at once
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(SimEngine.getImsi());
        assertEquals(app.getString(R.string.activation_sim_err_no_sim_title), pageTitle());
    }

    @Test
    public void simReadThroughItsSlotIsUsedUntilItIsRemoved() throws Exception {
        prepareDevice();
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // One active subscription in slot 0 with MCC 244 and MNC 05 lets the SIM be read through
        // its slot, and the chain reaches the configuration start with the expected IMSI.
        shadowOf(subscriptions).setActiveSubscriptionInfoList(Collections.singletonList(ShadowSubscriptionManager
                .SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("244").setMnc("05").buildSubscriptionInfo()));
        assertEquals(app.getString(R.string.activation_config_init_title, app.getString(R.string.app_name)),
                walkChain(true).title);
        assertEquals(IMSI, SimEngine.getImsi());
        // The subscription list is cleared and the SIM marked absent before the broadcast, so the
        // slot-less broadcast must still be treated as a removal.
        shadowOf(subscriptions).setActiveSubscriptionInfoList(new ArrayList<>());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")); // no slot named
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.activation_sim_err_no_sim_title), pageTitle());
    }

    @Test
    public void losingWifiSwitchesTheMethodAndThePaniHeaderFollows() throws Exception {
        RcsUseragent useragent = registerThroughChain();
        // On Wi-Fi the VPS method is active and the P-Access-Network-Info header carries an
        // IEEE-802.11 access type.
        assertEquals(CallMethod.CALL_METHOD_VPS, ModuleManager.getService().activeMethod);
        assertTrue(Network.header(useragent, "P-Access-Network-Info").startsWith("IEEE-802.11"));

        // Dropping Wi-Fi and sending the connectivity broadcast switches the method to VCS. The
        // header then switches to a 3GPP access type, and the useragent registers again.
        setWifi(false, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ModuleManager.getService().activeMethod == CallMethod.CALL_METHOD_VCS);
        assertTrue(Network.header(useragent, "P-Access-Network-Info").startsWith("3GPP"));
        waitFor(() -> useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);
    }

    /** Configures through the chain with the subscriber's lines; the registration fails with no P-CSCF. */
    private void failRegistration(String... subscriberLines) throws Exception {
        // An empty P-CSCF address in the subscriber's lines lets configuration succeed while
        // registration fails. The code SMS comes from "+12345", and the helper returns once the
        // failure has been written to analytics.
        startServer(subscriberLines);
        reachCodePage();
        receiveSms("+12345", server.lastCode(MSISDN));
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        waitFor(() -> useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_FAILED);
        waitFor(() -> !FirebaseAnalytics.getInstance(app).events.isEmpty());
    }

    @Test
    public void registrationErrorIsRecordedByAnalytics() throws Exception {
        failRegistration(MSISDN + ".lbo_p_cscf_address=");
        // The first analytics event names the failure and records its 408 status as "error: 408".
        assertEquals("Registration_event", FirebaseAnalytics.getInstance(app).events.get(0).first);
        assertEquals("error: 408", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("Reg_error"));
    }

    @Test
    public void registrationErrorWithoutAnOwnNumberIsRecorded() throws Exception {
        failRegistration(MSISDN + ".lbo_p_cscf_address=", MSISDN + ".public_user_identity=");
        assertEquals("error: 408", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("Reg_error"));
        // With an empty public user identity, Own_MSISDN is still present in the event, as an
        // empty string. A missing key would read as null.
        assertEquals("", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("Own_MSISDN"));
    }

    @Test
    public void refreshWithoutAUsableTokenReleasesItsWakeLock() throws Exception {
        // The empty token leaves the configuration refresh without a usable token. onTest in the
        // development settings starts that refresh.
        registerThroughChain(MSISDN + ".token=");
        Robolectric.buildActivity(DevelopmentSettingsActivity.class).setup().get().onTest(null);
        PowerManager.WakeLock refresh = ShadowPowerManager.getLatestWakeLock();
        // The most recent wake lock is the refresh's, tagged ConfigurationWakelock. Once a setup
        // page becomes active again it must have been released.
        assertEquals("ConfigurationWakelock", shadowOf(refresh).getTag());
        waitFor(() -> ModuleManager.getActivePage() != null);
        assertFalse(refresh.isHeld());
    }

    @Test
    public void phonebookContactsCarryTheirContactIds() {
        RoboCursor rows = new RoboCursor();
        // The cursor mimics a phone-data row whose row _ID (17) differs from its CONTACT_ID (3).
        // This shows which column becomes the contact id.
        rows.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        rows.setResults(new Object[][] {{17L, 3L, "Anna", "+358 40 987 6543"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows);
        ContactInfo contact = VoWifiEngine.getPhonebookContacts().get(0);
        // contactId comes from CONTACT_ID, giving 3 rather than 17. The photo URI is
        // Contacts.CONTENT_URI with that 3 appended.
        assertEquals(3, contact.contactId);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 3), contact.photoUri);
    }

    @Test
    public void crashHandlerWritesItsLogAndPassesOn() throws Exception {
        // The app's start has already installed a CrashHandler as the default uncaught-exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        File dir = new File(Environment.getExternalStorageDirectory(), "Neusoft_VoWiFi");
        // mkdirs must return true, so the log directory is created here and the handler only
        // writes into an existing one.
        assertTrue(dir.mkdirs());
        List<Throwable> passedOn = new ArrayList<>();
        NullPointerException crash = new NullPointerException("boom");
        // The handler gets a delegate. The same exception object must reach it after exactly one
        // log file naming the message has been written.
        new CrashHandler((thread, e) -> passedOn.add(e)).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn.get(0));
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("boom"));
    }
}
