package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * Dynamically sort and create index for cursor.
 */
public interface CursorSorter {

    /**
     * Sort loaded {@link Cursor}'s entries and create {@link IndexedCursor}.
     * 
     * @param aCursor cursor to be sorted from loader
     * @return The sorted cursor
     */
    public IndexedCursor getIndexedCursor(Cursor aCursor);

    /**
     * Sort loaded {@link Cursor}'s entries and create {@link IndexedCursor}. The sorted cursor and indexer will start
     * at given position {@code aInitialPosition}.
     * 
     * @param aCursor The cursor to be sorted from loader
     * @param aInitialPosition The initial position.
     * @return The sorted cursor
     */
    public IndexedCursor getIndexedCursor(Cursor aCursor, int aInitialPosition);

    /**
     * Sort loaded {@link Cursor}'s entries but don't create {@link IndexedCursor}
     * 
     * @param aCursor cursor to be sorted from loader
     * @return sorted cursor
     */
    public Cursor getSortedCursor(Cursor aCursor);

}
