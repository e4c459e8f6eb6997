package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;

/**
 * Filter interface of cursor
 */
public interface CursorFilter {

    /**
     * Filter cursor by filter value.
     * 
     * @param aConstratint filter string
     * @return filtered new cursor object
     */
    Cursor filter(CharSequence aConstratint);

    /**
     * Copy sorting keys from another filter so that they need not be
     * computed again.
     * 
     * @param aFilter old filter that has keys
     */
    void copyKeysFrom(CursorFilter aFilter);
}
