/*
 * Presents the results of several queries as one cursor by passing the array to MergeCursor, which
 * reads each non-null source's rows in turn.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * The smart search results of several queries as one cursor: the rows of each source in the
 * order given, skipping null sources. Each row is read from its own source, so sources may have
 * different columns (contacts and call log rows).
 */
public class SmartSearchMergeCursor extends MergeCursor {

    /**
     * @param aCursors the sources; entries may be null
     */
    public SmartSearchMergeCursor(Cursor[] aCursors) {
        // MergeCursor skips null entries itself, so the array is passed on unfiltered.
        super(aCursors);
    }
}
