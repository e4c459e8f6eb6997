/*
 * Runs a contacts picker whose behaviour is fixed at creation by one mode integer, chosen from the
 * launching intent's action, MIME type and extras; that mode then selects the content URI,
 * projection, SQL selection, cursor sorter and adapter columns. Lists load through an asynchronous
 * query handler: startQuery, then onPostQuery and onQueryComplete, then the adapter's
 * changeCursor. Search-box text is instead filtered on a background thread through
 * runQueryOnBackgroundThread, doFilter and query. Single-pick modes finish with the chosen row's
 * URI or with a home-screen shortcut intent. Multi-choice modes collect RecipientItem entries in
 * an observable store, shared per parent activity through RecipientStoreFactory; that store drives
 * the check marks, the recipients drawer and the Done result.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.cursor.ContactsCursorSorter;
import com.sonyericsson.android.socialphonebook.cursor.ConversationsCursorWrapper;
import com.sonyericsson.android.socialphonebook.cursor.DataCursorSorter;
import com.sonyericsson.android.socialphonebook.cursor.FilterResultCursor;
import com.sonyericsson.android.socialphonebook.cursor.PhonesCursorSorter;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.util.LongArrayMap;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.AlphabetIndexedListView;
import com.sonyericsson.android.socialphonebook.widget.ChecklistItem;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;
import com.sonyericsson.android.socialphonebook.widget.SpbListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * Activity for picking contacts and contact data.
 */
