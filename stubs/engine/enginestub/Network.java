package enginestub;

import fi.dormeza.rcssdk.RcsCall.CallState;
import fi.dormeza.rcssdk.RcsUseragent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the native engine's stand-in: the network side that a test or a try drives and reads
 * (what the useragent sends to it): the remote parties of calls and messaging.
 */
public final class Network {
    private Network() {
    }

    static Useragent useragentOf(RcsUseragent useragent) {
        return NativeEngine.useragent((Long) ReflectionHelpers.getField(useragent, "mHandler"));
    }

    /** The value of a header the useragent adds to its requests, or null. */
    public static String header(RcsUseragent useragent, String name) {
        synchronized (NativeEngine.class) {
            Useragent ua = useragentOf(useragent);
            return ua != null ? ua.headers.get(name) : null;
        }
    }

    /** The useragent's last call with the number while it is live; null otherwise. */
    private static Call callOf(RcsUseragent useragent, String number) {
        Call call = lastCall(useragent, number);
        return call != null && call.live() ? call : null;
    }

    private static Call lastCall(RcsUseragent useragent, String number) {
        Useragent ua = useragentOf(useragent);
        Call found = null;
        for (Call call : NativeEngine.calls.values()) {
            if (call.ua == ua && call.msisdn.equals(number) && (found == null || call.handle > found.handle)) {
                found = call;
            }
        }
        return found;
    }

    /** The number calls the useragent, which must be registered; the call arrives ringing. */
    public static boolean incomingCall(RcsUseragent useragent, String from) {
        synchronized (NativeEngine.class) {
            Useragent ua = useragentOf(useragent);
            return ua != null && ua.registered() && Call.create(ua, from, true) != null;
        }
    }

    /** The SIP code the last call with the number ended with (0: a plain hang-up); -1 while live or when none. */
    public static int endCode(RcsUseragent useragent, String number) {
        synchronized (NativeEngine.class) {
            Call call = lastCall(useragent, number);
            return call == null || call.live() ? -1 : call.error;
        }
    }

    /** The number answers the useragent's call to it, which connects. */
    public static boolean answer(RcsUseragent useragent, String number) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            boolean answer = call != null && !call.incoming && call.state == CallState.RCS_CALL_STATE_DIALLING;
            if (answer) {
                call.to(CallState.RCS_CALL_STATE_CONNECTED);
            }
            return answer;
        }
    }

    /** The number refuses (or the network fails) the useragent's unanswered call with a SIP code. */
    public static boolean reject(RcsUseragent useragent, String number, int code) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            return call != null && !call.incoming && !call.connected() && call.end(code, false);
        }
    }

    /** The number hangs up: a connected call or its own call that still rings ends. */
    public static boolean hangUp(RcsUseragent useragent, String number) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            return call != null && (call.connected() || call.incoming) && call.end(0, false);
        }
    }

    /** The number puts its connected call on hold, or resumes it. */
    public static boolean hold(RcsUseragent useragent, String number, boolean on) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            return call != null && call.hold(false, on);
        }
    }

    /** The DTMF digits the number received on its live call. */
    public static String dtmf(RcsUseragent useragent, String number) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            return call == null ? null : call.dtmf.toString();
        }
    }

    /** A DTMF tone plays now on the number's live call. */
    public static boolean tonePlaying(RcsUseragent useragent, String number) {
        synchronized (NativeEngine.class) {
            Call call = callOf(useragent, number);
            return call != null && call.tone != 0;
        }
    }

    /** The remote party sends a text message to the useragent's user. */
    public static void receiveMessage(RcsUseragent useragent, String from, String text) {
        Messaging.receive(useragentOf(useragent), from, text, null, false);
    }

    /** The remote party sends a file, or a voice message, with the given name and content. */
    public static void receiveFile(RcsUseragent useragent, String from, String name, byte[] content, boolean voice) {
        Messaging.receive(useragentOf(useragent), from, name, content, voice);
    }

    /** What the network has carried from the useragent to the remote party, in order. */
    public static List<String> received(RcsUseragent useragent, String remote) {
        synchronized (Messaging.class) {
            Messaging.Conv c = Messaging.oneToOne(useragentOf(useragent).store, remote, false);
            return c != null ? new ArrayList<>(c.carried) : new ArrayList<>();
        }
    }

    /** The remote party reports each message it has received as delivered, or as displayed. */
    public static void report(RcsUseragent useragent, String remote, boolean displayed) {
        synchronized (Messaging.class) {
            Messaging.Conv c = Messaging.oneToOne(useragentOf(useragent).store, remote, false);
            if (c != null) {
                Messaging.report(c, displayed);
            }
        }
    }

    /** Whether the useragent last told the network that its user is typing. */
    public static boolean typing(RcsUseragent useragent) {
        synchronized (Messaging.class) {
            return Boolean.TRUE.equals(Messaging.typing.get(useragentOf(useragent).handle));
        }
    }
}
