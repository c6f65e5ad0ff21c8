/*
 * Robolectric tests that walk the settings screens as a user would, then check what the engine and
 * the module service did. Buttons and rows are found by their shown text and clicked through their
 * nearest clickable parent. Each next screen is built from the intent the previous screen started.
 * mainToDevelopment registers, opens the main screen and taps About seven times to reveal the
 * development row, and connectionSettings goes on from there. The assertions read the current
 * useragent through VoWifiEngine and the active call method through ModuleManager.
 */
package fi.dormeza.vowifi.application.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsUseragent.RegistrationState;
import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.vowifi.application.AppTestSupport;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.engine.ConnectionMethod.CallMethod;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

import ir.mci.vowifi.R;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The settings screens, reached from the main screen's rows or the wizard's manual-source page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends AppTestSupport {

    /** Clicks the row or button that shows the text, as a finger would. */
    private static boolean clickText(View view, String text) {
        // Depth-first search. Only a TextView whose text matches exactly counts, and the click
        // goes to its first ancestor, or itself, that has a click listener, so a row's label
        // clicks the whole row.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Climbing stops at the top of the tree, where the parent is no longer a View.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        // A TextView that matches but has no clickable ancestor does not stop the search, so a
        // later view with the same text can still be clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void click(Activity screen, int text) throws InterruptedException {
        // Fails the test when no view on the screen shows the text or none can take the click.
        assertTrue(clickText(screen.getWindow().getDecorView(), app.getString(text)));
        waitFor(() -> true);
    }

    /** The next screen of this class that the app started, set up. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) throws InterruptedException {
        return Robolectric.buildActivity(cls, started(cls)).setup();
    }

    /** A registered client's main screen, its development row (shown by seven taps on About) tapped. */
    private ActivityController<MainActivity> mainToDevelopment() throws Exception {
        registerThroughChain();
        ActivityController<MainActivity> main = open(MainActivity.class);
        // Checks that the development row is still hidden before each of the seven taps, so it
        // appears only after the seventh.
        for (int i = 0; i < 7; i++) {
            assertEquals(View.GONE, main.get().findViewById(R.id.development_menu_item).getVisibility());
            click(main.get(), R.string.main_about_title);
        }
        click(main.get(), R.string.main_development_settings);
        return main;
    }

    private ConnectionSettingsActivity connectionSettings() throws Exception {
        mainToDevelopment();
        click(open(DevelopmentSettingsActivity.class).get(), R.string.devui_connect_connection_settings);
        return open(ConnectionSettingsActivity.class).get();
    }

    private static void type(Activity screen, int id, String text) throws InterruptedException {
        ((EditText) screen.findViewById(id)).setText(text);
        waitFor(() -> true);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void waitForRegistration(RegistrationState state) throws InterruptedException {
        // Looks up the useragent through VoWifiEngine on every poll, so the wait follows whichever
        // useragent the engine holds at that moment.
        waitFor(() -> VoWifiEngine.getUseragent().getRegistrationState() == state);
    }

    private static CallMethod active() {
        return ModuleManager.getService().activeMethod;
    }

    @Test
    public void manualSettingsFromTheWizardConfigureAndRegister() throws Exception {
        prepareDevice();
        walkChain(true);
        click(R.id.primary_button); // the manual-source page
        click(R.id.secondary_button); // its Manual settings
        ShadowActivity.IntentForResult started = shadowOf(wizard()).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        click(settings, R.string.settings_save); // the required fields still empty: not saved
        assertEquals(app.getString(R.string.manual_settings_invalid_settings), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // Fills the fields the screen requires before it saves. The identities use the test's IMSI
        // and MSISDN.
        type(settings, R.id.private_username_edit, IMSI + "@ims.example.net");
        type(settings, R.id.public_user_identity_edit, "sip:" + MSISDN + "@ims.example.net");
        type(settings, R.id.label_lbo_p_cscf_address_edit, "127.0.0.1");
        type(settings, R.id.home_domain_edit, "ims.example.net");
        type(settings, R.id.realm_edit, "ims.example.net");
        type(settings, R.id.user_name_edit, IMSI);
        click(settings, R.string.settings_save);
        // Hands the settings screen's result code back to the wizard, as a finished activity's
        // result would arrive.
        shadowOf(wizard()).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
        waitFor(ModuleManager::isReady);
        // The own number comes from the public identity. "sip:" + MSISDN + "@ims.example.net"
        // yields the bare MSISDN.
        assertEquals(MSISDN, VoWifiEngine.getUseragent().mConfiguration.getOwnNumber());
        assertEquals(IMSI, VoWifiEngine.getUseragent().mConfiguration.getString(4048));
        waitForRegistration(RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);

        // Back resets the modules; the saved validity lies ahead, so no refresh follows 10 s later.
        click(open(MainActivity.class).get(), R.string.label_manual_settings);
        open(SettingsActivity.class).get().onBackPressed();
        // Moves the clock 11 s ahead, past the 10 s after which a refresh would take the
        // configuration wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock == null || !"ConfigurationWakelock".equals(shadowOf(lock).getTag()));
    }

    @Test
    public void resetFromManualSettingsUnconfiguresAndTheWizardReturns() throws Exception {
        RcsUseragent useragent = registerThroughChain();
        click(open(MainActivity.class).get(), R.string.label_manual_settings);
        SettingsActivity settings = open(SettingsActivity.class).get();
        // The screen opens filled from the current configuration.
        assertEquals("sip:" + MSISDN + "@ims.example.net", text(settings, R.id.public_user_identity_edit));
        click(settings, R.string.settings_reset);
        assertFalse(useragent.isConfigured());
        open(SetupWizardActivity.class);
        // After the reset, the wizard starts again at the page for setting up the configuration.
        assertEquals(app.getString(R.string.activation_config_init_title, app.getString(R.string.app_name)),
                ModuleManager.getActivePage().title);
    }

    /** The row of a parameter, scrolled into view. */
    private static View row(Activity list, int id) {
        ListView view = list.findViewById(R.id.listview);
        for (int p = 0; p < view.getCount(); p++) {
            if (((RcsEngineParamDescription) view.getItemAtPosition(p)).id() == id) {
                // Scrolls the parameter into view, and the idle lays the list out, before its row
                // view is read.
                view.setSelection(p);
                shadowOf(Looper.getMainLooper()).idle();
                // Child views exist only for visible rows, so the position is offset by the first
                // visible one.
                return view.getChildAt(p - view.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void parameterListsWriteEditsWhenLeft() throws Exception {
        mainToDevelopment();
        DevelopmentSettingsActivity development = open(DevelopmentSettingsActivity.class).get();
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        click(development, R.string.devui_settings);
        ActivityController<SettingsListActivity> list = open(SettingsListActivity.class);
        // The edits are made on the screen, but the assertions run only after pause and stop,
        // which is when the list writes them. Toggling setting 2003 stores "1".
        row(list.get(), 2003).findViewById(R.id.swt).performClick();
        ((EditText) row(list.get(), 2010).findViewById(R.id.value)).setText("601");
        list.pause().stop();
        assertEquals("1", useragent.mSettings.getString(2003));
        assertEquals("601", useragent.mSettings.getString(2010));
        // The same list screen also shows configuration parameters, which are written on leaving
        // too. Editing one keeps the client configured.
        click(development, R.string.devui_configuration);
        list = open(SettingsListActivity.class);
        ((EditText) row(list.get(), 4048).findViewById(R.id.value)).setText("user");
        list.pause().stop();
        assertEquals("user", useragent.mConfiguration.getString(4048));
        assertTrue(useragent.isConfigured());
    }

    @Test
    public void developmentResetAndTestActOnTheEngine() throws Exception {
        mainToDevelopment();
        DevelopmentSettingsActivity development = open(DevelopmentSettingsActivity.class).get();
        RcsUseragent useragent = VoWifiEngine.getUseragent();
        String token = useragent.mConfiguration.getString(4002);
        click(development, R.string.devui_test); // a configuration refresh: the server hands out a new token
        // A test refresh hands out a new token, so the wait ends once configuration 4002 differs
        // from its value before the tap.
        waitFor(() -> !token.equals(useragent.mConfiguration.getString(4002)));
        click(development, R.string.devui_reset_configuration);
        assertFalse(useragent.isConfigured());
        // A reset also leaves the client unconfigured and closes the development screen.
        assertTrue(development.isFinishing());
    }

    @Test
    public void developmentCheckboxShowsOrHidesTheMainScreensRow() throws Exception {
        ActivityController<MainActivity> main = mainToDevelopment();
        View row = main.get().findViewById(R.id.development_menu_item);
        CheckBox box = open(DevelopmentSettingsActivity.class).get().findViewById(R.id.show_dev_menu);
        // The row is visible after the seven taps, so the first checkbox click hides it and the
        // second shows it again. Each click must change it, which assertNotEquals checks.
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            assertNotEquals(visibility, row.getVisibility());
            box.performClick();
            // Pausing and resuming the main screen is what makes it read the checkbox's setting
            // again.
            main.pause().resume();
            assertEquals(visibility, row.getVisibility());
        }
    }

    @Test
    public void switchesMoveTheActiveMethodAndTheStatusLinesFollow() throws Exception {
        ConnectionSettingsActivity screen = connectionSettings();
        // Child 0 of the items is the Wi-Fi method.
        View wifi = ((ViewGroup) screen.findViewById(R.id.items_layout)).getChildAt(0);
        // The status lines print the target method's enum name and the connection and registration
        // states.
        assertEquals("Target connection: CALL_METHOD_VPS", text(screen, R.id.cm_status_target));
        assertEquals("CONNECTED/REGISTERED", text(screen, R.id.cm_status_reg));
        wifi.findViewById(R.id.swt).performClick(); // the Wi-Fi method off: mobile data takes over
        waitFor(() -> active() == CallMethod.CALL_METHOD_VCS);
        assertEquals("Target connection: CALL_METHOD_VCS", text(screen, R.id.cm_status_target));
        assertEquals("DISABLED", text(wifi, R.id.status));
        click(screen, R.string.connection_wifi_calls); // Wi-Fi calls off: the client is disabled
        waitForRegistration(RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
        assertEquals(CallMethod.CALL_METHOD_GSM, active());
        assertEquals("DISABLED/DISABLED", text(screen, R.id.cm_status_reg));
    }

    /** A long press on one row, then a drag over another until it is let go. */
    private static void drag(View from, View over) {
        from.performLongClick();
        int[] at = new int[2];
        over.getLocationInWindow(at);
        // Each event goes to the root at the centre of the target, in window coordinates, and the
        // view tree routes it from there. No drop event is sent, only start, location and end.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            over.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(at[0] + over.getWidth() / 2f).setY(at[1] + over.getHeight() / 2f).build());
        }
    }

    @Test
    public void reorderingSavesAndAppliesTheOrderAndTheGsmLevelMovesItOn() throws Exception {
        ConnectionSettingsActivity screen = connectionSettings();
        ViewGroup items = screen.findViewById(R.id.items_layout);
        // Drags item 2, the phone network, onto item 0, making it first.
        drag(items.getChildAt(2), items.getChildAt(0)); // the phone network first
        waitFor(() -> active() == CallMethod.CALL_METHOD_GSM);
        // The new order is saved as a comma-separated list of method names and applied at once,
        // which makes GSM the active method.
        assertEquals("CALL_METHOD_GSM,CALL_METHOD_VCS,CALL_METHOD_VPS", AppPreferences.getString("NetworkSettings_MethodOrder"));
        assertEquals("Mobile Call", text(items.getChildAt(0), R.id.title_text));
        // With the phone network active, the client is disabled.
        waitForRegistration(RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-101).build())).build());
        // The GSM signal is at -101 dBm, below the new minimum of -95, so GSM is skipped and
        // mobile data takes over and registers again.
        type(screen, R.id.cm_gsm_min_signal_level, "-95"); // the phone network is now too weak
        waitFor(() -> active() == CallMethod.CALL_METHOD_VCS);
        waitForRegistration(RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);
    }

    @Test
    public void wifiLevelChangesTheWifiMethodsState() throws Exception {
        ConnectionSettingsActivity screen = connectionSettings();
        View wifi = ((ViewGroup) screen.findViewById(R.id.items_layout)).getChildAt(0);
        assertEquals("READY", text(wifi, R.id.status));
        type(screen, R.id.cm_vps_min_signal_level, "-50"); // Wi-Fi is at -60 dBm
        // The Wi-Fi level of -60 dBm is under the new minimum of -50, so the Wi-Fi method becomes
        // not available and the active method moves to mobile data.
        assertEquals("NOT AVAILABLE", text(wifi, R.id.status));
        assertEquals(CallMethod.CALL_METHOD_VCS, active());
    }
}