public final class ContactPickActivity
    extends AbstractContactsListActivity
    implements View.OnClickListener {

    /**
     * Debugging tag.
     */
    private static final String TAG = "ContactPickActivity";

    private static final int MODE_LEGACY_PICK_PERSON_BASE = 43;

    /**
     * Selected by setPickMode for the person directory type. It queries the legacy People table,
     * and getContactUri and getSelectedUri build People URIs from the row id, so results carry
     * legacy person URIs.
     */
    private static final int MODE_LEGACY_PICK_PERSON = -1996488661;

    private static final int MODE_LEGACY_PICK_OR_CREATE_PERSON_BASE = 44;

    /**
     * Selected by setGetMode for the person item type. It shares the legacy People table and URIs
     * with MODE_LEGACY_PICK_PERSON and is handled by the same contact branch of onListItemClick.
     */
    private static final int MODE_LEGACY_PICK_OR_CREATE_PERSON = -1728053204;

    private static final int MODE_LEGACY_PICK_PHONE_BASE = 51;

    /**
     * Selected for the legacy phone directory and item types. onCreate hides the search panel for
     * it, so its list is never filtered, and a click returns a legacy Phones URI.
     */
    private static final int MODE_LEGACY_PICK_PHONE = -1073741773;

    private static final int MODE_LEGACY_PICK_POSTAL_BASE = 56;

    /**
     * Legacy postal mode: it reads the ContactMethods table, getContactSelection narrows it with
     * kind=2, and onCreate hides the search panel for it.
     */
    private static final int MODE_LEGACY_PICK_POSTAL = -1073741768;

    private static final int MODE_INSERT_OR_EDIT_CONTACT_BASE = 45;

    /**
     * Mode to display the list of contacts on the device to edit or add a
     * phone number.
     */
    private static final int MODE_INSERT_OR_EDIT_CONTACT = -1744830419;

    /**
     * Base value for the contact pick mode.
     */
    private static final int MODE_PICK_CONTACT_BASE = 40;

    /**
     * Mode to display the list of contacts on the device to pick from.
     */
    private static final int MODE_PICK_CONTACT = -1996488664;

    private static final int MODE_PICK_OR_CREATE_CONTACT_BASE = 42;

    /**
     * Mode to display the list of contacts to pick from, with the option to
     * create a new contact.
     */
    private static final int MODE_PICK_OR_CREATE_CONTACT = -1728053206;

    /**
     * Base value for modes for email pickers.
     */
    private static final int MODE_PICK_EMAIL_BASE = 70;

    /**
     * Mode to display the list of email addresses to pick from.
     */
    private static final int MODE_PICK_EMAIL = -935329722;

    /**
     * Base value for modes for phone number pickers.
     */
    private static final int MODE_PICK_PHONE_BASE = 50;

    /**
     * Mode to display the list of phone numbers to pick from.
     */
    private static final int MODE_PICK_PHONE = -1073741774;

    /**
     * Base value for modes for postal address pickers.
     */
    private static final int MODE_PICK_POSTAL_BASE = 55;

    /**
     * Mode to display the list of postal addresses to pick from.
     */
    private static final int MODE_PICK_POSTAL = -1073741769;

    /**
     * Base value for modes for multi-message recipient pick list.
     */
    private static final int MODE_PICK_CONVERSATIONS_BASE = 71;

    /**
     * Mode to display the list of contact messages to pick multiple recipients from.
     */
    private static final int MODE_PICK_CONVERSATIONS = -935329721;

    /**
     * Base value for modes for pick GROUP mode set.
     */
    private static final int MODE_PICK_GROUP_BASE = 72;

    /**
     * Mode to display the list of accounts contacts to pick from.
     */
    private static final int MODE_PICK_GROUP = -918552504;

    /**
     * We search for Starred contacts.
     */
    static final String KEY_PICK_IS_FAVORITE = "is_favorite";

    /**
     * Key for recipients' store while serializing.
     */
    private static final String KEY_RECIPIENTS_STORE = "recipient_store";

    /**
     * Key for max recipients' store size while serializing.
     */
    private static final String KEY_RECIPIENTS_STORE_MAX_SIZE = "recipient_store_max_size";

    /**
     * Base value for the query pick to view mode.
     */
    private static final int MODE_QUERY_PICK_TO_VIEW_BASE = 65;

    /**
     * Mode to search and display contacts using the search box.
     */
    private static final int MODE_QUERY_PICK_TO_VIEW = -1610612671;

    /**
     * Possible values of {@link #mQueryMode}.
     */
    private static final int QUERY_MODE_NONE = -1;

    /**
     * Set together with MODE_QUERY_PICK_TO_VIEW when the search intent carries an "email" extra.
     * getUriToQuery then uses the email filter URI, and getProjectionForQuery uses the contact
     * summary projection built for email results.
     */
    private static final int QUERY_MODE_MAILTO = 1;

    /**
     * Set with MODE_QUERY_PICK_TO_VIEW for a "phone" extra. It switches the query to the phone
     * filter URI, PHONES_PROJECTION and a PhonesCursorSorter, and appendGalSelection then filters
     * on contact_id instead of _id.
     */
    private static final int QUERY_MODE_TEL = 2;

    /**
     * Opaque token for {@link #mQueryHandler}.
     */
    private static final int PHONE_NUMBER_QUERY_TOKEN = 83;

    /**
     * Cancelled in startQuery together with the main and phone-number tokens, so a pending raw
     * contacts query is dropped whenever the list is reloaded.
     */
    static final int RAW_CONTACTS_QUERY_TOKEN = 103;

    /**
     * Key for picker mode while serializing.
     */
    private static final String KEY_PICKER_MODE = "picker_mode";

    /**
     * Key for the state of checking all group members.
     */
    private static final String KEY_GROUP_CHECK_ALL = "send_group_check_all";

    /**
     * Request code for the subactivity creating a new contact.
     */
    private static final int SUBACTIVITY_NEW_CONTACT = 1;

    /**
     * Flag to enable action icon overlays.
     */
    private static final boolean ENABLE_ACTION_ICON_OVERLAYS = true;

    /**
     * Intent flag for disabling the SIM Account.
     */
    public static final String DISABLE_SIM_ACCOUNT_KEY = "simAccountDisabled";

    /**
     * CONTACTS_SUMMARY_PROJECTION for the FromAdress Mode
     */
    private static final String[] CONTACTS_SUMMARY_PROJECTION_FROM_EMAIL = {
         "_id", // 0
         "display_name", // 1
         "starred", // 2
         "times_contacted", // 3
         "contact_presence", // 4
         "photo_id", // 5
         "lookup", // 6
         "display_name_alt", // 7
         "sort_key", // 8
         "sort_key_alt", // 9
    };

    /**
     * People query projection.
     */
    private static final String[] LEGACY_PEOPLE_PROJECTION = new String[] {
        "_id", // 0
        "display_name", // 1
        "starred", // 2
        "times_contacted", // 3
        "mode", // 4
        "type", // 5
        "label", // 6
        "number", // 7
        "phonetic_name", // 8
        "sort_key", // 9
        "display_name_alt", // 10
        "sort_key_alt", // 11
    };

    /**
     * The query for phone numbers.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        "_id", // 0
        "data2", // 1
        "data3", // 2
        "data1", // 3
        "display_name", // 4
        "contact_id", // 5
        "display_name_alt", // 6
        "sort_key", // 7
        "sort_key_alt", // 8
    };

    /**
     * Phone queries with people IDs.
     */
    private static final String[] LEGACY_PHONES_PROJECTION = new String[] {
        "_id", // 0
        "type", // 1
        "label", // 2
        "number", // 3
        "display_name", // 4
        "_id", // 5
        "phonetic_name", // 6
        "sort_key", // 7
        "display_name_alt", // 8
        "sort_key_alt", // 9
    };

    // query to get default phone number for a contact.
    private static final String[] PHONES_PROJECTION_WITH_IS_SUPER_PRIMARY = new String[] {
        "_id", // 0
        "data2", // 1
        "data3", // 2
        "data1", // 3
        "is_super_primary", // 4
        "contact_id", // 5
        "display_name_alt", // 6
        "sort_key", // 7
        "sort_key_alt", // 8
    };

    /**
     * The query for postal addresses.
     */
    private static final String[] POSTALS_PROJECTION = new String[] {
        "_id", // 0
        "data2", // 1
        "data3", // 2
        "data1", // 3
        "display_name", // 4
        "contact_id", // 5
        "display_name", // 6
        "sort_key", // 7
        "sort_key_alt", // 8
    };

    /**
     * Postal queries with people IDs.
     */
    private static final String[] LEGACY_POSTALS_PROJECTION = new String[] {
        "_id", // 0
        "type", // 1
        "label", // 2
        "data", // 3
        "display_name", // 4
        "_id", // 5
        "phonetic_name", // 6
        "sort_key", // 7
        "display_name_alt", // 8
        "sort_key_alt", // 9
    };

    /**
     * The query for the email address.
     */
    private static final String[] EMAIL_PROJECTION = new String[] {
        "_id", // 0
        "data2", // 1
        "data3", // 2
        "data1", // 3
        "display_name", // 4
        "contact_id", // 5
        "photo_id", // 6
        "display_name_alt", // 7
        "sort_key", // 8
        "sort_key_alt", // 9
    };

    /**
     * the query for the phone/email address/company address
     */
    private static final String[] DATA_PROJECTION = new String[] {
            "_id", //0
            "data2", //1
            "data3", //2
            "data1", //3
            "display_name", //4
            "contact_id", //5
            "photo_id", //6
            "mimetype", //7
            "sort_key", //8
            "display_name_alt", //9
            "sort_key_alt" //10
    };

    /**
     * Index of the primary ID column in the selection.
     */
    private static final int DATA_ID_COLUMN_INDEX = 0;

    /**
     * Index of the type column in the selection.
     */
    private static final int DATA_TYPE_COLUMN_INDEX = 1;

    /**
     * Index of the label column in the selection.
     */
    private static final int DATA_LABEL_COLUMN_INDEX = 2;

    /**
     * Index of the data column in the selection.
     */
    private static final int DATA_DATA_COLUMN_INDEX = 3;

    /**
     * Index of the display name column in the selection.
     */
    private static final int DATA_DISPLAY_NAME_COLUMN_INDEX = 4;

    /**
     * Index of the contact id column in the selection.
     */
    private static final int DATA_CONTACT_ID_COLUMN_INDEX = 5;

    /**
     * Index of the photo id column in the selection.
     */
    private static final int DATA_PHOTO_ID_COLUMN_INDEX = 6;

    /**
     * Index of the mimetype column.
     */
    private static final int DATA_MIMETYPE_COLUMN_INDEX = 7;

    /**
     * the query for the data pick dialog
     */
    private static final String[] DATA_PICK_DIALOG_TABLE = new String[] {
        "_id", //0
        "data", //1
        "type", //2
        "label", //3
        "mimetype", //4
    };
    /**
     * Index of the id column in the pick dialog table.
     */
    private static final int DATA_PICK_DIALOG_ID_COLUMN_INDEX = 0;

    /**
     * Index of the data column in the pick dialog table.
     */
    private static final int DATA_PICK_DIALOG_DATA_COLUMN_INDEX = 1;

    /**
     * Index of the type column in the pick dialog table.
     */
    private static final int DATA_PICK_DIALOG_TYPE_COLUMN_INDEX = 2;

    /**
     * Index of the label column in the pick dialog table.
     */
    private static final int DATA_PICK_DIALOG_LABEL_COLUMN_INDEX = 3;

    /**
     * Index of the mimetype column in the pick dialog table.
     */
    private static final int DATA_PICK_DIALOG_MIMETYPE_COLUMN_INDEX = 4;

    /**
     * Indices 5 to 8 point into LEGACY_PEOPLE_PROJECTION (type, label, number, phonetic_name). The
     * adapter reads type, label and number for the legacy person modes.
     */
    private static final int PEOPLE_PHONE_TYPE_COLUMN_INDEX = 5;

    private static final int PEOPLE_PHONE_LABEL_COLUMN_INDEX = 6;

    private static final int PEOPLE_PHONE_NUMBER_COLUMN_INDEX = 7;

    /**
     * Passed to the ContactsCursorSorter for legacy person lists only when sorting by phonetic
     * name.
     */
    private static final int PEOPLE_PHONETIC_NAME_COLUMN_INDEX = 8;

    /**
     * Index of the phone type column in the selection.
     */
    private static final int PHONE_TYPE_COLUMN_INDEX = 1;

    /**
     * Index of the phone label column in the selection.
     */
    private static final int PHONE_LABEL_COLUMN_INDEX = 2;

    /**
     * Indices 3, 4 and 7 give number, name and sort key in both PHONES_PROJECTION and
     * LEGACY_PHONES_PROJECTION. Index 5 is contact_id in the first and the second _id column in
     * the legacy one. Index 6 is phonetic_name only in the legacy projection; PHONES_PROJECTION
     * has display_name_alt there.
     */
    private static final int PHONE_NUMBER_COLUMN_INDEX = 3;

    private static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 4;

    private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 5;

    private static final int PHONE_PHONETIC_NAME_COLUMN_INDEX = 6;

    private static final int PHONE_SORT_KEY_PRIMARY_COLUMN_INDEX = 7;

    /**
     * Index 4 is is_super_primary only in PHONES_PROJECTION_WITH_IS_SUPER_PRIMARY, which
     * startQueryPhoneNumbers uses. In PHONES_PROJECTION the same index is display_name, so
     * getPhoneMap must only be given cursors from that query.
     */
    private static final int PHONE_IS_SUPER_PRIMARY_COLUMN_INDEX = 4;

    /**
     * Postal indices 1 to 7 follow POSTALS_PROJECTION and LEGACY_POSTALS_PROJECTION. They feed the
     * adapter's type, label, address and name columns and the postal ContactsCursorSorter.
     */
    private static final int POSTAL_TYPE_COLUMN_INDEX = 1;

    private static final int POSTAL_LABEL_COLUMN_INDEX = 2;

    private static final int POSTAL_ADDRESS_COLUMN_INDEX = 3;

    private static final int POSTAL_DISPLAY_NAME_COLUMN_INDEX = 4;

    private static final int POSTAL_CONTACT_ID_COLUMN_INDEX = 5;

    /**
     * Index 6 is phonetic_name only in LEGACY_POSTALS_PROJECTION, so it is handed to the sorter
     * just for the legacy postal mode with phonetic sorting.
     */
    private static final int POSTAL_PHONETIC_NAME_COLUMN_INDEX = 6;

    private static final int POSTAL_SORT_KEY_PRIMARY_COLUMN_INDEX = 7;

    /**
     * Index of the email type column in the selection.
     */
    private static final int EMAIL_TYPE_COLUMN_INDEX = 1;

    /**
     * Index of the email label column in the selection.
     */
    private static final int EMAIL_LABEL_COLUMN_INDEX = 2;

    /**
     * column index.
     */
    private static final int EMAIL_ADDRESS_COLUMN_INDEX = 3;

    /**
     * Email indices 0 and 4 to 8 follow EMAIL_PROJECTION. sort_key sits at 8 there because
     * photo_id and display_name_alt occupy 6 and 7.
     */
    private static final int EMAIL_DISPLAY_NAME_COLUMN_INDEX = 4;

    private static final int EMAIL_CONTACT_ID_COLUMN_INDEX = 5;

    private static final int EMAIL_ID_COLUMN_INDEX = 0;

    private static final int EMAIL_PHOTO_ID_COLUMN_INDEX = 6;

    private static final int EMAIL_SORT_KEY_PRIMARY_COLUMN_INDEX = 8;

    /**
     * Matcher for contact URIs carrying a contact id.
     */
    private static final UriMatcher CONTACT_ID_MATCHER;

    /**
     * the Uri used to query data for conversations Mode.
     */
    private static final Uri DATA_CONTENT_FILTER_URI = Uri.withAppendedPath(
            ContactsContract.Data.CONTENT_URI, "filter");

    /**
     * Match type for looking up the contact id.
     */
    private static final int CONTACTS_ID = 1001;

    static {
        CONTACT_ID_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        CONTACT_ID_MATCHER.addURI("com.android.contacts", "contacts/#", CONTACTS_ID);
    }

    /**
     * The current pick mode, derived from the launching intent.
     */
    private int mMode;

    /**
     * Non-null only after setShortcutMode runs for a CREATE_SHORTCUT launch. returnPickerResult
     * then builds a home-screen shortcut instead of returning the picked URI, and the value (VIEW,
     * CALL or SENDTO) picks the shortcut kind.
     */
    private String mShortcutAction;

    /**
     * Indicates how to interpret {@link #mQueryData}.
     */
    private int mQueryMode = QUERY_MODE_NONE;

    /**
     * When not null, represents the text to search for.
     */
    private String mQueryData;

    /**
     * The empty list view. Exists here so we can disable it on configuration
     * changes.
     */
    private TextView mEmptyView = null;

    /**
     * Map of phone numbers.
     */
    private LongArrayMap<PhoneNumber> mPhoneMap = null;

    /**
     * The Done and Cancel buttons shown when operating in multiple-choice mode.
     */
    private Button mDoneButton = null;

    /**
     * Wired to onClick only in multi-choice mode; in other layouts both buttons stay null.
     */
    private Button mCancelButton = null;

    /**
     * Used when a simple search for text messages is performed, i.e. not for a contact.
     */
    boolean mPhoneOnlyConversationsMode = false;

    /**
     * Group extras copied by setGroupMode. constraintGroup treats the list as group-constrained
     * only when type and name are both non-empty and the mode is not MODE_PICK_GROUP.
     */
    private String mGroupAccountType;

    private String mGroupAccountName;

    /**
     * Contact ids from the "group_member_ids" extra. appendGroupSelection excludes them in
     * MODE_PICK_GROUP and restricts to them in other modes; a null or empty array adds no clause.
     */
    private long[] mGroupMemberIds;

    /**
     * Cursor used for displaying valid contacts to select.
     */
    private Cursor mDataPickCursor = null;

    /**
     * Dialog for choosing among several data rows of one contact. It is dismissed before a
     * replacement is built, whenever the adapter gets a new cursor in email or conversations mode,
     * and in onDestroy.
     */
    private AlertDialog mDataPickDialog = null;

    /**
     * Whether to set an Alphabet Index bar with only favorites contacts.
     */
    private boolean mIsFavorite = false;

    /**
     * Set only in multi-choice mode, from RecipientStoreFactory keyed by getParent(). Every check,
     * uncheck and typed entry goes through this store, and its observer refreshes the drawer.
     */
    private RecipientItemStore mRecipientItemStore = null;

    /**
     * Assigned in setRecipientList, which runs only in multi-choice mode. onPause, onBackPressed
     * and dispatchTouchEvent read it only after testing isMultiChoiceMode.
     */
    private SlidingDrawer mRecipientsDrawer = null;

    /**
     * Becomes true once checkAllItemsForGroup finishes without an exception, and it is kept in the
     * saved state. Later query completions and a recreated activity therefore do not select every
     * group member again.
     */
    private boolean mIsGroupCheckAll = false;

    /**
     * Must run after setMode, because the choice depends on mMode. startQuery and
     * doOnContentChanged cast mQueryHandler to PickQueryHandler, so any handler assigned here has
     * to extend it.
     */
    private void setUpQueryHandler() {
        // The insert-or-edit pick lists only contacts that can be written to.
        mQueryHandler = isDisplayWritableContactsOnly()
                ? new OnlyWritableContactsQueryHandler(this) : new PickQueryHandler(this);
    }

    /**
     * Overridden by the Person picker.
     * @return Boolean to indicate if mode is for picker on writable contacts.
     */
    protected boolean isDisplayWritableContactsOnly() {
        // MODE_INSERT_OR_EDIT_CONTACT is the only mode that returns true, which selects
        // OnlyWritableContactsQueryHandler in setUpQueryHandler.
        return (mMode == MODE_INSERT_OR_EDIT_CONTACT);
    }
    /**
     * Listen for "Done", "Cancel" and "Add" button clicks.
     *
     * @param aView The clicked view.
     */
    @Override
    public final void onClick(final View aView) {
        // The begin and end log calls bracket the dispatch; an exception thrown by a handler skips
        // the end call.
        SpbLog.begin(TAG);
        switch (aView.getId()) {
            case R.id.btn_discard:
                onDiscardBtnClicked();
                break;
            case R.id.btn_done:
                onDoneBtnClicked();
                break;
            case R.id.btn_add:
                onAddBtnClicked();
                break;
            default:
                // Any other view id throws, so a new button that registers this listener needs its
                // own case here.
                throw new IllegalArgumentException("clicked unexpected view");
        }
        SpbLog.end(TAG);
    }

    /**
     * Adds the search text as a recipient with no URI, using the text as both name and data.
     * RecipientItem.equals then compares data, so the same text typed twice is stored once. When
     * the store has no room the warning is shown instead, and the search box is cleared in both
     * cases.
     */
    private void onAddBtnClicked() {
        CharSequence data = mSearchBox.getTextFilter();
        RecipientItem item = new RecipientItem(data, data.toString());
        if (mRecipientItemStore.availabelSize() == 0) {
            showAddRecipientFailedWarning();
        } else {
            mRecipientItemStore.addContactItem(item);
            // Clears isJustCreate, marking the store as changed since the factory created it, so a
            // later onCreate does not re-add saved items on top of it.
            RecipientStoreFactory.setJustCreate(false);
        }
        clearSearchBox();
    }

    private void onDoneBtnClicked() {
        // Checked rows and typed entries all live in the recipient store, so the result is built
        // from the store rather than from the list's checked positions.
        returnMuitiplePickerResult();
    }

    private void onDiscardBtnClicked() {
        // Cancel first closes an open recipients drawer. Only a press with the drawer closed
        // finishes the activity without a result.
        if (mRecipientsDrawer != null && mRecipientsDrawer.isOpened()) {
            mRecipientsDrawer.animateClose();
        } else {
            finish();
        }
    }
    /**
     * Enable or disable the Done button, depending on whether there are any
     * recipients.
     */
    private void updateButtonStateInMultiChoiceMode() {
        // Called after changes to the store by the click handlers; Done stays disabled while the
        // store is empty.
        mDoneButton.setEnabled(mRecipientItemStore.count() > 0);
    }
    /**
     * Check or uncheck all list items.
     * @param check True if items should be checked.
     */
    protected final void checkAllItems(final boolean check) {
        // Sets every adapter position to the same state without touching the stored recipients.
        // Callers that clear checks re-mark stored rows afterwards, as updateAllCheckList does.
        int count = getListAdapter().getCount();

        for (int position = 0; position < count; position++) {
            getListView().setItemChecked(position, check);
        }
        updateButtonStateInMultiChoiceMode();
    }

    /**
     * Adds every row of a group-constrained list to the recipient store and checks it. A row whose
     * wrapped cursor groups one data row is added by its item id. A row grouping several walks
     * that many rows of the wrapped cursor from its current position, then restores the position.
     * Capacity is not checked here; returnMuitiplePickerResult later refuses a list over the
     * maximum.
     */
    private final void checkAllItemsForGroup() {
        try {
            int count = getListAdapter().getCount();
            for (int position = 0; position < count; position++) {
                Cursor cursor = getConversationsCursorWrapper((Cursor)
                        getListAdapter().getItem(position));
                int indexOfData = getNumberOfData(cursor);
                if (indexOfData == 1) {
                    long id = getListAdapter().getItemId(position);
                    // Rows with a non-positive id are still checked below, but no recipient is
                    // stored for them.
                    if (id > 0) {
                        Uri tempUri = ContentUris
                                .withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        RecipientItem item = constructNewRecipientItem(tempUri, cursor);
                        mRecipientItemStore.addContactItem(item);
                        RecipientStoreFactory.setJustCreate(false);
                    }
                } else if (indexOfData > 1) {
                    Cursor sub = ((ConversationsCursorWrapper) cursor).getWrappedCursor();
                    int oldposition = sub.getPosition();
                    for (int i = 0; i < indexOfData; i++) {
                        long id = sub.getLong(0);
                        Uri tempUri = ContentUris
                                .withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        RecipientItem item = constructNewRecipientItem(tempUri, sub);
                        mRecipientItemStore.addContactItem(item);
                        RecipientStoreFactory.setJustCreate(false);
                        sub.moveToNext();
                    }
                    // The adapter reads the same wrapped cursor when it binds rows, so its
                    // position is put back.
                    sub.moveToPosition(oldposition);
                }
                getListView().setItemChecked(position, true);
            }
            // Reached only when the loop has handled all rows without an exception.
            mIsGroupCheckAll = true;
        } catch (Exception e) {
            // An exception stops the loop and leaves mIsGroupCheckAll false, so the next query
            // completion tries again.
            SpbLog.e(TAG, "Failed to check all items in contraintGroup mode");
            e.printStackTrace();
        }
        updateButtonStateInMultiChoiceMode();
    }
    /**
     * Derives the mode from the intent and finishes at once when no mode results. Otherwise it
     * builds the UI in this order: layout (multi-choice or plain), optional create-new header,
     * empty text, the multi-choice footer spacer and recipients drawer, the adapter, button
     * wiring, the search panel, and finally the sorter and query handler, both of which switch on
     * mMode.
     */
    @Override
    protected void onCreate(final Bundle aIcicle) {
        SpbLog.begin(TAG);
        super.onCreate(aIcicle);
        Intent intent = getIntent();

        // See if the caller wanted to customize the title
        String title = intent.getStringExtra("com.android.contacts.extra.TITLE_EXTRA");
        if (title != null) {
            setTitle(title);
        }
        // Zero is not a mode value. A setMode path that sets nothing, such as an unlisted MIME
        // type or a search action that launches another activity, is detected just below.
        mMode = 0;
        setMode(intent);
        if (mMode == 0) {
            // Something bad happened. The mode has not been set.
            finish();
        } else {
            if (isMultiChoiceMode()) {
                if (aIcicle != null) {
                    // On recreation the store comes from the factory by parent. It is refilled
                    // from the saved list only while isJustCreate is still true, which means the
                    // factory was rebuilt after onDestroy's reset and the store is empty;
                    // otherwise the live store already holds the items.
                    int maxRecipient = aIcicle.getInt(KEY_RECIPIENTS_STORE_MAX_SIZE);
                    mRecipientItemStore = RecipientStoreFactory.getInstance().
                                                 getRecipientItemStore(getParent(), maxRecipient);
                    ArrayList<RecipientItem> array =
                            aIcicle.getParcelableArrayList(KEY_RECIPIENTS_STORE);
                    if (RecipientStoreFactory.isJustCreate() == true) {
                        for (int i = 0; i < array.size(); i++) {
                            mRecipientItemStore.addContactItem(array.get(i));
                        }
                    }
                    mIsGroupCheckAll = aIcicle.getBoolean(KEY_GROUP_CHECK_ALL, false);
                } else {
                    // A maximum of 0 (extra missing) means unlimited, since availabelSize then
                    // reports Integer.MAX_VALUE. The short "max_recipient" key is read only when
                    // the long key yields 0.
                    int maxRecipient = intent.getIntExtra(
                            "com.sonyericsson.android.socialphonebook.intent.extra.MAX_RECIPIENT", 0);
                    if (maxRecipient == 0) {
                        int compatibleVal = intent.getIntExtra("max_recipient", 0);
                        maxRecipient = compatibleVal;
                    }
                    // getParent() is null for a standalone activity; HashMap accepts a null key,
                    // so that case still gets a store.
                    mRecipientItemStore = RecipientStoreFactory.getInstance().getRecipientItemStore(getParent(),
                            maxRecipient);
                }
                // Read only in multi-choice mode. It later adds starred=1 to the selection and
                // hides the search panel.
                mIsFavorite = intent.getBooleanExtra(KEY_PICK_IS_FAVORITE, false);
                setContentView(R.layout.contact_pick_list_multi_choice);
            } else{
                setContentView(R.layout.contacts_list);
            }

            ListView list = getListView();
            list.setFocusable(true);
            // If the caller requested the option to create a new contact,
            // show that at the top
            if ((mMode & 0x10000000) != 0) {
                // Add the header for creating a new contact
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with attachToRoot false so the list can own it as a header. The header
                // shifts every data row by one, which onListItemClick subtracts through
                // getHeaderViewsCount.
                View tmpView = inflater.inflate(R.layout.create_new_contact, list,
                        false);
                list.addHeaderView(tmpView);
            }
            setEmptyText();
            if (isMultiChoiceMode()) {
                // The footer is an unselectable blank view as tall as the buttons panel, so the
                // last rows can scroll above the buttons bar instead of staying under it.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                setAlphabetIndexedScrollListener();
                View spaceView = new View(this);
                spaceView.setMinimumWidth(metrics.widthPixels);
                int spaceViewHeight = getResources()
                        .getDimensionPixelSize(R.dimen.contacts_pick_list_multi_choice_buttons_panel_height);
                spaceView.setMinimumHeight(spaceViewHeight);
                list.addFooterView(spaceView, null, false);
                setRecipientList();
            }
            ContactItemListAdapter adapter = new ContactItemListAdapter(this);
            setListAdapter(adapter);
            // The list's own saved state is switched off; check marks are rebuilt from the
            // recipient store in changeCursor and onResume.
            list.setSaveEnabled(false);
            if (isMultiChoiceMode()) {
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Rows may not take focus, so row clicks reach the list and onListItemClick rather
                // than focusable children.
                list.setItemsCanFocus(false);
                mDoneButton = (Button)findViewById(R.id.btn_done);
                mCancelButton = (Button)findViewById(R.id.btn_discard);
                mDoneButton.setOnClickListener(this);
                mCancelButton.setOnClickListener(this);
                // For keypad navigation, focus moves down from the list to Done and back up from
                // Done to the list.
                list.setNextFocusDownId(R.id.btn_done);
                mDoneButton.setNextFocusUpId(android.R.id.list);
                updateButtonStateInMultiChoiceMode();
            }

            View searchPanel = findViewById(R.id.list_search_panel);
            // The search panel is hidden for MODE_QUERY_PICK_TO_VIEW (flag 0x20000000), for
            // favourites, for postal and legacy phone picking and for group-constrained lists.
            // Those lists cannot be filtered by typing.
            if ((mMode & 0x20000000) == 0
                    && mIsFavorite == false
                    && mMode != MODE_PICK_POSTAL
                    && mMode != MODE_LEGACY_PICK_PHONE
                    && mMode != MODE_LEGACY_PICK_POSTAL
                    && constraintGroup() == false) {

                // The handler runs on each text change. It enables Add only for a valid email
                // (email mode), for a number matching phone_number_pattern (phone-only
                // conversations), or for either (other conversations). It then reloads the full
                // list for empty text, or filters the adapter, which calls
                // runQueryOnBackgroundThread.
                searchPanel.setVisibility(View.VISIBLE);
                mSearchBox = (SearchBox) findViewById(R.id.search_box);
                mSearchBox.setFilterHandler(new SearchBox.IFilterHandler(){
                    /**
                     * Whenever the text of the search box changes, update the list.
                     *
                     * @param aText
                     *            The string to search for.
                     */
                    @Override
                    public void onFilterTextChanged(String aText) {
                        if (isConversationsMode() || isEmailMode()) {
                            Button btnAdd = (Button)findViewById(R.id.btn_add);
                            String patternStr = getResources()
                                    .getString(R.string.phone_number_pattern);
                            if (isEmailMode()) {
                                btnAdd.setEnabled(Patterns.EMAIL_ADDRESS.matcher(aText).matches());
                            } else{
                                if (mPhoneOnlyConversationsMode) {
                                    btnAdd.setEnabled(Pattern.compile(patternStr)
                                            .matcher(aText).matches());
                                } else{
                                    btnAdd.setEnabled(
                                            Pattern.compile(patternStr).matcher(aText).matches()
                                            || Patterns.EMAIL_ADDRESS.matcher(aText).matches()
                                    );
                                }
                            }
                        }

                        // Empty text restarts the asynchronous full query instead of filtering, so
                        // the list gets back the indexed cursor built in onPostQuery.
                        if (TextUtils.isEmpty(aText)) {
                            startQuery();
                        } else {
                            adapter.getFilter().filter(aText);
                        }
                    }
                });
                // The Add button is wired only for conversations and email modes. Group mode hides
                // it and gives the search box the plain contact search hint.
                Button tempButton = (Button) findViewById(R.id.btn_add);
                if (isConversationsMode() || isEmailMode()) {
                    setButtonText(tempButton);
                } else{
                    if (isGroupMode()) {
                        tempButton.setVisibility(View.GONE);
                        mSearchBox.setHint(R.string.spb_strings_contacts_search_box_search_txt);
                    }
                }
            } else  {
                searchPanel.setVisibility(View.GONE);
                // doOnContentChanged and clearSearchBox test for a null box to skip filtering and
                // clearing.
                mSearchBox = null;
            }
            prepareAlphabetListTouchListener();
            // Both calls switch on mMode, so they must follow setMode; setCursorSorter throws
            // IllegalStateException for a mode without a case.
            setCursorSorter();
            setUpQueryHandler();
            mJustCreated = true;
            if (mSearchBox != null) {
                mSearchBox.requestFocus();
            }
            SpbLog.end(TAG);
        }
    }

    /**
     * Add starts disabled and the filter handler enables it once the text matches. The hint
     * describes what may be typed: an email address, a phone number, or either, depending on mode.
     */
    private void setButtonText(final Button aTmp) {
        aTmp.setEnabled(false);
        aTmp.setOnClickListener(this);
        if (isEmailMode()) {
            mSearchBox.setHint(R.string.spb_strings_help_text_of_input_text_for_email_txt);
        } else {
            if (mPhoneOnlyConversationsMode) {
                mSearchBox.setHint(R.string.spb_strings_help_text_of_input_text_for_sms_only_txt);
            } else {
                mSearchBox.setHint(R.string.spb_strings_help_text_of_input_text_for_sms_and_mms_txt);
            }
        }
    }

    /**
     * Maps the intent action to a mode, in this order: the generic or app-specific PICK actions by
     * MIME type, CREATE_SHORTCUT by target component, GET_CONTENT by MIME type, INSERT_OR_EDIT,
     * the two conversations-target actions, and anything else through setSearchMode, which may
     * leave mMode at 0.
     */
    private void setMode(final Intent aIntent) {
        String action = aIntent.getAction();
        SpbLog.v(TAG, "Called with action: " + action);
        final String actionPick = "android.intent.action.PICK";
        final String docomoActionPick = "com.sonyericsson.android.socialphonebook.action.PICK";
        final String duplicatedDocomoActionPick = "com.sonyericsson.android.socialphonebook.PICK";
        final String shortcutAction = "android.intent.action.CREATE_SHORTCUT";
        final String action_pick_conversations_target =
                "com.sonyericsson.android.socialphonebook.action.PICK_CONVERSATIONS_TARGET";
        final String action_pick_conversations_target_compatible =
                "com.sonyericsson.contacts.PICK_CONVERSATIONS_TARGET";
        if (actionPick.equals(action) ||
                docomoActionPick.equals(action) ||
                duplicatedDocomoActionPick.equals(action)) {
            setPickMode(aIntent);
        } else if (shortcutAction.equals(action)) {
            setShortcutMode(aIntent);
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            setGetMode(aIntent);
        } else if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMode = MODE_INSERT_OR_EDIT_CONTACT;
        } else if (action_pick_conversations_target.equals(action) ||
                action_pick_conversations_target_compatible.equals(action)) {
            mMode = MODE_PICK_CONVERSATIONS;
            // An explicit "mmsEnabled" extra wins: false gives phone-only, true allows email too.
            // Without it the MODE extra decides, and only the value 3 allows email; for example,
            // no extras at all gives the default 1 and so phone-only.
            if (aIntent.hasExtra("mmsEnabled")) {
                mPhoneOnlyConversationsMode = aIntent.getBooleanExtra("mmsEnabled", true) ? false : true;
            } else {
                int modeOfIntent = aIntent.getIntExtra(
                        "com.sonyericsson.android.socialphonebook.intent.extra.MODE", 1);
                if (modeOfIntent != 3) {
                    mPhoneOnlyConversationsMode = true;
                } else {
                    mPhoneOnlyConversationsMode = false;
                }
            }
            // A group account type turns the conversations list into a group-constrained one (see
            // constraintGroup); the name and member ids are read as well.
            if (aIntent.getStringExtra("group_account_type") != null) {
                setGroupMode(aIntent);
            }
        } else {
            setSearchMode(aIntent);
        }
    }

    /**
     * Chooses the mode from the resolved directory MIME type. The *_v2 types select
     * ContactsContract modes and the older types select legacy ones; an unlisted type leaves mMode
     * at 0 and onCreate finishes.
     */
    private void setPickMode(final Intent aIntent) {
        String type = aIntent.resolveType(this);
        if ("vnd.android.cursor.dir/contact".equals(type)) {
            mMode = MODE_PICK_CONTACT;
        } else if ("vnd.android.cursor.dir/person".equals(type)) {
            mMode = MODE_LEGACY_PICK_PERSON;
        } else if ("vnd.android.cursor.dir/phone_v2".equals(type)) {
            mMode = MODE_PICK_PHONE;
        } else if ("vnd.android.cursor.dir/phone".equals(type)) {
            mMode = MODE_LEGACY_PICK_PHONE;
        } else if ("vnd.android.cursor.dir/postal-address_v2".equals(type)) {
            mMode = MODE_PICK_POSTAL;
        } else if ("vnd.android.cursor.dir/postal-address".equals(type)) {
            mMode = MODE_LEGACY_PICK_POSTAL;
        } else if ("vnd.android.cursor.dir/email_v2".equals(type)) {
            mMode = MODE_PICK_EMAIL;
            // Email picking becomes group-constrained only when the group account type extra is
            // present, whereas group membership picking always reads the group extras.
            if (aIntent.getStringExtra("group_account_type") != null) {
                setGroupMode(aIntent);
            }
        } else if ("vnd.android.cursor.item/group_membership".equals(type)) {
            mMode = MODE_PICK_GROUP;
            setGroupMode(aIntent);
        }
    }

    /**
     * Shortcut setting for mMode, mShortcutAction, also set title.
     * @param aIntent for the onCreate
     */
    private void setShortcutMode(final Intent aIntent) {
        // The component's class name is compared with alias.DialShortcut and alias.MessageShortcut
        // to choose a direct-call or direct-message phone shortcut. Any other name builds a
        // contact shortcut that opens QuickContact.
        final String className = aIntent.getComponent().getClassName();
        if ("alias.DialShortcut".equals(className)) {
            mMode = MODE_PICK_PHONE;
            mShortcutAction = Intent.ACTION_CALL;
            setTitle(R.string.callShortcutActivityTitle);
        } else if ("alias.MessageShortcut".equals(className)) {
            mMode = MODE_PICK_PHONE;
            mShortcutAction = Intent.ACTION_SENDTO;
            setTitle(R.string.messageShortcutActivityTitle);
        } else { // Assume contact shortcut.
            mMode = MODE_PICK_OR_CREATE_CONTACT;
            mShortcutAction = Intent.ACTION_VIEW;
            setTitle(R.string.shortcutActivityTitle);
        }
    }

    /**
     * Handles GET_CONTENT by resolved item MIME type. The contact and person item types map to the
     * pick-or-create modes, and an unlisted type leaves mMode at 0.
     */
    private void setGetMode(final Intent aIntent) {
        String type = aIntent.resolveType(this);
        if ("vnd.android.cursor.item/contact".equals(type)) {
            mMode = MODE_PICK_OR_CREATE_CONTACT;
        } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
            mMode = MODE_PICK_PHONE;
        } else if ("vnd.android.cursor.item/phone".equals(type)) {
            mMode = MODE_LEGACY_PICK_PHONE;
        } else if ("vnd.android.cursor.item/postal-address_v2".equals(type)) {
            mMode = MODE_PICK_POSTAL;
        } else if ("vnd.android.cursor.item/postal-address".equals(type)) {
            mMode = MODE_LEGACY_PICK_POSTAL;
        } else if ("vnd.android.cursor.item/person".equals(type)) {
            mMode = MODE_LEGACY_PICK_OR_CREATE_PERSON;
        }
    }
    /**
     * Get the sim invisibility information from the intent.
     * @return True if the sim account is not visible.
     */
    private boolean isSimContactsInvisible() {
        // The flag comes from the launching intent's extras, not from saved state. With no extras
        // it is false, so SIM contacts stay visible.
        boolean disableSIM = false;
        final Bundle ICICLE = getIntent().getExtras();
        if (ICICLE != null) {
            disableSIM = ICICLE.getBoolean(DISABLE_SIM_ACCOUNT_KEY, false);
        }
        return disableSIM;
    }
    /**
     * Most branches launch another activity and leave mMode at 0, so onCreate finishes this one
     * right after. Only the "email" and "phone" extras of ACTION_SEARCH set
     * MODE_QUERY_PICK_TO_VIEW and keep the picker open.
     */
    private void setSearchMode(final Intent aIntent) {
        // See if the suggestion was clicked with a search action key (call button)
        String action = aIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            if ("call".equals(aIntent.getStringExtra("action_msg"))) {
                String query = aIntent.getStringExtra("query");
                if (!TextUtils.isEmpty(query)) {
                    // CALL_PRIVILEGED places the call directly from the search text; an empty
                    // query starts nothing.
                    Intent newIntent = new Intent("android.intent.action.CALL_PRIVILEGED",
                            Uri.fromParts("tel", query, null));
                    startActivity(newIntent);
                }
            } else if (aIntent.hasExtra("email")) {
                // The framework verified email addresses
                // and provided them to us in this extra:
                mMode = MODE_QUERY_PICK_TO_VIEW;
                mQueryMode = QUERY_MODE_MAILTO;
                mQueryData = aIntent.getStringExtra("email");
            } else if (aIntent.hasExtra("phone")) {
                // The framework verified phone numbers and
                // provided them to us in this extra:
                mMode = MODE_QUERY_PICK_TO_VIEW;
                mQueryMode = QUERY_MODE_TEL;
                mQueryData = aIntent.getStringExtra("phone");
            } else {
                // A plain search is handed over to ContactsListActivity with all the original
                // extras.
                Intent newIntent = new Intent(this, ContactsListActivity.class);
                newIntent.setAction(Intent.ACTION_SEARCH);
                newIntent.putExtras(aIntent);
                startActivity(newIntent);
            }
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(action)) {
            Uri data = aIntent.getData();
            Uri telUri = null;

            // When the first action is triggered, we need to dial the number
            if (CONTACT_ID_MATCHER.match(data) == CONTACTS_ID) {
                // The contact id is the last path segment of a matched contacts/<id> URI, and its
                // phone numbers come from queryPhoneNumbers.
                long contactId = Long.valueOf(data.getLastPathSegment());
                Cursor cursor = queryPhoneNumbers(contactId);
                if (cursor != null) {
                    // A number is used only when the contact has exactly one. With none or
                    // several, telUri stays null and the contact is viewed instead of called.
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            // The number column is looked up by its name, data1, rather than by
                            // PHONES_PROJECTION index.
                            int index = 
                                    cursor.getColumnIndex(PHONES_PROJECTION[PHONE_NUMBER_COLUMN_INDEX]);
                            String number = cursor.getString(index);
                            telUri = Uri.parse("tel:" + number);
                        }
                    }
                    cursor.close();
                }
            }

            Intent newIntent;
            if ("call".equals(aIntent.getStringExtra("action_msg")) && telUri != null) {
                newIntent = new Intent("android.intent.action.CALL_PRIVILEGED", telUri);
            } else {
                newIntent = new Intent(Intent.ACTION_VIEW, data);
            }
            startActivity(newIntent);
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED".equals(action)) {
            Intent newIntent = new Intent("android.intent.action.CALL_PRIVILEGED",
                    aIntent.getData());
            startActivity(newIntent);
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED".equals(action)) {
            // For a tel: URI the scheme-specific part is the number, passed as the "phone" extra
            // to prefill the new contact.
            String number = aIntent.getData().getSchemeSpecificPart();
            Intent newIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            newIntent.putExtra("phone", number);
            startActivity(newIntent);
        }
    }

    private void setGroupMode(final Intent aIntent) {
        if (aIntent != null) {
            mGroupAccountType = aIntent.getStringExtra("group_account_type");
            mGroupAccountName = aIntent.getStringExtra("group_account_name");
            mGroupMemberIds = aIntent.getLongArrayExtra("group_member_ids");
        }
    }

    private void setEmptyText() {
        // changeCursor later switches this view between the no-contacts and no-matches texts, and
        // hides it when rows exist.
        mEmptyView = (TextView) findViewById(R.id.emptyText);
        mEmptyView.setText(getText(R.string.noContacts));
        mEmptyView.setGravity(Gravity.CENTER);
    }
    /**
     * Handles only the new-contact subactivity. Its returned URI goes back to the caller as the
     * pick result, together with the new contact's display name, which returnPickerResult also
     * uses as the shortcut name. A URI whose id cannot be parsed is logged and still returned,
     * with id 0.
     */
    @Override
    protected void onActivityResult(final int aRequestCode,
            final int aResultCode, final Intent aData) {
        switch (aRequestCode) {
            case SUBACTIVITY_NEW_CONTACT: {
                if (aResultCode == RESULT_OK) {
                    long personId = 0;
                    Uri newContact = aData.getData();

                    try {
                        personId = ContentUris.parseId(newContact);
                    } catch (Exception e) {
                        SpbLog.w(TAG, "Failed to solve id: " + newContact + " " + e);
                    }
                    String displayName = getContactName(newContact);
                    returnPickerResult(null, displayName, newContact, personId);
                }
                break;
            }
            default:
                break;
        }
    }
    @Override
    public void onDestroy() {
        // The dialog and its MatrixCursor are released here because they outlive the list clicks
        // that create them.
        if (mDataPickDialog != null) {
            mDataPickDialog.dismiss();
        }
        if (mDataPickCursor != null) {
            mDataPickCursor.close();
        }

        // Drops the factory instance and its map, so the next getInstance starts with an empty
        // store map and isJustCreate true. onCreate relies on this to refill a recreated picker
        // from saved state.
        RecipientStoreFactory.reset();
        super.onDestroy();
    }
    /**
     * Handle clicks on an item from the list, depending on the pick mode.
     */
    @Override
    public void onListItemClick(final ListView aListView, final View aView,
            final int aPosition, final long aId) {
        // Hides the keyboard and ignores label rows, then splits on mode. Group and other
        // multi-choice modes update the recipient store, insert-or-edit hands over to the editor,
        // and single-pick modes return a URI or start contact creation from the header row.
        InputMethodManager imm =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);

        // Label rows are detected by view type 1 at the header-adjusted position.
        if (aPosition >= getListView().getHeaderViewsCount()) {
            //If the position is the label, do nothing.
            int type =  getListAdapter()
                      .getItemViewType(aPosition - getListView().getHeaderViewsCount());
            if (type == 1) {
                return;
            }
        }

        if (isGroupMode()) {
            Cursor cursor = (Cursor) getListAdapter().getItem(aPosition);
            Uri tempUri = getSelectedUri(aPosition, getListAdapter());
            ChecklistItem item = (ChecklistItem) aView;
            // Group rows are keyed by the contact URI from getSelectedUri, with the display name
            // from column 1 and empty data (see constructNewRecipientItem).
            RecipientItem recepitemp = constructNewRecipientItem(tempUri, cursor);
            // The list has already toggled the row (and its on-screen view) before this call, so
            // the row's state before the click is the opposite of the list's. A checked row is
            // removed. An unchecked row is added only while room remains; otherwise its check is
            // reverted and the limit warning is shown.
            if (!getListView().isItemChecked(aPosition)) {
                mRecipientItemStore.removeContactItem(recepitemp);
                RecipientStoreFactory.setJustCreate(false);
            } else {
                if (mRecipientItemStore.availabelSize() > 0) {
                    mRecipientItemStore.addContactItem(recepitemp);
                    RecipientStoreFactory.setJustCreate(false);
                } else {
                    getListView().setItemChecked(aPosition, false);
                    showAddRecipientFailedWarning();
                }
            }
            updateButtonStateInMultiChoiceMode();
        } else if (isMultiChoiceMode()) {
            try {
                // The row's cursor is unwrapped one level to reach the ConversationsCursorWrapper.
                // Its count of data rows decides between direct toggling (one) and the pick dialog
                // (more than one); a count of 0 falls through both branches.
                Cursor cursor = getConversationsCursorWrapper((Cursor)
                        getListAdapter().getItem(aPosition));
                int indexOfData = getNumberOfData(cursor);
                ChecklistItem item = (ChecklistItem) aView;
                if (indexOfData == 1) {
                    Uri tempUri = getSelectedUri(aPosition, getListAdapter());
                    RecipientItem tempRecepi = constructNewRecipientItem(tempUri, cursor);
                    if (!getListView().isItemChecked(aPosition)) {
                        mRecipientItemStore.removeContactItem(tempRecepi);
                        RecipientStoreFactory.setJustCreate(false);
                    } else {
                        if (mRecipientItemStore.availabelSize() > 0) {
                            mRecipientItemStore.addContactItem(tempRecepi);
                            RecipientStoreFactory.setJustCreate(false);
                        } else {
                            // Reverting the check keeps the row in step with a full store.
                            getListView().setItemChecked(aPosition, false);
                            showAddRecipientFailedWarning();
                        }
                    }
                } else if (indexOfData > 1) {
                    // The name is copied into a 128-char buffer. An empty copy falls back to the
                    // no-name string, which becomes the dialog title and each recipient's name.
                    CharArrayBuffer buffer = new CharArrayBuffer(128);
                    cursor.copyStringToBuffer(
                            DATA_DISPLAY_NAME_COLUMN_INDEX, buffer);
                    String name;
                    if (buffer.sizeCopied > 0) {
                        name = new String(buffer.data).trim();
                    } else {
                        name = getResources().getString(R.string.spb_strings_contacts_list_no_name_txt);
                    }
                    if (mDataPickCursor != null) {
                        mDataPickCursor.close();
                    }
                    // A new MatrixCursor holds just this contact's data rows, in
                    // DATA_PICK_DIALOG_TABLE order (id, data, type, label, mimetype). The previous
                    // cursor is closed first because only one dialog exists at a time.
                    mDataPickCursor = new MatrixCursor(DATA_PICK_DIALOG_TABLE, indexOfData);
                    Cursor sub = ((ConversationsCursorWrapper) cursor).getWrappedCursor();
                    // The wrapped cursor sits at the contact's first data row, so reading
                    // indexOfData rows forward collects all of them. The old position is then
                    // restored so the adapter is unaffected.
                    int oldposition = sub.getPosition();
                    for (int i = 0; i < indexOfData; i++) {
                        MatrixCursor.RowBuilder rb = ((MatrixCursor) mDataPickCursor).newRow();
                        rb.add(sub.getLong(DATA_ID_COLUMN_INDEX));
                        rb.add(sub.getString(DATA_DATA_COLUMN_INDEX));
                        rb.add(sub.getLong(DATA_TYPE_COLUMN_INDEX));
                        rb.add(sub.getString(DATA_LABEL_COLUMN_INDEX));
                        if (isConversationsMode()) {
                            rb.add(sub.getString(DATA_MIMETYPE_COLUMN_INDEX));
                        }
                        sub.moveToNext();
                    }
                    sub.moveToPosition(oldposition);
                    if (mDataPickDialog != null) {
                        mDataPickDialog.dismiss();
                    }
                    mDataPickDialog = setupDataPickDialog(
                            (MatrixCursor) mDataPickCursor,
                            name, aPosition);
                    // The list has already toggled this row, so it is toggled back. The dialog's
                    // click handler later sets it according to whether any dialog item is checked.
                    getListView().setItemChecked(aPosition,
                            !getListView().isItemChecked(aPosition));
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "list item click failed position : " + aPosition);
                e.printStackTrace();
            }
            updateButtonStateInMultiChoiceMode();
        } else {
            // Insert-or-edit is neither multi-choice nor a plain pick: it launches an editor or
            // saves a photo.
            if (mMode == MODE_INSERT_OR_EDIT_CONTACT) {
                onItemClickOnInsertOrEditMode(aListView, aView, aPosition, aId);
            } else {
                // Handle the case where a contact was clicked
                if (aPosition >= getListView().getHeaderViewsCount()
                        && aId != -1) {
                    if (!isMultiChoiceMode()) {
                        Uri tmpUri;
                        // pos is the adapter position; for example, with the create-new header,
                        // list position 3 is adapter row 2.
                        int pos = aPosition - getListView().getHeaderViewsCount();
                        tmpUri = getSelectedUri(pos, getListAdapter());
                        if (mMode == MODE_QUERY_PICK_TO_VIEW) {
                            // Quick view contact details.
                            Intent quickViewIntent =
                                InfiniteViewIntent.getIntent(aId, false);
                            // A null intent leaves the picker open; the picker closes only once
                            // the viewer has been launched.
                            if (quickViewIntent != null) {
                                try {
                                    startActivity(quickViewIntent);
                                    finish();
                                } catch (ActivityNotFoundException ex) {
                                    SpbLog.e(TAG, "failed to launch Infinite View. ", ex);
                                }
                            }
                        } else if ((mMode == MODE_PICK_CONTACT)
                                    || (mMode == MODE_PICK_OR_CREATE_CONTACT)
                                    || (mMode == MODE_LEGACY_PICK_PERSON)
                                    || (mMode == MODE_LEGACY_PICK_OR_CREATE_PERSON)) {
                            // A shortcut needs the row cursor for its name (column 1) and, in
                            // phone mode, for the number, type and contact id; a plain pick
                            // returns just the URI.
                            if (mShortcutAction != null) {
                                Cursor c = (Cursor) getListAdapter().getItem(pos);
                                returnPickerResult(c, c.getString(1), tmpUri, aId);
                            } else {
                                returnPickerResult(null, null, tmpUri, aId);
                            }
                        } else if (mMode == MODE_PICK_PHONE) {
                            if (mShortcutAction != null) {
                                Cursor c = (Cursor) getListAdapter().getItem(pos);
                                returnPickerResult(c, c.getString(PHONE_DISPLAY_NAME_COLUMN_INDEX),
                                        tmpUri, aId);
                            } else {
                                returnPickerResult(null, null, tmpUri, aId);
                            }
                        } else if ((mMode == MODE_PICK_POSTAL)
                                || (mMode == MODE_LEGACY_PICK_POSTAL)
                                || (mMode == MODE_LEGACY_PICK_PHONE)) {
                                // Postal and legacy phone picks return only the URI, since
                                // setShortcutMode never selects these modes.
                                returnPickerResult(null, null, tmpUri, aId);
                        }
                    }
                } else if (aPosition < getListView().getHeaderViewsCount()) {
                    // In single-pick lists the only header is the create-new row, added when the
                    // mode has the 0x10000000 flag. The contact editor's result comes back through
                    // onActivityResult as SUBACTIVITY_NEW_CONTACT.
                    if ((mMode & 0x10000000) == 0x10000000) {
                            final Intent NEW_CTC_INTENT = new Intent
                                (Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                            // The caller's SIM-visibility flag is forwarded to the contact editor
                            // under the same key.
                            NEW_CTC_INTENT.putExtra(DISABLE_SIM_ACCOUNT_KEY
                                    , isSimContactsInvisible());
                            startActivityForResult(
                                    NEW_CTC_INTENT,
                                    SUBACTIVITY_NEW_CONTACT);
                    }
                } else {
                    signalError();
                }
            }
        }
    }

    /**
     * A header click opens the contact inserter. A row click opens the editor for that contact,
     * unless the caller passed a "photo_bitmap" extra; then the photo is saved to the contact and
     * the picker finishes without an editor. The caller's extras are forwarded, and
     * FLAG_ACTIVITY_FORWARD_RESULT makes the editor reply straight to our caller.
     */
    private void onItemClickOnInsertOrEditMode(final ListView aListView,
            final View aView, final int aPosition, final long aId) {
        SpbLog.begin(TAG);
        SpbLog.d(TAG, "MODE:  MODE_INSERT_OR_EDIT_CONTACT");
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        Intent intent = null;
        if (aPosition < getListView().getHeaderViewsCount()) {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        } else {
            int pos = aPosition - getListView().getHeaderViewsCount();
            Uri tmpUri = getSelectedUri(pos, getListAdapter());
            Bitmap bitmap = extras.getParcelable("photo_bitmap");
            if (bitmap != null) {
                SpbLog.d(TAG, "photo_bitmap");
                savePhoto(pos, bitmap);
                finish();
                SpbLog.end(TAG);
                return;
            }
            intent = new Intent(Intent.ACTION_EDIT, tmpUri);

        }
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // KEY_PICKER_MODE is true when mMode is negative, since (mMode & 0x80000000) equals
        // Integer.MIN_VALUE only with the sign bit set. MODE_INSERT_OR_EDIT_CONTACT is negative,
        // so here the value is always true.
        extras.putBoolean(
                KEY_PICKER_MODE,
                (mMode & 0x80000000) == Integer.MIN_VALUE);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
        SpbLog.end(TAG);
    }

    /**
     * Writes the bitmap as the contact's photo. Column 5 of the row is read as the existing photo
     * data id: with one, that data row is updated. Otherwise the photo row under the writable raw
     * contact is updated, and if no row changed a new photo row is inserted there. The activity
     * result carries the contact URI when results holds a non-empty array.
     */
    private void savePhoto(final int aPos, final Bitmap aBitmap) {
        final Cursor CTC = (Cursor) getListAdapter().getItem(aPos);
        final long PHOTO_ID = CTC.getLong(5);
        Uri uri = getSelectedUri(aPos, getListAdapter());
        ContentResolver resolver = getContentResolver();
        long personID = ContentUris.parseId(uri);
        long rawContactID = getFirstWritableRawContact(personID);
        // Returning without setResult leaves the default cancelled result when the caller finishes
        // the activity.
        if (rawContactID < 0) {
            // there are no writeable accounts
            SpbLog.e(TAG, "Save photo failed: no writable raw_contact");
            return;
        }

        // Addresses the data rows of that raw contact; for example, raw contact 12 gives the
        // raw_contacts/12/data path.
        Uri targetURI = Uri.parse(ContactsContract.RawContacts.CONTENT_URI.toString() + "/"
                + rawContactID + "/" + "data");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality value 90.
        aBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        ContentValues values = new ContentValues();
        values.put("data15", stream.toByteArray());
        // is_super_primary=1 marks the photo row as the primary one for the aggregate contact.
        values.put("is_super_primary", 1);
        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        // A positive photo id targets that existing data row directly.
        if (PHOTO_ID > 0) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("_id=" + PHOTO_ID, null)
                    .withValues(values)
                    .build());
        } else {
            operationList.add(ContentProviderOperation.newUpdate(targetURI)
                    .withSelection("mimetype=?",
                            new String[] {"vnd.android.cursor.item/photo"})
                    .withValues(values)
                    .build());
        }
        ContentProviderResult[] results = null;
        try {
            results = resolver.applyBatch("com.android.contacts", operationList);
            // A missing, empty or zero-count update result means no photo row existed, so the
            // mimetype is added and the row is inserted instead.
            if (results == null || results.length <= 0
                    || results[0].count.intValue() <= 0) {
                SpbLog.d(TAG, "update failed. try insert.");
                operationList.clear();
                values.put("mimetype", "vnd.android.cursor.item/photo");
                operationList.add(ContentProviderOperation.newInsert(targetURI)
                        .withValues(values)
                        .build());
                results = resolver.applyBatch("com.android.contacts", operationList);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown; the result below depends only on what results
            // holds.
            SpbLog.e(TAG, "photo update failed uri: e:" + e);
            e.printStackTrace();
        }

        Intent retIntent = new Intent();
        if (results != null && results.length > 0) {
            retIntent.setData(uri);
            setResult(RESULT_OK, retIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Collects the account types whose sync adapters support uploading, then scans the contact's
     * raw contacts. A raw contact counts as writable when its account type is null (local) or in
     * that set. Each match overwrites the last, so the id returned is the last writable one in
     * cursor order, or -1 when there is none.
     */
    private long getFirstWritableRawContact(final long aPersonId) {
        ContentResolver resolver = getContentResolver();
        long rawContactID = -1;
        Cursor raw_contacts = null;
        HashSet<String> writable = new HashSet<String>();

        SyncAdapterType[] providers = ContentResolver.getSyncAdapterTypes();
        if (providers != null) {
            for (SyncAdapterType type : providers) {
                if (type.supportsUploading()) {
                    writable.add(type.accountType);
                }
            }
        }
        try {
            raw_contacts = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[] { "_id",
                            "account_type" },
                    "contact_id=" + aPersonId,
                    null, null);
            if (raw_contacts != null) {
                while (raw_contacts.moveToNext()) {
                    String account = raw_contacts.getString(1);
                    if (account == null || writable.contains(account)) {
                        rawContactID = raw_contacts.getLong(0);
                    }
                }
            }
        } finally {
            if (raw_contacts != null) {
                raw_contacts.close();
            }
        }
        return rawContactID;
    }

    /**
     * Finishes with a result. Without a shortcut action the chosen URI is returned as the intent
     * data. A contact shortcut wraps a QuickContact intent with the framed contact photo, and call
     * or message shortcuts build a tel: or smsto: intent from the cursor's number with a generated
     * badge icon. If no shortcut intent gets built, the result is RESULT_CANCELED.
     */
    private void returnPickerResult(final Cursor aCursor, final String aName,
            final Uri aUri, final long aId) {
        final Intent INTENT = new Intent();
        if (mShortcutAction != null) {
            Intent shortcutIntent = null;
            if (Intent.ACTION_VIEW.equals(mShortcutAction)) {
                // This is a special case for shortcuts. we use QuickContact
                // so that affordances like switching between contacts are
                // provided.
                shortcutIntent = new Intent("com.android.contacts.action.QUICK_CONTACT");
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                shortcutIntent.setData(aUri);
                shortcutIntent.putExtra("mode", 3);

                shortcutIntent.putExtra("exclude_mimes", (String[]) null);

                // loadContactPhoto substitutes the default picture when the contact has none, and
                // the result is then drawn into the shortcut frame.
                Bitmap bitmap = loadContactPhoto(aId, null);
                bitmap = framePhoto(bitmap);
                if (bitmap != null) {
                    INTENT.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                } else {
                    INTENT.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(this,
                                                                     R.drawable.ic_launcher_shortcut_contact));
                }
            } else if (aCursor != null) {
                // The cursor is a PHONES_PROJECTION row, read for the number (3), type (1) and
                // contact id (5).
                String data = aCursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                int type = aCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                final String SCHEME;
                final int ACTION_RES_ID;

                if (Intent.ACTION_CALL.equals(mShortcutAction)) {
                    SCHEME = "tel";
                    ACTION_RES_ID = R.drawable.badge_action_call;
                } else {
                    SCHEME = "smsto";
                    // choose the badge resource
                    ACTION_RES_ID = R.drawable.badge_action_sms;
                }
                final Uri URI = Uri.fromParts(SCHEME, data, null);
                // The shortcut intent acts directly: CALL with a tel: URI dials when tapped, and
                // SENDTO with smsto: opens a message to the number.
                shortcutIntent = new Intent(mShortcutAction, URI);
                long contactId = aCursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                Bitmap icon = generatePhoneNumberIcon(contactId, type, ACTION_RES_ID);
                INTENT.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            }
            if (shortcutIntent != null) {
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                INTENT.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                INTENT.putExtra(Intent.EXTRA_SHORTCUT_NAME, aName);
                setResult(RESULT_OK, INTENT);
            } else {
                setResult(RESULT_CANCELED);
            }
        } else {
            INTENT.setData(aUri);
            setResult(RESULT_OK, INTENT);
        }
        finish();
    }

    /**
     * Builds the multi-pick result from the store: Uri objects for stored data rows and names for
     * typed entries. If the list exceeds a positive maximum, a dialog or toast is shown instead.
     * Otherwise the list goes under the URIS extra and, by mode, under msg_uris or email_uris, set
     * on the parent when embedded.
     */
    private void returnMuitiplePickerResult() {
        final Intent intent = new Intent();
        ArrayList list = new ArrayList();
        if (constraintGroup()) {
            ArrayList<RecipientItem> reclist = mRecipientItemStore.getList();
            for (RecipientItem recipu : reclist) {
                // Group-constrained results carry text only: the typed name, or the data text of a
                // stored row, rather than URIs.
                if (recipu.mUri == null) {
                    list.add(recipu.mName);
                } else {
                    list.add(recipu.mData);
                }
            }
        } else {
            list.addAll(mRecipientItemStore.getResults());
        }
        // A max size of 0 means there is no limitation.
        int maxlimit = mRecipientItemStore.getMaxSize();
        // For example, maximum 10 with 12 stored recipients shows the warning and keeps the picker
        // open, while maximum 0 never blocks.
        if (maxlimit > 0 && list.size() > maxlimit) {
            if (constraintGroup()) {
                int indexTitle = android.R.string.dialog_alert_title;
                // The dialog title names the action (group message in conversations mode, group
                // email in email mode, otherwise a generic alert title), and its text combines the
                // selected count with the maximum.
                if (isConversationsMode() == true) {
                    indexTitle = R.string.spb_strings_send_group_message;
                } else if (isEmailMode() == true) {
                    indexTitle = R.string.spb_strings_send_group_email;
                }
                Resources res = getResources();
                String selectmember = res.getString(
                       R.string.spb_strings_select_members, mRecipientItemStore.count());
                String promatmaxmember = res.getString(
                       R.string.spb_strings_promat_max_message, mRecipientItemStore.getMaxSize());

                new AlertDialog.Builder(this)
                     .setTitle(indexTitle)
                     .setMessage(selectmember + "\n\n" + promatmaxmember)
                     .setPositiveButton(android.R.string.ok, null)
                     .show();
            } else{
                showAddRecipientFailedWarning();
            }
        } else {
            intent.putParcelableArrayListExtra("com.sonyericsson.android.socialphonebook.intent.extra.URIS", list);
            if (isConversationsMode()) {
                intent.putParcelableArrayListExtra("msg_uris", list);
            } else if (isEmailMode()) {
                intent.putParcelableArrayListExtra("email_uris", list);
            }
            // When embedded, the result is set on the parent activity, whose result is what the
            // caller receives.
            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Draws the photo inside the shortcut frame. The frame is sized WIDTH x HEIGHT, the photo is
     * scaled into the frame minus its padding, and both are centred on a square bitmap of side
     * max(WIDTH, HEIGHT). Example: a 60 x 50 frame gives a 60 x 60 bitmap with the frame shifted
     * down by 5.
     */
    private Bitmap framePhoto(final Bitmap aPhoto) {
        final Resources RESOURCES = getResources();
        Drawable frame = RESOURCES.getDrawable(
                R.drawable.contact_picture_border_small_without_shadow_normal);

        final int WIDTH = RESOURCES.getDimensionPixelSize(
                R.dimen.contact_shortcut_frame_width);
        final int HEIGHT = RESOURCES.getDimensionPixelSize(
                R.dimen.contact_shortcut_frame_height);

        frame.setBounds(0, 0, WIDTH, HEIGHT);

        // set the padding to the photo
        Rect rect = new Rect();
        frame.getPadding(rect);
        final Rect SCR = new Rect(0, 0, aPhoto.getWidth(), aPhoto.getHeight());
        final Rect DST = new Rect(rect.left, rect.top, WIDTH - rect.right,
                HEIGHT - rect.bottom);

        final int D = Math.max(WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(D, D, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate((D - WIDTH) / 2.0f, (D - HEIGHT) / 2.0f);
        frame.draw(canvas);
        canvas.drawBitmap(aPhoto, SCR, DST, new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Builds a launcher icon for a phone shortcut: the contact photo scaled to app_icon_size, a
     * short type label (home, work, other, mobile or pager) at the lower left, and the call or
     * message badge at the top right. Without a photo the badge itself becomes the background and
     * no overlay is drawn. When even the badge is not a bitmap, the method returns null.
     */
    private Bitmap generatePhoneNumberIcon(final long aContactId, final int aType,
            final int aActionResId) {
        boolean drawPhoneOverlay = true;
        final Resources RESOURCES = getResources();
        final float DENSITY = getResources().getDisplayMetrics().scaledDensity;
        Bitmap photo = loadContactPhoto(aContactId, null);
        // loadContactPhoto already falls back to the default picture, so this branch runs only if
        // that decode also yields null.
        if (photo == null) {
            photo = getPhoneActionIcon(RESOURCES, aActionResId);
            if (photo == null) {
                return null;
            }
            drawPhoneOverlay = false;
        }
        final int D = (int) RESOURCES.getDimension(android.R.dimen.app_icon_size);
        Bitmap icon = Bitmap.createBitmap(D, D, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        // You'll need this in order to show bitmaps as is.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        Rect dst = new Rect(0, 0, D, D);
        canvas.drawBitmap(photo, src, dst, paint);
        String text = null;
        switch (aType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                text = getString(R.string.type_short_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                text = getString(R.string.type_short_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                text = getString(R.string.type_short_other);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                text = getString(R.string.type_short_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                text = getString(R.string.type_short_pager);
                break;
            default:
                break;
        }

        // Put the type label of the phone number
        if (text != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            textPaint.setTextSize(16 * DENSITY);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(RESOURCES.getColor(R.color.icon_overlay_text_color));
            textPaint.setShadowLayer(3f, 1, 1, RESOURCES.getColor(
                                         R.color.icon_overlay_shadow_text_color));
            // Offsets are scaled by density; with density 1.5 the text starts at x=3 and its
            // baseline is at y=64.5.
            canvas.drawText(text, 2 * DENSITY, 43 * DENSITY, textPaint);

        }
        if (drawPhoneOverlay && ENABLE_ACTION_ICON_OVERLAYS) {
            Bitmap phoneIcon = getPhoneActionIcon(RESOURCES, aActionResId);
            if (phoneIcon != null) {
                src.set(0, 0, phoneIcon.getWidth(), phoneIcon.getHeight());
                final int SIZE = 20;
                final int WIDTH = icon.getWidth();
                // The badge box is 20 units wide at the right edge and spans y from -1 to 19
                // units. For example, icon width 72 and density 1.5 give left 42, right 72 and
                // bottom 28.
                dst.set(WIDTH - (int) (SIZE * DENSITY), -1, WIDTH, (int) (19 * DENSITY));
                canvas.drawBitmap(phoneIcon, src, dst, paint);
            }
        }
        return icon;
    }
    /**
     * Returns null for any drawable that is not a BitmapDrawable, such as a nine-patch or state
     * list.
     */
    private Bitmap getPhoneActionIcon(final Resources aRes, final int aResId) {
        Bitmap photo = null;
        final Drawable PHOTO_DRAWABLE = aRes.getDrawable(aResId);
        if (PHOTO_DRAWABLE instanceof BitmapDrawable) {
            final BitmapDrawable BITMAP_DRAWABLE = (BitmapDrawable) PHOTO_DRAWABLE;
            photo = BITMAP_DRAWABLE.getBitmap();
        }
        return photo;
    }
    /**
     * Maps the mode to the table the main query reads. A mode without a case throws, so a new mode
     * needs an entry here as well as in getProjectionForQuery and setCursorSorter.
     */
    private Uri getUriToQuery() {
        final Uri RESULT_URI;
        switch (mMode) {
            case MODE_PICK_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_GROUP: {
                RESULT_URI = ContactsContract.Contacts.CONTENT_URI;
                break;
            }
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                RESULT_URI = Contacts.People.CONTENT_URI;
                break;
            }
            case MODE_QUERY_PICK_TO_VIEW: {
                // For query-to-view, the search text is URI-encoded onto the email or phone filter
                // URI; with neither query mode set, the plain email table is used.
                if (mQueryMode == QUERY_MODE_MAILTO) {
                    RESULT_URI = Uri.withAppendedPath(
                            ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                            Uri.encode(mQueryData));
                } else if (mQueryMode == QUERY_MODE_TEL) {
                    RESULT_URI = Uri.withAppendedPath(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(mQueryData));
                } else {
                    RESULT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                }
                break;
            }
            case MODE_PICK_EMAIL: {
                RESULT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                break;
            }
            case MODE_PICK_PHONE: {
                RESULT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                break;
            }
            case MODE_LEGACY_PICK_PHONE: {
                RESULT_URI = Contacts.Phones.CONTENT_URI;
                break;
            }
            case MODE_PICK_POSTAL: {
                RESULT_URI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                RESULT_URI = Contacts.ContactMethods.CONTENT_URI;
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                RESULT_URI = ContactsContract.Data.CONTENT_URI;
                break;
            }
            default: {
                throw new IllegalStateException("Can't generate URI: Unsupported Mode.");
            }
        }
        return RESULT_URI;
    }
    /**
     * Legacy person rows become People URIs built from column 0; every other mode defers to the
     * base class.
     */
    @Override
    protected Uri getContactUri(final int aPosition) {
        if (aPosition == ListView.INVALID_POSITION) {
            throw new IllegalArgumentException("Position not in list bounds");
        }
        // Handle the result from the pick contact list
        Uri uri = null;
        switch (mMode) {
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                Cursor c = (Cursor) getListAdapter().getItem(aPosition);
                long personId = c.getLong(0);
                uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
                break;
            }
            default: {
                uri = super.getContactUri(aPosition);
                break;
            }
        }
        return uri;
    }
    /**
     * Get uri for the input position.
     * @param aPosition is the position.
     * @param aAdapter is the adapter.
     * @return Uri for the selected item.
     * @throws IllegalArgumentException if aPosition is ListView.INVALID_POSITION or aAdapter is null.
     */
    private Uri getSelectedUri(final int aPosition, final Adapter aAdapter) {
        // Turns an adapter row's item id into the URI of the picked entry. Data rows (phone,
        // email, postal, conversations) get Data URIs, group rows get contact URIs, legacy rows
        // get their legacy table, and other modes defer to getContactUri. The position must be an
        // adapter position, not a list position that still counts headers.
        if ((aPosition == ListView.INVALID_POSITION) || (aAdapter == null)) {
            throw new IllegalArgumentException("Invalid parameter, aPosition = "
                    + aPosition + "; aAdapter = " + aAdapter);
        }
        // Handle the result from the pick contact list
        Uri uri = null;
        long iD = aAdapter.getItemId(aPosition);
        switch (mMode) {
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, iD);
                break;
            }
            case MODE_PICK_PHONE: {
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, iD);
                break;
            }
            case MODE_LEGACY_PICK_PHONE: {
                uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, iD);
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, iD);
                break;
            }
            case MODE_PICK_EMAIL: {
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, iD);
                break;
            }
            case MODE_PICK_POSTAL: {
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, iD);
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                uri = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI, iD);
                break;
            }
            case MODE_PICK_GROUP: {
                uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, iD);
                break;
            }
            default: {
                uri = getContactUri(aPosition);
                break;
            }
        }
        return uri;
    }

    /**
     * Each case must match getUriToQuery's table and the column indices used by the adapter and
     * sorter. A query-to-view mode without a query mode throws here.
     */
    private String[] getProjectionForQuery() {
        final String[] RESULT_PROJECTION;
        switch (mMode) {
            case MODE_QUERY_PICK_TO_VIEW:
                {
                    if (mQueryMode == QUERY_MODE_MAILTO) {
                        RESULT_PROJECTION = CONTACTS_SUMMARY_PROJECTION_FROM_EMAIL;
                    } else if (mQueryMode == QUERY_MODE_TEL) {
                        RESULT_PROJECTION = PHONES_PROJECTION;
                    } else {
                        throw new IllegalStateException("Can't get projection: Unsupported Mode.");
                    }
                    break;
                }
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_GROUP:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_PICK_CONTACT: {
                RESULT_PROJECTION = CONTACTS_SUMMARY_PROJECTION;
                break;
            }
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                RESULT_PROJECTION = LEGACY_PEOPLE_PROJECTION;
                break;
            }
            case MODE_PICK_PHONE: {
                RESULT_PROJECTION = PHONES_PROJECTION;
                break;
            }
            case MODE_LEGACY_PICK_PHONE: {
                RESULT_PROJECTION = LEGACY_PHONES_PROJECTION;
                break;
            }
            case MODE_PICK_POSTAL: {
                RESULT_PROJECTION = POSTALS_PROJECTION;
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                RESULT_PROJECTION = DATA_PROJECTION;
                break;
            }
            case MODE_PICK_EMAIL: {
                RESULT_PROJECTION = EMAIL_PROJECTION;
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                RESULT_PROJECTION = LEGACY_POSTALS_PROJECTION;
                break;
            }
            default: {
                throw new IllegalStateException("Can't get projection: Unsupported Mode.");
            }
        }
        return RESULT_PROJECTION;
    }
    /**
     * Loads the photo of a contact, or the default photo if it has none.
     *
     * @param aContactID the contact id
     * @param options decoding options
     * @return the photo bitmap
     */
    private Bitmap loadContactPhoto(final long aContactID, final BitmapFactory.Options options) {
        // Reads the contact's photo blob (data15) from the contacts/<id>/photo path and decodes it
        // with ContactsUtils. A null cursor, a missing row or a failed decode falls back to the
        // default contact picture.
        Cursor cursor = null;
        Bitmap bm = null;
        try {
            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, aContactID),
                    "photo");
            cursor = getContentResolver().query(uri, new String[] {"data15"},
                  null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                bm = ContactsUtils.loadContactPhoto(this, cursor, 0, options);
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(),
                    R.drawable.spb_contact_photo_default_0_icn);
        }
        return bm;
    }

    /**
     * Gets the contact name using the uri.
     *
     * @param uri The contact URI.
     * @return The contact name that is specified by this URI.
     */
    private String getContactName(final Uri uri) {
        // Returns null for a null URI or when the query yields no row.
        String name = null;
        if (uri != null) {
            Cursor cur = null;
            try {
                cur = getContentResolver().query(uri,
                        new String[] { "display_name" }, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    name = cur.getString(0);
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return name;
    }

    /**
     * Builds the selection for the current mode, e.g. filtering the SIM
     * account contacts if SIM account contacts are invisible in the Contacts UI.
     *
     * @return The selection query.
     */
    private String getContactSelection() {
        // Builds the SQL selection in three passes. First a mode-specific restriction (hidden SIM
        // contacts, writable accounts, favourites, conversation MIME types or a group account),
        // then the visible-group or kind clause, then appendGalSelection's exclusion of raw
        // contacts with deleted = 2.
        final String SELECT_BY_ACCOUNT_TYPE = "_id NOT IN (SELECT DISTINCT contact_id FROM raw_contacts"
                + " WHERE account_type='com.sonyericsson.adncontacts' AND deleted=0) ";
        final String SELECT_BY_READ_ONLY = "_id NOT IN (SELECT DISTINCT contact_id FROM raw_contacts"
                + " WHERE (account_type='com.sonyericsson.adncontacts' OR raw_contact_is_read_only =1)"
                + " AND deleted=0) ";
        StringBuilder inClause = new StringBuilder();
        switch (mMode) {
            case MODE_PICK_CONTACT: {
                if (isSimContactsInvisible()) {
                    inClause.append(SELECT_BY_ACCOUNT_TYPE);
                }
                break;
            }
            case MODE_INSERT_OR_EDIT_CONTACT: {
                List<AccountWithDataSet> extraAccountTypes = AccountTypeManager
                        .getInstance(this).getAccounts(true);
                // With accounts of types A and B the result reads: _id IN (SELECT DISTINCT
                // contact_id FROM raw_contacts WHERE account_type IN ('A','B')  AND
                // raw_contact_is_read_only = 0) AND in_visible_group=1 AND _id NOT IN (SELECT
                // contact_id FROM raw_contacts WHERE deleted = 2).
                if (extraAccountTypes != null && extraAccountTypes.size() > 0) {
                    inClause.append("_id IN (SELECT DISTINCT contact_id FROM raw_contacts"
                            + " WHERE account_type IN (");

                    Iterator<AccountWithDataSet> iterator = extraAccountTypes.iterator();
                    while (iterator.hasNext()) {
                        AccountWithDataSet account = iterator.next();
                        inClause.append("'" + account.type + "',");
                    }
                    // Drops the comma left after the last account type.
                    inClause.setLength(inClause.length() - 1);
                    inClause.append(")  AND raw_contact_is_read_only = 0) ");
                }
                break;
            }
            case MODE_PICK_OR_CREATE_CONTACT: {
                if (isSimContactsInvisible()) {
                    inClause.append(SELECT_BY_READ_ONLY);
                }
                break;
            }
            case MODE_PICK_PHONE:
            case MODE_PICK_EMAIL:
            case MODE_PICK_POSTAL: {
                if (mIsFavorite) {
                    inClause.append("starred=1");
                }
                if (constraintGroup()) {
                    appendGroupSelection(inClause);
                }
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                // Example, phone-only and neither favourite nor group-constrained:
                // (mimetype='vnd.android.cursor.item/phone_v2') AND in_visible_group=1, later
                // followed by the contact_id deleted = 2 exclusion. Group-constrained lists skip
                // the visible-group test and get the member clause instead.
                inClause.append(" (mimetype='vnd.android.cursor.item/phone_v2'");
                if (!mPhoneOnlyConversationsMode) {
                    inClause.append(" OR mimetype='vnd.android.cursor.item/email_v2'");
                }
                inClause.append(")");
                if (mIsFavorite) {
                    inClause.append(" AND starred=1");
                } else if (!constraintGroup()) {
                    inClause.append(" AND in_visible_group=1");
                }
                if (constraintGroup()) {
                    appendGroupSelection(inClause);
                }
                break;
            }
            // String.valueOf turns a missing extra into the text null; an account name a'b is
            // written into the literal as 'a''b'.
            case MODE_PICK_GROUP: {
                // Account type and name come from the intent; quotes are escaped.
                inClause.append("_id IN (SELECT contact_id FROM raw_contacts WHERE account_type='"
                        + String.valueOf(mGroupAccountType).replace("'", "''")
                        + "' AND account_name='"
                        + String.valueOf(mGroupAccountName).replace("'", "''")
                        + "' AND deleted=0)");
                appendGroupSelection(inClause);
                break;
            }
            default: {
                break;
            }
        }
        switch (mMode) {
            case MODE_PICK_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT: {
                // AND is added only when an earlier clause exists, so an empty first pass yields
                // just in_visible_group=1.
                if (inClause.length() > 0) {
                    inClause.append(" AND ");
                }
                inClause.append("in_visible_group=1");
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                if (inClause.length() > 0) {
                    inClause.append(" AND ");
                }
                inClause.append("kind=" + 2);
                break;
            }
            default:
                break;
        }
        appendGalSelection(inClause);
        return inClause.toString();
    }

    /**
     * Adds the member-id clause: MODE_PICK_GROUP excludes the listed contacts by _id, and other
     * modes restrict to them by contact_id. For ids 5 and 9, after earlier text, it appends: AND
     * contact_id IN ('5','9'). A null or empty array adds nothing.
     */
    private void appendGroupSelection(final StringBuilder aSb) {
        if (mGroupMemberIds != null && mGroupMemberIds.length > 0) {
            if (aSb.length() > 0) {
                aSb.append(" AND ");
            }
            if (isGroupMode()) {
                aSb.append("_id NOT IN (");
            } else {
                aSb.append("contact_id IN (");
            }
            for (long id : mGroupMemberIds) {
                aSb.append("'" + id + "',");
            }
            // Removes the trailing comma after the last id.
            aSb.deleteCharAt(aSb.length() - 1);
            aSb.append(")");
        }
    }

    /**
     * Excludes contacts whose raw contacts are marked with deleted = 2.
     */
    private void appendGalSelection(final StringBuilder aSb) {
        // An empty selection becomes "1 ", an always-true term, so the " AND ..." clauses below
        // have a left operand. The legacy modes add nothing further and query with just that term.
        if (aSb.length() == 0) {
            aSb.append("1 ");
        }
        switch (mMode) {
            case MODE_PICK_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_GROUP: {
                aSb.append(" AND _id NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted = 2)");
                break;
            }
            case MODE_QUERY_PICK_TO_VIEW: {
                // Email query results use the contact table's _id and phone results the data
                // table's contact_id, matching the projection each query mode uses.
                aSb.append(" AND ");
                if (mQueryMode == QUERY_MODE_MAILTO) {
                    aSb.append("_id");
                } else if (mQueryMode == QUERY_MODE_TEL) {
                    aSb.append("contact_id");
                }
                aSb.append(" NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted = 2)");
                break;
            }
            case MODE_PICK_PHONE:
            case MODE_PICK_POSTAL:
            case MODE_PICK_EMAIL:
            case MODE_PICK_CONVERSATIONS: {
                aSb.append(" AND contact_id NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted = 2)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * An empty filter queries the whole legacy People table; otherwise the encoded text is
     * appended to its filter URI.
     */
    private static Uri getPeopleFilterUri(final String aFilter) {
        final Uri BASE_URL;
        if (!TextUtils.isEmpty(aFilter)) {
            BASE_URL = Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(aFilter));
        } else {
            BASE_URL = Contacts.People.CONTENT_URI;
        }
        return BASE_URL;
    }

    /**
     * Non-empty text uses the Data filter path when Compatibility.hasVanillaPickerFilter() is
     * true, otherwise the phone filter URI; empty text reads the whole Data table.
     */
    private static Uri getConversationFilterUri(final String aFilter) {
        final Uri BASE_URL;
        if (!TextUtils.isEmpty(aFilter)) {
            if (Compatibility.hasVanillaPickerFilter()) {
                BASE_URL = Uri.withAppendedPath(DATA_CONTENT_FILTER_URI, Uri.encode(aFilter));
            } else {
                BASE_URL = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(aFilter));
            }
        } else {
            BASE_URL = ContactsContract.Data.CONTENT_URI;
        }
        return BASE_URL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startQuery() {
        // Token 42 is the main list query. It and the two sub-query tokens are cancelled first, so
        // a stale result cannot replace the new one.
        mQueryHandler.cancelOperation(42);
        mQueryHandler.cancelOperation(PHONE_NUMBER_QUERY_TOKEN);
        mQueryHandler.cancelOperation(RAW_CONTACTS_QUERY_TOKEN);
        // PickQueryHandler.startSubQuery() returns false, so the main query runs at once.
        // OnlyWritableContactsQueryHandler first queries the writable raw contacts and calls
        // this again when they are in.
        if (!((PickQueryHandler) mQueryHandler).startSubQuery()) {
            Uri uri = getUriToQuery();
            String[] projection = getProjectionForQuery();
            String selection = getContactSelection();
            mQueryHandler.startQuery(42, null, uri, projection, selection, null,
                    getSortOrder(projection));
            SpbLog.end(TAG);
        }
    }

    /**
     * Runs on the filter's background thread. Unfiltered results get the sorter's indexed cursor.
     * Filtered results are only sorted, then wrapped in FilterResultCursor so changeCursor can
     * recognise a search result and show the no-matches text.
     */
    private Cursor doFilter(final String aFilter) {
        Cursor result = query(aFilter);
        if (mSorter != null) {
            if (TextUtils.isEmpty(aFilter)) {
                result = mSorter.getIndexedCursor(result);
            } else {
                result = mSorter.getSortedCursor(result);
            }
        }
        if (!TextUtils.isEmpty(aFilter)) {
            if (result != null) {
                result = new FilterResultCursor(result, aFilter);
            }
        }
        return result;
    }

    /**
     * Runs the synchronous query for a filter string on the mode's filter URI, with the same
     * projection, selection and sort order as the asynchronous full query. The legacy phone and
     * postal modes and MODE_PICK_POSTAL have no case and would throw; onCreate hides the search
     * panel for them.
     */
    private Cursor query(final String aFilter) {
        Cursor cursor;
        ContentResolver contentRes = getContentResolver();
        final String[] PROJECTION = getProjectionForQuery();
        switch (mMode) {
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_GROUP:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_PICK_CONTACT: {
                cursor = contentRes.query(getContactFilterUri(aFilter), PROJECTION,
                        getContactSelection(), null,
                        getSortOrder(PROJECTION));
                break;
            }
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                cursor = contentRes.query(getPeopleFilterUri(aFilter), PROJECTION,
                        getContactSelection(), null, getSortOrder(PROJECTION));
                break;
            }
            case MODE_PICK_PHONE: {
                Uri baseURI = getUriToQuery();
                if (!TextUtils.isEmpty(aFilter)) {
                    baseURI = Uri.withAppendedPath(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(aFilter));
                }
                cursor = contentRes.query(baseURI, PROJECTION,
                        getContactSelection(), null,
                        getSortOrder(PROJECTION));
                break;
            }
            case MODE_PICK_EMAIL: {
                Uri uri = getUriToQuery();
                if (!TextUtils.isEmpty(aFilter)) {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                            Uri.encode(aFilter));
                }
                cursor = contentRes.query(uri, PROJECTION,
                        getContactSelection(), null,
                        getSortOrder(PROJECTION));
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                cursor = contentRes.query(getConversationFilterUri(aFilter),
                        PROJECTION,
                        getContactSelection(), null,
                        getSortOrder(PROJECTION));
                break;
            }
            default: {
                throw new UnsupportedOperationException("filtering not allowed in mode " + mMode);
            }
        }
        return cursor;
    }

    /**
     * Creates the sorter that indexes and sorts list cursors. The column numbers passed must point
     * into the projection that getProjectionForQuery returns for the same mode; for example, 8 and
     * 1 are sort_key and display_name in CONTACTS_SUMMARY_PROJECTION_FROM_EMAIL.
     */
    private void setCursorSorter() {
        switch (mMode) {
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_PICK_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_GROUP: { //group mode is exactly like contact mode
                mSorter = new ContactsCursorSorter(this, 9, mSortedByPhonetic, 1);
                break;
            }
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                if (mSortedByPhonetic) {
                    // For legacy people, 9 is sort_key, 8 is phonetic_name and 1 is display_name
                    // in LEGACY_PEOPLE_PROJECTION.
                    mSorter = new ContactsCursorSorter(this, 9,
                            PEOPLE_PHONETIC_NAME_COLUMN_INDEX, 1);
                } else {
                    mSorter = new ContactsCursorSorter(this, 9, false, 1);
                }
                break;
            }
            case MODE_QUERY_PICK_TO_VIEW: {
                if (mQueryMode == QUERY_MODE_MAILTO) {
                    mSorter = new ContactsCursorSorter(this, 8,
                            mSortedByPhonetic, 1);
                } else if (mQueryMode == QUERY_MODE_TEL) {
                    mSorter = new PhonesCursorSorter(this,
                            PHONE_CONTACT_ID_COLUMN_INDEX,
                            PHONE_SORT_KEY_PRIMARY_COLUMN_INDEX, mSortedByPhonetic,
                            PHONE_NUMBER_COLUMN_INDEX, PHONE_DISPLAY_NAME_COLUMN_INDEX);
                } else {
                    mSorter = new DataCursorSorter(this, EMAIL_CONTACT_ID_COLUMN_INDEX,
                            EMAIL_SORT_KEY_PRIMARY_COLUMN_INDEX, mSortedByPhonetic,
                            EMAIL_ADDRESS_COLUMN_INDEX, EMAIL_TYPE_COLUMN_INDEX,
                            EMAIL_DISPLAY_NAME_COLUMN_INDEX);
                }
                break;
            }
            case MODE_PICK_EMAIL: {
                mSorter = new DataCursorSorter(this, EMAIL_CONTACT_ID_COLUMN_INDEX,
                        EMAIL_SORT_KEY_PRIMARY_COLUMN_INDEX, mSortedByPhonetic,
                        EMAIL_ADDRESS_COLUMN_INDEX, EMAIL_TYPE_COLUMN_INDEX,
                        EMAIL_DISPLAY_NAME_COLUMN_INDEX);
                break;
            }
            case MODE_PICK_PHONE: {
                mSorter = new PhonesCursorSorter(this,
                        PHONE_CONTACT_ID_COLUMN_INDEX,
                        PHONE_SORT_KEY_PRIMARY_COLUMN_INDEX, mSortedByPhonetic,
                        PHONE_NUMBER_COLUMN_INDEX, PHONE_DISPLAY_NAME_COLUMN_INDEX);
                break;
            }
            case MODE_LEGACY_PICK_PHONE: {
                if (mSortedByPhonetic) {
                    mSorter = new PhonesCursorSorter(this,
                            PHONE_CONTACT_ID_COLUMN_INDEX,
                            PHONE_SORT_KEY_PRIMARY_COLUMN_INDEX,
                            PHONE_PHONETIC_NAME_COLUMN_INDEX,
                            PHONE_NUMBER_COLUMN_INDEX, PHONE_DISPLAY_NAME_COLUMN_INDEX);
                } else {
                    mSorter = new PhonesCursorSorter(this,
                            PHONE_CONTACT_ID_COLUMN_INDEX,
                            PHONE_SORT_KEY_PRIMARY_COLUMN_INDEX, false,
                            PHONE_NUMBER_COLUMN_INDEX, PHONE_DISPLAY_NAME_COLUMN_INDEX);
                }
                break;
            }
            case MODE_PICK_POSTAL: {
                mSorter = new ContactsCursorSorter(this,
                        POSTAL_CONTACT_ID_COLUMN_INDEX,
                        POSTAL_SORT_KEY_PRIMARY_COLUMN_INDEX, mSortedByPhonetic,
                        POSTAL_DISPLAY_NAME_COLUMN_INDEX);
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                if (mSortedByPhonetic) {
                    mSorter = new ContactsCursorSorter(this,
                            POSTAL_CONTACT_ID_COLUMN_INDEX,
                            POSTAL_SORT_KEY_PRIMARY_COLUMN_INDEX,
                            POSTAL_PHONETIC_NAME_COLUMN_INDEX,
                            POSTAL_DISPLAY_NAME_COLUMN_INDEX);
                } else {
                    mSorter = new ContactsCursorSorter(this,
                            POSTAL_CONTACT_ID_COLUMN_INDEX,
                            POSTAL_SORT_KEY_PRIMARY_COLUMN_INDEX, false,
                            POSTAL_DISPLAY_NAME_COLUMN_INDEX);
                }
                break;
            }
            case MODE_PICK_CONVERSATIONS: {
                // 8 is sort_key in DATA_PROJECTION; the mimetype column index is passed alongside
                // the data column.
                mSorter = new DataCursorSorter(this,
                        DATA_CONTACT_ID_COLUMN_INDEX,
                        8, mSortedByPhonetic,
                        DATA_DATA_COLUMN_INDEX, DATA_MIMETYPE_COLUMN_INDEX,
                        DATA_DISPLAY_NAME_COLUMN_INDEX);
                break;
            }
            default: {
                throw new IllegalStateException(
                        "Can't set cursor sorter: Unsupported Mode.");
            }
        }
    }

    /**
     * Builds a contact-id to PhoneNumber map from the phone-number query. Rows arrive ordered by
     * contact_id, so a contact's rows are adjacent: its first non-empty number is stored, and a
     * later super-primary number overwrites it. Example: contact 7 with 555-1 (not primary) then
     * 555-2 (primary) maps to 555-2, while a primary followed by a non-primary keeps the primary.
     * Rows with a null contact id are skipped, and a null cursor gives null.
     */
    private LongArrayMap<PhoneNumber> getPhoneMap(final Cursor aCursor) {
        SpbLog.begin(TAG);
        LongArrayMap<PhoneNumber> result = null;
        if (aCursor == null) {
            SpbLog.end(TAG);
            result = null;
        } else {
            final int COUNT = aCursor.getCount();
            result = new LongArrayMap<PhoneNumber>(COUNT);
            long contactId = -1;
            PhoneNumber contactMap = null;
            // moveToNext from the cursor's starting position reads each row once.
            while (aCursor.moveToNext()) {
                if (!aCursor.isNull(PHONE_CONTACT_ID_COLUMN_INDEX)) {
                    long contactIdNew = aCursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                    // A new contact id drops the previous entry reference, so the next non-empty
                    // number creates a fresh map entry.
                    if (contactId != contactIdNew) {
                        contactMap = null;
                    }
                    contactId = contactIdNew;
                    final String NUMBER = aCursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                    if (!TextUtils.isEmpty(NUMBER)) {
                        final boolean IS_PRIMARY = 0 != aCursor.getInt(
                                PHONE_IS_SUPER_PRIMARY_COLUMN_INDEX);
                        // The first number of a contact is kept unless a primary one follows.
                        if (contactMap == null) {
                            contactMap = new PhoneNumber();
                            result.put(contactId, contactMap);
                        } else if (!IS_PRIMARY) {
                            continue;
                        }
                        // Numbers are formatted once here, and the stored type is the localized
                        // Phone type label or the custom label.
                        contactMap.mNumber = PhoneNumberUtils.formatNumber(NUMBER);
                        if (!aCursor.isNull(PHONE_TYPE_COLUMN_INDEX)) {
                            final int TYPE = aCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                            final String label = aCursor.getString(
                                    PHONE_LABEL_COLUMN_INDEX);
                            contactMap.mType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    getResources(), TYPE, label);
                        }
                    }
                }
            }
            SpbLog.end(TAG);
        }
        return result;
    }
    /**
     * get if it is conversations mode.
     *
     * @return boolean
     */
    protected boolean isConversationsMode() {
        return (mMode == MODE_PICK_CONVERSATIONS);
    }

    /**
     * get if it is email mode.
     *
     * @return boolean
     */
    protected boolean isEmailMode() {
        return (mMode == MODE_PICK_EMAIL);
    }
    /**
     * get if it is group mode.
     * @return boolean
     */
    protected boolean isGroupMode() {
        return (mMode == MODE_PICK_GROUP);
    }
    /**
     * get if the list is constrained to a group account.
     *
     * @return boolean
     */
    protected boolean constraintGroup() {
        // Group-constrained means an account type and name were given while the mode is not
        // MODE_PICK_GROUP. It turns off the search panel, filters by member ids, and selects all
        // members after the first query.
        return (mMode != MODE_PICK_GROUP
                && !TextUtils.isEmpty(mGroupAccountType)
                && !TextUtils.isEmpty(mGroupAccountName));
    }

    protected boolean isMultiChoiceMode() {
        // Multi-choice is the 0x400000 bit of the mode value; the layout, choice mode, store and
        // drawer all depend on it.
        return (mMode & 0x400000) != 0;
    }

    /**
     * Unwraps one sorter layer to reach the cursor built in changeCursor, which is a
     * ConversationsCursorWrapper for email and conversations. Any other cursor is returned as is,
     * with a debug log.
     */
    private Cursor getConversationsCursorWrapper(final Cursor aCursor) {
        Cursor cursor = aCursor;
        if (cursor instanceof ContactsCursorSorter.ContactsCursor) {
            cursor = ((ContactsCursorSorter.ContactsCursor)cursor).getWrappedCursor();
        } else if (cursor instanceof ContactsCursorSorter.ContactsIndexedCursor) {
            cursor = ((ContactsCursorSorter.ContactsIndexedCursor)cursor).getWrappedCursor();
        } else {
            SpbLog.d(TAG, "the cursor was not wrapped as expected.");
        }
        return cursor;
    }

    /**
     * Returns how many data rows the wrapper groups for its current row; any other cursor gives 0,
     * which callers treat as neither a single nor a multiple entry.
     */
    private int getNumberOfData(final Cursor aCursor) {
        int indexOfData = 0;
        if (aCursor instanceof ConversationsCursorWrapper) {
            indexOfData = ((ConversationsCursorWrapper)aCursor).getNumberOfData();
        }
        return indexOfData;
    }

    @Override
    protected final String getSortOrder(final String[] aProjection) {
        // Conversations rows are sorted by localized name, then contact_id, then mimetype
        // descending. That keeps each contact's rows together, with phone_v2 rows before email_v2
        // ones because 'p' sorts after 'e'.
        return isConversationsMode() ? ("display_name"
                + " COLLATE LOCALIZED ASC" + "," + "contact_id"
                + " ASC" + "," + "mimetype" + " DESC") : super
                .getSortOrder(aProjection);
    }

    protected AlertDialog getDataPickDialog() {
        return mDataPickDialog;
    }

    @Override
    protected void onSaveInstanceState(final Bundle aIcicle) {
        super.onSaveInstanceState(aIcicle);

        // Only multi-choice state is added: a copy of the stored recipients, the maximum size, and
        // whether group members were all checked.
        if (isMultiChoiceMode()) {
            ArrayList<RecipientItem> array = new ArrayList<RecipientItem>();
            array.addAll(mRecipientItemStore.getList());
            aIcicle.putInt(KEY_RECIPIENTS_STORE_MAX_SIZE, mRecipientItemStore.getMaxSize());
            aIcicle.putParcelableArrayList(KEY_RECIPIENTS_STORE, array);
            aIcicle.putBoolean(KEY_GROUP_CHECK_ALL, mIsGroupCheckAll);
        }
    }

    @Override
    protected void onPause() {
        // Closes the drawer without animation and clears isJustCreate, marking the store as live
        // for the rest of the activity's life.
        if (isMultiChoiceMode()) {
            if (mRecipientsDrawer.isOpened()) {
                mRecipientsDrawer.close();
            }
            RecipientStoreFactory.setJustCreate(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isMultiChoiceMode()) {
            // Re-marks rows from the store, which may have changed while paused, then refreshes
            // the Done button and the list padding.
            updateAllCheckList();
            updateButtonStateInMultiChoiceMode();
            updateRecipientDrawerAppearance();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open recipients drawer, as Cancel does.
        if (isMultiChoiceMode() && mRecipientsDrawer.isOpened()) {
            mRecipientsDrawer.animateClose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent aEvent) {
        boolean returnVal = true;
        // A touch that starts above the open drawer only closes the drawer and is consumed, so the
        // list underneath does not also react.
        if (aEvent.getAction() == MotionEvent.ACTION_DOWN
                && isMultiChoiceMode()
                && mRecipientsDrawer.isOpened()
                && aEvent.getY() < mRecipientsDrawer.getTop()) {
            mRecipientsDrawer.animateClose();
        } else {
            returnVal = super.dispatchTouchEvent(aEvent);
        }
        return returnVal;
    }

    /**
     * Shows a multiple-choice dialog with the contact's data rows. The dialog list toggles an item
     * before the click handler runs, so the handler adds or removes that row's recipient
     * (reverting the check when the store is full). It then checks the contact's main-list row
     * while any dialog item stays checked.
     */
    private AlertDialog setupDataPickDialog(final MatrixCursor aCursor, final String aTitle, final int aPosition) {
        ContactDataListDialogAdapter adapter = new ContactDataListDialogAdapter(this, aCursor);
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(aTitle)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface aDialog, final int aChoose) {
                final ListView DIALOG_LIST = ((AlertDialog) aDialog).getListView();
                aCursor.moveToPosition(aChoose);
                long id = aCursor.getLong(DATA_PICK_DIALOG_ID_COLUMN_INDEX);
                Uri tempUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                String recipientStr = aCursor.getString(DATA_PICK_DIALOG_DATA_COLUMN_INDEX);
                RecipientItem item = new RecipientItem(tempUri, aTitle, recipientStr);
                if (!DIALOG_LIST.isItemChecked(aChoose)) {
                    mRecipientItemStore.removeContactItem(item);
                    RecipientStoreFactory.setJustCreate(false);
                } else {
                    if (mRecipientItemStore.availabelSize() > 0) {
                        mRecipientItemStore.addContactItem(item);
                        RecipientStoreFactory.setJustCreate(false);
                    } else {
                        // The dialog item is unchecked again so it matches the full store.
                        DIALOG_LIST.setItemChecked(aChoose, false);
                        showAddRecipientFailedWarning();
                    }
                }
                // getCheckedItemIds needs stable ids, which CursorAdapter reports, so the checked
                // ids are available here.
                long[] selectIds = DIALOG_LIST.getCheckedItemIds();
                getListView().setItemChecked(aPosition, selectIds.length == 0 ? false : true);
                updateButtonStateInMultiChoiceMode();
            }
        })
        .show();
        ListView list = dialog.getListView();
        // The choice mode and initial checks are set after show(), once the dialog's list exists.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < list.getCount(); i++) {
            long id = list.getItemIdAtPosition(i);
            Uri tempUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            // Each dialog row starts checked when the store already holds its Data URI, so
            // reopening the dialog shows earlier choices.
            list.setItemChecked(i, mRecipientItemStore.contains(tempUri));
        }
        return dialog;
    }

    private void updateRecipientDrawerAppearance() {
        // While recipients exist, bottom padding as tall as the drawer handle keeps the last rows
        // above the handle.
        AlphabetIndexedListView listView = (AlphabetIndexedListView) findViewById(R.id.alphabet_indexed_list);
        int paddingBottomHanleHeight = getResources()
                .getDimensionPixelSize(R.dimen.contacts_pick_list_multi_choice_recipients_handle_height);
        if (mRecipientItemStore.count() == 0) {
            listView.setPadding(0, 0, 0, 0);
        } else {
            listView.setPadding(0, 0, 0, paddingBottomHanleHeight);
        }
    }

    /**
     * Attaches the recipient list adapter and the drawer listeners, then registers an observer on
     * the store. Each add or remove then updates the handle text, the button bar, the list padding
     * and the recipient list.
     */
    private void setRecipientList() {
        final ListView recipientList = (ListView) findViewById(R.id.content);
        recipientList.setAdapter(new RecipientListAdapter());
        mRecipientsDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        mRecipientsDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                ImageButton btn = (ImageButton) findViewById(R.id.btn_rlist);
                btn.setBackgroundResource(R.drawable.spb_expander_minimize);
            }
        });
        mRecipientsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                ImageButton btn = (ImageButton) findViewById(R.id.btn_rlist);
                btn.setBackgroundResource(R.drawable.spb_expander_maximize);
                // Closing rechecks visibility, because an empty store hides the drawer and buttons
                // only while the drawer is closed.
                setButtonsBarAppearance();
            }
        });
        setRecipientHandleText();
        setButtonsBarAppearance();
        mRecipientItemStore.addObserver(new Observer() {
            @Override
            public void update(final Observable aO, final Object aArg) {
                setRecipientHandleText();
                setButtonsBarAppearance();
                updateRecipientDrawerAppearance();
                RecipientListAdapter tempAdapter = (RecipientListAdapter) recipientList
                        .getAdapter();
                tempAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setRecipientHandleText() {
        TextView tv = (TextView) findViewById(R.id.recipient_text);
        int count = mRecipientItemStore.count();
        // The handle text is a format string filled with the current recipient count.
        String text = getResources().getString(
                R.string.spb_strings_recipient_list_handle_txt,
                count);
        tv.setText(text);
    }

    private void setButtonsBarAppearance() {
        int count = mRecipientItemStore.count();
        View buttonsBar = findViewById(R.id.buttons);

        // With no recipients and the drawer closed, both the drawer and the buttons bar are
        // hidden; an open drawer keeps them visible even after the last recipient is removed.
        if (count == 0 && !mRecipientsDrawer.isOpened()) {
            mRecipientsDrawer.setVisibility(View.GONE);
            buttonsBar.setVisibility(View.GONE);
        } else {
            mRecipientsDrawer.setVisibility(View.VISIBLE);
            buttonsBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the store's recipients in the drawer, each with a delete control that removes the
     * recipient and then re-marks the main list.
     */
    private class RecipientListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRecipientItemStore.count();
        }

        @Override
        public Object getItem(final int aPosition) {
            return mRecipientItemStore.get(aPosition);
        }

        @Override
        public long getItemId(final int aPosition) {
            // Every id is 0.
            return 0;
        }

        @Override
        public View getView(final int aPosition, final View aContentView, final ViewGroup aParent) {
            View view = aContentView;
            final RecipientItem ITEM = mRecipientItemStore.get(aPosition);
            if (view == null) {
                // Recycled views are reused, and the delete listener is replaced on each bind so
                // it removes the item currently shown.
                view = getLayoutInflater().inflate(R.layout.contact_pick_recipient_list_item, null);
            }
            TextView tvName = (TextView) view.findViewById(R.id.list_item_name);
            tvName.setText(ITEM.mName);

            TextView tvData = (TextView) view.findViewById(R.id.list_item_data);
            tvData.setText(ITEM.mData);
            ImageView delete = (ImageView) view.findViewById(R.id.btn_delete);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View aV) {
                    mRecipientItemStore.removeContactItem(ITEM);
                    RecipientStoreFactory.setJustCreate(false);
                    updateAllCheckList();
                    updateButtonStateInMultiChoiceMode();
                    RecipientListAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }

    }

    private void updateAllCheckList() {
        // Clears every check, then re-marks rows found in the store. Group rows match by contact
        // URI. Other rows match by the Data URI of their row id or, for a contact grouping several
        // data rows, by any of those rows. At the end the last-read cursors are moved to their
        // first row; an exception stops the pass and leaves the remaining rows unchecked.
        checkAllItems(false);

        // fix the selection info when the activity is created
        if (isGroupMode()) {
            Cursor cursor = null;
            try {
                int count = getListAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    cursor = (Cursor) getListAdapter().getItem(i);
                    Uri tempUri = getSelectedUri(i, getListAdapter());
                    if (mRecipientItemStore != null && mRecipientItemStore.contains(tempUri)) {
                        getListView().setItemChecked(i, true);
                    }
                    cursor.moveToNext();
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Cursor adapterCursor = null;
            Cursor cursor = null;
            try {
                Cursor sub = null;
                int count = getListAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    adapterCursor = (Cursor) getListAdapter().getItem(i);
                    cursor = getConversationsCursorWrapper(adapterCursor);
                    int indexOfData = getNumberOfData(cursor);
                    if (indexOfData > 1) {
                        sub = ((ConversationsCursorWrapper) cursor).getWrappedCursor();
                        for (int j = 0; j < indexOfData; j++) {
                            // The row is checked at the contact's first stored data row, and
                            // scanning of that contact stops.
                            long id = sub.getLong(0);
                            Uri tempUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                            if (mRecipientItemStore != null && mRecipientItemStore.contains(tempUri)) {
                                getListView().setItemChecked(i, true);
                                break;
                            }
                            sub.moveToNext();
                        }
                    } else {
                        long id = getListAdapter().getItemId(i);
                        Uri tempUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        if (mRecipientItemStore != null && mRecipientItemStore.contains(tempUri)) {
                            getListView().setItemChecked(i, true);
                        }
                    }
                }
                if (sub != null) {
                    sub.moveToFirst();
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                if (adapterCursor != null) {
                    adapterCursor.moveToFirst();
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "checked item list update failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects URIs for the checked items of a dialog list, skipping entries the sparse array
     * holds as unchecked and rows with a non-positive id. getSelectedUri converts each position
     * according to the current mode.
     */
    protected final ArrayList<Uri> getDialogListCheckedUris(final ListView aListView,
            final ContactDataListDialogAdapter aAdapter) {
        ArrayList<Uri> list = new ArrayList<Uri>();
        final int ID_COLUMN_INDEX = 0;
        SparseBooleanArray checked = aListView.getCheckedItemPositions();
        if (checked != null) {
            final int COUNT = checked.size();
            for (int i = 0; i < COUNT; i++) {
                final int INDEX = checked.keyAt(i);
                final Cursor C = (Cursor) aAdapter.getItem(INDEX);
                if (C != null && checked.get(INDEX)
                        && C.getLong(ID_COLUMN_INDEX) > 0) {
                    final Uri URI = getSelectedUri(INDEX, aAdapter);
                    list.add(URI);
                }
            }
        }
        return list;
    }

    private RecipientItem constructNewRecipientItem(final Uri aUri, final Cursor aCursor) {
        // Group rows use column 1 as name and empty data. Other rows follow DATA_PROJECTION, name
        // at 4 and data at 3, which also fits EMAIL_PROJECTION.
        String data = "";
        String name;
        if (isGroupMode()) {
            name = aCursor.getString(1);
        } else{
            name = aCursor.getString(DATA_DISPLAY_NAME_COLUMN_INDEX);
            data = aCursor.getString(DATA_DATA_COLUMN_INDEX);
        }
        return new RecipientItem(aUri, name, data);
    }

    /**
     * Forwards scroll events to the alphabet index view. It hides the buttons bar during touch
     * scrolls and flings, and shows it again when scrolling stops and recipients exist.
     */
    private void setAlphabetIndexedScrollListener() {
        final AlphabetIndexedListView listView = (AlphabetIndexedListView)findViewById(R.id.alphabet_indexed_list);
        listView.setPadding(0, 0, 0, 0);
        SpbListView list = (SpbListView) findViewById(android.R.id.list);
        final View buttonsBar = findViewById(R.id.buttons);
        list.registerOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView aView,
                    final int aFirstVisibleItem, final int aVisibleItemCount,
                    final int aTotalItemCount) {
                listView.onScroll(aView, aFirstVisibleItem, aVisibleItemCount,
                        aTotalItemCount);
            }

            @Override
            public void onScrollStateChanged(final AbsListView aView,
                    final int aScrollState) {
                if (aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int count = mRecipientItemStore.count();
                    if (count > 0 && !buttonsBar.isShown()) {
                        buttonsBar.setVisibility(View.VISIBLE);
                    }
                } else if (aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (buttonsBar.isShown()) {
                        buttonsBar.setVisibility(View.GONE);
                    }
                }
                listView.onScrollStateChanged(aView, aScrollState);
            }
        });
    }

    private void clearSearchBox() {
        if (mSearchBox != null) {
            // Hides the keyboard and empties the box; without a search box nothing happens.
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
            mSearchBox.setText("");
        }
    }

    /**
     * Ordered list of picked recipients that notifies observers after each actual addition or
     * removal; items equal by RecipientItem.equals are not added twice. availabelSize reports the
     * remaining capacity, but callers enforce it; addContactItem does not.
     */
    static class RecipientItemStore extends Observable {

        private ArrayList<RecipientItem> mStore = null;

        private int mMaxSize = 0;

        public RecipientItemStore(final int aMaxSize) {
            mStore = new ArrayList<RecipientItem> ();
            mMaxSize = aMaxSize;
        }

        public RecipientItem get(final int aIndex) {
            return mStore.get(aIndex);
        }

        public int getMaxSize() {
            return mMaxSize;
        }

        public int count() {
            return mStore.size();
        }

        public int availabelSize() {
            // For example, maximum 10 with 7 stored gives 3, while maximum 0 means unlimited and
            // gives Integer.MAX_VALUE, so capacity checks never fail.
            return (mMaxSize > 0 ? (mMaxSize - mStore.size()) : Integer.MAX_VALUE);
        }

        public boolean addContactItem(final RecipientItem aItem) {
            // Returns true whether or not the item was added.
            if (!contains(aItem)) {
                mStore.add(aItem);
                setChanged();
                notifyObservers(aItem);
            }
            return true;
        }

        public boolean removeContactItem(final RecipientItem aItem) {
            if (contains(aItem)) {
                mStore.remove(aItem);
                setChanged();
                notifyObservers(aItem);
            }
            return true;
        }

        public boolean contains(final RecipientItem aItem) {
            return mStore.contains(aItem);
        }

        /**
         * Matches stored items by URI only, so typed entries without a URI never match.
         */
        public boolean contains(final Uri aUri) {
            for (int i = 0; i < mStore.size(); i++) {
                Uri temp = mStore.get(i).mUri;
                if (temp != null && temp.equals(aUri)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the live list, so a caller that keeps it sees later changes; onSaveInstanceState
         * copies it first.
         */
        public ArrayList<RecipientItem> getList() {
            return mStore;
        }

        /**
         * Builds the result list: the Uri for stored data rows, the name for typed entries.
         */
        public ArrayList getResults() {
            ArrayList resultList = new ArrayList();
            for (int i = 0; i < mStore.size(); i++) {
                Uri uri = mStore.get(i).mUri;
                if (uri == null) {
                    resultList.add(mStore.get(i).mName);
                } else {
                    resultList.add(uri);
                }
            }
            return resultList;
        }

        public void clear() {
            // Observers are dropped before the list is emptied, so the removal notifies nobody.
            super.deleteObservers();
            mStore.clear();
        }

    }
    /**
     * Process-wide holder of recipient stores, one per parent activity, plus the isJustCreate
     * flag. getInstance must run before getRecipientItemStore because the map is created there;
     * reset discards the instance, so the next getInstance creates an empty map.
     */
    static class RecipientStoreFactory {
        private static RecipientStoreFactory instance = null;

        private static HashMap<Activity, RecipientItemStore> mHashMap = null;

        private static boolean isJustCreate;
        public static synchronized RecipientStoreFactory getInstance() {
            if (instance == null) {
                mHashMap = new HashMap<Activity, RecipientItemStore>();
                instance = new RecipientStoreFactory();
                isJustCreate = true;
            }
            return instance;
        }

        public RecipientItemStore getRecipientItemStore(final Activity aParent,
                final int aMaxNumber) {
            // An existing store keeps its original maximum; aMaxNumber applies only when the store
            // is first created.
            if (!mHashMap.containsKey(aParent)) {
                RecipientItemStore store = new RecipientItemStore(aMaxNumber);
                mHashMap.put(aParent, store);
            }
            return mHashMap.get(aParent);
        }

        public void removeRecipientItemStore(final Activity aParent) {
            if (mHashMap.containsKey(aParent)) {
                mHashMap.get(aParent).clear();
                mHashMap.remove(aParent);
            }
        }

        public static boolean isJustCreate() {
            return isJustCreate;
        }

        public static void setJustCreate(final boolean justcreate) {
            isJustCreate = justcreate;
        }

        public static void reset() {
            instance = null;
            isJustCreate = true;
        }
    }

    /**
     * The toast says no more recipients can be added; for group-constrained lists the text also
     * states the maximum count.
     */
    private void showAddRecipientFailedWarning() {
        String text = getResources().getString(R.string.spb_strings_fail_add_recipients_txt);
        if (constraintGroup()) {
            String promatmaxmember = getResources().getString(
                    R.string.spb_strings_promat_max_message, mRecipientItemStore.getMaxSize());
            text = text + "\n\n" + promatmaxmember;
        }
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A picked recipient: a Data or contact URI for list rows, or no URI for typed text, with name
     * and data as display text. Parcelling writes URI, name and data in that order, and the parcel
     * constructor must read them back in the same order.
     */
    private static class RecipientItem implements Parcelable{

        //Uri can be null
        private Uri mUri;

        private CharSequence mName;

        private String mData;

        public RecipientItem(final CharSequence aName, final String aData) {
            mName = aName;
            mData = aData;
        }

        public RecipientItem(final Uri aUri, final CharSequence aName, final String aData) {
            mUri = aUri;
            mName = aName;
            mData = aData;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel aDest, final int aFlags) {
            // Uri.writeToParcel and Uri.CREATOR handle a null Uri, so typed entries survive
            // parcelling without a URI.
            Uri.writeToParcel(aDest, mUri);
            TextUtils.writeToParcel(mName, aDest, 0);
            aDest.writeString(mData);
        }

        public static final Parcelable.Creator<RecipientItem> CREATOR =
            new Parcelable.Creator<RecipientItem>() {
                @Override
                public RecipientItem createFromParcel(final Parcel aIn) {
                    return new RecipientItem(aIn);
                }
                @Override
                public RecipientItem[] newArray(final int aSize) {
                    return new RecipientItem[aSize];
                }
        };

        private RecipientItem(final Parcel aIn) {
            mUri = Uri.CREATOR.createFromParcel(aIn);
            mName = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(aIn);
            mData = aIn.readString();
        }

        @Override
        public boolean equals(final Object aSrc) {
            // Equality uses the URI when either side has one, and otherwise the data string.
            // Example: two typed entries 123 are equal, but a typed 123 and a list row whose data
            // is 123 are not.
            boolean result = false;
            if (aSrc != null && aSrc instanceof RecipientItem) {
                RecipientItem item = (RecipientItem) aSrc;
                if (mUri != null) {
                    result = mUri.equals(item.mUri);
                } else if (item.mUri != null) {
                    result = item.mUri.equals(mUri);
                } else{
                    result = mData.equals(item.mData);
                }
            }
            return result;
        }

    }

    /**
     * Number and type label shown for one contact in insert-or-edit mode, filled by getPhoneMap.
     */
    private static final class PhoneNumber {

        private String mNumber;

        private CharSequence mType;

    }
    /**
     * Binds the rows of the data pick dialog from the MatrixCursor built in onListItemClick; the
     * fixed indices 1 to 4 match DATA_PICK_DIALOG_TABLE.
     */
    private final class ContactDataListDialogAdapter extends CursorAdapter {
        private int mDataColumnIndex;

        private int mTypeColumnIndex;

        private int mLabelColumnIndex;

        private int mMimeTypeIndex;

        protected final LayoutInflater mInflater;

        private Context mContext;

        /**
         * Adapter for the data pick dialog.
         *
         * @param aContext Context of current activity
         * @param aCursor  Cursor for the contact data
         */
        public ContactDataListDialogAdapter(final Context aContext, final Cursor aCursor) {
            super(aContext, aCursor);
            mDataColumnIndex = 1;
            mTypeColumnIndex = 2;
            mLabelColumnIndex = 3;
            mMimeTypeIndex = 4;
            mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = aContext;
        }

        /**
         * Email mode shows the address as is, with an email type label. Other modes format the
         * data as a phone number and choose the phone or email label from the row's mimetype.
         */
        @Override
        public void bindView(final View aView, final Context aContext, final Cursor aCursor) {
            final ContactListItemCache CACHE = (ContactListItemCache) aView.getTag();
            String data;

            data = aCursor.getString(mDataColumnIndex);
            if (ContactPickActivity.this.isEmailMode()) {
                CACHE.mDataView.setText(data);
                CACHE.mDataView.setVisibility(View.VISIBLE);
                bindEmailTypeView(CACHE.mTypeView, aCursor, mTypeColumnIndex,
                        mLabelColumnIndex);
            } else {
                data = PhoneNumberUtils.formatNumber(data);
                CACHE.mDataView.setText(data);
                CACHE.mDataView.setVisibility(View.VISIBLE);
                String mimeType = null;
                if (mMimeTypeIndex >= 0) {
                    mimeType = aCursor.getString(mMimeTypeIndex);
                }
                if (mimeType != null) {
                    if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                        bindPhoneTypeView(CACHE.mTypeView, aCursor, mTypeColumnIndex,
                                mLabelColumnIndex);
                    } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                        bindEmailTypeView(CACHE.mTypeView, aCursor, mTypeColumnIndex,
                                mLabelColumnIndex);
                    }
                }
            }
        }
        /**
         * A null type hides the label view; otherwise the localized type label, or the custom
         * label, is shown.
         */
        protected final void bindPhoneTypeView(final TextView aView, final Cursor aCursor,
              final int aTypeColumn, final int aLabelColumn) {
            if (aCursor.isNull(aTypeColumn)) {
                aView.setVisibility(View.GONE);
            } else {
                final int TYPE = aCursor.getInt(aTypeColumn);
                final String CUSTOM_LABEL = aCursor.getString(aLabelColumn);
                aView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        mContext.getResources(), TYPE, CUSTOM_LABEL));
                aView.setVisibility(View.VISIBLE);
            }
        }

        protected final void bindEmailTypeView(final TextView aView, final Cursor aCursor,
              final int aTypeColumn, final int aLabelColumn) {
            if (aCursor.isNull(aTypeColumn)) {
                aView.setVisibility(View.GONE);
            } else {
                final int EMAIL_TYPE = aCursor.getInt(aTypeColumn);
                final String CUSTOM_LABEL = aCursor.getString(aLabelColumn);
                aView.setText(ContactsContract.CommonDataKinds.Email.getTypeLabel(
                        mContext.getResources(), EMAIL_TYPE, CUSTOM_LABEL));
                aView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each row is a ChecklistItem whose CheckedTextView shows the dialog list's check state,
         * and the holder caches the two text views for bindView.
         */
        @Override
        public View newView(final Context aContext, final Cursor aCursor,
                final ViewGroup aParent) {
            final ChecklistItem ITEM_VIEW = ChecklistItem.create(aContext, mInflater,
                    R.layout.contact_pick_contact_dialog_item, aParent);

            final CheckedTextView CHECK = (CheckedTextView)ITEM_VIEW
                    .findViewById(R.id.dialog_checklist_check);
            ITEM_VIEW.setCheckable(CHECK);
            // Get the views and save in holder
            final ContactListItemCache CACHE = new ContactListItemCache();
            CACHE.mDataView = (TextView) ITEM_VIEW.findViewById(R.id.list_item_data);
            CACHE.mTypeView = (TextView) ITEM_VIEW.findViewById(R.id.list_item_label);
            // Stash the holder away
            ITEM_VIEW.setTag(CACHE);
            return ITEM_VIEW;
        }
    }

    /**
     * The custom ListAdapter used to display the contact entries.
     */
    private class ContactItemListAdapter extends ContactsListAdapter {

        /**
         * Set from the mode's 0x8000000 bit in the constructor; it switches to the photo layouts
         * and turns on image fetching and photo binding.
         */
        private boolean mDisplayPhotos = false;

        /**
         * True when the mode lacks the 0x40000000 bit; presence icons are then bound from column
         * 4.
         */
        private boolean mDisplayPresence = false;

        /**
         * Column indices into the mode's projection. A data index of -1 means the row shows only a
         * name, and the type and data views are hidden.
         */
        private int mNameColumnIndex;

        private int mDataColumnIndex;

        private int mTypeColumnIndex;

        private int mLabelColumnIndex;

        private int mMimeTypeIndex;

        /** Kept while in use: a collected filter result closes the cursor that it wraps. */
        private Cursor mFilterResultCursor;

        /**
         * Displays list rows for every mode. The constructor chooses the row layout from the photo
         * and multi-choice bits, then the columns for name, type, label, data and, in
         * conversations mode, mimetype.
         */
        public ContactItemListAdapter(final Context aContext) {
            super(aContext, R.layout.contacts_list_item, null);

            mMimeTypeIndex = -1;
            if ((mMode & 0x8000000) == 0x8000000) {
                if (isMultiChoiceMode()) {
                    setViewResource(R.layout.contacts_checklist_item_photo);
                } else{
                    setViewResource(R.layout.contacts_list_item_photo);
                }
                mDisplayPhotos = true;
                initImageFetching(ContactPickActivity.this);
                // Once photos are shown, the adapter itself listens to list scrolls.
                getListView().setOnScrollListener(this);
            } else if (isMultiChoiceMode()) {
                setViewResource(R.layout.contacts_checklist_item);
            }
            switch (mMode) {
                case MODE_LEGACY_PICK_PERSON:
                case MODE_LEGACY_PICK_OR_CREATE_PERSON: {
                    mNameColumnIndex = 1;
                    mTypeColumnIndex = PEOPLE_PHONE_TYPE_COLUMN_INDEX;
                    mLabelColumnIndex = PEOPLE_PHONE_LABEL_COLUMN_INDEX;
                    mDataColumnIndex = PEOPLE_PHONE_NUMBER_COLUMN_INDEX;
                    break;
                }
                case MODE_PICK_PHONE:
                case MODE_LEGACY_PICK_PHONE: {
                    mNameColumnIndex = PHONE_DISPLAY_NAME_COLUMN_INDEX;
                    mTypeColumnIndex = PHONE_TYPE_COLUMN_INDEX;
                    mLabelColumnIndex = PHONE_LABEL_COLUMN_INDEX;
                    mDataColumnIndex = PHONE_NUMBER_COLUMN_INDEX;
                    break;
                }
                case MODE_PICK_POSTAL:
                case MODE_LEGACY_PICK_POSTAL: {
                    mNameColumnIndex = POSTAL_DISPLAY_NAME_COLUMN_INDEX;
                    mTypeColumnIndex = POSTAL_TYPE_COLUMN_INDEX;
                    mLabelColumnIndex = POSTAL_LABEL_COLUMN_INDEX;
                    mDataColumnIndex = POSTAL_ADDRESS_COLUMN_INDEX;
                    break;
                }
                case MODE_PICK_EMAIL: {
                    mNameColumnIndex = EMAIL_DISPLAY_NAME_COLUMN_INDEX;
                    mTypeColumnIndex = EMAIL_TYPE_COLUMN_INDEX;
                    mLabelColumnIndex = EMAIL_LABEL_COLUMN_INDEX;
                    mDataColumnIndex = EMAIL_ADDRESS_COLUMN_INDEX;
                    break;
                }
                case MODE_PICK_CONVERSATIONS: {
                    mNameColumnIndex = DATA_DISPLAY_NAME_COLUMN_INDEX;
                    mTypeColumnIndex = DATA_TYPE_COLUMN_INDEX;
                    mLabelColumnIndex = DATA_LABEL_COLUMN_INDEX;
                    mDataColumnIndex = DATA_DATA_COLUMN_INDEX;
                    mMimeTypeIndex = DATA_MIMETYPE_COLUMN_INDEX;
                    break;
                }
                default: {
                    mNameColumnIndex = 1;
                    mDataColumnIndex = -1;
                    mTypeColumnIndex = -1;
                    mLabelColumnIndex = -1;
                    break;
                }

            }
            if ((mMode & 0x40000000) == 0) {
                mDisplayPresence = true;
            }
            SpbLog.d(TAG, "ContactItemListAdapter mode:" + mMode
                    + " pthoto:" + mDisplayPhotos
                    + " presence:" + mDisplayPresence);
        }

        /**
         * Called when the underlying data changes. With text in the search box, the current filter
         * is re-run, and insert-or-edit also refreshes its phone map; otherwise the full query
         * restarts.
         */
        @Override
        public void doOnContentChanged() {
            String highlight = null;
            if (mSearchBox != null) {
                highlight = mSearchBox.getTextFilter();
            }
            if (!TextUtils.isEmpty(highlight)) {
                final Filter filter = this.getFilter();
                filter.filter(highlight);
                if (mMode == MODE_INSERT_OR_EDIT_CONTACT) {
                    ((PickQueryHandler) mQueryHandler).startQueryPhoneNumbers();
                }
            } else {
                startQuery();
            }
        }
        /**
         * Multi-choice rows are ChecklistItems tied to their CheckedTextView, and other modes use
         * the base view; the holder then caches the views. Type and data views are hidden for
         * modes without a data column, except insert-or-edit, which fills them from the phone map.
         */
        @Override
        protected View newContactView(final Context aContext, final Cursor aCursor, final ViewGroup aParent) {
            View v = null;
            if (isMultiChoiceMode()) {
                final ChecklistItem ITEM_VIEW = ChecklistItem.create(aContext,
                        mInflater, mLayout, aParent);

                final CheckedTextView CHECK = (CheckedTextView) ITEM_VIEW
                        .findViewById(R.id.checklist_check);
                ITEM_VIEW.setCheckable(CHECK);
                v = ITEM_VIEW;
            } else {
                v = super.newContactView(aContext, aCursor, aParent);
            }

            // Get the views and save in holder
            final ContactListItemCache CACHE = new ContactListItemCache();
            CACHE.mNameView = (TextView) v.findViewById(R.id.list_item_name);
            CACHE.mSubLineView = v
                    .findViewById(R.id.list_item_sub_line);
            CACHE.mTypeView = (TextView) v
                    .findViewById(R.id.list_item_label);
            CACHE.mDataView = (TextView) v
                    .findViewById(R.id.list_item_data);

            if (mMode != MODE_INSERT_OR_EDIT_CONTACT && mDataColumnIndex < 0) {
                CACHE.mTypeView.setVisibility(View.GONE);
                CACHE.mDataView.setVisibility(View.GONE);
            }

            if (mDisplayPhotos) {
                CACHE.mPhotoView = (ImageView) v.findViewById(R.id.list_item_photo);
            }

            CACHE.mPresenceView = (ImageView) v.findViewById(R.id.im_presence_icon);
            if (!mDisplayPresence) {
                CACHE.mPresenceView.setVisibility(View.GONE);
            }
            // Stash the holder away
            v.setTag(CACHE);
            return v;
        }

        /**
         * Falls back to the primary name column when the cursor has no display_name_alt column, as
         * with POSTALS_PROJECTION.
         */
        public final int getAlterNameIndex(final Cursor aCursor) {
            int nameAltColumnIndex = aCursor.getColumnIndex("display_name_alt");
            if (nameAltColumnIndex == -1) {
                nameAltColumnIndex = mNameColumnIndex;
            }
            return nameAltColumnIndex;
        }
        /**
         * Binds the name, then data and type by mode, then photo and presence; every index refers
         * to the projection of the current mode.
         */
        @Override
        protected void bindContactView(final View aView, final Context aContext, final Cursor aCursor) {
            final ContactListItemCache CACHE = (ContactListItemCache) aView.getTag();
            int nameAltColumnIndex = getAlterNameIndex(aCursor);
            // mDisplayOrder selects the primary name column; otherwise the alternative name column
            // is used, where present.
            if (mDisplayOrder) {
                aCursor.copyStringToBuffer(mNameColumnIndex, CACHE.mNameBuffer);
            } else {
                aCursor.copyStringToBuffer(nameAltColumnIndex, CACHE.mNameBuffer);
            }
            final int NAME_SIZE = CACHE.mNameBuffer.sizeCopied;
            // An empty or null name shows the unknown-name text.
            if (NAME_SIZE > 0) {
                CACHE.mNameView.setText(CACHE.mNameBuffer.data, 0, NAME_SIZE);
            } else {
                CACHE.mNameView.setText(mUnknownNameText);
            }

            // Insert-or-edit rows show the number stored for the contact id in column 0 once
            // startQueryPhoneNumbers has filled mPhoneMap; rows without a number hide both views.
            if (mMode == MODE_INSERT_OR_EDIT_CONTACT && mPhoneMap != null) {
                final long ID = aCursor.getLong(0);
                final PhoneNumber NUMBER = mPhoneMap.get(ID);
                if (NUMBER != null) {
                    CACHE.mDataView.setText(
                            PhoneNumberUtils.formatNumber(NUMBER.mNumber));
                    CACHE.mTypeView.setText(NUMBER.mType);
                    CACHE.mDataView.setVisibility(View.VISIBLE);
                    CACHE.mTypeView.setVisibility(View.VISIBLE);
                } else {
                    CACHE.mDataView.setText(null);
                    CACHE.mTypeView.setText(null);
                    CACHE.mDataView.setVisibility(View.GONE);
                    CACHE.mTypeView.setVisibility(View.GONE);
                }
            } else if (mDataColumnIndex >= 0) {
                String data = aCursor.getString(mDataColumnIndex);
                if (TextUtils.isEmpty(data)) {
                    CACHE.mDataView.setText(null);
                    CACHE.mTypeView.setText(null);
                    CACHE.mDataView.setVisibility(View.GONE);
                    CACHE.mTypeView.setVisibility(View.GONE);
                } else if (mMode == MODE_PICK_POSTAL
                           || mMode == MODE_LEGACY_PICK_POSTAL) {
                    CACHE.mDataView.setText(data);
                    CACHE.mDataView.setVisibility(View.VISIBLE);
                    bindPostalTypeView(CACHE.mTypeView, aCursor, mTypeColumnIndex, mLabelColumnIndex);
                } else if (isEmailMode()) {
                    // Email rows grouping several addresses hide the data line, since the choice
                    // is made in the pick dialog; a single address is shown with its email type.
                    Cursor sub = getConversationsCursorWrapper(aCursor);
                    final int INDEX_OF_DATA = getNumberOfData(sub);
                    if (INDEX_OF_DATA > 1) {
                        CACHE.mDataView.setText(null);
                        CACHE.mDataView.setVisibility(View.GONE);
                        CACHE.mTypeView.setText(null);
                        CACHE.mTypeView.setVisibility(View.GONE);
                    } else{
                        CACHE.mDataView.setText(data);
                        CACHE.mDataView.setVisibility(View.VISIBLE);
                        bindEmailTypeView(CACHE.mTypeView, sub, mTypeColumnIndex,
                                mLabelColumnIndex);
                    }
                } else if (isConversationsMode()) {
                    // Conversations rows work the same way, but a single entry is formatted as a
                    // phone number and labelled according to its mimetype.
                    Cursor sub = getConversationsCursorWrapper(aCursor);
                    int indexOfData = getNumberOfData(sub);
                    if (indexOfData > 1) {
                        CACHE.mDataView.setText(null);
                        CACHE.mDataView.setVisibility(View.GONE);
                        CACHE.mTypeView.setText(null);
                        CACHE.mTypeView.setVisibility(View.GONE);
                    } else {
                    data = PhoneNumberUtils.formatNumber(data);
                    CACHE.mDataView.setText(data);
                    CACHE.mDataView.setVisibility(View.VISIBLE);
                    String mimeType = null;
                    if (mMimeTypeIndex >= 0) {
                        mimeType = sub.getString(mMimeTypeIndex);
                    }
                    if (mimeType != null) {
                        if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                            bindPhoneTypeView(CACHE.mTypeView, sub, mTypeColumnIndex, mLabelColumnIndex);
                        } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                            bindEmailTypeView(CACHE.mTypeView, sub, mTypeColumnIndex, mLabelColumnIndex);
                        }
                    }
                }
              } else {
                    // Phone and legacy person rows show the formatted number with its phone type
                    // label.
                    data = PhoneNumberUtils.formatNumber(data);
                    CACHE.mDataView.setText(data);
                    CACHE.mDataView.setVisibility(View.VISIBLE);
                    bindPhoneTypeView(CACHE.mTypeView, aCursor, mTypeColumnIndex, mLabelColumnIndex);
                }
            }
            if (CACHE.mSubLineView != null) {
                // The sub-line follows the data view's visibility, so a row without data collapses
                // to the name.
                CACHE.mSubLineView.setVisibility(CACHE.mDataView.getVisibility());
            }
            if (mDisplayPhotos) {
                // By default the contact id is read from column 0 and the photo id from column 5;
                // email and conversations rows keep them at 5 and 6.
                int contactIndex = 0;
                int photoIndex = 5;

                if (isEmailMode()) {
                    contactIndex = EMAIL_CONTACT_ID_COLUMN_INDEX;
                    photoIndex = EMAIL_PHOTO_ID_COLUMN_INDEX;
                } else if (isConversationsMode()) {
                    contactIndex = DATA_CONTACT_ID_COLUMN_INDEX;
                    photoIndex = DATA_PHOTO_ID_COLUMN_INDEX;
                }
                final long CONTACT_ID = aCursor.getLong(contactIndex);

                bindPhoto(CACHE.mPhotoView, aCursor, photoIndex, CONTACT_ID);
            }
            if (mDisplayPresence) {
                bindPresence(CACHE.mPresenceView, aCursor, 4);
            }
        }
        /**
         * Unwraps a FilterResultCursor to mark the update as a search. In email and conversations
         * mode, any open pick dialog is dismissed, and the cursor is wrapped in a
         * ConversationsCursorWrapper keyed on contact_id (column 5 in EMAIL_PROJECTION and
         * DATA_PROJECTION), then sorted for searches or indexed otherwise. Afterwards the empty
         * text is set and, in multi-choice mode, check marks are rebuilt from the store.
         */
        @Override
        public void changeCursor(final Cursor aCursor) {
            SpbLog.begin(TAG);
            boolean isSearchRequest = false;
            Cursor modifiedCursor = aCursor;
            if (aCursor instanceof FilterResultCursor) {
                modifiedCursor = ((FilterResultCursor) aCursor).getCursor();
                mFilterResultCursor = aCursor;
                isSearchRequest = true;
            }
            if (isEmailMode() || isConversationsMode()) {
                if (mDataPickDialog != null) {
                    mDataPickDialog.dismiss();
                }
                if (modifiedCursor != null && mSorter != null) {
                    Cursor indexedCursor = new ConversationsCursorWrapper(modifiedCursor,
                            DATA_CONTACT_ID_COLUMN_INDEX);
                    if (isSearchRequest) {
                        modifiedCursor = mSorter.getSortedCursor(indexedCursor);
                    } else{
                        modifiedCursor = mSorter.getIndexedCursor(indexedCursor);
                    }
                }
            }
            super.changeCursor(modifiedCursor);
            // An empty search result says no matches, while an empty full list says there are no
            // contacts.
            if (getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else{
                if (isSearchRequest) {
                    mEmptyView.setText(R.string.noMatchingContacts);
                } else{
                    mEmptyView.setText(R.string.noContacts);
                }
                mEmptyView.setVisibility(View.VISIBLE);
            }
            // Restore the saved state of the list view.
            restoreListState(ContactPickActivity.this);
            if (isMultiChoiceMode()) {
                // With an empty store nothing should be checked, so the rows are only cleared.
                if (mRecipientItemStore != null && mRecipientItemStore.count() > 0) {
                    updateAllCheckList();
                } else {
                    // fix the selection info when the activity is created
                    checkAllItems(false);
                }
            }
            SpbLog.end(TAG);
        }

        /**
         * Called by the adapter's Filter off the main thread; a null constraint behaves like empty
         * text.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(final CharSequence aConstraint) {
            Cursor result;
            if (aConstraint == null) {
                result = doFilter(null);
            } else{
                result = doFilter(aConstraint.toString());
            }
            return result;
        }
    }

    /**
     * QueryHandler that deals with query function done
     */
    protected static class PickQueryHandler extends AbstractContactsListActivity.QueryHandler {

        /**
         * @param aActivity the owning activity
         */
        public PickQueryHandler(final ContactPickActivity aActivity) {
            super(aActivity);
        }

        /**
         * @return true if sub query has been started
         */
        protected boolean startSubQuery() {
            // false means no sub-query was started, so startQuery runs the main query right away.
            return false;
        }

        /**
         * Handles both the main list query and insert-or-edit's phone-number query. onPostQuery
         * turns each raw cursor into what the UI needs (a phone map, or an indexed or sorted
         * cursor), and onQueryComplete installs it.
         */
        @Override
        protected WeakAsyncQueryHandler.QueryResult onPostQuery(
                final AbstractContactsListActivity aActivity,
                final int aToken, final Object aCookie, final Cursor aCursor) {
            final ContactPickActivity ACT = (ContactPickActivity)aActivity;
            WeakAsyncQueryHandler.QueryResult result;
            // Phone-number results become a map passed on as the cookie with no cursor, and the
            // raw cursor is closed here.
            if (aToken == PHONE_NUMBER_QUERY_TOKEN) {
                LongArrayMap<PhoneNumber> phoneMap = ACT.getPhoneMap(aCursor);
                if (aCursor != null) {
                    aCursor.close();
                }
                result = new WeakAsyncQueryHandler.QueryResult(phoneMap, null);
            } else {
                Cursor cursor = aCursor;
                // Contact-style lists get the indexed cursor. Email and conversations lists are
                // only sorted here, and changeCursor later wraps them into per-contact rows.
                if (!ACT.isConversationsMode() && !ACT.isEmailMode()) {
                    cursor = getIndexedCursor(aActivity, aCursor);
                } else if (cursor != null && aActivity.mSorter != null) {
                    cursor = aActivity.mSorter.getSortedCursor(aCursor);
                }
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, cursor);
            }
            return result;
        }

        @Override
        protected void onQueryComplete(
                final AbstractContactsListActivity aActivity,
                final int aToken, final Object aCookie, final Cursor aCursor) {
            SpbLog.begin(TAG);
            ContactPickActivity act = (ContactPickActivity) aActivity;
            if (aToken == PHONE_NUMBER_QUERY_TOKEN) {
                // The map arrives as the cookie from onPostQuery, and notifyDataSetChanged rebinds
                // the rows so the numbers appear.
                act.mPhoneMap = (LongArrayMap<PhoneNumber>) aCookie;
                ((CursorAdapter) act.getListAdapter()).notifyDataSetChanged();
                if (aCursor != null) {
                    aCursor.close();
                }
            } else {
                super.onQueryComplete(aActivity, aToken, aCookie, aCursor);
                // Group-constrained lists select all members once, after a load; mIsGroupCheckAll
                // stops repeats.
                if (act.constraintGroup() && !act.mIsGroupCheckAll) {
                    act.checkAllItemsForGroup();
                }
                // Insert-or-edit starts the phone-number query after each main load, so rows show
                // names first and numbers later.
                if (act.mMode == MODE_INSERT_OR_EDIT_CONTACT) {
                    startQueryPhoneNumbers();
                }
            }
            SpbLog.end(TAG);
        }

        public final void startQueryPhoneNumbers() {
            // Queries every phone_v2 data row sorted by contact_id ascending, which getPhoneMap
            // relies on to group a contact's numbers.
            cancelOperation(PHONE_NUMBER_QUERY_TOKEN);
            String[] projection = PHONES_PROJECTION_WITH_IS_SUPER_PRIMARY;
            String selection = "mimetype=?";
            String[] selectionArgs = { "vnd.android.cursor.item/phone_v2" };
            String sortOrder = "contact_id ASC";
            startQuery(PHONE_NUMBER_QUERY_TOKEN, null, ContactsContract.Data.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * View holder kept in each row's tag. mNameBuffer is reused by copyStringToBuffer, which
     * allocates a larger array when a name does not fit in 128 chars.
     */
    private static final class ContactListItemCache {
        private TextView mNameView;

        private View mSubLineView;

        private TextView mTypeView;

        private TextView mDataView;

        private ImageView mPhotoView;

        private ImageView mPresenceView;

        private CharArrayBuffer mNameBuffer = new CharArrayBuffer(128);
    }

}
