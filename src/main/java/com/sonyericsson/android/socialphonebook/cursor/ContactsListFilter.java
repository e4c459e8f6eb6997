package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.CursorAdapter;
import android.widget.Filter;

import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;

/**
 * Filters a FilterableCursor with its CursorFilter and hands the result to a
 * CursorAdapter.
 * 
 * @hide
 */
public class ContactsListFilter extends Filter {

    private static final String TAG = "ContactsListFilter";
    private final CursorAdapter mCursorAdapter;
    /**
     * Written by setFilterableCursor and read by performFiltering on the worker thread, hence
     * volatile.
     */
    private volatile FilterableCursor mCursor;
    private CharSequence mLastConstraint;
    private final ContactsFilterListener mFilterListener;

    /**
     * Listener used for filtering with an empty constraint.
     * 
     * @hide
     */
    private static class ContactsFilterListener implements FilterListener {
        private ContactsListFilter mOuter;

        public ContactsFilterListener(ContactsListFilter aOuter) {
            mOuter = aOuter;
        }

        @Override
        public void onFilterComplete(int aCount) {
        }

        public void destroy() {
            // Drops the reference back to the outer filter.
            mOuter = null;
        }
    }

    /**
     * Create and initialize ContactsListFilter.
     * 
     * @param aCursorAdapter CursorAdapter
     */
    public ContactsListFilter(final CursorAdapter aCursorAdapter) {
        // Create fields and set filter to the cursor adapter
        mCursorAdapter = aCursorAdapter;
        if (mCursorAdapter instanceof ContactsListAdapter) {
            ((ContactsListAdapter)mCursorAdapter).setFilter(this);
        }
        mFilterListener = new ContactsFilterListener(this);
    }

    /**
     * Get the filterable cursor implementing FilterableCursor
     * 
     * @return the filterable cursor
     */
    public final FilterableCursor getFilterableCursor() {
        return mCursor;
    }

    /**
     * Release the ContactsFilterListener
     */
    public void destroy() {
        mFilterListener.destroy();
    }

    /**
     * Set filterable cursor to this filter.
     * 
     * @param aCursor The filterable cursor
     * @param aConstratint filter string
     */
    public final void setFilterableCursor(FilterableCursor aCursor, CharSequence aConstratint) {
        // A null cursor closes the current one at once. Otherwise the previous cursor is not
        // closed here; publishResults closes its root once the new result is shown. An empty
        // constraint filters with "" and a listener that does nothing.
        SpbLog.begin(TAG);
        // Recorded at once, and again when results are published.
        mLastConstraint = aConstratint;
        // All code depends on implementing getFilter() of each filter.
        // Filter will work asynchronously.
        if (aCursor == null) {
            if (mCursor != null) {
                mCursor.close();
                SpbLog.v(TAG, "old cursor close");
            }
            mCursor = null;

        } else {
            // Perform new filtering for the new cursor
            mCursor = aCursor;
            if (TextUtils.isEmpty(aConstratint)) {
                filter("", mFilterListener);

            } else {
                filter(aConstratint);
            }
        }

        SpbLog.end(TAG);
    }

    /**
     * performFiltering performs filtering by the CursorFilter of the current
     * cursor. The method is invoked by a worker thread, not in the main
     * thread.
     * 
     * @see Filter#performFiltering(CharSequence)
     */
    @Override
    protected final FilterResults performFiltering(CharSequence aConstraint) {
        SpbLog.begin(TAG);

        // Read once, so the closed check and getFilter use the same cursor even if it is replaced
        // meanwhile.
        FilterableCursor cursor = mCursor;
        Cursor newCursor = null;
        // getFilter() of the cursor would not be called after close()
        if (cursor != null) {
            if (!cursor.isClosed()) {
                CursorFilter cursorFilter = cursor.getFilter();
                newCursor = cursorFilter.filter(aConstraint);
            } else {
                SpbLog.w(TAG, "performFiltering is skipped due to closed cursor");
            }
        }

        // Store the result values for publishResults().
        FilterResults results = new FilterResults();
        // A missing or closed cursor yields null values and a count of 0.
        if (newCursor != null) {
            results.count = newCursor.getCount();
            results.values = newCursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        SpbLog.end(TAG);
        return results;
    }

    /**
     * Calling changeCursor() for provided one new filtered cursor (called by a
     * worker thread) on a CursorAdapter in the main thread, which can be used
     * in UI operation.
     * 
     * @see android.widget.Filter#publishResults(java.lang.CharSequence,
     *      android.widget.Filter.FilterResults)
     */
    @Override
    protected final void publishResults(CharSequence aConstraint, FilterResults aResults) {
        // Runs on the main thread. It is skipped when the cursor was cleared after filtering
        // started, or when the result is already shown. A non-empty constraint wraps the result in
        // FilterResultCursor with that text.
        SpbLog.begin(TAG);

        // Create new cursor and close old cursor
        Cursor oldCursor = mCursorAdapter.getCursor();
        Cursor newFilterableCursor = ((Cursor)aResults.values);

        if (mCursor != null && aResults.values != oldCursor) {

            SpbLog.v(TAG, "aResults.values != oldCursor");
            Cursor newCursor;
            if (!TextUtils.isEmpty(aConstraint)) {
                newCursor = new FilterResultCursor(newFilterableCursor, aConstraint.toString());
            } else {
                newCursor = newFilterableCursor;
            }
            mCursorAdapter.changeCursor(newCursor);

            // Remember the constraint of the cursor now shown
            mLastConstraint = aConstraint;
            if (oldCursor != null) {
                Cursor oldParent = getRoot(oldCursor);
                Cursor newParent = getRoot(newFilterableCursor);
                // Filtered cursors of the same data share one root, and closing it would close the
                // rows still shown. So only a root that changed is closed. A null result has a
                // null root, so the old root is closed.
                if (oldParent != newParent) {
                    oldParent.close();
                    SpbLog.v(TAG, "old cursor close");
                }
            }
        }
        SpbLog.end(TAG);
    }

    /**
     * getRoot returns the original, root cursor object in the case that the
     * filter has been applied multiple times.
     * 
     * @param aCursor the filterable cursor.
     * @return the root cursor.
     */
    private Cursor getRoot(Cursor aCursor) {
        // Unwraps every CursorWrapper layer; a null cursor gives null.
        if (aCursor == null) {
            return null;
        }

        Cursor rootCursor = aCursor;
        while (rootCursor instanceof CursorWrapper) {
            rootCursor = ((CursorWrapper)rootCursor).getWrappedCursor();
        }
        return rootCursor;
    }

    /**
     * Returns the last used filter string.
     * 
     * @return the last CharSequence constraint for filtering.
     */
    public CharSequence getLastConstraint() {
        return mLastConstraint;
    }
}
