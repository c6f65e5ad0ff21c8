package enginestub;

import fi.dormeza.rcssdk.RcsUseragent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the native engine's stand-in: the network side that a test or a try drives and reads
 * (what the useragent sends to it), and the remote parties of messaging.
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
