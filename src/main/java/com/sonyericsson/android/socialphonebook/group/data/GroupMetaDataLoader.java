/*
 * Queries a single group's URI directly, with no selection or sort, so the cursor has one row for
 * an existing group and none otherwise. Callers read it by the fixed positions of COLUMNS. DELETED
 * is included so callers can treat a group awaiting deletion as gone.
 */
package com.sonyericsson.android.socialphonebook.group.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract.Groups;

/**
 * Loader for one group's account, id, title and flags, from the group's URI.
 */
public class GroupMetaDataLoader extends CursorLoader {

    /**
     * The callers read the columns by these positions: 0 account name, 1 account type, 2 data
     * set, 3 group id, 4 title, 5 auto add, 6 favorites, 7 read-only, 8 deleted.
     */
    private static final String[] COLUMNS = new String[] {
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.DATA_SET,
            Groups._ID,
            Groups.TITLE,
            Groups.AUTO_ADD,
            Groups.FAVORITES,
            Groups.GROUP_IS_READ_ONLY,
            Groups.DELETED,
    };

    /**
     * Public constructor.
     *
     * @param context A context.
     * @param groupUri The group's URI (content://com.android.contacts/groups/ID).
     */
    public GroupMetaDataLoader(Context context, Uri groupUri) {
        super(context, groupUri, COLUMNS, null, null, null);
    }
}
