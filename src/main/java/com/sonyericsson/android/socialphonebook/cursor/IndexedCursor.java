package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * IndexedCursor is a wrapped {@link android.database.Cursor} with additional separator rows to show index of rows
 * 
 */
public interface IndexedCursor extends Cursor {

    /** Define a separator id. */
    public static final int SEPARATOR_ID = -10000;

    /** Define column index for the separator texts. */
    public static final int SEPARATOR_TEXT_COLUMN_INDEX = -1;

    /**
     * Gets the indexer. Number of separators can be retrieved using {@link Indexer#getSeparatorCount()} .
     * 
     * @return indexer
     */
    Indexer getIndexer();
}
