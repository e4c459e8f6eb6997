/*
 * Sets up a cursor loader over the contacts Data table for a given set of raw contacts, returning
 * raw contact id, phone type, number and super-primary flag for their phone rows. The selection is
 * fixed in the constructor from the id array. The sort key follows the name sort-order preference
 * read from ContactsPreferences.
 */
package com.sonyericsson.android.socialphonebook.group.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.sonyericsson.android.socialphonebook.ui.ContactsPreferences;

/**
 * Loader for phone numbers of raw contacts.
 */
public class GroupPhoneNumberLoader extends CursorLoader {

    /**
     * RAW_CONTACT_ID_COLUMN_INDEX.
     */
    public static final int RAW_CONTACT_ID_COLUMN_INDEX = 0;

    /**
     * PHONE_TYPE_COLUMN_INDEX.
     */
    public static final int PHONE_TYPE_COLUMN_INDEX = 1;

    /**
     * PHONE_NUMBER_COLUMN_INDEX.
     */
    public static final int PHONE_NUMBER_COLUMN_INDEX = 2;

    /**
     * PHONE_IS_SUPER_PRIMARY_COLUMN_INDEX.
     */
    public static final int PHONE_IS_SUPER_PRIMARY_COLUMN_INDEX = 3;

    /**
     * For phone rows DATA2 holds the type and DATA1 the number, which matches PHONE_TYPE index 1
     * and PHONE_NUMBER index 2.
     */
    private static final String[] COLUMNS = {
            Data.RAW_CONTACT_ID,
            Data.DATA2,
            Data.DATA1,
            Data.IS_SUPER_PRIMARY
    };

    private long[] mRawContactIds;

    /**
     * Public constructor.
     *
     * @param context A context.
     * @param rawContactIds Raw contact IDs.
     */
    public GroupPhoneNumberLoader(Context context, long[] rawContactIds) {
        super(context);
        mRawContactIds = rawContactIds;
        setUri(createUri());
        setProjection(COLUMNS);
        setSelection(createSelection());
        setSelectionArgs(null);
        ContactsPreferences prefs = new ContactsPreferences(context);
        // Any sort-order setting other than primary falls back to the alternative sort key.
        if (prefs.getSortOrder() == ContactsPreferences.SORT_ORDER_PRIMARY) {
            setSortOrder(Phone.SORT_KEY_PRIMARY);
        } else {
            setSortOrder(Phone.SORT_KEY_ALTERNATIVE);
        }
    }

    private Uri createUri() {
        return Data.CONTENT_URI;
    }

    private String createSelection() {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(Data.RAW_CONTACT_ID);
        selectionBuilder.append(" IN (");
        // Ids are written as literal numbers; for example, {1, 2, 3} gives raw_contact_id IN
        // (1,2,3) after the trailing comma is removed.
        for (long id : mRawContactIds) {
            selectionBuilder.append(id).append(",");
        }
        if (mRawContactIds.length > 0) {
            selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
        }
        selectionBuilder.append(")");

        // Keeps only rows of the phone MIME type, so other data kinds of the same raw contacts are
        // left out; the type is written as a single-quoted literal.
        selectionBuilder.append(" AND ").append(Data.MIMETYPE).append(" = '")
                .append(Phone.CONTENT_ITEM_TYPE).append("'");
        return selectionBuilder.toString();
    }

}
