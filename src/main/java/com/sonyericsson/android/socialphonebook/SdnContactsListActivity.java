/*
 * onCreate queries the SIM's SDN provider once and binds each row's name and number to a two-line
 * list item through a SimpleCursorAdapter. A click reads the number column from the row the
 * adapter returns and starts a call intent for it. NUMBER_COLUMN_INDEX only holds while it matches
 * the position of "number" in PROJECTION.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * The SIM card's service dialing numbers (content://icc/sdn), opened from the settings: each
 * shows its name and number, and a click calls it.
 */
public final class SdnContactsListActivity extends ListActivity {
    private static final String TAG = "SdnContactsListActivity";

    /** The SIM phonebook of service dialing numbers. */
    private static final Uri SDN_URI = Uri.parse("content://icc/sdn");

    private static final String[] PROJECTION = new String[] {
        "_id", "name", "number"
    };

    /**
     * The position of "number" in PROJECTION; change both together.
     */
    private static final int NUMBER_COLUMN_INDEX = 2;

    @Override
    protected void onCreate(Bundle aIcicle) {
        super.onCreate(aIcicle);
        setTitle(R.string.spb_strings_sdn_txt);
        final Cursor cursor = getContentResolver().query(SDN_URI, PROJECTION, null, null, null);
        // The query can return null. The adapter is then given null and the list stays empty; only
        // a real cursor is handed to the activity to manage.
        if (cursor != null) {
            startManagingCursor(cursor);
        }
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { "name", "number" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    protected void onListItemClick(ListView aList, View aView, int aPosition, long aId) {
        // The adapter returns its cursor already moved to the clicked row.
        final Cursor cursor = (Cursor) getListAdapter().getItem(aPosition);
        final String number = cursor.getString(NUMBER_COLUMN_INDEX);
        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
        } catch (ActivityNotFoundException e) {
            SpbLog.e(TAG, "no activity to call " + number, e);
        }
    }
}
