/*
 * Lets the user pick a second contact to join with the contact whose id arrives in the launching
 * intent, and returns the picked contact's URI as the result. startQuery first asks the provider
 * for suggested contact ids. JoinQueryHandler then fetches those suggested contacts, or all
 * eligible contacts when there are no suggestions or the user asked for all of them. It packs the
 * results into a JoinSuggestionCursor that JoinItemListAdapter splits into a suggestions block and
 * a contacts block, each under its own separator row. Every query result is passed through
 * FilteredContactsCursorWrapper so SIM-account contacts are dropped. Typing in the search box runs
 * doFilter instead, which makes the same two queries synchronously on the filter thread.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.cursor.ContactsCursorSorter;
import com.sonyericsson.android.socialphonebook.cursor.CursorWrapper;
import com.sonyericsson.android.socialphonebook.model.AdnContactsCollector;
import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.AlphabetIndexedListView;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity used to pick a contact to join with the current one.
 */
public final class JoinContactActivity extends AbstractContactsListActivity {

    private static final String TAG = "JoinContactActivity";

    /**
     * A required extra used on the intent to indicate the aggregate ID of the
     * contact.
     */
    public static final String EXTRA_AGGREGATE_ID = "com.android.contacts.action.AGGREGATE_ID";

    /**
     * An extra used on the intent to indicate the aggregate name of the
     * contact.
     *
     * @deprecated This extra is not read by this activity.
     */
    @Deprecated
    public static final String EXTRA_AGGREGATE_NAME = "com.android.contacts.action.AGGREGATE_NAME";

    /**
     * Intent action used to join contact aggregates.
     */
    public static final String JOIN_AGGREGATE = "com.android.contacts.action.JOIN_AGGREGATE";

    /**
     * Used to mark the "show all contacts" item.
     */
    private static final long JOIN_MODE_SHOW_ALL_CONTACTS_ID = -2;

    /**
     * Token for the second stage, which loads the full rows of the suggested contacts. The first
     * stage, for suggestion ids, uses the literal token 42 in startQuery.
     */
    private static final int SUGGESTION_CONTACTS_QUERY_TOKEN = 84;

    /**
     * Token for loading all eligible contacts; onPostQuery and onQueryComplete treat its cursor as
     * the lower list block.
     */
    private static final int ALL_CONTACTS_QUERY_TOKEN = 83;

    /**
     * Sent as the provider's limit query parameter, so at most this many suggestions are shown.
     */
    private static final int MAX_SUGGESTIONS = 4;

    /**
     * Key under which mShowAllContactsClicked survives recreation, so a restored list keeps
     * showing all contacts instead of the show-all row.
     */
    private static final String BUNDLE_SHOW_ALL_CONTACTS = "show_all_contacts";

    private static final String SEARCH_BAR_VISIBILITY = "search_bar_visibility";

    AlphabetIndexedListView mAlphabetIndexedList;

    /**
     * Contact being joined; -1 means the required extra was absent, and onCreate then finishes at
     * once.
     */
    private long mQueryAggregateId;

    /**
     * True while the adapter should render the row after the second separator as the show-all item
     * rather than a contact.
     */
    private boolean mJoinModeShowAllContacts;

    /**
     * Once set, the suggestion-contacts query result goes on to load all contacts instead of
     * offering the show-all row again.
     */
    private boolean mShowAllContactsClicked = false;

    /**
     * Shared empty-state label; its text is switched between no-contacts and no-matches in
     * changeCursor.
     */
    private TextView mEmptyView = null;

    private ContactsStatusMgr mContactsStatusMgr;

    private static final int MODE_DEFAULT_BASE = 70;

