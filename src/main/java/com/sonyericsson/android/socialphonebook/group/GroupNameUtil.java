package com.sonyericsson.android.socialphonebook.group;

import android.content.Context;

import com.sonyericsson.android.socialphonebook.R;

/**
 * Translate group name to different string resource.
 */
public class GroupNameUtil {

    // Read only account group names
    private static final String LOCAL_REONLY_ACCOUNT_FAMILY = "Family";
    private static final String LOCAL_REONLY_ACCOUNT_FRIENDS = "Friends";
    private static final String LOCAL_REONLY_ACCOUNT_COLLEAGUES = "Colleagues";

    /**
     * Translate group name to different string resource.
     * @param context context in which to work
     * @param groupName initial name of group
     * @return group name
     */
    public static String translateGroupName(Context context, String groupName) {
        // Only exact, case-sensitive matches of the three read-only names are replaced by
        // localized strings. Null and every other name are returned unchanged.
        if (groupName != null) {
            if (groupName.equals(LOCAL_REONLY_ACCOUNT_FAMILY)) {
                groupName = context.getString(R.string.spb_strings_group_family);
            } else if (groupName.equals(LOCAL_REONLY_ACCOUNT_FRIENDS)) {
                groupName = context.getString(R.string.spb_strings_group_friends);
            } else if (groupName.equals(LOCAL_REONLY_ACCOUNT_COLLEAGUES)) {
                groupName = context.getString(R.string.spb_strings_group_colleagues);
            }
        }
        return groupName;
    }
}
