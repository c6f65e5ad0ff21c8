/*
 * Builds parameter descriptions: configuration ones from the fixed CONFIGURATION table, and
 * settings by reflecting over RcsUseragentSettings' static fields except RCS_SETTING_END, each
 * lower-cased without its prefix, typed by name patterns in typeOf and defaulting to "" for
 * strings or "0" otherwise. configurationId maps a name to its id ignoring case, or gives 0.
 * fieldName maps an id back to a name, rebuilding the settings list on each call, or gives the
 * number's text.
 */
package enginestub;

import fi.dormeza.rcssdk.RcsUseragentSettings;
import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsEngineParamDescription.ParamType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Part of the native engine's stand-in: the parameter schemas. The settings schema is built from
 * the ids in RcsUseragentSettings; the configuration schema holds the configuration fields the
 * app reads and writes.
 */
final class Schema {
    private static final Object[][] CONFIGURATION = {
            {4000, "version", ParamType.PARAM_TYPE_INT, "Configuration version"},
            {4001, "validity", ParamType.PARAM_TYPE_INT, "Configuration validity"},
            {4002, "token", ParamType.PARAM_TYPE_STR, "Token"},
            {4003, "token_validity", ParamType.PARAM_TYPE_STR, "Token validity"},
            {4004, "message_title", ParamType.PARAM_TYPE_STR, "Server message title"},
            {4005, "message_text", ParamType.PARAM_TYPE_STR, "Server message text"},
            {4006, "message_accept_button", ParamType.PARAM_TYPE_STR, "Server message accept button"},
            {4007, "message_reject_button", ParamType.PARAM_TYPE_STR, "Server message reject button"},
            {4016, "private_user_identity", ParamType.PARAM_TYPE_STR, "Private user identity"},
            {4017, "public_user_identity", ParamType.PARAM_TYPE_STR, "Public user identity"},
            {4018, "home_network_domain_name", ParamType.PARAM_TYPE_STR, "Home network domain"},
            {4035, "lbo_p_cscf_address", ParamType.PARAM_TYPE_STR, "P-CSCF address"},
            {4041, "mobile_management", ParamType.PARAM_TYPE_STR, "Mobility management"},
            {4047, "realm", ParamType.PARAM_TYPE_STR, "Realm"},
            {4048, "user_name", ParamType.PARAM_TYPE_STR, "User name"},
            {4049, "user_password", ParamType.PARAM_TYPE_STR, "User password"},
            {4063, "preconditions", ParamType.PARAM_TYPE_BOOL, "Preconditions"},
    };

    private Schema() {
    }

    static ArrayList<RcsEngineParamDescription> configuration() {
        ArrayList<RcsEngineParamDescription> list = new ArrayList<>();
        for (Object[] row : CONFIGURATION) {
            String name = (String) row[1];
            list.add(new RcsEngineParamDescription((Integer) row[0], name.toUpperCase(), "configuration", name,
                    (ParamType) row[2], "", true, (String) row[3], (String) row[3]));
        }
        return list;
    }

    static ArrayList<RcsEngineParamDescription> settings() {
        ArrayList<RcsEngineParamDescription> list = new ArrayList<>();
        for (Field f : RcsUseragentSettings.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getName().equals("RCS_SETTING_END")) {
                continue;
            }
            String name = f.getName().substring("RCS_SETTING_".length()).toLowerCase();
            ParamType type = typeOf(name);
            try {
                list.add(new RcsEngineParamDescription(f.getInt(null), f.getName(), name.split("_")[0], name, type,
                        type == ParamType.PARAM_TYPE_STR ? "" : "0", true, name.replace('_', ' '), f.getName()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** Flags are booleans, names and addresses strings, the rest numbers. */
    private static ParamType typeOf(String name) {
        if (name.matches(".*(enabled|has_cs|_use_|ignore|auto_accept|send_|_add_|store_|early_media|preconditions|anonymization).*")) {
            return ParamType.PARAM_TYPE_BOOL;
        }
        if (name.matches(".*(addr|name|header|headers|filename|gruu|instance|path|format|tel|sip|id|version|smsc)")) {
            return ParamType.PARAM_TYPE_STR;
        }
        return ParamType.PARAM_TYPE_INT;
    }

    /** The configuration field of a parameter name, or 0. */
    static int configurationId(String name) {
        for (Object[] row : CONFIGURATION) {
            if (((String) row[1]).equalsIgnoreCase(name)) {
                return (Integer) row[0];
            }
        }
        return 0;
    }

    /** The name of a field, or its number. */
    static String fieldName(int id) {
        for (Object[] row : CONFIGURATION) {
            if ((Integer) row[0] == id) {
                return (String) row[1];
            }
        }
        for (RcsEngineParamDescription d : settings()) {
            if (d.id() == id) {
                return d.paramName();
            }
        }
        return String.valueOf(id);
    }
}
