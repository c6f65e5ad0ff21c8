package enginestub;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native useragent calls. The argument of create is the useragent's working
 * directory, whose settings, configuration and profiles the engine keeps.
 */
@Implements(RcsUseragent.class)
public class ShadowRcsUseragent {
    @RealObject
    private RcsUseragent realUseragent;

    private static Useragent ua(long handle) {
        Useragent ua = NativeEngine.useragent(handle);
        return ua != null ? ua : new Useragent(0, new NativeEngine.Store(), null);
    }

    @Implementation
    protected long rcsUseragentCreate(String workingDirectory) {
        synchronized (NativeEngine.class) {
            long h = NativeEngine.newHandle();
            NativeEngine.useragents.put(h, new Useragent(h, NativeEngine.store(workingDirectory), realUseragent));
            return h;
        }
    }

    /** A handle destroyed before is released memory: the engine fails, as a double free would. */
    @Implementation
    protected void rcsUseragentDestroy(long handle) {
        synchronized (NativeEngine.class) {
            if (NativeEngine.useragents.remove(handle) == null) {
                throw new IllegalStateException("useragent " + handle + " is not live");
            }
        }
    }

    @Implementation
    protected int rcsUseragentState(long handle) {
        return ua(handle).state.ordinal();
    }

    @Implementation
    protected int rcsUseragentRegistrationState(long handle) {
        return ua(handle).registration.ordinal();
    }

    @Implementation
    protected boolean rcsUseragentIsConfigured(long handle) {
        synchronized (NativeEngine.class) {
            return ua(handle).configured();
        }
    }

    /** The configuration becomes a copy of the given fields. */
    @Implementation
    protected int rcsUseragentUpdateConfiguration(long handle, RcsFields config, boolean agreed) {
        synchronized (NativeEngine.class) {
            Useragent ua = ua(handle);
            ua.store.configuration.clear();
            ua.store.configuration.putAll(NativeEngine.valuesOf(config));
            ua.advance();
            return 0;
        }
    }

    @Implementation
    protected void rcsUseragentResetConfiguration(long handle) {
        synchronized (NativeEngine.class) {
            Useragent ua = ua(handle);
            ua.store.configuration.clear();
            ua.advance();
        }
    }

    @Implementation
    protected int rcsRegister(long handle) {
        return ua(handle).register();
    }

    @Implementation
    protected boolean rcsUseragentEnabled(long handle) {
        return ua(handle).enabled;
    }

    @Implementation
    protected void rcsUseragentSetEnabled(long handle, boolean enabled) {
        ua(handle).setEnabled(enabled);
    }

    @Implementation
    protected long rcsUseragentNextRegistration(long handle) {
        synchronized (NativeEngine.class) {
            return ua(handle).nextRegistration();
        }
    }

    @Implementation
    protected int rcsConfigSetProfile(long handle, int profile) {
        synchronized (NativeEngine.class) {
            ua(handle).store.configurationProfile = profile;
            return 0;
        }
    }

    @Implementation
    protected int rcsConfigGetProfile(long handle) {
        synchronized (NativeEngine.class) {
            return ua(handle).store.configurationProfile;
        }
    }

    @Implementation
    protected ArrayList<RcsEngineParamDescription> rcsGetSchema(long handle, boolean settings) {
        return settings ? Schema.settings() : Schema.configuration();
    }

    /** Every feature bit the SDK names. */
    @Implementation
    protected int rcsFeatureSupported() {
        return 1 | 2 | 16 | 32 | 256 | 512 | 4096 | 8192 | 65536 | 131072 | 262144;
    }

    @Implementation
    protected int rcsFeatureEnabled(long handle) {
        return ua(handle).features & rcsFeatureSupported();
    }

    @Implementation
    protected int rcsFeatureConfigured(long handle) {
        return ua(handle).configured() ? rcsFeatureEnabled(handle) : 0;
    }

    /** Enabled features are active while registered. */
    @Implementation
    protected int rcsFeatureActive(long handle) {
        return ua(handle).registered() ? rcsFeatureEnabled(handle) : 0;
    }

    @Implementation
    protected void rcsFeatureEnable(long handle, int features) {
        ua(handle).features |= features;
    }

    @Implementation
    protected void rcsFeatureDisable(long handle, int features) {
        ua(handle).features &= ~features;
    }

    @Implementation
    protected void rcsFeatureSet(long handle, int features) {
        ua(handle).features = features;
    }

    /** Headers are kept by name; a value replaces the previous one. */
    @Implementation
    protected long rcsCustomHeaderAdd(long handle, String name, String value, int method, int flags) {
        synchronized (NativeEngine.class) {
            Useragent ua = NativeEngine.useragent(handle);
            if (ua == null || name == null) {
                return 0;
            }
            ua.headers.put(name, value);
            return NativeEngine.newHandle();
        }
    }

    /**
     * While registered, a request is answered with the features that the number's own useragent
     * (another useragent of this engine) has active, or none when no such party is registered.
     */
    @Implementation
    protected int rcsRequestCapabilities(long handle, String msisdn) {
        synchronized (NativeEngine.class) {
            Useragent ua = NativeEngine.useragent(handle);
            if (ua == null || msisdn == null || !ua.registered()) {
                return -1;
            }
            int features = 0;
            for (Useragent other : NativeEngine.useragents.values()) {
                if (other != ua && msisdn.equals(NativeEngine.ownNumber(other.store))) {
                    features |= rcsFeatureActive(other.handle);
                }
            }
            Map<Integer, Object> payload = new HashMap<>();
            payload.put(1, msisdn);
            payload.put(4, features);
            ua.emit(2, 0, payload, 0);
            return 0;
        }
    }

    @Implementation
    protected void rcsSetActiveConversation(long handler, long conversation) {
        synchronized (Messaging.class) {
            Messaging.active.put(handler, conversation);
        }
    }

    /** 0 when none is active or the active one was deleted. */
    @Implementation
    protected long rcsGetActiveConversation(long handler) {
        synchronized (Messaging.class) {
            Long conversation = Messaging.active.get(handler);
            return conversation != null && Messaging.conversations.containsKey(conversation) ? conversation : 0;
        }
    }

    @Implementation
    protected void rcsSetIsTyping(long handler, Boolean isTyping) {
        synchronized (Messaging.class) {
            Messaging.typing.put(handler, Boolean.TRUE.equals(isTyping));
        }
    }
}
