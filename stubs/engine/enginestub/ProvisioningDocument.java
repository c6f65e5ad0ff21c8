package enginestub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the native engine's stand-in: reads a provisioning document, whose
 * {@code <parm name="..." value="..."/>} entries are named as in the configuration schema
 * (version, validity, token, public_user_identity, ...), into configuration fields, and its
 * {@code <characteristic type="NAME">} blocks of parms into the named profiles.
 */
final class ProvisioningDocument {
    private static final Pattern PARM = Pattern.compile(
            "<parm\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"\\s*/>");
    private static final Pattern PROFILE = Pattern.compile(
            "<characteristic\\s+type\\s*=\\s*\"([^\"]*)\"\\s*>(.*?)</characteristic>", Pattern.DOTALL);

    private ProvisioningDocument() {
    }

    static Map<Integer, Object> parse(String document) {
        Map<Integer, Object> fields = new HashMap<>();
        Matcher m = PARM.matcher(PROFILE.matcher(document).replaceAll(""));
        while (m.find()) {
            int id = Schema.configurationId(m.group(1));
            if (id != 0) {
                fields.put(id, unescape(m.group(2)));
            }
        }
        return fields;
    }

    /** The profile blocks: each profile's parms by name. */
    static Map<String, Map<String, Object>> profiles(String document) {
        Map<String, Map<String, Object>> profiles = new HashMap<>();
        Matcher block = PROFILE.matcher(document);
        while (block.find()) {
            Map<String, Object> values = profiles.computeIfAbsent(block.group(1), n -> new HashMap<>());
            for (Matcher m = PARM.matcher(block.group(2)); m.find(); ) {
                values.put(m.group(1), unescape(m.group(2)));
            }
        }
        return profiles;
    }

    private static String unescape(String value) {
        return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
