/*
 * Defines the integer keys of the user agent settings as public constants, numbered one after
 * another from 2000 up to the end marker 2056, with no gaps and no number used twice. The class
 * holds no state and no methods, so these values act only as keys that other code passes around.
 * Changing a number changes which setting that key names. Names share prefixes such as UA, CAP,
 * IM, FT, SIP and CALL, but the numbers follow the order of the lines, not the prefix, so the UA
 * keys, for example, are spread across the whole range.
 */
package fi.dormeza.rcssdk;

/**
 * Each key is a plain compile-time constant, so callers compiled against this class carry the
 * literal number. Renumbering a key therefore also needs those callers rebuilt, or old and new
 * code will disagree on which setting a number means.
 */
public class RcsUseragentSettings {

    /**
     * UserAgent settings integer identifiers.
     */
    public static final int RCS_SETTING_UA_ENABLED                     = 2000;
    public static final int RCS_SETTING_UA_REGISTRATION_ENABLED        = 2001;
    public static final int RCS_SETTING_UA_DISPLAY_NAME                = 2002;
    public static final int RCS_SETTING_UA_HAS_CS                      = 2003;
    public static final int RCS_SETTING_UA_LOCK_PROXY_ADDR             = 2004;
    public static final int RCS_SETTING_UA_LOCK_PROXY_PORT             = 2005;
    public static final int RCS_SETTING_UA_INITIAL_AUTH_HEADER         = 2006;
    public static final int RCS_SETTING_UA_CERTIFICATE_FILENAME        = 2007;
    public static final int RCS_SETTING_UA_GRUU                        = 2008;
    public static final int RCS_SETTING_UA_SIP_INSTANCE                = 2009;
    public static final int RCS_SETTING_UA_REG_DEFAULT_EXPIRES         = 2010;
    public static final int RCS_SETTING_UA_REG_LAST_EXPIRES            = 2011;
    public static final int RCS_SETTING_UA_REG_MIN_EXPIRES             = 2012;
    /**
     * The CAP keys take 2013 to 2017, straight after the last UA registration key at 2012. Since
     * every id is written out as a literal, a key added in the middle needs its own unused number;
     * reusing one would give two names the same key.
     */
    public static final int RCS_SETTING_CAP_MAX_REQ_NUMBER             = 2013;
    public static final int RCS_SETTING_CAP_REUSE_TIMEOUT              = 2014;
    public static final int RCS_SETTING_CAP_MIN_PULL_TIMEOUT           = 2015;
    public static final int RCS_SETTING_CAP_MAX_ERRORS_AMOUNT          = 2016;
    public static final int RCS_SETTING_CAP_ERROR_TIMEOUT              = 2017;
    public static final int RCS_SETTING_IM_SEND_READ_NOTIFICATIONS     = 2018;
    public static final int RCS_SETTING_IM_ADD_CHAT_EVENTS             = 2019;
    public static final int RCS_SETTING_IM_STORE_CPIM_DISPLAY_NAME     = 2020;
    public static final int RCS_SETTING_FT_DOWNLOAD_PATH               = 2021;
    public static final int RCS_SETTING_FT_IGNORE_SIZE_WARNINGS        = 2022;
    public static final int RCS_SETTING_FT_IGNORE_SIZE_LIMITS          = 2023;
    public static final int RCS_SETTING_FT_AUTO_ACCEPT                 = 2024;
    public static final int RCS_SETTING_PRESENCE_URI_FORMAT            = 2025;
    public static final int RCS_SETTING_VIDEO_ROTATION_METHOD          = 2026;
    public static final int RCS_SETTING_VIDEO_PROFILE_LEVEL_ID         = 2027;
    public static final int RCS_SETTING_VIDEO_MAX_LOST_TIMEOUT         = 2028;
    public static final int RCS_SETTING_AUDIO_MAX_LOST_TIMEOUT         = 2029;

    /**
     * Numbering carries on at 2030 right after 2029; the blank line only separates the blocks
     * visually and leaves no gap in the range.
     */
    public static final int RCS_SETTING_CALL_VERIFYING_TIMEOUT         = 2030;
    public static final int RCS_SETTING_UA_PAI_TEL                     = 2031;
    public static final int RCS_SETTING_UA_PAI_SIP                     = 2032;
    public static final int RCS_SETTING_CALL_ENDING_TIMEOUT            = 2033;
    public static final int RCS_SETTING_IM_ADD_BYE_REASON              = 2034;
    public static final int RCS_SETTING_UA_MAX_RECONNECTION_TIMEOUT    = 2035;
    public static final int RCS_SETTING_UA_PRODUCT_ID                  = 2036;
    public static final int RCS_SETTING_UA_PRODUCT_NAME                = 2037;
    public static final int RCS_SETTING_UA_PRODUCT_VERSION             = 2038;
    public static final int RCS_SETTING_UA_PROXY_ADDR                  = 2039;
    public static final int RCS_SETTING_UA_PROXY_PORT                  = 2040;

    /**
     * The SIP and call keys here fill 2041 to 2048, again continuing directly from the proxy port
     * key at 2040.
     */
    public static final int RCS_SETTING_SIP_TIMER_MODE                 = 2041;
    public static final int RCS_SETTING_SIP_TIMER_EXPIRES              = 2042;
    public static final int RCS_SETTING_SIP_TIMER_MIN_EXPIRES          = 2043;
    public static final int RCS_SETTING_CALL_EARLY_MEDIA               = 2044;
    public static final int RCS_SETTING_CALL_DTMF_MODE                 = 2045;
    public static final int RCS_SETTING_SIP_USE_RPORT                  = 2046;
    public static final int RCS_SETTING_SIP_USE_ALIAS                  = 2047;
    public static final int RCS_SETTING_SIP_USER_DEFINED_HEADERS       = 2048;

    /**
     * These are the last real keys, 2049 to 2055.
     */
    public static final int RCS_SETTING_UA_FEATURES                    = 2049;
    public static final int RCS_SETTING_UA_CONFIGURATION_PROFILE       = 2050;
    public static final int RCS_SETTING_IM_ADD_CALL_EVENTS             = 2051;
    public static final int RCS_SETTING_IM_SMSC                        = 2052;
    public static final int RCS_SETTING_CALL_PRECONDITIONS             = 2053;
    public static final int RCS_SETTING_CALL_ENABLE_PRECONDITIONS      = 2054;
    public static final int RCS_SETTING_CALL_ANONYMIZATION             = 2055;

    /**
     * Holds one more than the last key, 2055, so the keys from 2000 up to, but not including, this
     * value number 2056 − 2000 = 56. A key appended after 2055 would take 2056 and make this
     * marker equal to a real key unless it is raised as well.
     */
    public static final int RCS_SETTING_END                            = 2056;
}
