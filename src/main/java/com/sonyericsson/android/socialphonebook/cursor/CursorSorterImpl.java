package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * Sort cursor by given column names.
 */
class CursorSorterImpl implements CursorSorter {
    private static final String TAG = CursorSorterImpl.class.getSimpleName();

    private final Context mContext;

    private final int[] mSortColumns;

    private IndexBuilder mIndexBilder = null;

    /**
     * Create sorter. Parameters are cursor's column indexes. Column existence is not checked here.
     * 
     * @param aContext Current context
     * @param aSortColumn Sort column indexes. Try with index 0, and goes to next index if entry doesn't have
     *            string(This is intended to used in "phonetic name or display name").
     */
    public CursorSorterImpl(Context aContext, int... aSortColumn) {
        super();
        mContext = aContext;
        // The array is kept as given; with no columns every sort string stays null.
        mSortColumns = aSortColumn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IndexedCursor getIndexedCursor(Cursor aCursor) {
        return (IndexedCursor)sort(aCursor, 0, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IndexedCursor getIndexedCursor(Cursor aCursor, int aInitialPosition) {
        return (IndexedCursor)sort(aCursor, 0, aInitialPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor getSortedCursor(Cursor aCursor) {
        return sort(aCursor, 2, 0);
    }

    /**
     * Returns sorted cursor
     * 
     * @param aCursor Original cursor
     * @param aMode 0 to build an indexed cursor, 2 to create a plain sorted cursor
     * @param aInitialPosition start position, passed to {@link IndexBuilder}
     * @return Sorted cursor
     */
    private Cursor sort(Cursor aCursor, int aMode, int aInitialPosition) {
        Cursor sortedCursor;

        if (aCursor == null) {
            sortedCursor = null;
        } else {
            long totalTime = System.currentTimeMillis();
            // Unlike ContactsCursorSorter, the id column is always "_id" and must exist.
            final int idColumn = aCursor.getColumnIndexOrThrow("_id");

            // Make cursor entries list. We must load all cursors to the memory for index builder.
            ArrayList<CursorRow> entries = new ArrayList<CursorRow>();
            // Rewinds so loading starts at row 0 whatever the caller's position.
            aCursor.moveToPosition(-1);
            int index = 0;
            while (aCursor.moveToNext()) {
                EntryImpl entry = new EntryImpl();
                entry.setPosition(index);
                entry.setId(aCursor.getLong(idColumn));

                // Use the first non-empty sort column
                for (int i = 0; i < mSortColumns.length; i++) {
                    // If every sort column is empty or null, the sort string stays null.
                    String name = aCursor.getString(mSortColumns[i]);
                    if (!TextUtils.isEmpty(name)) {
                        entry.setSortString(name);
                        break;
                    }
                }
                entries.add(entry);
                index++;
            }
            if (mIndexBilder == null) {
                mIndexBilder = IndexBuilder.getInstance(mContext);
            }
            Indexer indexer = mIndexBilder.build(entries, aMode, aInitialPosition);

            // Index map for new cursor.
            int[] indexToPosition = new int[entries.size()];

            // Separator count
            int seperatorCount = 0;

            // Strings for seperators.
            String[] updateString = new String[indexer.getSeparatorCount()];

            // updateString is sized from the indexer, so its separator count must equal the number
            // of position -1 rows in entries, or a write here goes out of bounds.
            for (int i = 0; i < indexToPosition.length; i++) {
                CursorRow entry = entries.get(i);
                if (entry.getPosition() == -1) {
                    // Separator n is encoded as -100000 + n, the same index as its text in
                    // updateString.
                    indexToPosition[i] = -100000 + seperatorCount;
                    updateString[seperatorCount] = entry.getSortString();
                    seperatorCount++;
                } else {
                    indexToPosition[i] = (int)entry.getPosition();
                }
            }

            // Make new cursor
            SpbLog.v(TAG, "sort: " + (System.currentTimeMillis() - totalTime) + "ms");

            // Only mode 0 builds an indexed cursor; other modes get a plain remapped cursor.
            if (aMode == 0) {
                sortedCursor = new IndexedCursorImpl(aCursor, indexToPosition, updateString, indexer);
            } else {
                sortedCursor = new SortedCursor(aCursor, indexToPosition, true);
            }
        }
        return sortedCursor;
    }

    /**
     * Simple {@link CursorRow} implementation
     * 
     */
    public static final class EntryImpl extends CursorRow {

        private String mSortString;

        /**
         * {@inheritDoc}
         */
        @Override
        public String getSortString() {
            return mSortString;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSortString(String aSortString) {
            // Stored as is, null included; sort only passes non-empty values.
            mSortString = aSortString;
        }
    }
}
