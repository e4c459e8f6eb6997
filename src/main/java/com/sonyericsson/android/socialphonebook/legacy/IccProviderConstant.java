package com.sonyericsson.android.socialphonebook.legacy;

/**
 * The contact/icc provider api.
 * @hide
 */
public class IccProviderConstant {

    /**
     * @hide
     */
    public static final int UNKNOWN_TYPE = 0;
    /**
     * @hide
     */
    public static final int SIM_TYPE = UNKNOWN_TYPE + 1;
    /**
     * @hide
     */
    public static final int USIM_TYPE = UNKNOWN_TYPE + 2;

}
