package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * Cursor with filter text
 */
public final class FilterResultCursor extends CursorWrapper {

    private final String mFilter;

    /**
     * Creates new filter result cursor
     * @param aCursor cursor
     * @param aFilter filter
     */
    public FilterResultCursor(Cursor aCursor, String aFilter) {
        // The filter text is only carried along; rows pass through unchanged.
        super(aCursor);
        mFilter = aFilter;
    }

    /**
     * Returns original cursor
     * 
     * @return original cursor
     */
    public Cursor getCursor() {
        // Returns the same object as getWrappedCursor.
        return getWrappedCursor();
    }

    /**
     * Returns original filter text
     * 
     * @return Original filter text
     */
    public String getFilterText() {
        return mFilter;
    }

}
