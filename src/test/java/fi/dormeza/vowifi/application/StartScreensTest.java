/*
 * Drives the start screens under Robolectric: launcher, setup wizard, tutorial, permission page,
 * number page, country picker, password page, main screen and alert dialogs. Most activities are
 * built from the intent the app itself started, so each screen sees the extras the app supplied.
 * The wizard is steered by clicks and by results fed back through its shadow, while the engine's
 * active SetupPage type is polled with waitFor until the chain has moved on. Main-screen tests
 * register through the chain first and then check what each item writes to AppPreferences and
 * shows.
 */
package fi.dormeza.vowifi.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.PasswordTransformationMethod;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.vowifi.application.engine.AlertIntentKeys;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.setupwizard.CountryPickerActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.setupwizard.TutorialActivity;

import ir.mci.vowifi.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens of the start: launcher, setup wizard, tutorial, country picker, main screen, alerts. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends AppTestSupport {

    /**
     * Builds and fully sets up the activity from the intent the app used to start that class. When
     * started is used on its own, as after the second launcher start, it serves as the check that
     * the launcher opened that screen.
     */
    private <T extends Activity> T open(Class<T> cls) throws InterruptedException {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    private String text(Activity activity, int id) {
        // Buttons are TextViews too, so this also reads button labels such as the Retry label.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // --- launcher and wizard

    @Test
    public void firstStartFromTheLauncherShowsTheSplash() throws Exception {
        prepareDevice();
        // On a first start the launcher opens the wizard, which shows the app name and its logo as
        // a splash.
        Robolectric.buildActivity(LaunchActivityMain.class).setup();
        SetupWizardActivity wizard = open(SetupWizardActivity.class);
        assertEquals(app.getString(R.string.app_name), text(wizard, R.id.title_textview));
        assertTrue(wizard.findViewById(R.id.logo).isShown());
    }

    @Test
    public void finishedChainLandsOnTheMainScreenUnderTheExpiredLicenceDialog() throws Exception {
        registerThroughChain();
        open(MainActivity.class);
        // After a full registration the main screen opens with the expired-licence dialog showing
        // on top.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        assertEquals(app.getString(R.string.main_license_error_expired_title), shadowOf(licence).getTitle().toString());
        Robolectric.buildActivity(LaunchActivityMain.class).setup(); // a later start goes straight to it
        started(MainActivity.class);
    }

    /** The wizard from the app's start to the tutorial it opens when the splash moves on. */
    private ShadowActivity.IntentForResult toTutorial() throws Exception {
        // Waits for the TUTORIAL page and returns the request the wizard started for a result.
        // Tests feed that request's result back by hand, because Robolectric does not return it.
        prepareDevice();
        wizard();
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.TUTORIAL);
        return shadowOf(wizard()).getNextStartedActivityForResult();
    }

    @Test
    public void tutorialCtaReturnsOkAndFinishesTheSplash() throws Exception {
        ShadowActivity.IntentForResult request = toTutorial();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request.intent).setup().get();
        // The tutorial has three slides. Its call-to-action button finishes it, and its result
        // code, fed back to the wizard, moves on to the permission page.
        assertEquals(3, tutorial.getCount());
        tutorial.findViewById(com.heinrichreimersoftware.materialintro.R.id.mi_button_cta).performClick();
        assertTrue(tutorial.isFinishing());
        shadowOf(wizard()).receiveResult(request.intent, shadowOf(tutorial).getResultCode(), null);
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.DEFAULT);
        assertEquals(app.getString(R.string.activation_permission_title, app.getString(R.string.app_name)),
                text(wizard(), R.id.title_textview));
    }

    @Test
    public void backOutOfTheTutorialDeactivatesTheClient() throws Exception {
        ShadowActivity.IntentForResult request = toTutorial();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request.intent).setup().get();
        // Backing out gives a result that makes the wizard store ClientDeactivated as true and
        // finish itself.
        tutorial.onBackPressed();
        shadowOf(wizard()).receiveResult(request.intent, shadowOf(tutorial).getResultCode(), null);
        waitFor(() -> AppPreferences.getBoolean("ClientDeactivated", false));
        assertTrue(wizard().isFinishing());
    }

    @Test
    public void permissionPageRequestsADenialOffersRetryAndAGrantGoesOn() throws Exception {
        ShadowActivity.IntentForResult tutorial = toTutorial();
        // Feeding RESULT_OK directly skips building the tutorial activity.
        shadowOf(wizard()).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        waitFor(() -> true);
        click(R.id.primary_button); // Next
        ShadowActivity.PermissionsRequest request = shadowOf(wizard()).getLastRequestedPermission();
        // The request must list exactly the permissions of the active page, in the same order.
        assertEquals(Arrays.asList(ModuleManager.getActivePage().permissionRequest.permissions),
                Arrays.asList(request.requestedPermissions));
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Rationale is set to show for each permission before the denial is delivered. The page
        // then offers Retry, and tapping it makes a new request.
        for (String permission : request.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        wizard().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        waitFor(() -> true);
        assertEquals(app.getString(R.string.label_retry), text(wizard(), R.id.primary_button));
        click(R.id.primary_button);
        ShadowActivity.PermissionsRequest again = shadowOf(wizard()).getLastRequestedPermission();
        assertNotSame(request, again);
        grantAllPermissions();
        // A new int array is all zeros, which equals PERMISSION_GRANTED for every permission.
        wizard().onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[again.requestedPermissions.length]); // all granted
        assertEquals(app.getString(R.string.activation_config_init_title, app.getString(R.string.app_name)),
                walkChain(true).title);
    }

    /** The wizard's number page, reached through the manual-source page and the server's question. */
    private SetupWizardActivity toNumberPage() throws Exception {
        // Walks the chain to the manual-source page. Start then opens the URL field, which is
        // pointed at the local test server's port. Configure then waits for the server to ask for
        // the number.
        startServer();
        prepareDevice();
        walkChain(true);
        click(R.id.primary_button); // Start
        ((EditText) wizard().findViewById(R.id.autoconf_url_edittext)).setText("http://127.0.0.1:" + server.port() + "/");
        click(R.id.primary_button); // Configure
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.USER_INPUT);
        return wizard();
    }

    @Test
    public void invalidNumberShowsTheErrorAndAValidOneGoesOn() throws Exception {
        SetupWizardActivity wizard = toNumberPage();
        ((EditText) wizard.findViewById(R.id.country_code_edit_text)).setText("358");
        EditText number = (EditText) wizard.findViewById(R.id.msisdn_edit_text);
        number.setText("12");
        click(R.id.primary_button);
        assertEquals(app.getString(R.string.activation_config_msisdn_number_is_not_valid_hint), number.getError().toString());
        assertEquals(SetupPage.PageType.USER_INPUT, ModuleManager.getActivePage().type);
        number.setText("401234567");
        // The keyboard's Done action submits like the button. The valid number brings the numeric
        // code page, and the server has issued a code for the subscriber.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.PIN_INPUT_NUMERIC);
        assertTrue(server.lastCode(MSISDN) != null);
    }

    @Test
    public void countryPickedInThePickerFillsTheCode() throws Exception {
        toNumberPage();
        ((EditText) wizard().findViewById(R.id.msisdn_edit_text)).setText("401234567"); // the number first
        // With only the number filled in and no country code, the primary button stays disabled.
        assertFalse(wizard().findViewById(R.id.primary_button).isEnabled());
        click(R.id.country_name_button);
        ShadowActivity.IntentForResult request = shadowOf(wizard()).getNextStartedActivityForResult();
        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, request.intent).setup().get();
        Toolbar toolbar = (Toolbar) picker.findViewById(R.id.country_picker_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Finland", false);
        ListView list = (ListView) picker.findViewById(R.id.country_listview);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(wizard()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The returned country fills both the code field (358) and the country button's label, and
        // the button is enabled again.
        assertEquals("358", text(wizard(), R.id.country_code_edit_text));
        assertEquals("Finland", text(wizard(), R.id.country_name_button));
        assertTrue(wizard().findViewById(R.id.primary_button).isEnabled());
    }

    @Test
    public void passwordPageHidesThePasswordAndTakesIt() throws Exception {
        // A configured password makes the server ask for one after the SMS code. The code is
        // embedded in a longer message body, so it must be picked out of that text.
        startServer(MSISDN + ".password=secret");
        reachCodePage();
        receiveSms("+12345", "Your code is " + server.lastCode(MSISDN));
        waitFor(() -> ModuleManager.getActivePage().type == SetupPage.PageType.PIN_INPUT_ALPHANUMERIC);
        EditText password = (EditText) wizard().findViewById(R.id.password_edittext);
        // The password field is masked by a PasswordTransformationMethod. Entering the server's
        // password finishes configuration.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText("secret");
        click(R.id.primary_button);
        waitFor(ModuleManager::isReady);
    }

    // --- main screen

    @Test
    public void wifiCallsSwitchWritesClientEnabledAndTheStatusFollows() throws Exception {
        registerThroughChain();
        MainActivity main = open(MainActivity.class);
        TextView status = (TextView) main.findViewById(R.id.wifi_status_text);
        assertEquals(app.getString(R.string.main_registration_status_online), status.getText().toString());
        // Tapping the item stores ClientEnabled as false and shows the disabled status at once.
        // The grey background follows later, so it is polled.
        main.findViewById(R.id.wifi_calls_enabled_item).performClick();
        assertFalse(AppPreferences.getBoolean("ClientEnabled", true));
        assertEquals(app.getString(R.string.main_registration_status_disabled), status.getText().toString());
        waitFor(() -> ((ColorDrawable) status.getBackground()).getColor() == Color.GRAY);
        // A second tap turns the client on again and the status returns to online.
        main.findViewById(R.id.wifi_calls_enabled_item).performClick();
        waitFor(() -> app.getString(R.string.main_registration_status_online).equals(status.getText().toString()));
    }

    @Test
    public void signalSelectorStoresTheLevel() throws Exception {
        // The profile lines unhide the signal and mobile-data items and set the profile's minimum
        // Wi-Fi strength to -70.
        registerThroughChain(MSISDN + ".AndroidWFC.hide_minimum_signal_strength_main_item=0",
                MSISDN + ".AndroidWFC.min_wifi_strength_for_call=-70", MSISDN + ".AndroidWFC.hide_use_mobile_data_main_item=0");
        MainActivity main = open(MainActivity.class);
        assertTrue(main.findViewById(R.id.enable_mobile_data_item).isShown());
        main.findViewById(R.id.wifi_call_signal_strength_item).performClick();
        // Choosing item 3 stores -85 as the required level and shows it as 30%. Item 10 gives back
        // the profile's -70, shown as 60%.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(-85, AppPreferences.getInt("NetworkSettings_RequiredWiFiLevel", 0));
        assertEquals("30%", text(main, R.id.wifi_call_signal_strength_item_value));
        main.findViewById(R.id.wifi_call_signal_strength_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10); // the profile's default
        assertEquals(-70, AppPreferences.getInt("NetworkSettings_RequiredWiFiLevel", 0));
        assertEquals("60%", text(main, R.id.wifi_call_signal_strength_item_value));
    }

    @Test
    public void sevenTapsOnAboutShowTheDevelopmentRow() throws Exception {
        AppPreferences.setBoolean("ClientEnabled", false); // a disabled client starts on the main screen
        Robolectric.buildActivity(LaunchActivityMain.class).setup();
        MainActivity main = open(MainActivity.class);
        // The about row's text carries the version name.
        assertTrue(text(main, R.id.about_item_def).contains("1.0.1804.56"));
        // The tappable row is the parent of the version text, not the text view itself.
        View about = (View) main.findViewById(R.id.about_item_def).getParent();
        // Six taps leave the development row hidden. The seventh shows it and stores
        // ShowDevelopmentMenu as true.
        for (int tap = 1; tap < 7; tap++) {
            about.performClick();
        }
        assertFalse(main.findViewById(R.id.development_menu_item).isShown());
        about.performClick();
        assertTrue(main.findViewById(R.id.development_menu_item).isShown());
        assertTrue(AppPreferences.getBoolean("ShowDevelopmentMenu", false));
    }

    // --- alerts

    private String alertTitle() {
        // Reads the title of the newest alert dialog, which is the one the alert activity just
        // showed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstRegistrationAndFirstCallAlertsShowTheirDialogs() throws Exception {
        registerThroughChain(); // the first registration over Wi-Fi
        // The first Wi-Fi registration makes the app start the alert activity with the
        // first-registration alert. Its positive button finishes the activity.
        AlertActivity first = open(AlertActivity.class);
        assertEquals(app.getString(R.string.alert_first_registration_completed_title), alertTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(first::isFinishing);

        // The first-call alert is built from an explicit intent carrying the alert type extra, and
        // its title is formatted with the app name.
        Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class) // as the call engine sends it
                .putExtra(AlertIntentKeys.EXTRA_ALERT_TYPE, AlertIntentKeys.ALERT_FIRST_CALL_COMPLETED)).setup();
        assertEquals(app.getString(R.string.alert_first_call_completed_title, app.getString(R.string.app_name)), alertTitle());
    }
}
