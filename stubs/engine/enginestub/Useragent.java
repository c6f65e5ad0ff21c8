package enginestub;

import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsUseragent.RegistrationState;
import fi.dormeza.rcssdk.RcsUseragent.State;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the native engine's stand-in: one useragent, its state machine and registration. It
 * tells the Java side of each change through RcsUseragent's private onUseragentEvent callback.
 */
final class Useragent {
    static final int EVENT_STATE_UPDATED = 0;
    static final int EVENT_REGISTRATION_STATE_UPDATED = 1;
    /** SIP 408, the registration's failure when no proxy answers. */
    static final int REQUEST_TIMEOUT = 408;
    /** SIP 503, the end of the calls of a useragent that is disabled or loses its registration. */
    static final int SERVICE_UNAVAILABLE = 503;

    final long handle;
    final NativeEngine.Store store;
    final RcsUseragent owner;
    boolean enabled;
    State state = State.USERAGENT_STATE_DISABLED;
    RegistrationState registration = RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED;
    /** Seconds since the epoch of the last registration, 0 when never registered. */
    long registeredAt;
    int features = -1;
    final Map<String, String> headers = new HashMap<>();

    Useragent(long handle, NativeEngine.Store store, RcsUseragent owner) {
        this.handle = handle;
        this.store = store;
        this.owner = owner;
    }

    boolean configured() {
        return NativeEngine.number(store.configuration.get(4000), 0) > 0;
    }

    boolean registered() {
        return state == State.USERAGENT_STATE_CONNECTED
                && registration == RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED;
    }

    void setEnabled(boolean on) {
        synchronized (NativeEngine.class) {
            if (on) {
                enabled = true;
                advance();
            } else if (enabled || state != State.USERAGENT_STATE_DISABLED) {
                enabled = false;
                endCalls();
                if (registration == RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED
                        || registration == RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING) {
                    to(state, RegistrationState.USERAGENT_REGISTRATION_STATE_UNREGISTERING);
                }
                // Without a configuration there is nothing to take down (and the Java side reads
                // every state but DISABLED and UNCONFIGURED as configured).
                if (state != State.USERAGENT_STATE_UNCONFIGURED) {
                    to(State.USERAGENT_STATE_DISABLING, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
                }
                to(State.USERAGENT_STATE_DISABLED, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
                registeredAt = 0;
            }
        }
    }

    /** Moves an enabled useragent as far as its configuration and the connection mode allow. */
    void advance() {
        if (!enabled) {
            return;
        }
        if (!configured()) {
            to(State.USERAGENT_STATE_UNCONFIGURED, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
            return;
        }
        if (state != State.USERAGENT_STATE_ENABLING && !registered()) {
            to(State.USERAGENT_STATE_ENABLING, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
        }
        if (NativeEngine.connectionAllows() && !registered()) {
            to(State.USERAGENT_STATE_CONNECTED, RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERING);
            Object proxy = store.configuration.get(4035);
            if (proxy == null || proxy.toString().isEmpty()) {
                // No P-CSCF to send the REGISTER to: it times out.
                to(State.USERAGENT_STATE_FAILED, RegistrationState.USERAGENT_REGISTRATION_STATE_FAILED, REQUEST_TIMEOUT);
                return;
            }
            registeredAt = System.currentTimeMillis() / 1000;
            to(State.USERAGENT_STATE_CONNECTED, RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);
        }
    }

    /** A lost connection drops the registration; a usable one lets a waiting useragent on. */
    void onConnectionModeChanged() {
        if (enabled && state == State.USERAGENT_STATE_CONNECTED && !NativeEngine.connectionAllows()) {
            endCalls();
            to(State.USERAGENT_STATE_ENABLING, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED);
        }
        advance();
    }

    /** The calls end a round trip later, as the network answers, after the state events. */
    private void endCalls() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (NativeEngine.class) {
                for (Call call : NativeEngine.calls.values()) {
                    if (call.ua == this) {
                        call.end(SERVICE_UNAVAILABLE, false);
                    }
                }
            }
        }, Messaging.ROUND_TRIP_MS);
    }

    int register() {
        synchronized (NativeEngine.class) {
            if (!registered()) {
                return -1;
            }
            to(State.USERAGENT_STATE_CONNECTED, RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING);
            registeredAt = System.currentTimeMillis() / 1000;
            to(State.USERAGENT_STATE_CONNECTED, RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);
            return 0;
        }
    }

    /** Seconds since the epoch: the last registration (or now) plus its expiry. */
    long nextRegistration() {
        long base = registeredAt != 0 ? registeredAt : System.currentTimeMillis() / 1000;
        return base + NativeEngine.expires(store);
    }

    private void to(State newState, RegistrationState newRegistration) {
        to(newState, newRegistration, 0);
    }

    private void to(State newState, RegistrationState newRegistration, int status) {
        int event = newState != state ? EVENT_STATE_UPDATED : EVENT_REGISTRATION_STATE_UPDATED;
        state = newState;
        registration = newRegistration;
        Map<Integer, Object> payload = new HashMap<>();
        payload.put(0, status);
        payload.put(12, newState.ordinal());
        payload.put(13, newRegistration.ordinal());
        emit(event, 0, payload, 0);
    }

    /** Calls the Java side's event callback, which posts the event to the main looper. */
    void emit(int event, int error, Map<Integer, Object> payload, long extra) {
        if (NativeEngine.useragent(handle) != this) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(owner, "onUseragentEvent",
                ClassParameter.from(long.class, handle),
                ClassParameter.from(int.class, event),
                ClassParameter.from(int.class, error),
                ClassParameter.from(fi.dormeza.rcssdk.utils.RcsFields.class, NativeEngine.newFields(payload)),
                ClassParameter.from(long.class, extra));
    }
}
