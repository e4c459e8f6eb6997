/*
 * Shows a wrapped cursor in a new order in which some positions are separator rows rather than
 * data rows. Each entry of the position map is either a non-negative row index in the wrapped
 * cursor or a negative code for a separator; the code, minus SEPARATOR_OFFSET, indexes
 * mSeparatorTexts. onMove records which kind of row is current in mIsSeparator, and every getter
 * checks that flag. Separator rows answer only the row-id column (as -10000) and column -1 (the
 * separator text); other reads throw. Passing true to the superclass makes close() really close
 * the wrapped cursor.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.database.CharArrayBuffer;
import android.database.Cursor;

/* package */class IndexedCursorImpl extends SortedCursor implements IndexedCursor {

    /**
     * Separator entries in the position map are stored as SEPARATOR_OFFSET plus a text index, so
     * they are always negative; for example, -99997 - (-100000) = 3 selects mSeparatorTexts[3].
     */
    static final int SEPARATOR_OFFSET = -100000;

    private final Indexer mIndexer;

    private final String[] mSeparatorTexts;

    /**
     * Stays false until the first move, so before any move the getters read straight from the
     * wrapped cursor.
     */
    private boolean mIsSeparator = false;

    public IndexedCursorImpl(Cursor aCursor, int[] aPositionMap, String[] aSeparatorTexts, Indexer aIndexer) {
        super(aCursor, aPositionMap, true);
        mSeparatorTexts = aSeparatorTexts;
        mIndexer = aIndexer;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean moved = true;
        // A negative entry marks a separator: the wrapped cursor is not moved and still sits on
        // its previous row, and the move reports success.
        if (mPositionMap[newPosition] >= 0) {
            mIsSeparator = false;
            moved = mCursor.moveToPosition(mPositionMap[newPosition]);
        } else {
            mIsSeparator = true;
        }
        return moved;
    }

    @Override
    public double getDouble(int aColumnIndex) {
        if (mIsSeparator) {
            throw new IllegalStateException();
        }
        return mCursor.getDouble(aColumnIndex);
    }

    @Override
    public float getFloat(int aColumnIndex) {
        if (mIsSeparator) {
            throw new IllegalStateException();
        }
        return mCursor.getFloat(aColumnIndex);
    }

    @Override
    public int getInt(int aColumnIndex) {
        if (mIsSeparator) {
            throw new IllegalStateException();
        }
        return mCursor.getInt(aColumnIndex);
    }

    @Override
    public long getLong(int aColumnIndex) {
        final long rowId;
        if (mIsSeparator) {
            // On a separator only the row-id column is readable; any other column throws
            // IllegalArgumentException, unlike the IllegalStateException the other numeric getters
            // throw.
            if (mRowIdColumnIndex == aColumnIndex) {
                rowId = -10000;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            rowId = mCursor.getLong(aColumnIndex);
        }
        return rowId;
    }

    @Override
    public short getShort(int aColumnIndex) {
        if (mIsSeparator) {
            throw new IllegalStateException();
        }
        return mCursor.getShort(aColumnIndex);
    }

    @Override
    public String getString(int aColumnIndex) {
        String text;
        if (mIsSeparator) {
            if (aColumnIndex == mRowIdColumnIndex) {
                text = String.valueOf(-10000);
            } else if (aColumnIndex == -1) {
                // mPos is the outer position, so its map entry is the negative separator code;
                // subtracting the offset turns it back into an index into mSeparatorTexts.
                final int pos = mPositionMap[mPos] - SEPARATOR_OFFSET;
                text = mSeparatorTexts[pos];
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            text = mCursor.getString(aColumnIndex);
        }
        return text;
    }

    @Override
    public void copyStringToBuffer(int aColumnIndex, CharArrayBuffer aBuffer) {
        if (mIsSeparator) {
            // Goes through getString so the same column rules and exceptions apply; the buffer's
            // array is replaced only when it is missing or too short, otherwise it is overwritten
            // in place.
            final String s = getString(aColumnIndex);
            if (s != null) {
                final char[] data = aBuffer.data;
                if (data == null || data.length < s.length()) {
                    aBuffer.data = s.toCharArray();
                } else {
                    s.getChars(0, s.length(), data, 0);
                }
                aBuffer.sizeCopied = s.length();
            } else {
                aBuffer.sizeCopied = 0;
            }
        } else {
            mCursor.copyStringToBuffer(aColumnIndex, aBuffer);
        }
    }

    @Override
    public byte[] getBlob(int aColumnIndex) {
        if (mIsSeparator) {
            throw new IllegalStateException();
        }
        return mCursor.getBlob(aColumnIndex);
    }

    @Override
    public boolean isNull(int aColumnIndex) {
        // On a separator the two allowed columns report null here, even though getString and
        // getLong return values for them.
        boolean result = true;
        if (mIsSeparator) {
            if (aColumnIndex != mRowIdColumnIndex && aColumnIndex != -1) {
                throw new IllegalArgumentException();
            }
        } else {
            result = mCursor.isNull(aColumnIndex);
        }
        return result;
    }

    @Override
    public Indexer getIndexer() {
        return mIndexer;
    }
}