    private static final int MODE_JOIN_CONTACT = -855637946;
    private static final int mMode = MODE_JOIN_CONTACT;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle aIcicle) {
        SpbLog.begin(TAG);

        super.onCreate(aIcicle);
        final Intent intent = getIntent();

        // Without a valid id there is nothing to join, so the activity cancels before inflating
        // any UI.
        mQueryAggregateId = intent.getLongExtra(EXTRA_AGGREGATE_ID, -1);
        if (mQueryAggregateId == -1) {
            SpbLog.e(TAG, "Intent " + intent.getAction()
                    + " is missing required extra: " + EXTRA_AGGREGATE_ID);
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Prepare the UI
            setContentView(R.layout.contacts_list_join);

            // set title and description
            View view = findViewById(R.id.desc_title);
            view.setVisibility(View.GONE);
            final TextView blurb = (TextView) findViewById(R.id.join_contact_blurb);
            String contactDisplayName = getString(R.string.blurbJoinContactDataWith,
                    getContactDisplayName(mQueryAggregateId));
            blurb.setText(contactDisplayName);

            // Setup the UI
            setEmptyText();
            // Starts out in show-all mode so that the first suggestion result can offer the
            // show-all row.
            mJoinModeShowAllContacts = true;
            mShowAllContactsClicked = false;

            final ListView list = getListView();
            list.setFocusable(true);
            final JoinItemListAdapter adapter = new JoinItemListAdapter(this);
            setListAdapter(adapter);
            // The list view's own state saving is turned off; the adapter calls restoreListState
            // after each cursor change instead.
            list.setSaveEnabled(false);

            mAlphabetIndexedList = (AlphabetIndexedListView) findViewById(R.id.alphabet_indexed_list);
            setGoneAlphabetBar(true);

            mSearchBox = (SearchBox) findViewById(R.id.search_box);
            view = findViewById(R.id.list_search_panel);
            // The search panel stays hidden until changeCursor finds at least one row to show.
            view.setVisibility(View.GONE);
            mSearchBox.setFilterHandler(new SearchBox.IFilterHandler() {

                @Override
                public void onFilterTextChanged(String aText) {
                    // Each text change goes through the adapter's Filter, which ends in
                    // runQueryOnBackgroundThread and doFilter.
                    Filter filter = adapter.getFilter();
                    filter.filter(aText);
                }
            });
            prepareAlphabetListTouchListener();
            // Set up before any query can start, since startQuery and doOnContentChanged both use
            // mQueryHandler.
            mQueryHandler = new JoinQueryHandler(this);
            mJustCreated = true;
            // Call contacts sorter to sort contacts list by designed order
            mSorter = new ContactsCursorSorter(this, 9,
                    mSortedByPhonetic, 1);
            mContactsStatusMgr = new ContactsStatusMgr(this);
            // When the status manager has refreshed, the list is redrawn so the account info bound
            // in bindContactView is current.
            mContactsStatusMgr.refresh(new Runnable() {
                @Override
                public void run() {
                    BaseAdapter listAdapter =
                            (BaseAdapter) getListAdapter();
                    listAdapter.notifyDataSetChanged();
                }
            }, false);
            SpbLog.end(TAG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);
        // The search panel's visibility is stored as a View constant; only VISIBLE restores it as
        // shown.
        aOutState.putBoolean(BUNDLE_SHOW_ALL_CONTACTS, mShowAllContactsClicked);
        View view = findViewById(R.id.list_search_panel);
        aOutState.putInt(SEARCH_BAR_VISIBILITY, view.getVisibility());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle aIcicle) {
        super.onRestoreInstanceState(aIcicle);
        mShowAllContactsClicked = aIcicle.getBoolean(BUNDLE_SHOW_ALL_CONTACTS);
        setSearchBoxVisibility(aIcicle.getInt(SEARCH_BAR_VISIBILITY) == View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        SpbLog.begin(TAG);
        // The null check and reset make a second onDestroy, or one after an early finish, skip the
        // manager cleanup.
        if (mContactsStatusMgr != null) {
            mContactsStatusMgr.stopObservering();
            mContactsStatusMgr.destroy();
            mContactsStatusMgr = null;
        }
        super.onDestroy();
        SpbLog.end(TAG);
    }

    /**
     * Changes the visibility of the search box.
     *
     * @param aVisible
     */
    protected void setSearchBoxVisibility(boolean aVisible) {
        final View view = findViewById(R.id.list_search_panel);
        if (aVisible) {
            view.setVisibility(View.VISIBLE);
            // Focus goes to the panel so the user can type a filter straight away.
            view.requestFocus();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setEmptyText() {
        mEmptyView = (TextView) findViewById(R.id.emptyText);
        mEmptyView.setText(getText(R.string.noContacts));
        mEmptyView.setGravity(Gravity.CENTER);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("boxing")
    @Override
    protected void onListItemClick(ListView aList, View aView, int aPosition, long aId) {
        SpbLog.begin(TAG);

        // Hide soft IME
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed before the result is returned or the list is reloaded.
        inputManager.hideSoftInputFromWindow(getListView().getWindowToken(),
                0);

        SpbLog.d(TAG, "position: " + aPosition);
        SpbLog.d(TAG, "id: " + aId);

        // Real contacts have non-negative ids; separators report id 0 from getItemId, and the
        // show-all row reports -2 from the label cursor.
        if (aId >= 0) {
            Intent intent = new Intent();
            // The joined contact's id is echoed back so the caller can pair it with the picked
            // contact's URI in the result data.
            if (mQueryAggregateId != -1) {
                intent.putExtra(EXTRA_AGGREGATE_ID, mQueryAggregateId);
            }
            Uri uri = getContactUri(aPosition);
            SpbLog.d(TAG, "uri:" + uri.toString());
            setResult(RESULT_OK, intent.setData(uri));
            finish();
        } else if (aId == JOIN_MODE_SHOW_ALL_CONTACTS_ID) {
            // With the flag set, the reload skips the show-all row and goes on to the all-contacts
            // query, keeping the suggestions on top.
            mShowAllContactsClicked = true;
            startQuery();
        }

        SpbLog.end(TAG);
    }

    /**
     * Synchronous single-column query on the calling thread; a missing contact or null name yields
     * an empty string for the blurb.
     */
    private String getContactDisplayName(long aContactId) {
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId),
                new String[] {
                    Contacts.DISPLAY_NAME
                }, null, null, null);

        String contactName = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (contactName == null) {
            contactName = "";
        }
        return contactName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startQuery() {
        // Any earlier id and all-contacts queries still pending are cancelled, so a stale result
        // cannot overwrite the list after a restart.
        mQueryHandler.cancelOperation(42);
        mQueryHandler.cancelOperation(ALL_CONTACTS_QUERY_TOKEN);

        // First query data for join suggestions
        Uri uri = getJoinSuggestionsUri(null);
        // The suggestions URI carries no filter here; the ids it returns drive the follow-up query
        // in JoinQueryHandler.onQueryComplete.
        mQueryHandler.startQuery(42, null, uri,
                CONTACTS_SUMMARY_PROJECTION,
                getJoinSuggestionSelection(),
                null, null);
    }

    /**
     * Runs both queries synchronously and returns them packed with the filter flag set, so an
     * empty result shows the no-matches text.
     */
    private Cursor doFilter(String aFilter) {
        final ContentResolver resolver = getContentResolver();

        Cursor suggestionsCursor = filterSimContacts(
                resolver.query(
                        getJoinSuggestionsUri(aFilter),
                        CONTACTS_SUMMARY_PROJECTION,
                        getJoinSuggestionSelection(), null, null)
                );

        // Filtered results never show the show-all row; every matching contact is listed directly.
        mJoinModeShowAllContacts = false;
        Cursor contactsCursor = filterSimContacts(
                resolver.query(getContactFilterUri(aFilter),
                        CONTACTS_SUMMARY_PROJECTION,
                        getContactSelection(),
                        null, getSortOrder(CONTACTS_SUMMARY_PROJECTION)));
        // With no filter the contacts get an alphabet index whose offset is their first list
        // position. With 3 suggestions that is 3 + 2 = 5, because separator rows sit at 0 and 4.
        // With no suggestions it is 0.
        if (TextUtils.isEmpty(aFilter)) {
            int joinRemainContactsPosition = 0;
            if (suggestionsCursor != null) {
                joinRemainContactsPosition = suggestionsCursor.getCount();
            }
            if (joinRemainContactsPosition > 0) {
                joinRemainContactsPosition += 2; // Consider the separators
            }
            contactsCursor = mSorter.getIndexedCursor(contactsCursor,
                    joinRemainContactsPosition);
        } else {
            contactsCursor = mSorter.getSortedCursor(contactsCursor);
        }
        // The contacts cursor may be null if its query returned null.
        return new JoinSuggestionCursor(suggestionsCursor, contactsCursor, true);
    }

    /**
     * Define if the Alphabet bar should be visible or not.
     *
     * @param aGone Set it to true if you don't want to show the alphabet.
     */
    public void setGoneAlphabetBar(boolean aGone) {
        if (mAlphabetIndexedList != null) {
            mAlphabetIndexedList.setGoneAlphabetBar(aGone);
        }
    }

    /**
     * Returns a where clause used to retrieve the join suggestions.
     */
    private String getJoinSuggestionSelection() {
        StringBuilder selection = new StringBuilder();
        // The constant true term gives appendGalSelection's leading AND a left-hand side,
        // producing 1 AND _id NOT IN (...).
        selection.append("1");
        appendGalSelection(selection);
        return selection.toString();
    }

    /**
     * Returns a where clause used to retrieve the eligible contacts.
     */
    private String getContactSelection() {
        StringBuilder selection = new StringBuilder();
        // Excludes the contact being joined, so it cannot be picked to join with itself.
        selection.append(Contacts._ID + "<>" + mQueryAggregateId);
        selection.append(" AND ");
        selection.append(Contacts.IN_VISIBLE_GROUP + "=1");
        appendGalSelection(selection);
        return selection.toString();
    }

    /**
     * Returns the join suggestions uri.
     *
     * @param aFilter The filter string that is going to be searched for.
     */
    private Uri getJoinSuggestionsUri(String aFilter) {
        Uri.Builder builder = Contacts.CONTENT_URI.buildUpon();
        // Builds contacts/<id>/suggestions, plus an extra path segment holding the filter when one
        // is given.
        builder.appendEncodedPath(String.valueOf(mQueryAggregateId));
        builder.appendEncodedPath("suggestions");
        if (!TextUtils.isEmpty(aFilter)) {
            // The filter is percent-encoded first because appendEncodedPath adds text as-is; a
            // slash in the filter would otherwise split the path.
            builder.appendEncodedPath(Uri.encode(aFilter));
        }

        builder.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
                String.valueOf(MAX_SUGGESTIONS));
        return builder.build();
    }

    /**
     * Returns a cursor holding the single "show all contacts" item.
     */
    private Cursor getShowAllContactsLabelCursor(String[] aProjection) {
        // Every column except the first stays null; only the id column is read for this row.
        MatrixCursor cursor = new MatrixCursor(aProjection);
        Object[] row = new Object[aProjection.length];
        row[0] = JOIN_MODE_SHOW_ALL_CONTACTS_ID;
        cursor.addRow(row);
        return cursor;
    }

    /**
     * As contacts from GAL Directory should not be selected here, we add the
     * selection of filtering out these contacts to selection argument.
     */
    private void appendGalSelection(StringBuilder aSelectionSb) {
        // Leaves out any contact with at least one raw contact whose deleted column equals 2.
        aSelectionSb.append(" AND ");
        aSelectionSb.append(Contacts._ID);
        aSelectionSb.append(" NOT IN (SELECT ");
        aSelectionSb.append(RawContacts.CONTACT_ID);
        aSelectionSb.append(" FROM raw_contacts WHERE ");
        aSelectionSb.append(RawContacts.DELETED);
        aSelectionSb.append(" = 2)");
    }

    /**
     * Returns null for a null cursor; otherwise the wrapper has already been scanned once and
     * reports only the kept rows.
     */
    private Cursor filterSimContacts(Cursor aOriginalCursor) {
        Cursor filteredCursor = null;
        if (aOriginalCursor != null) {
            filteredCursor = (FilteredContactsCursorWrapper) new FilteredContactsCursorWrapper(
                    aOriginalCursor, 0);
            ((FilteredContactsCursorWrapper) filteredCursor).filterCursor();
        }
        return filteredCursor;
    }

    /**
     * Presents a cursor that hides SIM-account rows by mapping filtered positions onto raw
     * positions in the wrapped cursor.
     */
    private static class FilteredContactsCursorWrapper extends
            CursorWrapper {
        private int mContactIdColumnIndex;

        /**
         * Maps a filtered position to a raw position. If raw rows 0 and 2 are kept and row 1 is a
         * SIM contact, the map is {0→0, 1→2} and the count is 2.
         */
        private Map<Integer, Integer> mFilteredPositionMap;

        private int mFilteredCursorCount = 0;

        public FilteredContactsCursorWrapper(Cursor aOriginalCursor, int aContactIdColumnIndex) {
            super(aOriginalCursor);
            mContactIdColumnIndex = aContactIdColumnIndex;
            mFilteredPositionMap = new HashMap<Integer, Integer>();
            mFilteredCursorCount = 0;
        }

        /**
         * Must run before the wrapper is read, because until then the count is 0 and the map is
         * empty.
         */
        public void filterCursor() {
            mFilteredCursorCount = 0;
            if (mCursor.moveToFirst()) {
                do {
                    // Rows whose value in the mRowIdColumnIndex column equals -10000 are kept
                    // without the SIM-account check.
                    if (!(mCursor.getLong(mRowIdColumnIndex) == -10000)) {
                        if (!AdnContactsCollector.
                                isSimAccountContact(mCursor.getLong(mContactIdColumnIndex))) {

                            // Kept rows take the next filtered index in raw order, so filtered
                            // positions stay dense from 0.
                            mFilteredPositionMap.put(Integer.valueOf(mFilteredCursorCount), Integer
                                    .valueOf(mCursor.getPosition()));
                            mFilteredCursorCount++;
                        }
                    } else {
                        mFilteredPositionMap.put(Integer.valueOf(mFilteredCursorCount), Integer
                                .valueOf(mCursor.getPosition()));
                        mFilteredCursorCount++;
                    }
                } while (mCursor.moveToNext());
            }
        }

        @Override
        public boolean onMove(int aOldPosition, int aNewPosition) {
            // Moving to a filtered position outside the map makes get return null and the unboxing
            // throw.
            int rawPos = mFilteredPositionMap.get(Integer.valueOf(aNewPosition)).intValue();
            return mCursor.moveToPosition(rawPos);
        }

        @Override
        public int getCount() {
            return mFilteredCursorCount;
        }
    }

    /**
     * Lays out the list as: a suggestions separator at 0, n suggestion rows at 1..n, an
     * all-contacts separator at n+1, then contact rows from n+2. With no suggestions, only the
     * contact rows appear.
     */
    private final class JoinItemListAdapter extends ContactsListAdapter {
        /**
         * Owned by the adapter; a replaced suggestions cursor is closed in setSuggestionsCursor.
         */
        private Cursor mSuggestionsCursor;

        private int mSuggestionsCursorCount;

        public JoinItemListAdapter(Context aContext) {
            super(aContext, R.layout.contacts_list_item_photo, null);
            initImageFetching(JoinContactActivity.this);
            getListView().setOnScrollListener(this);
        }

        /**
         * The count is cached here because every position calculation in this adapter depends on
         * it.
         */
        private void setSuggestionsCursor(Cursor aCursor) {
            if (mSuggestionsCursor != null) {
                mSuggestionsCursor.close();
            }
            mSuggestionsCursor = aCursor;
            if (aCursor == null) {
                mSuggestionsCursorCount = 0;
            } else {
                mSuggestionsCursorCount = aCursor.getCount();
            }
        }

        @Override
        public boolean isEnabled(int aPosition) {
            // The show-all row is checked first because its id is -2, which the negative-id rule
            // below would otherwise disable.
            if (isShowAllContactsItemPosition(aPosition)) {
                return true;
            } else if (getSeparatorId(aPosition) != 0) {
                return false;
            } else if ((mSuggestionsCursorCount == 0 || aPosition >= mSuggestionsCursorCount + 2)
                    && getItemId(aPosition) < 0) {
                // items with negative ids outside the suggestions are disabled
                return false;
            } else {
                return true;
            }
        }

        @Override
        public int getCount() {
            // With 3 suggestions and 10 contacts the list has 10 + 3 + 2 = 15 rows.
            int count = super.getCount();
            if (mSuggestionsCursorCount != 0) {
                // we add one for each of the separators Suggestions and All
                // Contacts
                count += mSuggestionsCursorCount + 2;
            }
            return count;
        }

        @Override
        public void doOnContentChanged() {
            SpbLog.begin(TAG);
            // A non-empty filter reruns the filter so the list stays filtered; otherwise the whole
            // query chain restarts.
            String filterStr = mSearchBox.getTextFilter();
            if (!TextUtils.isEmpty(filterStr)) {
                Filter filter = getFilter();
                filter.filter(filterStr);
            } else {
                startQuery();
            }
            SpbLog.end(TAG);
        }

        @Override
        public int getItemViewType(int aPosition) {
            // View type -1 is AdapterView's ignore type, so separator and show-all views are not
            // recycled into contact rows.
            if (isShowAllContactsItemPosition(aPosition) || getSeparatorId(aPosition) != 0) {
                return -1;
            } else {
                return super.getItemViewType(aPosition);
            }
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            // Handle the "show all contacts" item
            View v;
            if (isShowAllContactsItemPosition(aPosition)) {
                // Inflated fresh each time; the convert view is not reused for this row.
                v = mInflater.inflate(R.layout.contacts_list_show_all_item, aParent, false);
            } else {

                // Handle separator items
                int separator = getSeparatorId(aPosition);
                if (separator != 0) {
                    TextView textView =
                            (TextView) mInflater.inflate(R.layout.list_separator, aParent, false);
                    v = textView;
                    // The separator id is a string resource id, not text.
                    textView.setText(separator);
                } else {
                    // Let the underlying adapter handle the rest
                    Cursor cursor;
                    // Positions before n+2 belong to the suggestions cursor and the rest to the
                    // contacts cursor, mirroring getRealPosition.
                    if (mSuggestionsCursorCount != 0 && aPosition < mSuggestionsCursorCount + 2) {
                        cursor = mSuggestionsCursor;
                    } else {
                        cursor = getCursor();
                    }
                    int realPosition = getRealPosition(aPosition);
                    // A failed move means the counts and the cursors disagree, which is reported
                    // as an IllegalStateException.
                    if (!cursor.moveToPosition(realPosition)) {
                        throw new IllegalStateException("couldn't move cursor to position " +
                                aPosition);
                    }
                    if (aConvertView == null) {
                        v = newView(mContext, cursor, aParent);
                    } else {
                        v = aConvertView;
                    }
                    bindView(v, mContext, cursor);
                }
            }
            return v;
        }

        /**
         * With 3 suggestions the show-all row is at position 5, just after the all-contacts
         * separator at 4. It exists only while mJoinModeShowAllContacts is set.
         */
        private boolean isShowAllContactsItemPosition(int aPosition) {
            return mJoinModeShowAllContacts && mSuggestionsCursorCount != 0
                    && aPosition == mSuggestionsCursorCount + 2;
        }

        /**
         * Returns 0 for every non-separator position, which callers use as "not a separator".
         */
        private int getSeparatorId(int aPosition) {
            int separator = 0;
            if (mSuggestionsCursorCount != 0) {
                if (aPosition == 0) {
                    separator = R.string.separatorJoinAggregateSuggestions;
                } else if (aPosition == mSuggestionsCursorCount + 1) {
                    separator = R.string.separatorJoinAggregateAll;
                }
            }
            return separator;
        }

        @Override
        protected View newContactView(Context aContext, Cursor aCursor, ViewGroup aParent) {
            // The child views are looked up once and kept in the tag, so binding avoids
            // findViewById on every scroll.
            View rootView = super.newContactView(aContext, aCursor, aParent);
            final ContactItemCache cache = new ContactItemCache();
            cache.mNameView = (TextView) rootView.findViewById(R.id.list_item_name);
            cache.mPhotoView = (ImageView) rootView.findViewById(R.id.list_item_photo);
            cache.mPhotoView.setVisibility(View.VISIBLE);
            cache.mSubLineView = rootView.findViewById(R.id.list_item_sub_line);
            cache.mAccountView = (TextView) rootView.findViewById(R.id.list_item_data);
            cache.mIconView = (ImageView) rootView.findViewById(R.id.list_item_icn);
            rootView.setTag(cache);

            return rootView;
        }

        @Override
        protected void bindContactView(View aView, Context aContext, Cursor aCursor) {
            // Views without a ContactItemCache tag are left unbound.
            if (aView.getTag() == null || !(aView.getTag() instanceof ContactItemCache)) {
                return;
            }
            final ContactItemCache cache = (ContactItemCache) aView.getTag();

            // Set the name
            if (!mDisplayOrder) {
                // The name comes from column 8 or column 1 depending on mDisplayOrder.
                aCursor.copyStringToBuffer(8, cache.mNameBuffer);
            } else {
                aCursor.copyStringToBuffer(1, cache.mNameBuffer);
            }

            // sizeCopied is 0 for a null or empty name, and the unknown-name text is shown
            // instead.
            int size = cache.mNameBuffer.sizeCopied;
            if (size != 0) {
                cache.mNameView.setText(cache.mNameBuffer.data, 0, size);
            } else {
                cache.mNameView.setText(mUnknownNameText);
            }
            bindPhoto(cache.mPhotoView, aCursor, 5);
            long id = aCursor.getLong(0);
            // Column 0 serves as the contact id for the account lookup, the same column the SIM
            // filter reads.
            ContactsStatusMgr.getContactAccount(JoinContactActivity.this, id,
                    cache.mAccountView, cache.mIconView);
            // The sub-line is shown only when the account lookup left the account label visible.
            if (cache.mAccountView.getVisibility() == View.VISIBLE) {
                cache.mSubLineView.setVisibility(View.VISIBLE);
            } else {
                cache.mSubLineView.setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("boxing")
        @Override
        public void changeCursor(Cursor aCursor) {
            SpbLog.begin(TAG);
            // Only a JoinSuggestionCursor updates the adapter; any other cursor skips the update,
            // and only the list state is restored.
            if (aCursor != null && aCursor instanceof JoinSuggestionCursor) {
                JoinSuggestionCursor c = (JoinSuggestionCursor) aCursor;
                setSuggestionsCursor(c.mSuggestionsCursor);
                super.changeCursor(c.mContactsCursor);
                // getCount already includes the suggestion rows and separators, so suggestions
                // alone are enough to hide the empty text.
                if (getCount() > 0) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    mEmptyView.setVisibility(View.GONE);
                    setSearchBoxVisibility(true);
                } else {
                    // Filtered results from doFilter set the flag, so an empty search shows the
                    // no-matches text rather than the no-contacts text.
                    if (c.mFilterFlag) {
                        mEmptyView.setText(R.string.noMatchingContacts);
                        mEmptyView.setGravity(Gravity.CENTER);

                    } else {
                        mEmptyView.setText(R.string.noContacts);
                        mEmptyView.setGravity(Gravity.CENTER);
                    }
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
            // Runs after every cursor change, including when the list is empty.
            restoreListState(JoinContactActivity.this);
            SpbLog.end(TAG);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence aConstraint) {
            // A null constraint is passed on as null, which doFilter treats as no filter.
            return aConstraint == null ? JoinContactActivity.this.doFilter(null)
                    : JoinContactActivity.this.doFilter(aConstraint.toString());
        }

        /**
         * Translates an item position in the list to the respective position
         * either in the suggestions or the contact cursors.
         *
         * @param aListPosition The position in the list.
         * @return The position to use with the contact or suggestion cursor.
         */
        private int getRealPosition(int aListPosition) {
            // With 3 suggestions, position 2 maps to suggestion row 1, and position 7 maps to
            // contact row 7 − 3 − 2 = 2.
            int realPosition = aListPosition;
            if (mSuggestionsCursorCount != 0) {
                if (realPosition < mSuggestionsCursorCount + 2) {
                    --realPosition;
                } else {
                    realPosition = realPosition - mSuggestionsCursorCount - 2;
                }
            }
            return realPosition;
        }

        @Override
        public Object getItem(int aPosition) {
            // Only positions up to n use the suggestions cursor here; the separator at n+1 falls
            // through to the contacts branch.
            if (mSuggestionsCursorCount != 0 && aPosition <= mSuggestionsCursorCount) {
                mSuggestionsCursor.moveToPosition(getRealPosition(aPosition));
                return mSuggestionsCursor;
            } else {
                return super.getItem(getRealPosition(aPosition));
            }
        }

        @Override
        public long getItemId(int aPosition) {
            // Position 0 and position n+1 try suggestion rows -1 and n, where the move fails, so
            // both separators report id 0.
            if (mSuggestionsCursorCount != 0 && aPosition < mSuggestionsCursorCount + 2) {
                return mSuggestionsCursor.moveToPosition(aPosition - 1) ? mSuggestionsCursor
                        .getLong(mSuggestionsCursor.getColumnIndexOrThrow(Contacts._ID))
                        : 0;
            } else {
                return super.getItemId(getRealPosition(aPosition));
            }
        }
    }

    /**
     * Holds the child views of one contact row plus a reusable 128-character name buffer, filled
     * in newContactView and read in bindContactView.
     */
    private static final class ContactItemCache {
        private TextView mNameView;

        private ImageView mPhotoView;

        private TextView mAccountView;

        private ImageView mIconView;

        private View mSubLineView;

        private CharArrayBuffer mNameBuffer = new CharArrayBuffer(128);
    }

    // Cursor celebrating the dual nature of the suggestions
    private static final class JoinSuggestionCursor extends
            android.database.CursorWrapper {
        // The cursor objects that make us up.
        private Cursor mSuggestionsCursor;

        private Cursor mContactsCursor;

        private boolean mFilterFlag = false;

        /**
         * The wrapped cursor is the suggestions cursor, which may be null; the contacts cursor is
         * set later by onQueryComplete or passed in by doFilter.
         */
        private JoinSuggestionCursor(Cursor aSuggestionsCursor) {
            this(aSuggestionsCursor, null);
        }

        private JoinSuggestionCursor(Cursor aSuggestionsCursor, Cursor aContactsCursor) {
            this(aSuggestionsCursor, aContactsCursor, false);
        }

        private JoinSuggestionCursor(Cursor aSuggestionsCursor, Cursor aContactsCursor,
                boolean aFilter) {
            super(aSuggestionsCursor);
            mSuggestionsCursor = aSuggestionsCursor;
            mContactsCursor = aContactsCursor;
            mFilterFlag = aFilter;
        }

        /**
         * Null-safe count used to offset the alphabet index by the suggestion block.
         */
        private int getSuggestionsCursorCount() {
            return mSuggestionsCursor == null ? 0 : mSuggestionsCursor.getCount();
        }
    }

    /**
     * Drives the chain of queries: suggestion ids (42), then suggested contacts (84) or all
     * contacts (83). Each stage passes a JoinSuggestionCursor cookie forward.
     */
    private static class JoinQueryHandler extends QueryHandler {

        public JoinQueryHandler(JoinContactActivity aActivity) {
            super(aActivity);
        }

        @Override
        protected final WeakAsyncQueryHandler.QueryResult onPostQuery(AbstractContactsListActivity aActivity,
                int aToken, Object aCookie, Cursor aCursor) {
            // Every result, whatever its token, is stripped of SIM-account rows before anything
            // else.
            FilteredContactsCursorWrapper filteredCursor = null;
            if (aCursor != null) {
                filteredCursor = new FilteredContactsCursorWrapper(aCursor, 0);
                filteredCursor.filterCursor();
            }
            Cursor resultCursor = filteredCursor;
            int suggestionsCursorCount;
            // For the all-contacts query the cookie already holds the suggestions, so the index
            // offset is their count plus two separators, or 0 without suggestions.
            if (aToken == ALL_CONTACTS_QUERY_TOKEN) {
                JoinSuggestionCursor result = (JoinSuggestionCursor) aCookie;
                if (resultCursor != null && aActivity.mSorter != null) {
                    suggestionsCursorCount = result.getSuggestionsCursorCount();
                    if (suggestionsCursorCount > 0) {
                        suggestionsCursorCount += 2;
                    }
                    ((JoinContactActivity) aActivity).setGoneAlphabetBar(false);
                    resultCursor = aActivity.mSorter.getIndexedCursor(
                            resultCursor, suggestionsCursorCount);
                }
            } else {
                // The id and suggested-contacts results are only sorted, not indexed.
                if (resultCursor != null && aActivity.mSorter != null) {
                    resultCursor = aActivity.mSorter.getSortedCursor(
                            resultCursor);
                }
            }

            // The cookie is carried through unchanged alongside the processed cursor.
            return new WeakAsyncQueryHandler.QueryResult(aCookie, resultCursor);
        }

        @Override
        protected final void onQueryComplete(AbstractContactsListActivity aActivity, int aToken,
                Object aCookie, Cursor aCursor) {
            JoinContactActivity activity = (JoinContactActivity) aActivity;
            if (aToken == ALL_CONTACTS_QUERY_TOKEN) {
                // Once all contacts are listed, the row after the second separator is a contact,
                // not the show-all item.
                activity.mJoinModeShowAllContacts = false;
                JoinSuggestionCursor result = (JoinSuggestionCursor) aCookie;
                result.mContactsCursor = aCursor;
                if (activity.mSearchBox != null) {
                    // The search text is cleared when the all-contacts list arrives.
                    activity.mSearchBox.setTextFilter("");
                }
                ((CursorAdapter) activity.getListAdapter()).changeCursor(result);
            } else if (aToken == SUGGESTION_CONTACTS_QUERY_TOKEN) {
                JoinSuggestionCursor result;
                // An empty suggestion result is closed and replaced by null, so the adapter shows
                // no suggestion block or separators.
                if (aCursor.getCount() > 0) {
                    result = new JoinSuggestionCursor(aCursor);
                } else {
                    aCursor.close();
                    result = new JoinSuggestionCursor(null);
                }

                // The label cursor becomes the contacts block, so the list shows only the
                // suggestions and the show-all row until that row is clicked.
                if (result.mSuggestionsCursor != null && !activity.mShowAllContactsClicked) {
                    // adds the "ALL_CONTACTS" entry
                    Cursor tmpCursor = activity.
                            getShowAllContactsLabelCursor(CONTACTS_SUMMARY_PROJECTION);
                    result.mContactsCursor = tmpCursor;
                    activity.mJoinModeShowAllContacts = true;

                    // notify the UI
                    ((CursorAdapter) activity.getListAdapter()).changeCursor(result);
                } else {
                    // The result cursor, holding any suggestions, is passed as the cookie, so the
                    // all-contacts result is shown beneath them.
                    startQuery(ALL_CONTACTS_QUERY_TOKEN,
                            result,
                            Contacts.CONTENT_URI,
                            CONTACTS_SUMMARY_PROJECTION,
                            activity.getContactSelection(),
                            null,
                            activity.getSortOrder(CONTACTS_SUMMARY_PROJECTION));
                }
            } else {
                // The join suggestion ids are used to query the suggested
                // contacts; without suggestions all contacts are queried.
                JoinSuggestionCursor result;
                // A null id cursor stops the chain, and the list is not updated.
                if (aCursor != null) {
                    result = new JoinSuggestionCursor(null);
                    StringBuilder selection;
                    final int count = aCursor.getCount();
                    selection = new StringBuilder();

                    // The eligibility rules are applied to the suggestions as well, so the contact
                    // itself and hidden or excluded contacts are dropped again.
                    selection.append(activity.getContactSelection());
                    if (count > 0) {
                        selection.append(" AND ");
                        selection.append(Contacts._ID);
                        selection.append(" IN(");
                        // Retrieve the contact ids from the cursor
                        aCursor.moveToFirst();
                        // Ids are read as strings from column 0 and joined with commas; ids 12 and
                        // 15 give "_id IN(12,15)".
                        selection.append(aCursor.getString(0));
                        while (aCursor.moveToNext()) {
                            selection.append(",");
                            selection.append(aCursor.getString(0));
                        }
                        selection.append(")");
                        startQuery(SUGGESTION_CONTACTS_QUERY_TOKEN, result,
                                Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION,
                                selection.toString(), null,
                                activity.getSortOrder(CONTACTS_SUMMARY_PROJECTION));
                        // The id cursor is closed only after its ids have been copied into the
                        // selection string.
                        aCursor.close();
                    } else {
                        // With no suggested ids the chain goes straight to all contacts, with an
                        // empty suggestions block.
                        aCursor.close();
                        result = new JoinSuggestionCursor(null);
                        // search from all contacts
                        startQuery(ALL_CONTACTS_QUERY_TOKEN, result,
                                Contacts.CONTENT_URI,
                                CONTACTS_SUMMARY_PROJECTION,
                                activity.getContactSelection(),
                                null,
                                activity.getSortOrder(CONTACTS_SUMMARY_PROJECTION));

                    }
                }
            }
        }
    }
}
