/*
 * Queries the Data table for the membership rows of one group id, with each member's contact
 * columns, sorted by the primary sort key. The id becomes a string selection argument, so -1 or
 * any unknown id yields an empty cursor.
 */
package com.sonyericsson.android.socialphonebook.group.data;

import android.content.Context;
import android.content.CursorLoader;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

/**
 * Loader for the members of a group: one row per membership, with the member's contact.
 */
public class GroupMemberLoader extends CursorLoader {

    /**
     * The callers read the columns by these positions: 0 contact id, 1 raw contact id, 2 name,
     * 8 photo id.
     */
    private static final String[] COLUMNS = new String[] {
            Data.CONTACT_ID,
            Data.RAW_CONTACT_ID,
            Data.DISPLAY_NAME_PRIMARY,
            Data.DISPLAY_NAME_ALTERNATIVE,
            Data.SORT_KEY_PRIMARY,
            Data.STARRED,
            Data.CONTACT_PRESENCE,
            Data.CONTACT_CHAT_CAPABILITY,
            Data.PHOTO_ID,
            Data.PHOTO_URI,
            Data.PHOTO_THUMBNAIL_URI,
            Data.LOOKUP_KEY,
            // For list adapters, which need an _id column.
            Data._ID,
    };

    /**
     * Public constructor.
     *
     * @param context A context.
     * @param groupId The group's id.
     */
    public GroupMemberLoader(Context context, long groupId) {
        // The MIME type condition is needed because GROUP_ROW_ID is a generic data column; without
        // it, rows of other kinds holding the same value would match.
        super(context, Data.CONTENT_URI, COLUMNS,
                Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                new String[] {GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)},
                Data.SORT_KEY_PRIMARY);
    }
}
