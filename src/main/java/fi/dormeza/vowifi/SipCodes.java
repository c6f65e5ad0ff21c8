/*
 * Constant tables: two code lists that both contain 380, plus patterns matching text starting with
 * a star or one to three digits.
 */
package fi.dormeza.vowifi;

public final class SipCodes {
    public static final String[] fallbackCodes = {"380", "404", "408", "488"} ;
    public static final String[] busyCodes = {"380", "486"} ;
    public static final String[] messagePatterns = {"^\\*.*", "^[0-9]{1,3}$"} ;
}
