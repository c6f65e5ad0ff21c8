package fi.dormeza.vowifi.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsUseragent.RegistrationState;
import fi.dormeza.rcssdk.RcsUseragent.State;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's useragent life and registration, as the app drives them, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RcsUseragentTest {
    private final List<String> events = new ArrayList<>();
    private RcsUseragent useragent;

    @Before
    public void setUp() {
        useragent = new RcsUseragent(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        useragent.addListener((IRcsUseragentState) (state, registration, result) ->
                events.add(state.name().substring(16) + "+" + registration.name().substring(29)));
    }

    @After
    public void tearDown() {
        useragent.destroy();
    }

    private void configure() {
        RcsFields config = new RcsFields();
        config.setValue(4000, "5");
        config.setValue(4017, "sip:+358401234567@ims.example");
        config.setValue(4035, "127.0.0.1");
        useragent.updateConfiguration(config);
    }

    /** Runs the main looper until the last event is the given one. */
    private void awaitEvent(String last) throws InterruptedException {
        for (int i = 0; i < 500 && (events.isEmpty() || !events.get(events.size() - 1).equals(last)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(last, events.get(events.size() - 1));
    }

    @Test
    public void configuredUseragentRegistersOverWifi() throws Exception {
        configure();
        assertTrue(useragent.isConfigured());
        assertEquals("+358401234567", useragent.mConfiguration.getOwnNumber());
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI);
        useragent.setEnabled(true);
        awaitEvent("CONNECTED+REGISTERED");
        assertEquals(List.of("ENABLING+DISABLED", "CONNECTED+REGISTERING", "CONNECTED+REGISTERED"), events);
        assertEquals(RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED, useragent.getRegistrationState());
        assertTrue(useragent.getNextRegistration().getTime() > System.currentTimeMillis());
    }

    @Test
    public void enablingWaitsForAUsableConnection() throws Exception {
        configure();
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE);
        useragent.setEnabled(true);
        awaitEvent("ENABLING+DISABLED");
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN);
        awaitEvent("CONNECTED+REGISTERED");
    }

    @Test
    public void registrationWithoutAProxyFails() throws Exception {
        configure();
        RcsFields config = useragent.mConfiguration.getCurrent();
        config.remove(4035);
        useragent.updateConfiguration(config);
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI);
        useragent.setEnabled(true);
        awaitEvent("FAILED+FAILED");
    }

    @Test
    public void unconfiguredUseragentReportsUnconfigured() throws Exception {
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI);
        useragent.setEnabled(true);
        awaitEvent("UNCONFIGURED+DISABLED");
        assertFalse(useragent.isConfigured());
        assertEquals(State.USERAGENT_STATE_UNCONFIGURED, useragent.getState());
    }

    @Test
    public void disablingWalksBackToDisabled() throws Exception {
        configure();
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI);
        useragent.setEnabled(true);
        awaitEvent("CONNECTED+REGISTERED");
        events.clear();
        useragent.setEnabled(false);
        awaitEvent("DISABLED+DISABLED");
        assertEquals(List.of("CONNECTED+UNREGISTERING", "DISABLING+DISABLED", "DISABLED+DISABLED"), events);
        assertFalse(useragent.isEnabled());
    }

    @Test
    public void registerWhileRegisteredUpdatesTheRegistration() throws Exception {
        configure();
        RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI);
        useragent.setEnabled(true);
        awaitEvent("CONNECTED+REGISTERED");
        events.clear();
        assertEquals(0, useragent.register());
        awaitEvent("CONNECTED+REGISTERED");
        assertEquals(List.of("CONNECTED+UPDATING", "CONNECTED+REGISTERED"), events);
    }

    @Test
    public void licenceHasExpired() {
        long expiry = RcsEngine.rcsLicenseExpiryTime();
        assertTrue(expiry != 0 && expiry * 1000 < System.currentTimeMillis());
    }

    @Test
    public void fieldsRoundTripAndFallBackToTheDefault() {
        RcsFields fields = new RcsFields();
        fields.setValue(4000, 7);
        fields.setValue(4017, "sip:a@b");
        RcsFields copy = new RcsFields(fields);
        copy.setValue(4000, 8);
        assertEquals(7, fields.intValue(4000, -1));
        assertEquals(8, copy.intValue(4000, -1));
        assertEquals("sip:a@b", copy.strValue(4017));
        assertEquals(-1, fields.intValue(4017, -1));
        assertEquals(-1, fields.intValue(4999, -1));
        assertArrayEquals(new int[] {4000, 4017}, fields.list());
        assertEquals(0, fields.remove(4000));
        assertFalse(fields.hasValue(4000));
    }
}
