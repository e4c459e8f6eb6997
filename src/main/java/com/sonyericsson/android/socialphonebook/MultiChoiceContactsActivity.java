/*
 * Shows a contacts list in multiple-choice mode with an 'All' button that marks or unmarks every
 * row and a 'Done' button whose label and action come from subclasses. The adapter's changeCursor
 * ties it together: each new cursor clears every check, reapplies the checked positions and scroll
 * position kept by onRestoreInstanceState, and refreshes both buttons. Button state is recomputed
 * after each list click, toggle and cursor change, from checked rows with a positive item id
 * compared against the indexer's entry count. Subclasses can read the selection as ids or lookup
 * URIs through getCheckedIds and getCheckedUris.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.cursor.ContactsCursorSorter;
import com.sonyericsson.android.socialphonebook.cursor.Indexer;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.widget.ChecklistItem;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Abstract class which is base for the activities with a list of contacts having
 * check box to allow selecting multiple contacts.
 */
public abstract class MultiChoiceContactsActivity extends AbstractContactsListActivity
        implements android.view.View.OnClickListener {

    /**
     * Stored the first visible item position while the orientation of the screen switched.
     */
    private static final String FIRST_VISIBLE_ITEM_KEY = "firstVisibleItem";

    /**
     * Stored the checked(selected) items while the orientation of the screen switched.
     */
    private static final String CHECKED_ITEMS_STATE = "checkedState";

    private static final String TAG = "MultiChoiceContactsActivity";

    private Button mAllButton;
    private Button mDoneButton;

    /**
     * Current mode identify which label of the 'All' button, Mark All or Unmark All.
     */
    protected boolean mIsAllUncheckMode = false;
    /**
     * Checked positions read back by onRestoreInstanceState, waiting for the next changeCursor to
     * apply them; null when nothing is pending.
     */
    private int[] mCheckedItemsArray;
    /**
     * First visible position saved across recreation, applied by restoreMultiChoiceList; -1 means
     * nothing is pending.
     */
    private int mSelectedItemPosition = -1;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        SpbLog.begin(TAG);
        super.onCreate(aSavedInstanceState);
        // The layout must be set before getAdapter(), because the adapter's constructor calls
        // getListView() to register itself as scroll listener.
        setContentView(R.layout.multi_choice_contacts);

        ContactsListAdapter adapter = getAdapter();
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mAllButton = (Button)findViewById(R.id.mlt_contcts_all_btn);
        mDoneButton = (Button)findViewById(R.id.mlt_contcts_done_btn);
        mAllButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mDoneButton.setText(getDoneBtnLabel());

        // Runs before any cursor is loaded, so getContactsCount() likely returns 0 and the 'All'
        // button starts disabled.
        updateButtonState();

        mQueryHandler = createQueryHandler();
        mJustCreated = true;
        mSorter = new ContactsCursorSorter(this, 9, mSortedByPhonetic, 1);

        SpbLog.end(TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle aIcicle) {
        SpbLog.begin(TAG);
        super.onSaveInstanceState(aIcicle);

        final int count = getListView().getCount();
        int[] items = new int[count];
        // Positions are packed to the front of the array, so only the first checkedCount entries
        // are saved. For example, with 4 rows and rows 1 and 3 checked, items becomes [1, 3, 0, 0]
        // and [1, 3] is stored.
        final int checkedCount = saveCheckedItems(count, items);

        aIcicle.putIntArray(CHECKED_ITEMS_STATE, Arrays.copyOf(items, checkedCount));
        aIcicle.putInt(FIRST_VISIBLE_ITEM_KEY, getListView().getFirstVisiblePosition());
        SpbLog.end(TAG);
    }

    /**
     * Retrieve the checked item position.
     * @param aCount Number of items
     * @param aItems checked items
     * @return number of checked items
     */
    private int saveCheckedItems(final int aCount, int[] aItems) {
        // The write index checkedCount never passes i, so an array of length aCount is always
        // large enough.
        int checkedCount = 0;
        for (int i = 0; i < aCount; i++) {
            if (getListView().isItemChecked(i)) {
                aItems[checkedCount] = i;
                checkedCount++;
            }
        }
        return checkedCount;
    }

    @Override
    protected void onRestoreInstanceState(Bundle aIcicle) {
        SpbLog.begin(TAG);
        // Values are only held here; the list may not have its rows yet, so they are applied later
        // in restoreMultiChoiceList when a cursor arrives.
        mCheckedItemsArray = aIcicle.getIntArray(CHECKED_ITEMS_STATE);
        mSelectedItemPosition = aIcicle.getInt(FIRST_VISIBLE_ITEM_KEY);
        SpbLog.end(TAG);
    }

    @Override
    public final void onClick(View aView) {
        SpbLog.begin(TAG);
        switch (aView.getId()) {
            case R.id.mlt_contcts_all_btn :
                toggleCheck();
                break;
            case R.id.mlt_contcts_done_btn :
                onDoneBtnClicked();
                break;
            default :
                // Only the two buttons register this listener in onCreate, so any other view id is
                // treated as a programming error.
                throw new IllegalArgumentException("clicked unexpected view");
        }
        SpbLog.end(TAG);
    }

    @Override
    protected final void onListItemClick(ListView aList, View aView, int aPosition, long aId) {
            SpbLog.method(TAG);
            // The ListView in CHOICE_MODE_MULTIPLE has already toggled the row's check by now;
            // only the buttons need refreshing.
            updateButtonState();
    }

    @Override
    protected void startQuery() {
        SpbLog.begin(TAG);

        // Drops any pending operation with the same token so results from an older query cannot
        // arrive after this one.
        mQueryHandler.cancelOperation(42);

        StringBuilder where = new StringBuilder();
        where.append("1");
        appendGalSelection(where);
        String select = where.toString();

        mQueryHandler.startQuery(42, null,
                ContactsContract.Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION,
                select, null, getSortOrder(CONTACTS_SUMMARY_PROJECTION));
        SpbLog.end(TAG);
    }

    /**
     * Helper to create base query handler.
     * @return query handler.
     */
    protected AbstractContactsListActivity.QueryHandler createQueryHandler() {
        return new AbstractContactsListActivity.QueryHandler(this);
    }

    /**
     * Update state of the buttons 'Done' and 'All'.
     */
    protected void updateButtonState() {
        int checkedCount = 0;
        SparseBooleanArray items = getListView().getCheckedItemPositions();
        if (items != null) {
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                final int key = items.keyAt(i);
                final long id = getListAdapter().getItemId(key);
                // Rows whose adapter id is not positive are not counted, so they never enable
                // 'Done' or complete the 'Mark All' total.
                if (items.get(key) && id > 0) {
                    checkedCount++;
                }
            }
        }
        SpbLog.d(TAG, "checked count:" + checkedCount);
        int contactsCount = getContactsCount();
        mAllButton.setEnabled(contactsCount > 0);
        mDoneButton.setEnabled(checkedCount > 0);

        // For example, with 5 contacts indexed and 5 checked rows with positive ids, the button
        // switches to 'Unmark All'; with 4 checked, or with no contacts at all, it shows 'Mark
        // All'.
        if (contactsCount > 0 && checkedCount == contactsCount) {
             mIsAllUncheckMode = true;
             mAllButton.setText(R.string.spb_strings_gen_unmark_all_txt);
        } else {
             mIsAllUncheckMode = false;
             mAllButton.setText(R.string.spb_strings_gen_mark_all_txt);
        }
    }

    /**
     * Retrieves ArrayList of checked contacts ids.
     * @return ArrayList of  checked contacts ids or empty ArrayList;
     */
    protected final ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        SparseBooleanArray items = getListView().getCheckedItemPositions();
        if (items != null) {
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                 final int key = items.keyAt(i);
                 final long id = getListAdapter().getItemId(key);
                 if (items.get(key) && id > 0) {
                    ids.add(id);
                 }
            }
        }
        return ids;
    }

    /**
     * Retrieves ArrayList of checked contacts uris.
     * @return ArrayList of uris for checked contacts or empty ArrayList;
     */
    protected final ArrayList<Uri> getCheckedUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        SparseBooleanArray items = getListView().getCheckedItemPositions();
        if (items != null) {
            SpbLog.d(TAG, "getCheckedUris count:" + items.size());
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                 final int key = items.keyAt(i);
                 // The adapter's item at a position is its cursor moved to that row; column 0 is
                 // used as the contact id and column 6 as the lookup key for
                 // ContactsContract.Contacts.getLookupUri.
                 Cursor c = (Cursor) getListAdapter().getItem(key);
                 if (c != null && items.get(key)) {
                     final long id = c.getLong(0);
                     if (id > 0) {
                         final String lookupKey =
                                 c.getString(6);
                         uris.add(ContactsContract.Contacts.getLookupUri(id, lookupKey));
                     }
                 }
            }
        }
        return uris;
    }

    /**
     * Gets number of items checked in the list.
     * @return number of items
     */
    protected int getCheckedCount() {
        // Unlike getCheckedIds and updateButtonState, this counts every checked position,
        // including rows whose item id is not positive.
        int checkedCount = 0;
        final int count = getListView().getCount();
        for (int i = 0; i < count; i++) {
            if (getListView().isItemChecked(i)) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * Retrieves count of contacts displayed in the list.
     * @return count of contacts or 0
     */
    protected int getContactsCount() {
        Indexer indexer = ((ContactsListAdapter)getListAdapter()).getIndexer();
        // Returns 0 until the adapter has an indexer, which keeps the 'All' button disabled.
        return indexer == null ? 0 : indexer.getEntryCount();
    }

    private void appendGalSelection(StringBuilder aWhere) {
        // Excludes contacts that have any raw contact whose DELETED column equals 2, using a
        // subquery on raw_contacts.
        aWhere.append(" AND ");
        aWhere.append(ContactsContract.Contacts._ID);
        aWhere.append(" NOT IN (SELECT " + ContactsContract.RawContacts.CONTACT_ID);
        aWhere.append(" FROM raw_contacts WHERE " + ContactsContract.RawContacts.DELETED);
        aWhere.append(" = 2)");
    }

    /**
     * Returns the label for the 'Done' button.
     * @return label for the 'Done' button.
     */
    protected abstract String getDoneBtnLabel();

    /**
     * Processes clicking of the 'Done' button.
     */
    protected abstract void onDoneBtnClicked();

    /**
     * Selects all items or deselects all items.
     */
    protected final void toggleCheck() {
        // The flag is set after allCheck(), so it keeps the toggled value even though allCheck()
        // ends in updateButtonState(), which recomputes the label and flag from the counts.
        if (mIsAllUncheckMode) {
            mAllButton.setText(R.string.spb_strings_gen_mark_all_txt);
            allCheck(false);
            mIsAllUncheckMode = false;
        } else {
            mAllButton.setText(R.string.spb_strings_gen_unmark_all_txt);
            allCheck(true);
            mIsAllUncheckMode = true;
        }
    }

    /**
     * Changes selection of all items.
     * @param aCheck true to check all items, false to uncheck them.
     */
    protected final void allCheck(boolean aCheck) {
        // Clearing first removes checks at positions beyond the current count that may be left in
        // the choice state from an earlier cursor.
        getListView().clearChoices();
        int count = getListView().getCount();
        for (int i = 0; i < count; i++) {
            getListView().setItemChecked(i, aCheck);
        }
        updateButtonState();
    }

    /**
     * Returns the adapter.
     * @return the adapter.
     */
    protected ContactsListAdapter getAdapter() {
        return new ChoiceContactListAdatpter(this);
    }

    protected class ChoiceContactListAdatpter extends ContactsListAdapter {

        public ChoiceContactListAdatpter(Context aContext) {
            // Starts with a null cursor; rows arrive later through changeCursor.
            super(aContext, R.layout.checklist_item, null);
            initImageFetching(MultiChoiceContactsActivity.this);
            MultiChoiceContactsActivity.this.getListView().setOnScrollListener(this);
        }

        @Override
        public void changeCursor(final Cursor aCursor) {
            SpbLog.begin(TAG);
            super.changeCursor(aCursor);
            // Every new cursor starts with nothing checked, because old positions may point at
            // different contacts in the new data.
            allCheck(false);
            restoreListState(MultiChoiceContactsActivity.this);
            updateButtonState();

            View emptyText = findViewById(R.id.emptyText);
            if (getCount() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }

            // Runs after the unchecking above so the saved checks survive it.
            restoreMultiChoiceList();
            SpbLog.end(TAG);
        }

        /**
         * Restore state of the multichoice list.
         */
        private void restoreMultiChoiceList() {
            if (mCheckedItemsArray != null) {
                for (int i : mCheckedItemsArray) {
                    MultiChoiceContactsActivity.this.getListView().setItemChecked(i, true);
                }
                updateButtonState();
                // Clearing the pending state means the saved checks and scroll position are
                // applied to the first cursor only, not to every later refresh.
                mCheckedItemsArray = null;
            }
            if (mSelectedItemPosition != -1) {
                MultiChoiceContactsActivity.this.getListView().setSelection(mSelectedItemPosition);
                mSelectedItemPosition = -1;
            }
        }

        @Override
        public void doOnContentChanged() {
            // do nothing at the multi choice activity
        }

        @Override
        protected View newContactView(final Context aContext,
                final Cursor aCursor, final ViewGroup aParent) {
            // Child views are looked up once here and kept in the row's tag, so bindContactView
            // can reach them without findViewById on every bind.
            super.newContactView(aContext, aCursor, aParent);
            ChecklistItem checklistItem = ChecklistItem.create(mContext,
                    mInflater, R.layout.checklist_double_item, aParent);
            CheckedTextView checkBox = (CheckedTextView) checklistItem
                    .findViewById(R.id.checklist_check);
            checklistItem.setCheckable(checkBox);

            ContactNameCache cache = new ContactNameCache();
            cache.mNameView = (TextView) checklistItem
                    .findViewById(R.id.checklist_text);
            cache.mPhotoView = (ImageView) checklistItem
                    .findViewById(R.id.checklist_image);
            cache.mSubLineView = checklistItem
                    .findViewById(R.id.list_item_sub_line);
            cache.mDataView = (TextView) checklistItem
                    .findViewById(R.id.list_item_data);
            cache.mIconView = (ImageView) checklistItem
                    .findViewById(R.id.list_item_icn);
            checklistItem.setTag(cache);
            return checklistItem;
        }

        @Override
        protected void bindContactView(final View aView, final Context aContext,
                final Cursor aCursor) {

            ContactNameCache cache = (ContactNameCache) aView.getTag();

            final int tmpSize = 128;
            // A new buffer is made for each bind and handed to the cache, so the row's text always
            // refers to its own buffer.
            CharArrayBuffer buffer = new CharArrayBuffer(tmpSize);
            // mDisplayOrder picks which cursor column supplies the name: column 8 when false,
            // column 1 when true.
            if (!mDisplayOrder) {
                aCursor.copyStringToBuffer(8, buffer);
            } else {
                aCursor.copyStringToBuffer(1, buffer);
            }

            int size = buffer.sizeCopied;
            // Zero copied characters, as for a null or empty name, shows mUnknownNameText instead
            // of a blank row.
            if (size != 0) {
                cache.mNameBuffer = buffer;
                cache.mNameView.setText(cache.mNameBuffer.data, 0, size);
            } else {
                cache.mNameView.setText(mUnknownNameText);
            }

            long id = aCursor.getLong(0);
            // The photo comes from cursor column 5, keyed by the contact id from column 0.
            bindPhoto(cache.mPhotoView, aCursor, 5, id);
        }
    }

    /**
     * A list row cache of contact information.
     */
    protected static final class ContactNameCache {
        /**
         * Contact name text.
         */
        protected TextView mNameView;
        /**
         * Contact photo.
         */
        protected ImageView mPhotoView;
        /**
         * View for the sub line.
         */
        protected View mSubLineView;
        /**
         * TextView for the data.
         */
        protected TextView mDataView;
        /**
         * Icon of the source and data.
         */
        protected ImageView mIconView;
        /**
         * Temp buffer for the name.
         */
        protected CharArrayBuffer mNameBuffer = new CharArrayBuffer(128);

    }
}
