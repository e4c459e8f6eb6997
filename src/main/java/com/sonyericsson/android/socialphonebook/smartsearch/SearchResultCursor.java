package com.sonyericsson.android.socialphonebook.smartsearch;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;

/**
 * Cursor adapter for Smart Search display to hold query result.
 * This class handle character factorization of query result for display.
 * This class also merge query results together using merge cursor and attach the
 * character matched status to it.
 */
public class SearchResultCursor extends SmartSearchMergeCursor {
    /**
     * Rows per source cursor, in the order given; a null source counts as 0 rows. getInt(11) uses
     * these to map a merged position back to its source.
     */
    private static final String TAG = "SearchResultCursor";
    private SmartSearchEngine.SearchKey mSearchKey;
    SparseArray<MatchState> mMatchResult;
    private int[] mCursorsSize;
    /**
     * Create SearchResultCursor object.
     * @param cursor
     *            Source cursor.
     * @param key
     *            Query key.
     * @param nameMatchResult
     *            Matched result.
     */
    public SearchResultCursor(Cursor[] cursor, SmartSearchEngine.SearchKey key,
                       SparseArray<MatchState> nameMatchResult) {
        super(cursor);
        mSearchKey = key;
        int len = cursor.length;
        mCursorsSize = new int[len];
        for (int i = 0; i < len; i++) {
            if (cursor[i] != null) {
                mCursorsSize[i] = cursor[i].getCount();
            } else {
                mCursorsSize[i] = 0;
            }
        }
        // mMatchResult is still null at this point, so nothing reached from moveToFirst() may read
        // it.
        moveToFirst();
        this.mMatchResult = nameMatchResult;
    }

    @Override
    public void close() {
        mCursorsSize = null;
        super.close();
    }

    @Override
    public int getInt(int columnIndex) {
        int ret = 0;

        // Column 11 reports which of the merged cursors the current row comes from.
         if (columnIndex == 11) {
            // Outside the merged range this column reads -1. Example with sizes {3, 2, 4}:
            // positions 0-2 give 0, 3-4 give 1, 5 and up give 2. Only the first two sizes are
            // consulted, so every later source reports 2.
            if (mPos < 0 || mPos >= getCount()) {
                ret = -1;
            } else {
                if (mPos < mCursorsSize[0]) {
                    ret = 0;
                } else {
                    if (mPos < mCursorsSize[0] + mCursorsSize[1]) {
                        ret = 1;
                    } else {
                        ret = 2;
                    }
                }
            }
        } else {
            ret =  super.getInt(columnIndex);
        }
        return ret;
    }

    /**
     * Column 5 is read as the contact id; true only when the match map has an entry for it.
     */
    public boolean isNameMatchedItem() {
        int contactId = getInt(5);
        return mMatchResult.get(contactId) != null;
    }

    /**
     * Get character factorization of this cursor value.
     * @param column Column index to load character factorization.
     * @return Charactercer factorization CharSequence object. Caller should cast it to Spannable.
     */
    public CharSequence getHighlightStyle(int column) {
        HighlightStyleFactory hsf = HighlightStyleFactory.getInstance();
        CharSequence ret = null;
        String s = getString(column);

        switch (column) {
        case 4:
            int contactId = getInt(5);
            // With no entry for this contact, the lookup yields null and getCharsMatchedIdx
            // returns null.
            float[] matchedIdx = SmartMatch.getCharsMatchedIdx(
                    mMatchResult.get(contactId));
            ret = hsf.constructHighlightStyle(s, matchedIdx);
            break;

        case 1:

        case 3:
            if (column == 1) {
                // Separators are stripped first so the prefix test compares digits only. When the
                // key carries a country code and the number starts with it, the highlight uses the
                // full number instead of the typed key.
                s = PhoneNumberUtils.stripSeparators(s);
                if (mSearchKey.hasCountryCode() && s.startsWith(mSearchKey.getNumber())) {
                    ret = hsf.constructHighlightStyle(s, mSearchKey.getNumber());
                } else {
                    ret = hsf.constructHighlightStyle(s, mSearchKey.getKey());
                }
                break;
            }

            if (column == 3) {
                s = PhoneNumberUtils.stripSeparators(s);
                if (mSearchKey.hasCountryCode() && s.startsWith(mSearchKey.getNumber())) {
                    ret = hsf.constructHighlightStyle(s, mSearchKey.getNumber());
                } else {
                    ret = hsf.constructHighlightStyle(s, mSearchKey.getKey());
                }
                break;
            }
         }
         // Columns other than 1, 3 and 4, or a null from the factory, fall back to the plain
         // string.
         if (ret == null) {
             ret = s;
         }
         return ret;
    }
}
