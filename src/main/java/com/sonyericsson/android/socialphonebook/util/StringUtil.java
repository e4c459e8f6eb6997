/*
 * Classifies a dial string as a SIP address or a phone number by looking for '@' or its
 * URI-encoded form, and extracts the user part before the separator.
 */
package com.sonyericsson.android.socialphonebook.util;

/**
 * String rules for numbers: tells SIP addresses ("user@host") from phone numbers.
 */
public final class StringUtil {

    /**
     * The separator of a SIP address, plain and URI-encoded.
     */
    private static final String AT = "@";
    private static final String ENCODED_AT = "%40";

    private StringUtil() {
    }

    /**
     * Tells whether a number is a SIP address rather than a phone number.
     * @param aNumber the number, may be null
     * @return true if the number holds '@' or its encoded form "%40"
     */
    public static boolean isUriNumber(String aNumber) {
        return aNumber != null && (aNumber.contains(AT) || aNumber.contains(ENCODED_AT));
    }

    /**
     * Gives the user name of a SIP address: the part before the first '@' (or "%40").
     * @param aNumber the SIP address
     * @return the name part, the whole string if it has no separator, or null for null
     */
    public static String getUriName(String aNumber) {
        if (aNumber == null) {
            return null;
        }
        // A plain '@' is searched for first, and "%40" only when there is none. Example: "a%40b@c"
        // gives "a%40b", while "a%40b" gives "a".
        int index = aNumber.indexOf(AT);
        if (index < 0) {
            index = aNumber.indexOf(ENCODED_AT);
        }
        // Without a separator the whole string comes back, so a plain phone number passes through
        // unchanged.
        return index < 0 ? aNumber : aNumber.substring(0, index);
    }
}
