package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared Preferences Util class.
 */
public class SharedPrefsUtil {

    // Preference name
    private static final String PREFERENCE_NAME = "SocialPhonebookPref";
    private static SharedPreferences sSharedPrefs = null;

    /**
     * Get SharedPreferences instance
     * @param aCtx Context
     * @return Shared Preferences
     */
    public static SharedPreferences getSPBSharedPreferences(Context aCtx) {
        // The instance is cached statically on first use, so later calls ignore the context they
        // pass.
        if (sSharedPrefs == null) {
            sSharedPrefs = aCtx.getSharedPreferences(PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
        }
        return sSharedPrefs;
    }

    /**
     * Get last SIM ID.
     * @param aCtx Context
     * @return String last identifier
     */
    public static String getLastCheckedSimId(Context aCtx) {
        // Returns an empty string when no SIM id has been stored.
        return getSPBSharedPreferences(aCtx)
                .getString(
                        "com.sonyericsson.android.socialphonebook.simId", "");
    }

    /**
     *  Get show import guide state
     *  @param aCtx Context
     *  @return int state
     */
    public static int getShowImportGuideState(Context aCtx) {
        // Defaults to 1, so the guide is shown until a 0 is stored.
        return getSPBSharedPreferences(aCtx).getInt(
                "com.sonyericsson.android.socialphonebook.showImportGuide",
                1);
    }

    /**
     * Set last SIM ID.
     * @param aCtx Context
     * @param aIdentifier the used SIM identifier.
     */
    public static void setLastCheckedSimId(Context aCtx, String aIdentifier) {
        // A null id is ignored, so this method cannot clear the stored id.
        if (aIdentifier != null) {
            SharedPreferences sorting = getSPBSharedPreferences(aCtx);
            SharedPreferences.Editor sharedPreferencesEditor = sorting.edit();
            sharedPreferencesEditor.putString("com.sonyericsson.android.socialphonebook.simId",
                    aIdentifier);
            // apply writes to disk asynchronously, but the new value can be read at once.
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Set Import Guide state
     * @param aCtx Context
     * @param aState integer, 1 to show the guide or 0 to not show it
     */
    public static void setShowImportGuideState(Context aCtx, int aState) {
        // Any state other than 0 or 1 is ignored and the stored value stays.
        if (aState == 1 || aState == 0) {
            SharedPreferences sorting = getSPBSharedPreferences(aCtx);
            SharedPreferences.Editor sharedPreferencesEditor = sorting.edit();
            sharedPreferencesEditor.putInt(
                    "com.sonyericsson.android.socialphonebook.showImportGuide", aState);
            sharedPreferencesEditor.apply();
        }
    }
}
