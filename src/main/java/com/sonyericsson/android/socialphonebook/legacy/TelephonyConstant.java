package com.sonyericsson.android.socialphonebook.legacy;

/**
 *
 * Telephony intent constants.
 *
 */
public class TelephonyConstant{
    /**
     * Telephony intent actions and extras.
     * @hide
     */
    public interface Intents {

        /**
         * Broadcast Action: The secret code has been received by the phone.
         * It indicates use to do some operation such as factory test.
         *
         * @hide
         */
        public static final String SECRET_CODE_ACTION =
            "android.provider.Telephony.SECRET_CODE";

        /**
         * Broadcast Action: indicating that the SPN strings have been updated and need
         * to be displayed again.
         *
         * @hide
         */
        public static final String SPN_STRINGS_UPDATED_ACTION =
            "android.provider.Telephony.SPN_STRINGS_UPDATED";

        /**
         * The lookup key used with the {@link #SPN_STRINGS_UPDATED_ACTION} broadcast
         * for PLMN value.
         * This is a String value.

         * @hide
         */
        public static final String EXTRA_PLMN = "plmn";
    }
}
