/*
 * Sets up a cursor loader over the raw contacts table for the raw contacts of a given set of
 * aggregate contacts, returning raw contact id, primary display name and contact id. When both an
 * account type and an account name are given, the result is also limited to that account.
 * Otherwise raw contacts from every account are included.
 */
package com.sonyericsson.android.socialphonebook.group.data;

import android.content.Context;
import android.content.CursorLoader;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Loader for raw contacts belonging to a specific account or all accounts.
 */
public class GroupRawContactLoader extends CursorLoader {

    /**
     * RAW_ID_COLUMN_INDEX.
     */
    public static final int RAW_ID_COLUMN_INDEX = 0;

    /**
     * DISPLAY_NAME_PRIMARY_COLUMN_INDEX.
     */
    public static final int DISPLAY_NAME_PRIMARY_COLUMN_INDEX = 1;

    /**
     * RAW_CONTACT_ID_COLUMN_INDEX.
     */
    public static final int RAW_CONTACT_ID_COLUMN_INDEX = 2;

    /**
     * The order matches indexes 0 to 2 above; despite its name, RAW_CONTACT_ID_COLUMN_INDEX reads
     * the CONTACT_ID column.
     */
    private static final String[] COLUMNS = {
            RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.CONTACT_ID };

    private String mAccountType;

    private String mAccountName;

    private long[] mContactIds;

    /**
     * Public constructor.
     *
     * @param context A context.
     * @param accountType Account type.
     * @param accountName Account name.
     * @param contactIds Contact IDs.
     */
    public GroupRawContactLoader(Context context,
            String accountType, String accountName, long[] contactIds) {
        super(context);
        mAccountType = accountType;
        mAccountName = accountName;
        mContactIds = contactIds;
        setUri(createUri());
        setProjection(COLUMNS);
        setSelection(createSelection());
        setSelectionArgs(null);
    }

    private Uri createUri() {
        return RawContacts.CONTENT_URI;
    }

    private String createSelection() {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(RawContacts.CONTACT_ID).append(" IN (");
        // Contact ids are written as literal numbers; for example, {7, 8} gives contact_id IN
        // (7,8) once the trailing comma is removed.
        for (long id : mContactIds) {
            selectionBuilder.append(id).append(",");
        }
        if (mContactIds.length > 0) {
            selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
        }
        selectionBuilder.append(")");

        // Both values must be non-empty, and if either is null or empty no account filter is
        // added. Unlike the numeric ids, these strings are escaped and quoted by
        // appendEscapedSQLString.
        if (!TextUtils.isEmpty(mAccountType) && !TextUtils.isEmpty(mAccountName)) {
            selectionBuilder.append(" AND ");
            selectionBuilder.append(RawContacts.ACCOUNT_TYPE).append("=");
            DatabaseUtils.appendEscapedSQLString(selectionBuilder, mAccountType);
            selectionBuilder.append(" AND ");
            selectionBuilder.append(RawContacts.ACCOUNT_NAME).append("=");
            DatabaseUtils.appendEscapedSQLString(selectionBuilder, mAccountName);
        }
        return selectionBuilder.toString();
    }

}
