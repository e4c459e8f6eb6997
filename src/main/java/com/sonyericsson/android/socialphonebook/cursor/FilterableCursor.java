package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * Cursor object that can be filtered.
 * 
 * @hide
 */
public interface FilterableCursor extends Cursor {
    /**
     * Get filter of this cursor object
     * 
     * @return filter for this cursor object
     */
    CursorFilter getFilter();
}
