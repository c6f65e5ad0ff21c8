/*
 * Base class for Robolectric tests that drive the app from its first screen against a local
 * autoconfiguration server. A test calls startServer, then prepareDevice, then walkChain and the
 * wizard helpers (or registerThroughChain for all of these), so the engine runs its real setup
 * chain up to registration. The code reaches the app through the SMS it receives, broadcasts, view
 * clicks and the engine's static getters. waitFor is the one way time passes: it advances the main
 * looper and polls a condition. After each test resetAppState stops the server and useragent and
 * puts the listed static fields back.
 */
package fi.dormeza.vowifi.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

import autoconfigserver.AutoconfigServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that run the app from its own start: the device the app finds, the setup
 * chain's pages, and the app's static state, which is put back after each test because Robolectric
 * keeps classes loaded between tests.
 */
public abstract class AppTestSupport {
    /**
     * The server's only subscriber unless extra lines add more; reachCodePage types it back as
     * country code 358 plus 401234567.
     */
    protected static final String MSISDN = "+358401234567";
    protected static final String IMSI = "244051234567890";

    /**
     * One application object for the whole test; every shadow set up below belongs to it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Static fields set to null (or false, 0) after each test; those marked * are emptied. */
    private static final String[][] STATIC_STATE = {
            {"engine.ModuleManager", "modules", "activeModule", "service", "ready", "pendingStart"},
            {"engine.VoWifiEngine", "context", "useragent", "alarmManager", "alarmIntent", "powerManager",
                    "registrationWakeLock", "imsiSet"},
            {"engine.ConnectionMethodManager", "*methodCache"},
            {"engine.CallNotifications", "useragent", "*notifications", "actionReceiver"},
            {"engine.SimEngine", "telephonyManager", "subscriptionManager", "simEngineState", "*simInfoBySlot",
                    "activeSim", "pendingSim", "simChoices"},
            {"engine.CallEngine", "*listeners", "*calls", "*connectedCalls", "*handledCalls", "useragent",
                    "audioToneController", "handler", "endedCall", "fallbackNumber"},
            {"engine.LocationModule", "lastLocation", "providerReceiver"},
            {"engine.AlertIntentKeys", "shownAlert"},
            {"engine.AnalyticsLogger", "firebaseAnalytics"},
            {"engine.AudioToneController", "beepGenerator"},
            {"setupwizard.SetupWizardActivity", "config", "enteredInput"},
            {"settings.AppPreferences", "sharedPreferences", "connectionSettings"},
            {"messaging.PlaybackController", "instance"},
            {"ipcall.IpCallProximityFragment", "isNear"},
            {"utils.AppPermission", "requiredPermissions"},
    };

    /**
     * Set by startServer and stopped by resetAppState; null in tests that never start it.
     */
    protected AutoconfigServer server;
    /**
     * Built lazily by wizard() and kept for the rest of the test, so new intents reach the same
     * activity.
     */
    private ActivityController<SetupWizardActivity> wizard;

