package com.sonyericsson.android.socialphonebook.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * System methods to access.
 */
public class SystemUtil {

    /**
     * String for tag and error logging.
     */
    final private static String TAG = "SystemUtil";

    /**
     * Returns the system property for the given key as an int, or the default
     * value if it does not exist or is not a number.
     * @param aKey The key to lookup.
     * @param aDefault The default value to return in method if the property
     *            value does not exist or is empty.
     * @return The property value, or the default value if it does not exist or
     *         cannot be parsed.
     */
    public static int getSystemPropertyInt(String aKey, int aDefault) {
        int value = aDefault;
        String tmp = getSystemProperty(aKey);
        try {
            // An empty or non-numeric value falls back to aDefault. This includes the empty string
            // returned when the property cannot be read.
            value = Integer.parseInt(tmp);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return value;
    }

    /**
     * Returns the value for the given key as a string.
     * @param aKey The key to lookup.
     * @return The property value, or an empty string if it cannot be read.
     */
    public static String getSystemProperty(String aKey) {
        String value = "";
        try {
            // android.os.SystemProperties is not in the public SDK, so it is reached by
            // reflection. Any failure is logged and an empty string is returned.
            final Class sysPrp =
                    Class.forName("android.os.SystemProperties");
            final Method get = sysPrp.getMethod("get", String.class);
            value = (String) get.invoke(null, aKey);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return value;
    }
}
