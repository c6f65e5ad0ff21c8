package fi.dormeza.rcssdk.utils;

import fi.dormeza.rcssdk.RcsUseragent;

import java.util.ArrayList;

/**
 * Immutable description of a single engine parameter: its id, group, name, type, default value,
 * support flag and text. The two schema lists are cached statically.
 */
public class RcsEngineParamDescription {
    /**
     * Type of parameter.
     */
    public enum ParamType  {
        PARAM_TYPE_BOOL, //!< Boolean parameter type.
        PARAM_TYPE_INT,  //!< Integer parameter type.
        PARAM_TYPE_STR   //!< String parameter type.
    };

    //! Configuration descriptor singleton.
    private static ArrayList<RcsEngineParamDescription> configurationScema = null;

    //! Settings descriptor singleton.
    private static ArrayList<RcsEngineParamDescription> settingsScema = null;

    //!
    //! Internal setting id.
    //!
    private final int id;

    //!
    //! Enum value.
    //!
    private final String enumVal;

    //!
    //! Parameter group.
    //!
    private final String paramGroup;

    //!
    //! Parameter name.
    //!
    private final String paramName;

    //!
    //! Type of parameter.
    //!
    private final ParamType paramType;

    //!
    //! Default value.
    //!
    private final String defaultValue;

    //!
    //! Internal parameter flag - supported or not.
    //!
    private final boolean supported;

    //!
    //! Parameter title.
    //!
    private final String title;

    //!
    //! Parameter description.
    //!
    private final String description;


    //!
    //! Returns settings schema singleton.
    //!
    public static ArrayList<RcsEngineParamDescription>settingsScema(RcsUseragent useragent) {
        // The schema is fetched lazily only on the first call, and every later call returns the
        // cached list whatever useragent is passed in. The check is not synchronized, so two threads
        // racing here may both fetch the schema.
        if (settingsScema == null) {
            // If getSettingsSchema returns null, the cache stays empty and the fetch is tried
            // again on the next call.
            settingsScema = useragent.getSettingsSchema();
        }
        return settingsScema;
    }

    //!
    //! Returns configuration schema singleton.
    //!
    public static ArrayList<RcsEngineParamDescription> configurationScema(RcsUseragent useragent) {
        // Works the same way as settingsScema: the first fetch is cached for the life of the
        // class, and a null result is retried on the next call.
        if (configurationScema == null) {
            configurationScema = useragent.getConfigurationSchema();
        }

        return configurationScema;
    }

    /**
     * Stores every value as given; none of the arguments is checked or copied.
     */
    public RcsEngineParamDescription(int id, String enumVal, String paramGroup, String paramName,
                                     ParamType paramType, String defaultValue,
                                     boolean supported, String title, String description) {
        this.id = id;
        this.enumVal = enumVal;
        this.paramGroup = paramGroup;
        this.paramName = paramName;
        this.paramType = paramType;
        this.defaultValue = defaultValue;
        this.supported = supported;
        this.title = title;
        this.description = description;
    }

    public String defaultValue() {
        return defaultValue;
    }

    public String description() {
        return description;
    }

    public String enumVal() {
        return enumVal;
    }

    public int id() {
        return id;
    }

    public String paramGroup() {
        return paramGroup;
    }

    public String paramName() {
        return paramName;
    }

    public ParamType paramType() {
        return paramType;
    }

    public boolean supported() {
        return supported;
    }

    public String title() {
        return title;
    }

}
