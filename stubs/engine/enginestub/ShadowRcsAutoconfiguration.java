package enginestub;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsAutoconfiguration.ConfigurationParams;
import fi.dormeza.rcssdk.RcsAutoconfiguration.RcsAutoconfigurationEvent;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native autoconfiguration session. With a configuration file it reads that
 * provisioning document; with a server address it asks the server over HTTP with the session's
 * values. A 200 answer carries the provisioning document (COMPLETED); a 401 answer names in its
 * X-Required header what the server needs next (msisdn, otp or password), which the session asks
 * the app for; any other answer ends in ERROR. Nothing is emitted after cancel. A completed
 * document's profile blocks become the useragent's named profiles.
 */
@Implements(RcsAutoconfiguration.class)
public class ShadowRcsAutoconfiguration {
    @RealObject
    private RcsAutoconfiguration realSession;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;
    private long handle;
    private long useragent;
    private ConfigurationParams params;
    private String otp;
    private String password;
    private RcsAutoconfigurationEvent waitingFor;

    @Implementation
    protected long rcsStartConfigurationSession(long useragent, ConfigurationParams params,
            RcsAutoconfiguration.RcsProfile profile) {
        this.params = params;
        this.useragent = useragent;
        handle = NativeEngine.newHandle();
        worker.execute(this::run);
        return handle;
    }

    @Implementation
    protected int rcsCancelSession(long handle) {
        cancelled = true;
        worker.shutdown();
        return 0;
    }

    @Implementation
    protected int rcsContinueSession(long handle) {
        if (cancelled || waitingFor == null) {
            return -1;
        }
        waitingFor = null;
        worker.execute(this::run);
        return 0;
    }

    @Implementation
    protected int rcsConfigureNumber(String msisdn, long handle) {
        params.msisdn = msisdn;
        return 0;
    }

    /** The answer to a PIN request is the one-time code, to a password request the password. */
    @Implementation
    protected int rcsConfigurePincode(String pin, long handle) {
        if (waitingFor == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_PASSWORD_REQUIRED) {
            password = pin;
        } else {
            otp = pin;
        }
        return 0;
    }

    private void run() {
        try {
            if (params.configurationFile != null) {
                byte[] document = Files.readAllBytes(new File(params.configurationFile).toPath());
                complete(new String(document, StandardCharsets.UTF_8));
            } else {
                request();
            }
        } catch (IOException | RuntimeException e) {
            emit(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_ERROR, null);
        }
    }

    private void request() throws IOException {
        if (params.serverUri == null) {
            emit(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_ERROR, null);
            return;
        }
        StringBuilder url = new StringBuilder(params.serverUri).append(params.serverUri.contains("?") ? "&" : "?");
        url.append("vers=").append(encode(params.version));
        appendParam(url, "msisdn", params.msisdn);
        appendParam(url, "IMSI", params.imsi);
        appendParam(url, "token", params.token);
        appendParam(url, "OTP", otp);
        appendParam(url, "password", password);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        int status = connection.getResponseCode();
        String required = connection.getHeaderField("X-Required");
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                complete(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else if (status == 401 && "msisdn".equals(required)) {
            ask(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_MSISDN_REQUIRED);
        } else if (status == 401 && "otp".equals(required)) {
            otp = null;
            ask(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_PIN_REQUIRED);
        } else if (status == 401 && "password".equals(required)) {
            password = null;
            ask(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_PASSWORD_REQUIRED);
        } else {
            emit(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_ERROR, null);
        }
        connection.disconnect();
    }

    private static void appendParam(StringBuilder url, String name, String value) {
        if (value != null && !value.isEmpty()) {
            url.append('&').append(name).append('=').append(encode(value));
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private void ask(RcsAutoconfigurationEvent event) {
        waitingFor = event;
        emit(event, null);
    }

    /** COMPLETED with the document's fields, or ERROR when it holds no configuration version. */
    private void complete(String document) {
        Map<Integer, Object> fields = ProvisioningDocument.parse(document);
        if (NativeEngine.number(fields.get(4000), 0) <= 0) {
            emit(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_ERROR, null);
        } else {
            synchronized (NativeEngine.class) {
                NativeEngine.storeOf(useragent).profiles.putAll(ProvisioningDocument.profiles(document));
            }
            emit(RcsAutoconfigurationEvent.RCS_AUTOCONFIG_COMPLETED, fields);
        }
    }

    private void emit(RcsAutoconfigurationEvent event, Map<Integer, Object> fields) {
        if (cancelled) {
            return;
        }
        if (event == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_COMPLETED || event == RcsAutoconfigurationEvent.RCS_AUTOCONFIG_ERROR) {
            worker.shutdown();
        }
        RcsFields values = fields != null ? NativeEngine.newFields(fields) : null;
        ReflectionHelpers.callInstanceMethod(realSession, "onConfigurationEvent",
                ClassParameter.from(long.class, handle),
                ClassParameter.from(int.class, event.ordinal()),
                ClassParameter.from(RcsFields.class, values));
    }
}