    /** The operator's server on a free loopback port, with one subscriber (more data lines may follow). */
    protected void startServer(String... extraLines) throws IOException {
        // Each call gets a fresh temp file, so subscriber data never carries over from another
        // test.
        File data = File.createTempFile("subscribers", ".properties");
        data.deleteOnExit();
        StringBuilder text = new StringBuilder(MSISDN + ".lbo_p_cscf_address=127.0.0.1\n");
        for (String line : extraLines) {
            text.append(line).append('\n');
        }
        // Written as Latin-1 bytes; any character outside that set is written as '?'.
        Files.write(data.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Port 0 lets the server take a free port, read later through server.port().
        server = new AutoconfigServer(0, data);
    }

    /** The wizard as the app shows it: started once, then brought back by each intent it sends. */
    protected SetupWizardActivity wizard() {
        // setup() runs create, start and resume once; later calls only deliver intents.
        if (wizard == null) {
            wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup();
        }
        Intent next;
        // Drains every activity the app started, including ones that are not the wizard, so those
        // are gone for started(cls) afterwards.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent without a component (an action-only one) is skipped, and one reaching a
            // finishing wizard is dropped instead of reviving it.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SetupWizardActivity.class.getName())
                    && !wizard.get().isFinishing()) {
                wizard.newIntent(next);
            }
        }
        return wizard.get();
    }

    /** The next activity of this class that the app started (not an EXIT), waiting for it. */
    protected Intent started(Class<? extends Activity> cls) throws InterruptedException {
        // One-element array so the lambda, which needs an effectively final variable, can hand the
        // found intent back.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Consumes intents of other classes while searching, and EXIT intents of the wanted
            // class are passed over; the loop stops at the first match and leaves later intents
            // queued.
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName()) && !next.getBooleanExtra("EXIT", false)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks a view of the wizard and lets the app act on it. */
    protected void click(int id) throws InterruptedException {
        wizard().findViewById(id).performClick();
        // A condition that holds at once makes waitFor run exactly one 100 ms looper round, enough
        // for posted work after the click.
        waitFor(() -> true);
        // Delivers whatever the click made the app start back to the wizard.
        wizard();
    }

    /**
     * Walks the chain and the wizard to the one-time code page, typing the server's address on the
     * manual-source page and the number when the server asks for it.
     */
    protected void reachCodePage() throws Exception {
        prepareDevice();
        // Accepts pages until one of another kind is shown, here the start page whose primary
        // button opens the manual source page.
        walkChain(true);
        click(ir.mci.vowifi.R.id.primary_button); // Start: the manual-source page
        ((EditText) wizard().findViewById(ir.mci.vowifi.R.id.autoconf_url_edittext))
                .setText("http://127.0.0.1:" + server.port() + "/");
        click(ir.mci.vowifi.R.id.primary_button); // Configure
        // The server asks for the number before it sends a code; the two fields together make
        // MSISDN.
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.USER_INPUT);
        ((EditText) wizard().findViewById(ir.mci.vowifi.R.id.country_code_edit_text)).setText("358");
        ((EditText) wizard().findViewById(ir.mci.vowifi.R.id.msisdn_edit_text)).setText("401234567");
        click(ir.mci.vowifi.R.id.primary_button);
        // The page for the one-time code; registerThroughChain answers it by SMS rather than by
        // typing.
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.PIN_INPUT_NUMERIC);
    }

    /** The whole start: autoconfiguration with the code by SMS, then registration over Wi-Fi. */
    protected RcsUseragent registerThroughChain(String... subscriberLines) throws Exception {
        startServer(subscriberLines);
        reachCodePage();
        // The sender is arbitrary; the text carries the code the server last issued for MSISDN.
        receiveSms("+12345", "Your code is " + server.lastCode(MSISDN));
        // Autoconfiguration is done once the module manager reports ready; only then does the
        // engine hold a useragent.
        waitFor(ModuleManager::isReady);
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        // Registration over the loopback P-CSCF is asynchronous, so the state is polled rather
        // than read once.
        waitFor(() -> useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);
        return useragent;
    }

    /** Delivers a text SMS, as the phone's radio would. */
    protected void receiveSms(String from, String text) {
        // UTF-16BE gives the UCS-2 bytes the PDU declares, two per character: "Your code is 1234"
        // (17 characters) becomes 34 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Only digits go into the address; the plus sign becomes the international type byte
        // below.
        String digits = from.replace("+", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: "+12345" writes 5.
        pdu.write(digits.length());
        // Type of address: international number in the ISDN plan.
        pdu.write(0x91);
        // Digits are packed two per byte, so an odd count is padded with F.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written swapped, per semi-octet encoding: "12345F" gives 0x21, 0x43,
            // 0xF5.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        // Seven fixed bytes fill the service-centre timestamp field that SMS-DELIVER requires
        // before the user data.
        pdu.write(new byte[] {0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // For UCS-2 the user-data length counts octets, so it equals body.length.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The receiver reads raw PDUs from "pdus" and needs "format" to choose the 3GPP parser.
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
    }

    /**
     * Runs after every test, including failed ones, because Robolectric keeps classes loaded and
     * static state would otherwise reach the next test.
     */
    @After
    public final void resetAppState() throws Exception {
        // server is null when the test never called startServer.
        if (server != null) {
            server.stop();
        }
        if (VoWifiEngine.getUseragent() != null) {
            VoWifiEngine.getUseragent().destroy();
        }
        // Each STATIC_STATE row names a class relative to this package, then its static fields.
        for (String[] row : STATIC_STATE) {
            Class<?> c = Class.forName("fi.dormeza.vowifi.application." + row[0]);
            for (int i = 1; i < row.length; i++) {
                // A leading '*' only marks the field as one to empty; the real field name has no
                // star.
                java.lang.reflect.Field f = c.getDeclaredField(row[i].replace("*", ""));
                f.setAccessible(true);
                Object value = f.get(null);
                // Starred fields keep their object and are cleared in place; a starred field that
                // is not a Collection is treated as a Map.
                if (row[i].startsWith("*") && value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (row[i].startsWith("*")) {
                    ((Map<?, ?>) value).clear();
                } else {
                    // A primitive cannot take null, so boolean fields become false and int fields
                    // 0; all others become null.
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0 : null);
                }
            }
        }
        // This handler is replaced with one on the current main looper rather than nulled.
        ReflectionHelpers.setStaticField(Class.forName("fi.dormeza.vowifi.application.engine.SimEngine"),
                "mainHandler", new Handler(Looper.getMainLooper()));
        // Dropping the cached FirebaseAnalytics singleton means the next getInstance call builds a
        // new one.
        ReflectionHelpers.setStaticField(Class.forName("com.google.firebase.analytics.FirebaseAnalytics"), "instance", null);
        // Both cached schemas of the SDK are cleared so the next test builds them again.
        ReflectionHelpers.setStaticField(RcsEngineParamDescription.class, "settingsScema", null);
        ReflectionHelpers.setStaticField(RcsEngineParamDescription.class, "configurationScema", null);
    }

    /** A phone with a ready SIM, no battery optimisation, and Wi-Fi connected at -60 dBm. */
    protected void prepareDevice() {
        // Without the telephony feature the device would look like one with no phone at all.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with a subscriber ID, and identical SIM and network operator codes.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSubscriberId(IMSI);
        shadowOf(telephony).setSimOperator("24405");
        shadowOf(telephony).setNetworkOperator("24405");
        // An empty subscription list leaves the SIM information to the TelephonyManager values set
        // above.
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfoList(null);
        // The app is already exempt from battery optimisation, so no page asks for it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        setWifi(true, -60);
    }

    /**
     * Updates both ConnectivityManager and WifiManager, so a test should follow it with the
     * matching broadcast for the app to notice.
     */
    protected void setWifi(boolean connected, int rssi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The boolean true marks the network as available even when it is disconnected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Disconnected Wi-Fi leaves the mobile network info the shadow holds as the active one.
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A fresh connection info each call, so no value from an earlier call remains.
        shadowOf(wifiManager).setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance());
        // A disconnected Wi-Fi reports -127 dBm whatever rssi was passed; setWifi(false, 0) thus
        // gives -127.
        shadowOf(wifiManager.getConnectionInfo()).setRssi(connected ? rssi : -127);
    }

    /**
     * Grants the listed permissions in the shadow application; the permission page still needs its
     * result listener called.
     */
    protected void grantAllPermissions() {
        String[] all = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.RECEIVE_SMS", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
        shadowOf(app).grantPermissions(all);
    }

    /** Runs the main looper, letting the engine's threads post, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 100 ms looper time plus a 10 ms real sleep each, about 50 s of
        // looper time and at least 5 s of wall time before failing.
        for (int i = 0; i < 500; i++) {
            // Advances the looper clock, so delayed posts due within 100 ms run this round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep lets the engine's own threads post work for the next round.
            Thread.sleep(10);
        }
        // The failure names the active setup page, since most waits depend on the chain's
        // progress.
        throw new AssertionError("condition not reached; page: " + describe(ModuleManager.getActivePage()));
    }

    /**
     * "none" when no page is active, otherwise its type and title.
     */
    protected static String describe(SetupPage page) {
        return page == null ? "none" : page.type + " " + page.title;
    }

    /**
     * Walks the chain as a user who accepts each page would: the splash and tutorial, the
     * permission page (granting or denying), until a page of another kind or no page is left.
     */
    protected SetupPage walkChain(boolean grant) throws InterruptedException {
        // A guard of 20 pages; normally the loop returns earlier, at a page it does not handle or
        // when no page remains.
        for (int i = 0; i < 20; i++) {
            // The chain is either done (ready) or showing a page; waiting for neither would miss
            // the page that follows an action.
            waitFor(() -> ModuleManager.isReady() || ModuleManager.getActivePage() != null);
            SetupPage page = ModuleManager.getActivePage();
            if (page == null) {
                return null;
            } else if (page.delayedRunnable != null) {
                // Runs the page's delayed step at once instead of waiting out its delay, as on the
                // splash page.
                page.delayedRunnable.run();
            } else if (page.type == SetupPage.PageType.TUTORIAL) {
                // A tutorial page is left by its primary action.
                page.primaryAction.runnable.run();
            } else if (page.type == SetupPage.PageType.DATA_CONNECTION_REQUIRED) {
                if (grant) {
                    // The shadow must hold the permissions before the listener runs, since the app
                    // may check them again.
                    grantAllPermissions();
                }
                // One result per requested permission, all granted or all denied; the second array
                // stays all false.
                boolean[] result = new boolean[page.permissionRequest.permissions.length];
                Arrays.fill(result, grant);
                page.permissionRequest.resultListener.onResult(result, new boolean[result.length]);
                if (!grant) {
                    // On denial the app moves to another page; one idle lets it post that page
                    // before it is returned.
                    shadowOf(Looper.getMainLooper()).idle();
                    return ModuleManager.getActivePage();
                }
            } else if (page.type == SetupPage.PageType.DEFAULT && page.permissionRequest == null
                    && page.primaryAction != null && page.title.equals(app.getString(ir.mci.vowifi.R.string.activation_permission_title, app.getString(ir.mci.vowifi.R.string.app_name)))) {
                // The activation permission page, recognised by its title with the app name filled
                // in, is accepted.
                page.primaryAction.runnable.run();
            } else {
                // Any other kind of page ends the walk and is handed to the test.
                return page;
            }
        }
        // Only reached after 20 handled pages.
        return ModuleManager.getActivePage();
    }
}
