package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor wrapper for Conversations tab.
 */
public class ConversationsCursorWrapper extends CursorWrapper {
    private static final String TAG = "ConversationsCursorWrapper";

    // bundled index -> position in original cursor
    private Map<Integer, Integer> mBundledPosMap;

    // This is bundled one
    private int mBundledPosition = -1;

    // This is bundled one
    private int mBundledCount = 0;

    // Column index of the contact id in original cursor
    private int mContactIdColumnIndex;

    /**
     * Collapses runs of adjacent rows with the same contact id into one row. Same ids that are not
     * adjacent form separate rows: ids 5,5,7,5 give three rows starting at raw positions 0, 2 and
     * 3.
     */
    public ConversationsCursorWrapper(final Cursor aCursor, final int aContactIdColumnIndex) {
        super(aCursor);
        mContactIdColumnIndex = aContactIdColumnIndex;

        mBundledPosMap = new HashMap<Integer, Integer>();

        mBundledPosition = -1;
        mBundledCount = 0;
        // -1 makes the first data row start a new bundle unless its contact id is itself -1.
        long oldCid = -1;
        mCursor.moveToPosition(-1);
        while (mCursor.moveToNext()) {
            final long id = aCursor.getLong(mRowIdColumnIndex);
            // A separator row is its own bundle and resets oldCid, so the next data row starts a
            // new bundle.
            if (id == IndexedCursor.SEPARATOR_ID) {
                // Separator rows are never bundled.
                mBundledPosMap.put(mBundledCount, mCursor.getPosition());
                mBundledCount++;
                oldCid = -1;
                continue;
            }
            final long cid = mCursor.getLong(mContactIdColumnIndex);
            if (cid != oldCid) {
                mBundledPosMap.put(mBundledCount, mCursor.getPosition());
                mBundledCount++;
            }
            oldCid = cid;
        }
        // recovery original cursor position
        mCursor.moveToPosition(-1);
    }

    @Override
    public boolean onMove(final int oldPosition, final int newPosition) {
        // AbstractCursor only calls onMove for 0..getCount()-1, and every such index is a key in
        // the map.
        final int rawPos = mBundledPosMap.get(newPosition);
        mBundledPosition = newPosition;
        return mCursor.moveToPosition(rawPos);
    }

    @Override
    public int getCount() {
        return mBundledCount;
    }

    /**
     * Returns number of data which consists of the same contact id
     * @return number of data
     */
    public int getNumberOfData() {
        // Counts raw rows from this bundle's start to the next one's, or to the end of the cursor.
        // With starts 0, 2, 3 over 4 rows this gives 2, 1 and 1.
        final Integer tmp = mBundledPosMap.get(mBundledPosition);
        final int currentPos = tmp == null ? -1 : tmp.intValue();
        if (currentPos <= -1) {
            SpbLog.w(TAG, "getNumberOfData: cannot get the current pos.");
            return 0;
        }
        final Integer tmp2 = mBundledPosMap.get(mBundledPosition + 1);
        final int nextPos = (tmp2 == null) ? mCursor.getCount() : tmp2.intValue();
        return nextPos - currentPos;
    }
}
