/*
 * Base activity for the contact list screens. It keeps the list adapter's cursor in step with the
 * activity lifecycle, drives the search box filter and the soft keyboard, and starts call, SMS and
 * delete actions for one contact. Subclasses supply startQuery(). onResume runs it on the first
 * resume unless filter text is present, and onRestart reruns it, or only refreshes the adapter
 * when a filter is active. Async results pass through the nested QueryHandler, which runs them
 * through the optional mSorter before onQueryComplete hands the cursor to the adapter. Deleting
 * runs from doContactDelete, which picks a confirmation dialog, to that dialog's OK button, and
 * then to deleteContact.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.cursor.CursorSorter;
import com.sonyericsson.android.socialphonebook.model.AccountType;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.DeleteContactHelper;
import com.sonyericsson.android.socialphonebook.ui.ContactsPreferences;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.AlphabetIndexedListView;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;

import java.util.ArrayList;

/**
 * Abstract because startQuery() has no body here. The list adapter is cast to ContactsListAdapter
 * or CursorAdapter throughout, so subclasses must install an adapter of that kind before
 * onStart/onResume run. It listens to the alphabet index view so that touching it can hide the
 * keyboard.
 */
abstract class AbstractContactsListActivity extends ListActivity implements
        AlphabetIndexedListView.OnAlphabetListTouchListener {
    /** Unknown list mode. */
    static final int MODE_UNKNOWN = 0;

    /** List mode: Pick from the saved contacts. */
    static final int MODE_MASK_PICKER = 0x80000000;


    /** Show the list without any presence information. */
    static final int MODE_MASK_NO_PRESENCE = 0x40000000;
    /** Show the list without any filter options. */
    static final int MODE_MASK_NO_FILTER = 0x20000000;
    /** Show a button/other affordance to create a new contact. */
    static final int MODE_MASK_CREATE_NEW = 0x10000000;
    /** Show the photo for the contacts. */
    static final int MODE_MASK_SHOW_PHOTOS = 0x08000000;
    /** Show the list without any data */
    static final int MODE_MASK_NO_DATA = 0x04000000;
    /** Show a button to call the contact*/
    static final int MODE_MASK_SHOW_CALL_BUTTON = 0x02000000;
    /** Disable quickcontact. */
    static final int MODE_MASK_DISABLE_QUIKCCONTACT = 0x01000000;
    /** Show the number of contacts in the list. */
    static final int MODE_MASK_SHOW_NUMBER_OF_CONTACTS = 0x00800000;
    /** Enable check boxes */
    static final int MODE_MASK_MULTI_CHOICE = 0x00400000;

    /**
     * Raw SQL selection fragments over contact columns, meant to be combined into a query's
     * selection. The presence clause also drops rows whose presence is NULL, because in SQL NOT
     * (NULL=0) is not true.
     */
    static final String CLAUSE_ONLINE_CONTACTS = "NOT contact_presence=0";
    static final String CLAUSE_ONLY_PHONES = "has_phone_number=1";
    static final String CLAUSE_ONLY_VISIBLE = "in_visible_group=1";

    /** Input types for the search box */
    static final int INPUTTYPE_SEARCHBOX_AUTOCOMPLETE = 65537;
    static final int INPUTTYPE_SEARCHBOX_NOSUGGESTIONS = 524289;

    /**
     * Positive-button handler shared by the four delete-confirmation dialogs built in
     * onCreateDialog. Whichever dialog was shown, it deletes mSelectedContactUri.
     */
    private class DeleteClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface aDialog, final int aWhich) {
            // The button index is ignored. This listener is only ever attached as the positive
            // button, so any click here means the user confirmed.
            deleteContact();
        }
    }

    /** Columns of the contact summary query */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {

        Contacts._ID, // 0
        Contacts.DISPLAY_NAME_PRIMARY, // 1
        Contacts.STARRED, // 2
        Contacts.TIMES_CONTACTED, // 3
        Contacts.CONTACT_PRESENCE, // 4
        Contacts.PHOTO_ID, // 5
        Contacts.LOOKUP_KEY, // 6
        Contacts.HAS_PHONE_NUMBER, // 7
        Contacts.DISPLAY_NAME_ALTERNATIVE, // 8
        Contacts.SORT_KEY_PRIMARY, // 9
        Contacts.SORT_KEY_ALTERNATIVE, //10
    };

    /**
     * Each index must equal the position of its column in CONTACTS_SUMMARY_PROJECTION.
     * getContactUri, getContactSimpleUri and callOrSmsContact read adapter rows by these numbers,
     * so the adapter's cursor must use this projection's column order.
     */
    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;
    static final int SUMMARY_NAME_ALTERNATIVE_COLUMN_INDEX = 8;
    static final int SUMMARY_SORT_KEY_PRIMARY_COLUMN_INDEX = 9;
    static final int SUMMARY_SORT_KEY_ALTERNATIVE_COLUMN_INDEX = 10;


    /**
     * Columns for reading the phonetic parts of a contact's structured name. The indices below
     * follow this array's order.
     */
    static final String[] PHONETIC_NAME_PROJECTION = new String[] {
        StructuredName.CONTACT_ID, // 0
        StructuredName.PHONETIC_GIVEN_NAME, // 1
        StructuredName.PHONETIC_MIDDLE_NAME, // 2
        StructuredName.PHONETIC_FAMILY_NAME, // 3
    };
    static final int PHONETIC_NAME_CONTACT_ID_COLUMN_INDEX = 0;
    static final int PHONETIC_GIVEN_NAME_COLUMN_INDEX = 1;
    static final int PHONETIC_MIDDLE_NAME_COLUMN_INDEX = 2;
    static final int PHONETIC_FAMILY_NAME_COLUMN_INDEX = 3;

    /**
     * Keeps only structured-name data rows. It compares the contact-level display name with the
     * name row's own display name, so only the name row behind the shown name counts, and it
     * requires at least one phonetic part to be present.
     */
    static final String PHONETIC_NAME_SELECTION =
        Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'"
            + " AND " + Data.DISPLAY_NAME + "="
            + StructuredName.DISPLAY_NAME
            + " AND (" + StructuredName.PHONETIC_GIVEN_NAME + " IS NOT NULL"
            + " OR " + StructuredName.PHONETIC_MIDDLE_NAME + " IS NOT NULL"
            + " OR " + StructuredName.PHONETIC_FAMILY_NAME + " IS NOT NULL)";
    /**
     * Ordering by contact id first keeps all rows of one contact next to each other. Within a
     * contact, the rows are ordered by phonetic family, middle, then given name using locale-aware
     * collation.
     */
    static final String PHONETIC_NAME_ORDER =
        StructuredName.CONTACT_ID + " ASC"
            + ", " + StructuredName.PHONETIC_FAMILY_NAME + " COLLATE LOCALIZED ASC"
            + ", " + StructuredName.PHONETIC_MIDDLE_NAME + " COLLATE LOCALIZED ASC"
            + ", " + StructuredName.PHONETIC_GIVEN_NAME + " COLLATE LOCALIZED ASC";


    /**
     * Used both by getSortOrder and by the completion observer, which looks this column up by name
     * in the adapter's cursor.
     */
    static final String NAME_COLUMN = Contacts.DISPLAY_NAME_PRIMARY;

    /**
     * Used only by doContactDelete, to list the raw contacts behind one aggregate contact together
     * with their account type and data set.
     */
    private static final String[] RAW_CONTACTS_PROJECTION = new String[] {
        RawContacts._ID, // 0
        RawContacts.CONTACT_ID, // 1
        RawContacts.ACCOUNT_TYPE, // 2
        RawContacts.DATA_SET // 3
    };
    static final int RAW_CONTACTS_ID_COLUMN_INDEX = 0;
    static final int RAW_CONTACTS_CONTACT_ID_COLUMN_INDEX = 1;
    static final int RAW_CONTACTS_ACCOUNT_TYPE_COLUMN_INDEX = 2;
    static final int RAW_CONTACTS_DATA_SET_COLUMN_INDEX = 3;

    public static final int CHAR_ARRAY_BUFFER_SIEZ = 128;

    private static final String TAG = "AbstractContactsListActivity";

    /** Non-blocking query to the contacts provider */
    static final int QUERY_TOKEN = 42;

    /**
     * When non-null, every async query result is passed through mSorter.getIndexedCursor before it
     * reaches the adapter. When null, cursors are used as returned. It is cleared in onDestroy.
     */
    protected CursorSorter mSorter = null;

    /**
     * Created by subclasses. onStop cancels its last query, and onDestroy cancels QUERY_TOKEN and
     * drops every pending message and callback.
     */
    protected QueryHandler mQueryHandler;

    /**
     * While true, onResume runs the default query, reads the display order preference and focuses
     * the search box, and onRestart skips its reload. onResume always resets it to false, so those
     * steps run once each time it is set.
     */
    protected boolean mJustCreated;
    /** Set from the display order preference */
    public boolean mDisplayOrder;
    /**
     * Read from a boolean resource in onCreate.
     */
    protected boolean mSortedByPhonetic;

    /**
     * Contact chosen for deletion. doContactDelete reads its last path segment with
     * ContentUris.parseId, so it must end in the numeric contact id, as the URIs from
     * getContactUri and getContactSimpleUri do.
     */
    protected Uri mSelectedContactUri;

    /**
     * May be null for screens without a search box. Every use in this class checks it first.
     */
    protected SearchBox mSearchBox;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so completions are
     * only pushed while the activity is resumed.
     */
    private DataSetObserver mFilterDataSetObserver;

    private static final String FOCUS_KEY = "focused";
    private static final String LIST_STATE_KEY = "liststate";
    private static final String SELECTED_CONTACT_URI_KEY = "selectedContactUri";
    private static final String FILTER_TEXT_KEY = "filter";
    /**
     * List position held from onRestoreInstanceState until restoreListState applies it and clears
     * it.
     */
    private Parcelable mListState = null;
    /**
     * Whether the list had focus when state was saved. restoreListState uses it to request focus
     * again.
     */
    private boolean mListHasFocus;
    /**
     * True between onSaveInstanceState() and onRestoreInstanceState() or the next onResume().
     * While true, onKeyUp() returns false without calling super.
     */
    private boolean mSavedState = false;

    /**
     * Checked positions copied in onSaveInstanceState. restoreListState applies them once and then
     * sets this back to null.
     */
    private SparseBooleanArray mCheckedPositions;
    /**
     * Stays null when the layout has no alphabet index view; onResume checks it before use.
     */
    AlphabetIndexedListView mAlphabetList;

    // Listener notified when this activity creates a dialog
    public interface AbstractContactsListDialogListener {
        /**
         * Called from onCreateDialog with each dialog it builds and its id, before the dialog is
         * returned to the framework.
         */
        void onDialogCreated(Dialog aDialog, int aId);
    }

    /**
     * Static, so one listener is shared by every instance of every subclass. It is volatile so a
     * listener set on one thread is seen by the thread that creates dialogs.
     */
    private static volatile AbstractContactsListDialogListener mDialogListener = null;

    /**
     * Deletes the contact in mSelectedContactUri and shows the singular deleted message, using a
     * quantity of 1. The toast is inside the try block after the delete, so an SQLException skips
     * the toast and is only logged.
     */
    protected void deleteContact() {
        SpbLog.begin(TAG);
        try {
            final DeleteContactHelper delHelper = new DeleteContactHelper(this);
            delHelper.delete(mSelectedContactUri);

            Toast.makeText(this, this.getResources().getQuantityText(
                    R.plurals.spb_strings_delete_contact_deleted_txt, 1),
                    Toast.LENGTH_SHORT).show();
        } catch (final SQLException e) {
            SpbLog.e(TAG, e.toString(), e);
        }
        SpbLog.end(TAG);
    }

    /**
     * Navigation, back and menu keys keep their usual meaning. Any other key is taken as typing
     * into the filter, so focus moves to the visible search box before the framework handles the
     * key.
     */
    @Override
    public boolean onKeyDown(final int aKeyCode, final KeyEvent aEvent) {

        switch (aKeyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MENU:
                // Can use these keys without giving focus to search box
                // i.e. don't focus search box before handling event.
                break;

            default:
                // It's likely a key is being pressed for filtering contacts,
                // so give focus to searchbox if it is shown.
                focusSearchbox();
        }

        return super.onKeyDown(aKeyCode, aEvent);
    }

    @Override
    public boolean onKeyUp(final int aKeyCode, final KeyEvent aEvent) {
        SpbLog.begin(TAG);
        // When focus is elsewhere, such as on the search box, the key-up is also dispatched to the
        // list view so the list still receives it.
        if (!getListView().hasFocus()) {
            aEvent.dispatch(getListView(), null, null);
        }
        SpbLog.end(TAG);
        // Between onSaveInstanceState and the next restore or resume, the key-up is reported as
        // not handled and super is not called.
        return mSavedState ? false : super.onKeyUp(aKeyCode, aEvent);
    }

    @Override
    protected void onCreate(final Bundle aIcicle) {
        SpbLog.begin(TAG);
        super.onCreate(aIcicle);
        // Read once per creation from a resource, so the value can differ by device configuration.
        mSortedByPhonetic = getResources().getBoolean(
                R.bool.sorted_by_phonetic_name);
        /*
         * Pan instead of resizing when the input method appears.
         */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Each time the adapter data changes, and only while the input method is in fullscreen
        // mode with filter text and at least one row, up to 10 display names are shown as
        // completions. In every other case the completions are cleared by passing null.
        mFilterDataSetObserver = new DataSetObserver() {

            private final InputMethodManager mInputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            @Override
            public void onChanged() {
                if (mSearchBox != null) {
                    if (getListAdapter() != null) {
                        /*
                         * In fullscreen input mode, show the filtered names
                         * as completions
                         */
                        if (mInputMethodManager.isFullscreenMode()) {
                            final CharSequence lastConstraint = mSearchBox.getTextFilter();
                            final int count = getListAdapter().getCount();

                            if (lastConstraint != null
                                    && lastConstraint.length() > 0
                                    && count > 0) {

                                // Example: 25 matching rows give limit 10, so the array holds 10
                                // slots and the loop below stops once j reaches 10. 3 rows give
                                // limit 3.
                                final int limit = count > 10 ? 10 : count;
                                // Max 10 suggestions displayed
                                CompletionInfo[] list = new CompletionInfo[limit];

                                for (int i = 0, j = 0; i < count && j < limit; ++i) {
                                    final Cursor cursor =
                                            (Cursor) getListAdapter().getItem(i);
                                    // A null or empty row cursor stops the loop. Any slots not yet
                                    // filled stay null in the array that is passed on.
                                    if (cursor == null
                                            || cursor.getCount() == 0) {
                                        break;
                                    }
                                    try {
                                        // NAME_COLUMN is looked up by name, so a cursor without
                                        // that column makes getColumnIndex return -1. That leads
                                        // to one of the exceptions caught below.
                                        final String displayName =
                                            cursor.getString(cursor.getColumnIndex(
                                                NAME_COLUMN));
                                        // No need to report position, hence using 'i' for both...
                                        list[j++] =
                                            new CompletionInfo(i, i, displayName);
                                    } catch (IllegalArgumentException e) {
                                        SpbLog.e(TAG, "IllegalArgumentException was thrown");
                                        // Setting the array to null makes the displayCompletions
                                        // call below clear the completions, the same as the
                                        // branches with no filter text.
                                        list = null;    // Clear the list to reset the display
                                        break;
                                    } catch (CursorIndexOutOfBoundsException e) {
                                        SpbLog.e(TAG,
                                                "CursorIndexOutOfBoundsException was thrown");
                                        list = null;    // Clear the list to reset the display
                                        break;
                                    }
                                }
                                mInputMethodManager.displayCompletions(
                                        mSearchBox, list);
                                return;
                            }
                            // Reached when the filter text is empty or the adapter has no rows.
                            mInputMethodManager.displayCompletions(
                                    mSearchBox, null);
                        } else {
                            mInputMethodManager.displayCompletions(
                                    mSearchBox, null);
                        }
                    } else {
                        mInputMethodManager.displayCompletions(
                                mSearchBox, null);
                    }
                }
            }
        };
        SpbLog.end(TAG);
    }

    @Override
    protected void onResume() {

        SpbLog.begin(TAG);
        super.onResume();
        // Lets onKeyUp call super again after a state save.
        mSavedState = false;

        // After registering the observer, the adapter is allowed to follow cursor changes again.
        // If it missed an update while paused, a content change is replayed before photos are
        // refreshed.
        getListAdapter().registerDataSetObserver(mFilterDataSetObserver);

        ((ContactsListAdapter) getListAdapter()).setShouldQueryCursorChanges(true);

        /*
         * Notify the adapter about current cursor changes that were not
         * addressed due to the activity was not in focus
         */
        if (((ContactsListAdapter) getListAdapter()).isUpdateMissed()) {
            ((ContactsListAdapter) getListAdapter()).onContentChanged();
        }

        ((ContactsListAdapter) getListAdapter()).setUpForceRefreshPhotos();

        // Set to false when filter text is applied. The filter loads its own cursor, and the
        // default query's onQueryComplete would clear the filter text and replace that cursor.
        boolean runQuery = true;
        final Activity parent = getParent();
        // When hosted in a SocialPhonebookActivity, filter text handed over by the parent is taken
        // through getAndClearFilterText and put into the search box.
        if (mSearchBox != null) {
            // Set the mSearchBox with a filter if possible.
            if (parent != null && parent instanceof SocialPhonebookActivity) {
                // This is possibly a framed activity. See if we need to grab some filter text that
                // is being passed through.
                final String filterText =
                    ((SocialPhonebookActivity) parent).getAndClearFilterText();
                if (filterText != null) {
                    mSearchBox.setTextFilter(filterText);
                }
            }

            // Any non-empty filter text, whether it came from the parent or was restored from
            // saved state, is reapplied to the adapter's filter.
            final Filter filter = ((CursorAdapter) getListAdapter()).getFilter();
            final CharSequence mSearchFilter = mSearchBox.getTextFilter();
            if (!TextUtils.isEmpty(mSearchFilter)) {
                filter.filter(mSearchFilter);
                runQuery = false;
            }

            // Clear the search box when started from a new intent.
            final Intent intent;
            // A child activity reads the parent's intent, because the flag is set on the intent
            // that started the host.
            if (isChild()) {
                intent = parent.getIntent();
            } else {
                intent = getIntent();
            }
            // The flag is reset on the same intent, so the search box is cleared only once per new
            // intent and not on later resumes.
            if (intent.getBooleanExtra("from-new-intent", false)) {
                mSearchBox.setText(null);
                intent.putExtra("from-new-intent", false);
            }
        }

        // only restart default query if no filter is applied.
        if (mJustCreated && runQuery) {
            // Runs only when this is the first resume after mJustCreated was set and no filter
            // text was applied above.
            startQuery();
        }

        if (mJustCreated) {
            ContactsPreferences contactsPrefs = ContactsPreferences.getInstance(this);

            // True only when the stored display order preference equals 1.
            mDisplayOrder = contactsPrefs.getDisplayOrder() == 1;

            focusSearchbox();
        }
        mJustCreated = false;

        // The alphabet index box is hidden on every resume, not just the first.
        if (mAlphabetList != null) {
            mAlphabetList.setIndexBoxVisible(false);
        }

        SpbLog.end(TAG);
    }

    @Override
    protected void onStart() {
        // Re-enables following cursor changes as soon as the activity starts, ahead of onResume.
        super.onStart();

        ((ContactsListAdapter) getListAdapter()).setShouldQueryCursorChanges(true);
    }

    /**
     * Final so subclasses cannot skip the reload after the activity comes back from stopped.
     */
    @Override
    protected final void onRestart() {
        SpbLog.begin(TAG);
        super.onRestart();

        // Reload the data so that it is fresh
        if (!mJustCreated) {
            // No search box or empty filter: run the full default query. Otherwise the adapter's
            // content change reloads only the filtered data, so the filter text survives.
            if (mSearchBox == null || TextUtils.isEmpty(mSearchBox.getTextFilter())) {
                startQuery();
            } else {
                // If list is being filtered, just "re-load" filtered data
                ((ContactsListAdapter)getListAdapter()).setShouldQueryCursorChanges(true);
                ((ContactsListAdapter) getListAdapter()).onContentChanged();
            }
        }
        SpbLog.end(TAG);
    }

    @Override
    protected void onSaveInstanceState(final Bundle aIcicle) {
        SpbLog.begin(TAG);
        // Set before any saving so that onKeyUp stops calling super from here on.
        mSavedState = true;
        super.onSaveInstanceState(aIcicle);
        mListState = getListView().onSaveInstanceState();
        mListHasFocus = getListView().hasFocus();
        // List state and focus are always stored. The selected contact URI and filter text are
        // stored only when present.
        aIcicle.putParcelable(LIST_STATE_KEY, mListState);
        aIcicle.putBoolean(FOCUS_KEY, mListHasFocus);
        if (mSelectedContactUri != null) {
            aIcicle.putParcelable(SELECTED_CONTACT_URI_KEY, mSelectedContactUri);
        }
        if (mSearchBox != null) {
            aIcicle.putString(FILTER_TEXT_KEY, mSearchBox.getTextFilter());
        }
        SpbLog.end(TAG);

        // Going to another view, save selected items (check-boxes)
        final SparseBooleanArray array = getListView().getCheckedItemPositions();
        // Checked items are copied entry by entry into a separate array that restoreListState
        // applies later. When the list has no checked state, any earlier copy is kept.
        if (array != null) {
            mCheckedPositions = new SparseBooleanArray(array.size());
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                mCheckedPositions.put(key, array.get(key));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle aIcicle) {
        SpbLog.begin(TAG);
        // Clears the saved-state flag again, so onKeyUp calls super.
        mSavedState = false;
        super.onRestoreInstanceState(aIcicle);
        // These fields hold the values until restoreListState applies them. Restoring here does
        // not touch the list view.
        mListState = aIcicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = aIcicle.getBoolean(FOCUS_KEY);
        mSelectedContactUri = aIcicle.getParcelable(SELECTED_CONTACT_URI_KEY);
        // Filter text is restored only if the search box already exists at this point. onResume
        // then reapplies it through the adapter's filter.
        if (mSearchBox != null) {
            mSearchBox.setTextFilter(aIcicle.getString(FILTER_TEXT_KEY));
        }
        SpbLog.end(TAG);
    }

    @Override
    protected void onPause() {
        // The adapter stops following cursor changes while paused. onResume asks isUpdateMissed to
        // catch up.
        super.onPause();
        ((ContactsListAdapter) getListAdapter()).setShouldQueryCursorChanges(false);
        getListAdapter().unregisterDataSetObserver(mFilterDataSetObserver);
    }

    @Override
    protected void onStop() {
        SpbLog.begin(TAG);
        super.onStop();
        // Cancels a query still in flight, so its result cannot replace the cursor while the
        // activity is stopped.
        if (mQueryHandler != null) {
            mQueryHandler.cancelLastQuery();
        }
        ContactsListAdapter adapter = (ContactsListAdapter)getListAdapter();
        adapter.clearImageFetching();
        adapter.setShouldQueryCursorChanges(false);
        /*
         * Deactivate the cursor while the activity is stopped
         */
        Cursor c = adapter.getCursor();
        if (c != null) {
            c.deactivate();
        }
        SpbLog.end(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the async query, then drops every queued message and callback, so no
        // QueryHandler callback reaches this activity after destruction.
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.removeMessages(QUERY_TOKEN);
            mQueryHandler.removeCallbacksAndMessages(null);
        }
        ContactsListAdapter adapter = (ContactsListAdapter) getListAdapter();
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the old cursor, so passing null releases the
            // current one.
            adapter.changeCursor(null);
        }
        mSorter = null;
        mAlphabetList = null;
        mFilterDataSetObserver = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int hardKeyboardHidden = newConfig.hardKeyboardHidden;

        // Only the two defined states change focusability. Any other keyboard state leaves the
        // list as it is.
        if (hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // hardware keyboard hidden
            getListView().setFocusable(false);
        } else if (hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // hardware keyboard exposed
            getListView().setFocusable(true);
            // With a hardware keyboard out, typing goes straight to the visible search box.
            focusSearchbox();
        }
    }

    /**
     * Does nothing when there is no search box or it is not shown. Otherwise it makes the box
     * focusable and focused, and forces the soft keyboard open if the box is not yet the input
     * method's target.
     */
    private void focusSearchbox() {
        if (mSearchBox != null && mSearchBox.isShown()) {
            if (!mSearchBox.isFocusable()) {
                mSearchBox.setFocusable(true);
            }
            if (!mSearchBox.isFocused()) {
                mSearchBox.requestFocus();
            }
            if (!mSearchBox.isInputMethodTarget()) {
                final InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Null or empty filter text gives the plain contacts URI. Otherwise the text is encoded and
     * appended to the filter URI; for example "Ann Lee" is appended as "Ann%20Lee".
     */
    protected final Uri getContactFilterUri(final String aFilter) {
        return !TextUtils.isEmpty(aFilter)
                ? Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(aFilter))
                : Contacts.CONTENT_URI;
    }

    /**
     * Lookup uri of the contact at the given position
     */
    protected Uri getContactUri(final int aPosition) {
        // Only -1 (ListView.INVALID_POSITION) is rejected here. Any other position goes to the
        // adapter, whose returned cursor is positioned on that row.
        if (aPosition == -1) {
            throw new IllegalArgumentException("Position not in list bounds");
        }
        final Cursor cursor = (Cursor) getListAdapter().getItem(aPosition);
        long contactId = cursor.getLong(SUMMARY_ID_COLUMN_INDEX);
        String lookupKey = cursor.getString(SUMMARY_LOOKUP_KEY);
        // The lookup URI carries both the contact id and the lookup key.
        return Contacts.getLookupUri(contactId, lookupKey);
    }

    /**
     * Content uri of the contact at the given position
     */
    protected Uri getContactSimpleUri(final int aPosition) {
        // Same -1 check as getContactUri.
        if (aPosition == -1) {
            throw new IllegalArgumentException("Position not in list bounds");
        }
        final Cursor cursor = (Cursor) getListAdapter().getItem(aPosition);
        long contactId = cursor.getLong(SUMMARY_ID_COLUMN_INDEX);
        Uri uri = Contacts.CONTENT_URI;
        // Builds the contact content URI from the id alone; for example id 15 becomes
        // .../contacts/15.
        return Uri.withAppendedPath(uri, Long.toString(contactId));
    }

    /**
     * Trigger a call to the contact specified by cusor
     *
     * @param aCursor cursor to contact data
     */
    protected final boolean callContact(final Cursor aCursor) {
        // Call now: no SMS, no editing.
        return callOrSmsContact(aCursor, false, false);
    }

    /**
     * Trigger sending an sms to the contact specified by cusor
     *
     * @param aCursor cursor to contact data
     */
    protected final boolean smsContact(final Cursor aCursor) {
        // SMS: the number chosen below is handed to ContactsUtils.initiateSms.
        return callOrSmsContact(aCursor, true, false);
    }

    /**
     * Trigger editing of a phone number before dialing to the contact specified
     * by cursor
     *
     * @param aCursor cursor to contact data
     */
    protected final boolean editNumberBeforeCall(final Cursor aCursor) {
        // Opens the dialer with the number filled in instead of calling right away.
        return callOrSmsContact(aCursor, false, true);
    }

    /**
     * Trigger dialog to allow choosing which phone to call before calling or
     * sending an sms
     *
     * @param aCursor cursor to the contact
     * @param aSendSms whether to sms or call to contact
     */
    private boolean callOrSmsContact(final Cursor aCursor, final boolean aSendSms,
            final boolean aEdit) {
        // Returns true only when the contact has phone rows, whether an action started or the
        // disambiguation dialog opened. It returns false for a null cursor, no phone flag or no
        // phone rows, and signalError is called in the last two cases.
        if (aCursor != null) {
            // Just call if there is only one phone number
            int hasPhone = aCursor.getInt(SUMMARY_HAS_PHONE_COLUMN_INDEX);
            if (hasPhone == 0) {
                // signalError does nothing in this class.
                signalError();
            } else {
                String phoneToCall = null;

                final Cursor phonesCursor =
                        queryPhoneNumbers(aCursor.getLong(SUMMARY_ID_COLUMN_INDEX));
                if (phonesCursor != null && phonesCursor.getCount() != 0) {
                    // queryPhoneNumbers returns the cursor already on its first row, so a single
                    // number can be read without moving.
                    if (phonesCursor.getCount() == 1) {
                        phoneToCall = phonesCursor.getString(
                                phonesCursor.getColumnIndex(Phone.NUMBER));
                    } else {
                        // try to pick one super primary
                        phonesCursor.moveToPosition(-1);
                        while (phonesCursor.moveToNext()) {
                            int isSuperPrimary = phonesCursor
                                    .getInt(phonesCursor.getColumnIndex(Phone.IS_SUPER_PRIMARY));
                            if (isSuperPrimary != 0) {
                                phoneToCall =
                                        phonesCursor.getString(phonesCursor
                                                .getColumnIndex(Phone.NUMBER));
                                break;
                            }
                        }
                    }

                    // With several numbers and none super-primary, the dialog receives the open
                    // cursor. That is why it is closed only in the other branch.
                    if (phoneToCall == null) {
                        // show dialogue to pick which one to call
                        final PhoneDisambigDialog phoneDialog = new PhoneDisambigDialog(
                                this, phonesCursor, aSendSms, aEdit);
                        phoneDialog.show();
                    } else {
                        phonesCursor.close();
                        if (aSendSms) {
                            ContactsUtils.initiateSms(this, phoneToCall);
                        } else {
                            if (aEdit) {
                                // A tel: URI with ACTION_DIAL lets the user edit the number before
                                // placing the call.
                                final Uri callUri =
                                        Uri.fromParts("tel",
                                                phoneToCall, null);
                                final Intent intent =
                                        new Intent(Intent.ACTION_DIAL, callUri);
                                startActivity(intent);
                            } else {
                                ContactsUtils.initiateCall(this, phoneToCall);
                            }
                        }
                    }
                    return true;
                } else {
                    // Also covers a null result from queryPhoneNumbers.
                    if (phonesCursor != null) {
                        phonesCursor.close();
                    }
                    signalError();
                }
            }
        }
        return false;
    }

    /**
     * Query the database for phone numbers
     * @param aContactId Contact Id
     * @return Cursor to the phone numbers
     */
    protected final Cursor queryPhoneNumbers(final long aContactId) {
        // Returns a cursor placed on its first phone row, with the columns id, number and
        // super-primary flag. It returns null when there are no phone rows or the query throws.
        Cursor c = null;
        Uri contactUri = ContentUris.withAppendedId(
                Contacts.CONTENT_URI, aContactId);
        Uri dataUri = Uri.withAppendedPath(contactUri,
                Contacts.Data.CONTENT_DIRECTORY);

        try {
            // Queries the data rows under the contact, filtered by the phone MIME type through a
            // bound argument.
            c = getContentResolver().query(dataUri,
                    new String[] {
                            Data._ID, Phone.NUMBER, Phone.IS_SUPER_PRIMARY
                    },
                    Phone.MIMETYPE + "=?",
                    new String[] {
                        Phone.CONTENT_ITEM_TYPE
                    }, null);
            // moveToFirst returning false means the cursor is empty.
            if ((c == null) || (!c.moveToFirst())) {
                // clean up if something is wrong
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        } catch (Exception e) {
            // clean up if something is wrong
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * Counts the raw contacts behind mSelectedContactUri by whether their account type allows
     * writes, then shows the matching confirmation dialog. Nothing happens when no contact is
     * selected.
     */
    protected void doContactDelete() {
        SpbLog.begin(TAG);

        int readOnlySourcesCnt = 0;
        int writableSourcesCnt = 0;
        final ArrayList<Long> writableRawContactIds = new ArrayList<Long>();

        if (mSelectedContactUri != null) {
            final long id = ContentUris.parseId(mSelectedContactUri);
            // The contact id is a parsed long, so it is inserted into the selection directly
            // rather than as a bound argument.
            final Cursor c = getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    RAW_CONTACTS_PROJECTION,
                    RawContacts.CONTACT_ID + "=" + id,
                    null, null);

            final AccountTypeManager accountTypes = AccountTypeManager.getInstance(this);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        final String type = c.getString(
                                AbstractContactsListActivity.RAW_CONTACTS_ACCOUNT_TYPE_COLUMN_INDEX);
                        final long rawContactId = c.getLong(
                                AbstractContactsListActivity.RAW_CONTACTS_ID_COLUMN_INDEX);
                        final String dataSet = c.getString(
                                AbstractContactsListActivity.RAW_CONTACTS_DATA_SET_COLUMN_INDEX);
                        final AccountType accountType = accountTypes.getAccountType(type, dataSet);
                        // A raw contact whose account type is unknown to AccountTypeManager is
                        // counted as writable.
                        if (accountType == null || accountType.areContactsWritable()) {
                            writableSourcesCnt++;
                            writableRawContactIds.add(rawContactId);
                        } else {
                            readOnlySourcesCnt++;
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // Examples: 1 writable and 1 read-only gives the read-only delete dialog; 0 writable
            // and 2 read-only gives the hide dialog; 3 writable gives the multiple-delete dialog;
            // 1 writable, or no rows at all, gives the plain confirmation.
            if (readOnlySourcesCnt > 0 && writableSourcesCnt > 0) {
                showDialog(R.id.dialog_readonly_contact_delete_confirmation);
            } else if (readOnlySourcesCnt > 0 && writableSourcesCnt == 0) {
                showDialog(R.id.dialog_readonly_contact_hide_confirmation);
            } else if (readOnlySourcesCnt == 0 && writableSourcesCnt > 1) {
                showDialog(R.id.dialog_multiple_contact_delete_confirmation);
            } else {
                showDialog(R.id.dialog_delete_contact_confirmation);
            }
        }
        SpbLog.end(TAG);
    }

    @Override
    protected Dialog onCreateDialog(final int aId) {
        // Builds dialogs for the ids used by doContactDelete plus the SD card notice. Any other id
        // returns null, and the listener is not told.
        Dialog dialogToReturn = null;
        switch (aId) {
            case R.id.dialog_delete_contact_confirmation: {
                dialogToReturn = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.deleteConfirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DeleteClickListener()).create();
                break;
            }
            case R.id.dialog_multiple_contact_delete_confirmation: {
                dialogToReturn = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.multipleContactDeleteConfirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DeleteClickListener()).create();
                break;
            }
            case R.id.dialog_readonly_contact_delete_confirmation: {
                dialogToReturn = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.readOnlyContactDeleteConfirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DeleteClickListener()).create();
                break;
            }
            case R.id.dialog_readonly_contact_hide_confirmation: {
                dialogToReturn = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.readOnlyContactWarning)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DeleteClickListener()).create();
                break;
            }
            // Has only an OK button with no action, unlike the delete dialogs.
            case R.id.dialog_sdcard_not_found:
                dialogToReturn = new AlertDialog.Builder(this)
                    .setTitle(R.string.no_sdcard_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.no_sdcard_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
                break;
        }
        // Listener set through setDialogListener is told of each dialog that was built, with its
        // id.
        if (mDialogListener != null && dialogToReturn != null) {
            mDialogListener.onDialogCreated(dialogToReturn, aId);
        }
        return dialogToReturn;
    }

    /**
     * Hook run when a contact has no usable number. It does nothing here, and it is
     * package-private, so only subclasses in this package can override it.
     */
    void signalError() {
    }

    /**
     * The async query handler bound to the activity. Its callbacks receive the activity as an
     * argument instead of holding it as a field.
     */
    static class QueryHandler extends WeakAsyncQueryHandler<AbstractContactsListActivity> {

        public QueryHandler(final AbstractContactsListActivity aActivity) {
            super(aActivity);
        }

        @Override
        protected WeakAsyncQueryHandler.QueryResult onPostQuery(
                final AbstractContactsListActivity aActivity, final int aToken,
                final Object aCookie, final Cursor aCursor) {
            // The cursor placed in the QueryResult is the sorted one, when a sorter is set.
            final Cursor cursor = getIndexedCursor(aActivity, aCursor);
            return new WeakAsyncQueryHandler.QueryResult(aCookie, cursor);
        }

        protected Cursor getIndexedCursor(final AbstractContactsListActivity aActivity,
                final Cursor aCursor) {
            // Sorting starts from position 0.
            return getIndexedCursor(aActivity, aCursor, 0);
        }

        protected Cursor getIndexedCursor(final AbstractContactsListActivity aActivity,
                final Cursor aCursor, final int aInitialPosition) {
            Cursor cursor = aCursor;
            // With a null cursor or no sorter, the cursor is returned unchanged.
            if (aCursor != null && aActivity.mSorter != null) {
                cursor = aActivity.mSorter.getIndexedCursor(aCursor, aInitialPosition);
            }
            return cursor;
        }

        @Override
        protected void onQueryComplete(final AbstractContactsListActivity aActivity,
                final int aToken, final Object aCookie, final Cursor aCursor) {
            SpbLog.begin(TAG);
            // Clears the filter text, so a completed default query always leaves the list
            // unfiltered.
            if (aActivity.mSearchBox != null) {
                // Clear the search field when query is complete
                aActivity.mSearchBox.setTextFilter("");
            }
            ((CursorAdapter) aActivity.getListAdapter()).changeCursor(aCursor);
            SpbLog.end(TAG);
        }
    }

    /**
     * Access to the sort order of the list.
     * @param aProjectionType not used here
     * @return The sort order
     */
    protected String getSortOrder(final String[] aProjectionType) {
        // Ignores its argument and sorts by the primary display name with locale-aware collation,
        // ascending. Subclasses may override it.
        return NAME_COLUMN + " COLLATE LOCALIZED ASC";
    }

    /**
     * Applies state saved by onSaveInstanceState to the list. Each part is cleared after use, so a
     * second call does nothing until state is saved again.
     */
    protected final void restoreListState(final AbstractContactsListActivity aActivity) {
        SpbLog.begin(TAG);
        if (aActivity.mListState != null) {
            SpbLog.v(TAG, "aActivity.mListState != null");
            aActivity.getListView().onRestoreInstanceState(aActivity.mListState);
            // Focus is requested again only if the list had it when state was saved.
            if (aActivity.mListHasFocus) {
                aActivity.getListView().requestFocus();
            }
            aActivity.mListHasFocus = false;
            aActivity.mListState = null;
        }

        if (aActivity.mCheckedPositions != null) {
            // Restore selected items
            final SparseBooleanArray array = aActivity.mCheckedPositions;
            final ListView list = aActivity.getListView();
            // Positions are reapplied by index, so they match the same contacts only if the list
            // holds the same rows in the same order.
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                list.setItemChecked(key, array.get(key));
            }
            aActivity.mCheckedPositions = null;
        }
        SpbLog.end(TAG);
    }

    /**
     * A press on the alphabet index hides the soft keyboard of the search box window. It returns
     * false so the index view still handles the touch.
     */
    @Override
    public boolean onTouchList(View aView, MotionEvent anEvent) {
        if (mSearchBox != null) {
            if (anEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Hide the software keyboard if needed
                final InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
                }
            }
        }
        return false;
    }


    /**
     * Looks up the alphabet index view in the current layout, so it must run after the content
     * view is set. When the view is absent, mAlphabetList stays null.
     */
    protected void prepareAlphabetListTouchListener() {
        mAlphabetList = (AlphabetIndexedListView)findViewById(R.id.alphabet_indexed_list);
        if (mAlphabetList != null) {
            mAlphabetList.setOnAlphabetListTouchListener(this);
        }
    }

    /**
     * Static, so it affects dialogs created by every instance.
     */
    public static void setDialogListener(AbstractContactsListDialogListener aDialogListener) {
        mDialogListener = aDialogListener;
    }

    /**
     * Clears the shared listener for all instances.
     */
    public static void removeDialogListener() {
        mDialogListener = null;
    }

    /**
     * Casts without a check; the adapter must be a ContactsListAdapter.
     */
    protected ContactsListAdapter getContactsListAdapter() {
        return (ContactsListAdapter)getListAdapter();
    }

    /**
     * Start a query to the database
     */
    protected abstract void startQuery();
}
