package enginestub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the native engine's stand-in: reads a provisioning document, whose
 * {@code <parm name="..." value="..."/>} entries are named as in the configuration schema
 * (version, validity, token, public_user_identity, ...), into configuration fields.
 */
final class ProvisioningDocument {
    private static final Pattern PARM = Pattern.compile(
            "<parm\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"\\s*/>");

    private ProvisioningDocument() {
    }

    static Map<Integer, Object> parse(String document) {
        Map<Integer, Object> fields = new HashMap<>();
        Matcher m = PARM.matcher(document);
        while (m.find()) {
            int id = Schema.configurationId(m.group(1));
            if (id != 0) {
                fields.put(id, unescape(m.group(2)));
            }
        }
        return fields;
    }

    private static String unescape(String value) {
        return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
