/*
 * Exposes a chosen subset of the wrapped cursor's rows, in a given order. The constructor copies
 * the index array, getCount returns its length, and onMove moves the wrapped cursor to the indexed
 * row. close() never closes the wrapped cursor; it calls fakeClose and clears the table, leaving a
 * count of zero.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * Class SubCursor is decorator for Cursor
 */
public class SubCursor extends CursorWrapper {

    private static final String TAG = "SubCursor";

    private int mCursorCount = 0;

    private int[] mContactsIndexTable;

    /**
     * Constructor
     * 
     * @param cursor cursor to convert
     * @param matchedSortedIndices matched list's contacts index table
     */
    public SubCursor(Cursor cursor, int[] matchedSortedIndices) {
        super(cursor);

        // A null index array gives an empty cursor; the table then stays null.
        if (matchedSortedIndices == null) {
            mCursorCount = 0;
        } else {
            mCursorCount = matchedSortedIndices.length;
            // A private copy, so later changes to the caller's array do not change this cursor's
            // rows.
            mContactsIndexTable = new int[mCursorCount];

            for (int i = 0; i < mCursorCount; i++) {
                mContactsIndexTable[i] = matchedSortedIndices[i];
            }
        }
    }

    @Override
    public int getCount() {
        return mCursorCount;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return mCursor.moveToPosition(mContactsIndexTable[newPosition]);
    }

    @Override
    public void close() {
        super.fakeClose();
        mContactsIndexTable = null;
        // With the count reset to zero, the cursor looks empty after close, which matches the
        // cleared table.
        mCursorCount = 0;
    }
}
