/*
 * Shows a wrapped cursor in the order given by a position map: outer position i reads wrapped row
 * mPositionMap[i], and the count is the map's length. mDoClose chooses whether close() really
 * closes the wrapped cursor or only calls fakeClose, leaving it open for its owner.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

public class SortedCursor extends CursorWrapper {

    protected final int[] mPositionMap;

    private final boolean mDoClose;

    public SortedCursor(Cursor aCursor, int[] aPositionMap, boolean aDoClose) {
        super(aCursor);
        mPositionMap = aPositionMap;
        mDoClose = aDoClose;
    }

    @Override
    public void close() {
        if (mDoClose) {
            super.close();
        } else {
            super.fakeClose();
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return mCursor.moveToPosition(mPositionMap[newPosition]);
    }

    @Override
    public int getCount() {
        return mPositionMap.length;
    }
}
