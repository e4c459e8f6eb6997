package com.sonyericsson.android.socialphonebook.legacy;

/**
 * Intent action constants.
 */
public class IntentsConstant {
    /**
     * @hide
     */
    public static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
}
