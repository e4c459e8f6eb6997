package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;

import com.sonyericsson.android.socialphonebook.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Banned action defined in config file.
 *
 */
public class BannedAction {
    /** Action key for import. */
    public static final String ACTION_IMPORT = "import";
    /** Action key for GAL. */
    public static final String ACTION_GAL = "gal";

    /**
     * Returns banned actions defined in configuration file.
     *
     * @param context
     *            {@link Context}
     * @return map from action key to its banned values.
     */
    public static HashMap<String, ArrayList<String>> readActions(Context context) {
        String listArray[] = context.getResources().getStringArray(R.array.banned_actions);
        HashMap<String, ArrayList<String>> bannedAction = new HashMap<String, ArrayList<String>>();
        for (String entry : listArray) {
            // The pipe is escaped because split takes a regex. For example, "import|a|b" gives key
            // "import" with values [a, b]. split drops trailing empty strings, so "import|" has
            // length 1 and is skipped.
            String keyValue[] = entry.split("\\|");
            if (keyValue != null && keyValue.length > 1) {
                ArrayList<String> valueList = new ArrayList<String>();
                for (int i = 1; i < keyValue.length; i++) {
                    valueList.add(keyValue[i]);
                }
                // A repeated key replaces the earlier entry's values.
                bannedAction.put(keyValue[0], valueList);
            }
        }
        return bannedAction;
    }

}
