/*
 * Sets up a cursor loader over the contacts Data table for a given set of raw contacts, returning
 * raw contact id, primary display name and photo id, and keeps only rows that have a photo. The
 * public index constants follow the order of COLUMNS. The selection is built once in the
 * constructor from the id array.
 */
package com.sonyericsson.android.socialphonebook.group.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

/**
 * Loader for group contact photos.
 */
public class GroupDataLoader extends CursorLoader {

    /**
     * RAW_CONTACT_ID_COLUMN_INDEX.
     */
    public static final int RAW_CONTACT_ID_COLUMN_INDEX = 0;

    /**
     * DISPLAY_NAME_PRIMARY_COLUMN_INDEX.
     */
    public static final int DISPLAY_NAME_PRIMARY_COLUMN_INDEX = 1;

    /**
     * PHOTO_ID_COLUM_INDEX.
     */
    public static final int PHOTO_ID_COLUM_INDEX = 2;

    /**
     * The order must match the *_INDEX constants above, which callers use to read the cursor.
     */
    private static final String[] COLUMNS = {
            Data.RAW_CONTACT_ID,
            Data.DISPLAY_NAME_PRIMARY,
            Data.PHOTO_ID
    };

    private long[] mRawContactIds;

    /**
     * Public constructor.
     *
     * @param context A context.
     * @param rawContactIds Raw contact IDs.
     */
    public GroupDataLoader(Context context, long[] rawContactIds) {
        super(context);
        mRawContactIds = rawContactIds;
        setUri(createUri());
        setProjection(COLUMNS);
        setSelection(createSelection());
        setSelectionArgs(null);
    }

    private Uri createUri() {
        Uri uri = Data.CONTENT_URI;
        // Limits the query to the default directory through the directory query parameter.
        uri = uri.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(ContactsContract.Directory.DEFAULT))
                .build();
        return uri;
    }

    private String createSelection() {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(Data.RAW_CONTACT_ID);
        selectionBuilder.append(" IN (");
        // Ids are written as literal numbers, not selection arguments; for example, {4, 9} gives
        // raw_contact_id IN (4,9) once the trailing comma is removed.
        for (long id : mRawContactIds) {
            selectionBuilder.append(id).append(",");
        }
        // The trailing comma is dropped only when one was written, so an empty array leaves IN ().
        if (mRawContactIds.length > 0) {
            selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
        }
        selectionBuilder.append(")");

        // Skip contacts without a photo
        selectionBuilder.append(" AND ").append(Data.PHOTO_ID).append(" NOT NULL");
        return selectionBuilder.toString();
    }

}
