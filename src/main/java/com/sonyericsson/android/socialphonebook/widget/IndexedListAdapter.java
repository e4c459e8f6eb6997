package com.sonyericsson.android.socialphonebook.widget;

import android.widget.ListAdapter;

import com.sonyericsson.android.socialphonebook.cursor.Indexer;

/**
 * Extend {@link ListAdapter}  interface with the option to provide
 * information about current index to be able to calculate index for list items.
 *
 */
public interface IndexedListAdapter extends ListAdapter {

    /**
     * Returns indexer containing information about the index of dataset used.
     * @return Indexer.
     */
    Indexer getIndexer();
}
