/*
 * Builds a fixed reordering of the wrapped rows once, in the constructor, and onMove then maps
 * each outer position through mSortIndexTable. A row comes first when its number starts with the
 * key, or, when the key has a country code, with the key's number. Every other row, including
 * those with empty numbers, comes after. Each group keeps the wrapped cursor's original order. A
 * null or invalid key is rejected before any sorting is done.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchEngine;

/**
 * Cursor over unsaved call log entries, with numbers starting with the search key ordered first.
 */
public class UnsavedCallLogCursor extends CursorWrapper {

    private static final String TAG = "UnsavedCallLogCursor";

    private SmartSearchEngine.SearchKey mKey;

    private int[] mSortIndexTable;

    public UnsavedCallLogCursor(Cursor cursor, SmartSearchEngine.SearchKey key) {
        super(cursor);

        if (null == key || key.isInvalid()) {
            throw new IllegalArgumentException("SearchKey is invalid.");
        }

        mKey = key;
        sort();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return mCursor.moveToPosition(mSortIndexTable[newPosition]);
    }

    private void sort() {
        // Each row index is stored as both key and value and appended in increasing order, so
        // valueAt(i) returns the row indices in scan order. Example: numbers ["456", "123", ""]
        // with key "12" give first [1] and middle [0, 2], so the table is [1, 0, 2].
        SparseIntArray firstMatchArray = new SparseIntArray();
        SparseIntArray middleMatchArray = new SparseIntArray();
        int index = 0;
        // The table is sized to the full row count; rows with empty numbers go into the second
        // group below.
        int size = getCount();
        mSortIndexTable = new int[size];

        if (size != 0) {
            // Rewinding to before the first row makes moveToNext start at row 0, whatever position
            // the cursor had before.
            mCursor.moveToPosition(-1);

            while (mCursor.moveToNext()) {
                // column 1 holds the phone number
                String number = mCursor.getString(1);
                if (!TextUtils.isEmpty(number)) {
                    if (number.startsWith(mKey.getKey())
                            || (mKey.hasCountryCode() && number.startsWith(mKey.getNumber()))) {
                        firstMatchArray.append(index, index);
                    } else {
                        middleMatchArray.append(index, index);
                    }
                } else {
                    middleMatchArray.append(index, index);
                }

                // The counter tracks the wrapped cursor's row position, so the stored values are
                // real row indices.
                index++;
            }

            for (index = 0; index < firstMatchArray.size(); index++) {
                mSortIndexTable[index] = firstMatchArray.valueAt(index);
            }

            // Non-matching rows are placed right after the matching ones; the two groups together
            // fill the whole table.
            int offset = firstMatchArray.size();
            for (index = 0; index < middleMatchArray.size(); index++) {
                mSortIndexTable[offset + index] = middleMatchArray.valueAt(index);
            }
        }
    }
}
