package com.sonyericsson.android.socialphonebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.cursor.ContactsCursorSorter;
import com.sonyericsson.android.socialphonebook.cursor.FilterResultCursor;
import com.sonyericsson.android.socialphonebook.cursor.IndexedCursor;
import com.sonyericsson.android.socialphonebook.importguide.ImportGuide;
import com.sonyericsson.android.socialphonebook.model.AccountType;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.model.AdnAccountType;
import com.sonyericsson.android.socialphonebook.model.AdnContactsCollector;
import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr;
import com.sonyericsson.android.socialphonebook.model.DeleteContactHelper;
import com.sonyericsson.android.socialphonebook.ui.DisplayGroupsActivity;
import com.sonyericsson.android.socialphonebook.util.AggregateUtils;
import com.sonyericsson.android.socialphonebook.util.CollectionsWrapper;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncTask;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of contacts
 */
public final class ContactsListActivity extends AbstractContactsListActivity
        implements View.OnCreateContextMenuListener
{
    /** The key for the standard LIST_DEFAULT action. */
    private static final String STANDARD_LIST_DEFAULT = "com.android.contacts.action.LIST_DEFAULT";

    /** The key for the standard LIST_GROUP action. */
    private static final String STANDARD_LIST_GROUP_ACTION = "com.android.contacts.action.LIST_GROUP";

    /** The key for the standard LIST_ALL_CONTACTS action. */
    private static final String STANDARD_LIST_ALL_CONTACTS_ACTION
            = "com.android.contacts.action.LIST_ALL_CONTACTS";

    /** The key for the standard LIST_FREQUENT action. */
    private static final String STANDARD_LIST_FREQUENT_ACTION = "com.android.contacts.action.LIST_FREQUENT";

    /** The key for the standard LIST_STREQUENT action. */
    private static final String STANDARD_LIST_STREQUENT_ACTION
            = "com.android.contacts.action.LIST_STREQUENT";

    /** The key for the standard LIST_STARRED action. */
    private static final String STANDARD_LIST_STARRED_ACTION = "com.android.contacts.action.LIST_STARRED";

    /** The key for the standard LIST_CONTACTSWITHPHONES action. */
    private static final String STANDARD_LIST_CONTACTS_WITH_PHONES_ACTION
            = "com.android.contacts.action.LIST_CONTACTS_WITH_PHONES";

    /** For SPB list actions */
    private static final String LIST_ACTION_BASE
    = "com.sonyericsson.esheep.socialphonebook.action";

    /** The key for the Social Phonebook LIST_DEFAULT action. */
    public static final String LIST_DEFAULT = LIST_ACTION_BASE + ".LIST_DEFAULT";

    /** The key for the Social Phonebook LIST_GROUP action. */
    public static final String LIST_GROUP_ACTION = LIST_ACTION_BASE + ".LIST_GROUP";

    /** The key for the Social Phonebook LIST_ALL_CONTACTS action. */
    public static final String LIST_ALL_CONTACTS_ACTION
            = LIST_ACTION_BASE + ".LIST_ALL_CONTACTS";

    /** The key for the Social Phonebook LIST_FREQUENT action. */
    public static final String LIST_FREQUENT_ACTION = LIST_ACTION_BASE + ".LIST_FREQUENT";

    /** The key for the Social Phonebook LIST_STREQUENT action. */
    public static final String LIST_STREQUENT_ACTION
            = LIST_ACTION_BASE + ".LIST_STREQUENT";

    /** The key for the Social Phonebook LIST_STARRED action. */
    public static final String LIST_STARRED_ACTION = LIST_ACTION_BASE + ".LIST_STARRED";

    /** The key for the Social Phonebook LIST_CONTACTSWITHPHONES action. */
    public static final String LIST_CONTACTS_WITH_PHONES_ACTION
            = LIST_ACTION_BASE + ".LIST_CONTACTS_WITH_PHONES";

    /** The action to redirect to SPB Send contact dialog action. */
    public static final String SEND_VCARD_ACTION
            = "com.sonyericsson.android.socialphonebook.action.SEND_VCARD";

    /**
     * Context-menu item ids added by onCreateContextMenu and createGalContextMenu and dispatched
     * by onContextItemSelected; the profile header's edit item is started from its attached intent
     * rather than by id.
     */
    private static final int MENU_ITEM_VIEW_CONTACT = 1;
    private static final int MENU_ITEM_CALL = 2;
    private static final int MENU_ITEM_EDIT_BEFORE_CALL = 3;
    private static final int MENU_ITEM_SEND_SMS = 4;
    private static final int MENU_ITEM_EDIT = 6;
    private static final int MENU_ITEM_DELETE = 7;
    private static final int MENU_ITEM_TOGGLE_STAR = 8;
    private static final int MENU_ITEM_ADD_PROFILE = 9;
    private static final int MENU_ITEM_SAVE_CONTACT = 11;
    private static final int MENU_ITEM_SEND_CONTACT = 12;
    /**
     * Synthetic ids that ContactItemListAdapter.getItemId returns for the "more" row and the
     * directory separator row; onGalItemClick and createGalContextMenu compare clicked ids against
     * these negative values.
     */
    private static final int MORE_ITEM_ID = -3;
    private static final int SEPARATOR_ITEM_ID = -2;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int SUBACTIVITY_VIEW_CONTACT = 2;
    private static final int SUBACTIVITY_DISPLAY_GROUP = 3;
    private static final int SUBACTIVITY_ADD_PROFILE = 4;

    /**
     * An import is refused when free space on the data partition is below this percentage of its
     * total size; see displayImportExportDialog.
     */
    private static final int MEMORY_FULL_JUDGE_PERCENT = 10;

    /**
     * Compile-time switch for the method-tracing option item; onPrepareOptionsMenu hides that item
     * while this is false.
     */
    private static final boolean ENABLE_TRACEVIEW_MENU = false;

    /**
     * Modes are compared for equality and also tested by bit: 0x20000000 hides the search panel
     * and is set in MODE_QUERY and MODE_STARRED, 0x08000000 turns on row photos and is set in
     * every mode here except MODE_QUERY and MODE_CUSTOM, and 0x40000000 hides presence and is set
     * in none of them.
     */
    private static final int MODE_QUERY = 0x2080003C;
    private static final int MODE_QUERY_BASE = 60;
    private static final int MODE_CUSTOM = 0x00000008;
    private static final int MODE_FREQUENT = 0x0800001E;
    private static final int MODE_FREQUENT_BASE = 30;
    private static final int MODE_STREQUENT = 0x0A000023;
    private static final int MODE_STREQUENT_BASE = 35;
    private static final int MODE_STARRED = 0x28000014;
    private static final int MODE_STARRED_BASE = 20;
    private static final int MODE_DEFAULT = 0x08800004;
    private static final int MODE_DEFAULT_BASE = 4;
    private static final int MODE_GROUP = 0x08000039;
    private static final int MODE_GROUP_BASE = 57;

    public static final String SOCIAL_PHONEBOOK_PREFERENCE = "SocialPhonebookPref";

    /** Extra keys used with SEND_VCARD_ACTION. */
    static final String SEND_VCARD_CONTACTS_ID = "contacts_id";
    static final String SEND_VCARD_DISPLAY_PROGRESS = "display_progress";

    private static final String TAG = "ContactsListActivity";


    /**
     * Current list mode, one of the MODE_* values; it is set only while onCreate runs and read by
     * the query, adapter, menu and resume logic.
     */
    private int mMode = MODE_DEFAULT;


    // Elements to start a Profile-linked contact edit
    protected ContactLoader mProfileLoader;

    /**
     * Kept as a field so unregisterProfileListener can drop it together with the loader.
     */
    protected Loader.OnLoadCompleteListener<ContactLoader.Result> mProfileResultListener;

    /**
     * New-contact button; it is looked up only when the search panel is shown, so it stays null in
     * modes with the panel hidden, and onKeyDown toggles its focusability to steer D-pad focus.
     */
    private View mAddButton;

    /**
     * Profile header row, inflated only in default and group modes; changeCursor adds it to the
     * list only while the adapter shows an IndexedCursor and removes it otherwise.
     */
    private View mHeaderView = null;

    /**
     * Snapshot of the device profile filled by the profile load listener: name and photo id from
     * the load result, and phone as the first profile number formatted, or null when the profile
     * has none.
     */
    private static final class LocalProfileData
    {
        public String name;
        public String phone;
        public long photoId;
    }

    /**
     * Replaced in onCreate and set to null in onDestroy, which is why onDataUpdate and
     * refreshHeader test it before use.
     */
    protected LocalProfileData mProfileData = new LocalProfileData();

    /**
     * View holder kept as the header view's tag so refreshHeader can reach both text rows without
     * new lookups.
     */
    private static final class ProfileItemCache
    {
        public TextView firstRow;

        public TextView secondRow;
    }

    /**
    * Saved instance tokens.
    */

    private static final String IMPORT_GUIDE_SHOW_STATE_KEY = "importguide_showed";

    private static final String DIRECTORY_ID_ARG_KEY = "directoryId";


    /**
     * Created only in default and group modes; its callback redraws the rows, and the activity
     * resumes, pauses and destroys it in step with its own lifecycle.
     */
    private AdnContactsCollector mAdnContactsCollector;

    /**
     * Also created only in default and group modes; bindContactView reads contact statuses through
     * ContactsStatusMgr, so its refresh callback redraws the rows.
     */
    private ContactsStatusMgr mContactsStatusMgr;

    /**
     * Adds HAS_PHONE_NUMBER=1 to default, custom and group selections; set by setMode for the
     * custom actions and reloaded from the "only_phones" preference by setDefaultMode in default
     * mode.
     */
    private boolean mDisplayOnlyPhones;

    /**
     * Adds a contact_presence condition to the same selections; reloaded from the
     * "online_contacts" preference in default mode.
     */
    private boolean mDisplayOnlyOnlineContacts;

    /**
     * Group URI built from the intent's group name; the query URI in group mode and the filter
     * base in queryFilter.
     */
    private Uri mGroupUri;

    /**
     * Search text from an ACTION_SEARCH intent, turned into the filter URI by getUriToQuery in
     * query mode.
     */
    private String mQueryData;

    /**
     * Non-null while the import guide is on screen; onPrepareOptionsMenu returns false then, and
     * onKeyDown takes the search box out of the focus chain.
     */
    private ImportGuide mImportGuide = null;

    private TextView mEmptyView = null;

    /**
     * Loader for the directory contact being copied by temporarilySaveOneGalContact; each copy
     * replaces it with a new loader.
     */
    private ContactLoader mContactLoader;

    /**
     * Tracks whether method tracing is running, so the trace item alternates between start and
     * stop.
     */
    private boolean mTrace = false;

    /**
     * True when the SIM serial changed since the last check or the stored guide state is 1;
     * onResume then shows the guide without counting contacts first.
     */
    private boolean mNeedShowImportGuide = false;

    /**
     * Set once the guide has been dismissed by turning it off or judged unnecessary; saved in
     * instance state, and while it is true and no SIM change forces the guide, onResume skips the
     * background count.
     */
    private boolean mIsImportGuideShowed = false;

    /**
     * Main-thread handler created with the activity; directory results and follow-ups for copied
     * contacts are posted through it from other threads, and onDestroy removes everything still
     * pending on it.
     */
    private Handler mHandler = new Handler();

    /**
     * Dialogs registered through addManagedDialogResource; onDestroy dismisses the ones still
     * showing, and the weak references let a closed dialog be collected.
     */
    private List<WeakReference<Dialog>> mManagedDialogs = CollectionsWrapper.Lists.newArrayList();

    private WeakReference<Dialog> mCurrentDialog = null;

    /**
     * Options menu saved by onPrepareOptionsMenu so changeCursor can enable delete and export once
     * rows arrive; null until the menu has been prepared once.
     */
    private Menu mMenu = null;

    /**
     * Keeps a dialog so that it is dismissed when the activity is destroyed.
     */
    public void addManagedDialogResource(Dialog dialog)
    {
        synchronized (mManagedDialogs) {
            mManagedDialogs.add(new WeakReference<Dialog>(dialog));
        }
    }

    /**
     * Loads contact list based on action and data from the intent used to invoke
     * this activity.
     */
    @Override
    protected void onCreate(final Bundle aIcicle)
    {
        SpbLog.begin(TAG);
        // Requested before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(aIcicle);
        final Intent intent = getIntent();
        String title = intent.getStringExtra("com.android.contacts.extra.TITLE_EXTRA");
        if (title != null) {
            setTitle(title);
        }
        // Zeroed so that an unknown action, or a group action without a group name, is detected
        // below and replaced with MODE_DEFAULT.
        mMode = 0;
        setMode(intent);
        if (mMode == 0) {
            mMode = MODE_DEFAULT;
        }

        setContentView(R.layout.contacts_list);
        ListView listView = getListView();
        listView.setFocusable(true);
        listView.setOnCreateContextMenuListener(this);

        // Add the profile header in default and group modes.
        if (mMode == MODE_DEFAULT || mMode == MODE_GROUP) {
            // The header is inflated with the list as parent but not attached; changeCursor adds
            // it later with addHeaderView.
            LayoutInflater inflater = getLayoutInflater();
            View headerView = inflater.inflate(R.layout.contacts_list_item_head, listView, false);
            final TextView firstRow = (TextView) headerView.findViewById(R.id.listitem_head_text);
            final TextView secondRow =
                (TextView) headerView.findViewById(R.id.listitem_head_text_second);
            // A fresh holder per creation; the listener below writes into whichever holder the
            // field refers to when the load completes.
            mProfileData = new LocalProfileData();
            // The profile loader is looked up from the application context under a custom service
            // name and can be absent, so all use of it sits under the null check.
            mProfileLoader =
                (ContactLoader) getApplicationContext()
                        .getSystemService("LocalProfileService");
            if (mProfileLoader != null) {
                mProfileLoader.resetListener();
                mProfileResultListener =
                    new Loader.OnLoadCompleteListener<ContactLoader.Result>() {
                    public void onLoadComplete(Loader<ContactLoader.Result> loader,
                            ContactLoader.Result data) {
                        // Only a completed load changes the header; with no profile numbers phone
                        // becomes null, and refreshHeader then shows the "myself" label alone.
                        if (data.isLoaded()) {
                            mProfileData.name = data.getDisplayName();
                            mProfileData.photoId = data.getPhotoId();

                            ArrayList<String> phones = data.getPhone(LocalProfile.getContactId());

                            if (phones.size() > 0) {
                                mProfileData.phone =
                                    PhoneNumberUtils.formatNumber(phones.get(0));
                            } else {
                                mProfileData.phone = null;
                            }

                            // onDataUpdate moves the header text and photo refresh onto the UI
                            // thread.
                            onDataUpdate();
                        }
                    }
                };

                // Registered under id 0 and started at once, so the header fills in when the
                // profile finishes loading.
                mProfileLoader.registerListener(0, mProfileResultListener);
                mProfileLoader.startLoading();
            }
            // The cache goes on the header's tag for refreshHeader.
            ProfileItemCache cache = new ProfileItemCache();
            cache.firstRow = firstRow;
            cache.secondRow = secondRow;
            headerView.setTag(cache);
            mHeaderView = headerView;

            // The refresh callback restores the SNS preference and then redraws rows so they pick
            // up the statuses just loaded.
            mContactsStatusMgr = new ContactsStatusMgr(this);
            mContactsStatusMgr.refresh(
                    new Runnable() {
                        public void run() {
                            SpbLog.i(TAG, "ContactsStatusMgr.refresh callbacked");
                            // Restore the SNS preference after the status refresh.
                            SpbPreferenceActivity.restoreSnsPreference(ContactsListActivity.this,
                                    false);
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }, false);

            // Its callback redraws the list when SIM contacts have been collected; refreshContacts
            // is triggered only when an account of the SIM type exists on the device.
            mAdnContactsCollector = new AdnContactsCollector(this,
                    new Runnable() {
                        public void run() {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            adapter.notifyDataSetChanged();
                        }
                });

            if (isAdnAccountExist()) {
                mAdnContactsCollector.refreshContacts();
            }
        }
        // Empty text depends on the mode and both filter flags, so it is set only after setMode
        // has run.
        setEmptyText();
        // Create the list adapter and register it
        final ContactItemListAdapter adapter = new ContactItemListAdapter(this);
        setListAdapter(adapter);
        // The list view does not save its own state; changeCursor calls restoreListState after
        // each cursor arrives instead.
        getListView().setSaveEnabled(false);

        // The search box is used by the key handling, the filter refresh and the directory search
        // thread, so it is looked up in every mode.
        mSearchBox = (SearchBox) findViewById(R.id.search_box);

        View searchPanel = findViewById(R.id.list_search_panel);
        // The search panel is shown unless the mode disables filtering.
        if ((mMode & 0x20000000) == 0) {
            searchPanel.setVisibility(View.VISIBLE);
            // Each text change runs the adapter's filter on its background thread, loads directory
            // account data on first use, and resets the directory separator for the new text.
            mSearchBox.setFilterHandler(new SearchBox.IFilterHandler() {
                public void onFilterTextChanged(String aText) {
                    adapter.getFilter().filter(aText);
                    ensureGalParametersLoaded();
                    initGalSeparator(aText);
                }
            });

        // In modes with the search panel hidden this block is skipped, mAddButton stays null, and
        // onKeyDown's null check skips its focus handling.
        mAddButton = (View) findViewById(R.id.new_contact_button);

        if (mMode == MODE_DEFAULT || mMode == MODE_GROUP) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setFocusable(false);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // ACTION_INSERT on the contacts URI asks the platform editor for a new
                            // contact; a missing handler is logged only.
                            startActivity(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
                        } catch (ActivityNotFoundException ex) {
                            SpbLog.e(TAG, "failed to launch add View. ", ex);
                        }
                    }
                });
            } else {
                mAddButton.setVisibility(View.GONE);
            }
        }
        prepareAlphabetListTouchListener();
        // Handler for the asynchronous list query that startQuery issues.
        mQueryHandler = new QueryHandler(this);
        mJustCreated = true;
        // Sorter that doFilter applies to filter results, built with the inherited phonetic-sort
        // flag.
        mSorter = new ContactsCursorSorter(this, 9, mSortedByPhonetic, 1);
        // Decides now, from the SIM serial and stored state, whether onResume must force the
        // import guide.
        updateImportGuideStatus();
        SpbLog.end(TAG);
    }

    /**
     * Detaches this activity's listener from the profile loader and drops both references; safe to
     * call twice because the second call sees a null loader.
     */
    void unregisterProfileListener()
    {
        if (mProfileLoader != null) {
            mProfileLoader.resetListener();
            mProfileResultListener = null;
            mProfileLoader = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        SpbLog.begin(TAG);

        // The profile holder is dropped and the listener detached before the rest of the teardown.
        mProfileData = null;
        unregisterProfileListener();

        // Removes pending directory-result and copied-contact callbacks so none run against the
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        ContactItemListAdapter listAdapter = (ContactItemListAdapter) getListAdapter();
        // The adapter's destroy closes its underlying cursor.
        listAdapter.destroy();

        if (mAdnContactsCollector != null) {
            mAdnContactsCollector.destroy();
            mAdnContactsCollector = null;
        }
        if (mContactsStatusMgr != null) {
            mContactsStatusMgr.stopObservering();
            mContactsStatusMgr.destroy();
            mContactsStatusMgr = null;
        }
        // Quitting the looper ends the search HandlerThread; GalQueryThread holds this activity
        // only through a weak reference.
        if (mGalQueryThread != null) {
            mGalQueryThread.quit();
            mGalQueryThread = null;
        }
        super.onDestroy();

        // Managed dialogs still showing are dismissed so their windows do not outlive the
        // activity.
        for (WeakReference<Dialog> wDialog : mManagedDialogs) {
            Dialog dialog = wDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        mImportGuide = null;
        // With this false, onGalCursorChange no longer shows its not-found toast.
        mIsActivityRuning = false;
        // A directory cursor not yet applied by onGalCursorChange is closed here.
        if (mGalCursor != null) {
            mGalCursor.close();
            mGalCursor = null;
        }
        mContentResolver = null;
        mGalAccount = null;
        mGalContentValues = null;
        mDirectoryContentValues = null;
        mGalChangeCallback = null;
        mContactLoader = null;
        SpbLog.end(TAG);
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        // The call key is consumed only when callSelection launched a call; in every other case
        // the key also reaches the superclass after the focus adjustments below.
        boolean handled = true;
        switch (aKeyCode) {
            case KeyEvent.KEYCODE_CALL:
                if (callSelection()) {
                    return handled;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The search box should be reachable when moving up.
                mSearchBox.setFocusable(true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                  // Keeps D-pad focus moving sensibly among search box, add button and list: the
                  // search box leaves the focus chain while the import guide is up or focus is
                  // inside the list, and the add button is focusable only while focus is on it or
                  // on the search box.
                  if (mSearchBox != null && mAddButton != null) {
                      if (mImportGuide != null) {
                          mSearchBox.setFocusable(false);
                      }

                   // If SearchBox is focused, AddButton should also be
                   // focusable after the key move.
                   if (mSearchBox.hasFocus()) {
                       mAddButton.setFocusable(true);
                   } else if (!mAddButton.hasFocus()) {
                       // Neither SearchBox nor AddButton is focused,
                       // so AddButton is made not focusable.
                       mAddButton.setFocusable(false);
                    }

                   if (mAddButton.hasFocus()) {
                       // Once AddButton has focus, SearchBox can be
                       // reached again.
                       mSearchBox.setFocusable(true);
                    }

                    ListView listView = getListView();
                    if (listView.hasFocus() && !mSearchBox.hasFocus()) {
                        // Focus is in the list, keep the search box out of the focus chain.
                        mSearchBox.setFocusable(false);
                    }
                }
                break;

            default:
                break;
        }
        handled = super.onKeyDown(aKeyCode, aEvent);
        return handled;
    }

    /**
     * Calls the contact under the list selection; false when the list lacks focus or callContact
     * launches nothing, so the call key falls through to the superclass.
     */
    private boolean callSelection() {
        ListView listView = getListView();
        boolean isCallActivityLaunched = false;
        if (listView.hasFocus()) {
            Cursor cursor = (Cursor) listView.getSelectedItem();
            isCallActivityLaunched = callContact(cursor);
        }
        // Returning true tells the system the key is handled.
        return isCallActivityLaunched;
    }

    /**
     * Builds the guide inside the list root, hides the list and empty text while it shows, and on
     * dismissal removes the guide wrapper, shows the list again and requeries through updateGroup.
     */
    protected void showImportGuide() {
        SpbLog.begin(TAG);
        final View list = findViewById(R.id.alphabet_indexed_list);
        final ViewGroup importGuideContainer =
            (ViewGroup) findViewById(R.id.contacts_list_root);
        if (list == null || importGuideContainer == null) {
            // Both views come from setContentView, so this must not run before onCreate has set
            // the layout.
            throw new RuntimeException("contact list not yet inflated");
        }
        mImportGuide = new ImportGuide(this, importGuideContainer,
            new Runnable() {
                public void run() {
                    // A dismissal while finishing does nothing, so no requery starts on a closing
                    // activity.
                    if (!isFinishing()) {
                        SpbLog.begin(TAG);
                        SpbLog.d(TAG, "import guide dismissed");
                        importGuideContainer.removeView(
                            importGuideContainer.findViewById(R.id.importGuide_wrapper)
                        );
                        list.setVisibility(View.VISIBLE);

                        updateGroup();

                        mImportGuide = null;
                        SpbLog.end(TAG);
                    }
                }
            }
        );

        if (mImportGuide != null) {
            // Hide the list while the import guide is shown.
            list.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            mImportGuide.show();
        }

        SpbLog.end(TAG);
    }

    private void updateGroup() {
        // Reload the display options and requery after the import guide is dismissed.
        if (mMode == MODE_DEFAULT) {
            setDefaultMode();
        }
        startQuery();
    }

    private void updateImportGuideStatus() {
        // The current serial is compared with the last stored one; a change stores the new serial
        // and forces the guide once, and a stored guide state of 1 forces it regardless of the
        // SIM.
        String simSerial = ContactsUtils.getSimSerialNumber(this);
        SpbLog.v(TAG, "SIM SERIAL: " + simSerial);
        if (simSerial == null) {
            simSerial = "";
        }

        boolean isSimCardChanged = !TextUtils.equals(simSerial,
                SharedPrefsUtil.getLastCheckedSimId(this));
        if (isSimCardChanged) {
            SharedPrefsUtil.setLastCheckedSimId(this, simSerial);
        }

        if (isSimCardChanged
                || (1 == SharedPrefsUtil.getShowImportGuideState(this))) {
            mNeedShowImportGuide = true;
        } else {
            mNeedShowImportGuide = false;
        }
    }

    /*
     * Check Phonebookcontacts number,
     * If Phonebook contacts is Empty, we will return true.
     * @return true if Phonebook contacts is Empty
     */
    private boolean shouldShowImportGuide() {
        // Runs a contact count query, which is why onResume calls it on a background thread; a
        // count below 1 means the guide should appear.
        SpbLog.begin(TAG);
        final long count =
            ContactsUtils.queryForContactCount(getContentResolver());
        if (count < 1) {
            SpbLog.end(TAG);
            return true;
        } else {
            SpbLog.end(TAG);
            return false;
        }
    }

    /**
     * Starts an import, type 0, through displayImportExportDialog so the free-space check applies.
     */
    public void onImportGuideImportActionSelected() {
        // 0 requests an import
        displayImportExportDialog(0);
    }

    /**
     * Marks the guide as handled and reevaluates the SIM and stored state, so the next resume
     * shows the guide only if that state still forces it.
     */
    public void onImportGuideTurnOff() {
        mIsImportGuideShowed = true;
        updateImportGuideStatus();
    }

    /**
     * Sets the mode when first created, based on the intent action
     * @param aIntent
     */
    private void setMode(Intent aIntent)
    {
        // Each standard action and its LIST_ACTION_BASE counterpart map to the same mode; an
        // unknown or missing action leaves mMode at 0 for onCreate to replace.
        final String action = aIntent.getAction();
        SpbLog.v(TAG, "Called with action: " + action);
        if (STANDARD_LIST_DEFAULT.equals(action)
                   || LIST_DEFAULT.equals(action)) {
            mMode = MODE_DEFAULT;
        } else if (STANDARD_LIST_GROUP_ACTION.equals(action)
                   || LIST_GROUP_ACTION.equals(action)) {
            setGroupMode(aIntent);
        } else if (STANDARD_LIST_ALL_CONTACTS_ACTION.equals(action)
                   || LIST_ALL_CONTACTS_ACTION.equals(action)) {
            // The all-contacts and with-phones actions share MODE_CUSTOM and differ only in
            // mDisplayOnlyPhones.
            mMode = MODE_CUSTOM;
            mDisplayOnlyPhones = false;
            mDisplayOnlyOnlineContacts = false;
        } else if (STANDARD_LIST_STARRED_ACTION.equals(action)
                   || LIST_STARRED_ACTION.equals(action)) {
            mMode = MODE_STARRED;
        } else if (STANDARD_LIST_FREQUENT_ACTION.equals(action)
                   || LIST_FREQUENT_ACTION.equals(action)) {
            mMode = MODE_FREQUENT;
        } else if (STANDARD_LIST_STREQUENT_ACTION.equals(action)
                   || LIST_STREQUENT_ACTION.equals(action)) {
            mMode = MODE_STREQUENT;
        } else if (STANDARD_LIST_CONTACTS_WITH_PHONES_ACTION.equals(action)
                   || LIST_CONTACTS_WITH_PHONES_ACTION.equals(action)) {
            mMode = MODE_CUSTOM;
            mDisplayOnlyPhones = true;
            mDisplayOnlyOnlineContacts = false;
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            mMode = MODE_QUERY;
            // Read from getIntent rather than aIntent; during onCreate both are the same intent.
            mQueryData = getIntent().getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * Sets the mode based on only the group so we can restore saved instance state
     * @param aIntent
     */
    private void setGroupMode(Intent aIntent)
    {
        mMode = MODE_GROUP;
        final String group = aIntent.getStringExtra("com.android.contacts.extra.GROUP");

        // Without a group name the mode falls back to the default mode.
        if (TextUtils.isEmpty(group)) {
            mMode = 0;
        } else {
            // mGroupUri is set only for a non-empty group name, so MODE_GROUP is never kept
            // without a URI.
            buildUserGroupUri(group);
        }
    }

    private void setEmptyText()
    {
        // Filter flags are checked first and mode second; only one flag on selects its message,
        // while both or neither fall through to the mode checks.
        mEmptyView = (TextView) findViewById(R.id.emptyText);
        // Re-centred here because changeCursor moves the text to the top for empty filter results.
        mEmptyView.setGravity(Gravity.CENTER);
        if (mDisplayOnlyPhones && !mDisplayOnlyOnlineContacts) {
            mEmptyView.setText(getText(R.string.noContactsWithPhoneNumbers));
        } else if (mDisplayOnlyOnlineContacts && !mDisplayOnlyPhones) {
            mEmptyView.setText(R.string.spb_strings_contacts_list_no_online_contacts_txt);
        } else if (mMode == MODE_STREQUENT || mMode == MODE_STARRED) {
            mEmptyView.setText(getText(R.string.noFavorites));
        } else if (mMode == MODE_QUERY) {
            mEmptyView.setText(getText(R.string.noMatchingContacts));
        } else {
            mEmptyView.setText(
                    getText(R.string.spb_strings_contacts_list_no_contacts_in_selected_view_txt));
        }
    }

    /**
     * Creates the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        SpbLog.begin(TAG);
        super.onCreateOptionsMenu(aMenu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.spb_list, aMenu);
        SpbLog.end(TAG);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu)
    {
        SpbLog.begin(TAG);
        // Returning false while the import guide is shown keeps the options menu from opening.
        final boolean isOptionMenuAvailable = mImportGuide == null;
        if (!isOptionMenuAvailable) {
            SpbLog.end(TAG);
            return false;
        }
        boolean bContactsImport = false;
        final boolean defaultView = mMode == MODE_DEFAULT;
        aMenu.findItem(R.id.menu_delete).setVisible(defaultView);
        aMenu.findItem(R.id.menu_import).setVisible(defaultView);
        aMenu.findItem(R.id.menu_export).setVisible(defaultView);
        aMenu.findItem(R.id.menu_filter).setVisible(defaultView);
        // Kept so changeCursor can enable delete and export when rows arrive after this call.
        mMenu = aMenu;
        // Check whether the contacts import application exists.
        bContactsImport = Configuration.checkContactsImportExist(this);
        // Send-all is enabled only when the contacts import application is installed, in every
        // mode.
        final MenuItem sendAllMenuItem = aMenu.findItem(R.id.menu_send);
        sendAllMenuItem.setEnabled(bContactsImport);
        if (defaultView) {
            // Counts the adapter's rows, which include any directory separator and result rows.
            final boolean hasContacts =
                    (getListAdapter() != null && getListAdapter().getCount() > 0);
            aMenu.findItem(R.id.menu_delete).setEnabled(hasContacts);
            aMenu.findItem(R.id.menu_import).setEnabled(bContactsImport);
            // Export needs both rows to export and the import application to do it.
            aMenu.findItem(R.id.menu_export).setEnabled(hasContacts && bContactsImport);
        }
        MenuItem item = aMenu.findItem(R.id.menu_traceview);
        item.setVisible(ENABLE_TRACEVIEW_MENU);
        SpbLog.end(TAG);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem)
    {
        boolean handled = true;
        switch (aItem.getItemId()) {
        case R.id.menu_import:
            // 0 requests an import and 1 an export, matching displayImportExportDialog.
            displayImportExportDialog(0);
            break;
        case R.id.menu_export:
            displayImportExportDialog(1);
            break;
        case R.id.menu_filter:
            final Intent groupIntent = new Intent(this, DisplayGroupsActivity.class);
            startActivityForResult(groupIntent, SUBACTIVITY_DISPLAY_GROUP);
            break;
        case R.id.menu_send: {
            // Hands the profile contact id, its phone number or else the "myself" label, and its
            // photo id to the import application's list-sending action.
            final Intent intent =
                    new Intent("com.sonyericsson.android.contactsimport.action.SEND_VCARD_LIST");
            intent.putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MYSELF_CONTACTS_ID",
                    LocalProfile.getContactId());
            if (mProfileData != null && mProfileData.phone != null) {
                intent.putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MYSELF_NUMBER",
                        mProfileData.phone);
            } else {
                intent.putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MYSELF_NUMBER",
                            getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt));
            }
            intent.putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MYSELF_PHOTO_ID",
                    mProfileData.photoId);
            // Any failure to start, including a missing handler, is only logged.
            try {
                startActivity(intent);
            } catch (Exception e) {
                SpbLog.e(TAG, e.toString());
            }
            break;
            }
        case R.id.menu_delete:
            final Intent deleteIntent = new Intent(this, DeleteContactsActivity.class);
            startActivity(deleteIntent);
            break;
        case R.id.menu_settings:
            final Intent i = new Intent(this, SpbPreferenceActivity.class);
            startActivity(i);
            break;
        case R.id.menu_traceview:
            // Alternates between starting method tracing into a file named phonebook_contacts and
            // stopping it, with a toast for each.
            if (!mTrace) {
                Debug.startMethodTracing("phonebook_contacts");
                Toast.makeText(this, "trace start", Toast.LENGTH_SHORT).show();
            } else {
                Debug.stopMethodTracing();
                Toast.makeText(this, "trace stop", Toast.LENGTH_SHORT).show();
            }
            mTrace = !mTrace;
            break;
        default:
            handled = false;
        }
        return handled;
    }

    /**
     * Starts the backup process; type 0 is an import, 1 an export.
     */
    private void displayImportExportDialog(int type)
    {
        /* Compute the percentage of non used memory */
        if (type == 0) {
            // Only imports check space. Example: a 8,000,000,000-byte partition gives
            // (8,000,000,000 / 100) * 10 = 800,000,000, so 700,000,000 free bytes shows the error
            // dialog and returns.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long freeSize = availableBlocks * blockSize;
            long totalSize = stat.getBlockCount() * blockSize;
            // Dividing by 100 before multiplying rounds the threshold down by less than one
            // percent unit.
            if (freeSize < ((totalSize / 100) * MEMORY_FULL_JUDGE_PERCENT)) {
                SpbLog.e(TAG, "Import Available memory is less than " + MEMORY_FULL_JUDGE_PERCENT + "%");
                AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.spb_strings_gen_error_txt)
                        .setMessage(R.string.spb_strings_import_error_sd_card_memory_full_txt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.spb_strings_gen_ok_txt, null).show();
                // Registered so onDestroy dismisses the dialog if it is still showing.
                addManagedDialogResource(dlg);
                return;
            }
        }

        // The type travels as an int extra; a missing import application is caught and logged,
        // with nothing shown to the user.
        final Intent backup = new Intent("com.sonyericsson.android.contactsimport.action.BACKUP");
        final Bundle extraBundle = new Bundle();
        extraBundle.putInt("com.sonyericsson.android.socialphonebook.intent.extra.BACKUP_PROCESS", type);
        backup.putExtras(extraBundle);
        try {
            startActivity(backup);
        } catch (Exception e) {
            SpbLog.e(TAG, e.toString());
        }
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        switch (aRequestCode) {
        // A result from the contact view redraws the rows in place without a new query.
        case SUBACTIVITY_VIEW_CONTACT:
            if (aResultCode == RESULT_OK) {
                ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
            }
            break;
        case SUBACTIVITY_DISPLAY_GROUP:
            // Returning from the group filter screen only sets mJustCreated, the same flag
            // onCreate sets.
            mJustCreated = true;
            break;
        case SUBACTIVITY_ADD_PROFILE:
            // The join screen may return an updated aggregate id, which replaces mContactIdForJoin
            // only for a non-cancelled result; joinContacts runs whenever data is returned,
            // joining with the id parsed from its URI.
            if (aData != null) {
                if (aResultCode != RESULT_CANCELED) {
                    if (aData.hasExtra("com.android.contacts.action.AGGREGATE_ID")) {
                        mContactIdForJoin = aData.getLongExtra(
                                "com.android.contacts.action.AGGREGATE_ID", 0);
                    }
                }
                final long profileId = ContentUris.parseId(aData.getData());
                joinContacts(profileId);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called when a context menu for a view is about to be shown. Unlike onOptionsItemSelected(),
     * this will happen every time the context menu is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView,
            ContextMenu.ContextMenuInfo aMenuInfo)
    {
        SpbLog.begin(TAG);
        final AdapterView.AdapterContextMenuInfo info;
        try {
            // Get the info on which item was selected
            info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        } catch (ClassCastException e) {
            // With the wrong menu info type no menu items are added.
            SpbLog.e(TAG, "bad menuInfo", e);
            return;
        }

        // Positions below the header count belong to the profile header; with no header the count
        // is 0 and every row takes the other branch.
        if (info.position < getListView().getHeaderViewsCount()) {
            // The profile header item
            String title = null;
            // The profile's name titles the menu, or the "myself" label when it has no name.
            if (!TextUtils.isEmpty(mProfileData.name)) {
                title = mProfileData.name;
            } else {
                title = getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt);
            }
            aMenu.setHeaderTitle(title);
            // Set the "Edit" menu
            aMenu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editContact).setIntent(
                    new Intent(Intent.ACTION_EDIT, Profile.CONTENT_URI));
        } else {
            // Process the request
            int pos = info.position - getListView().getHeaderViewsCount();
            // createGalContextMenu builds the menu for directory rows and returns true for them,
            // so the contact menu below is built only for local rows.
            if (createGalContextMenu(aMenu, pos, info)) {
                // Context menu for a GAL list item has been created
            } else {
                Cursor cursor = (Cursor) getListAdapter().getItem(pos);
                if (cursor != null) {
                    // info.id is the contact id of the row; a negative raw contact id means none
                    // was found, and the menu is left empty with a warning logged.
                    long contactId = info.id;
                    long rawContactId = ContactsUtils.queryForRawContactId(
                            getContentResolver(), contactId);

                    if (rawContactId > -1) {
                        // The edit item targets this raw contact; the title uses column 1 or
                        // column 8 of the summary projection by mDisplayOrder, the same choice
                        // bindContactView makes for the row name.
                        Uri rawContactUri = ContentUris.withAppendedId(
                                RawContacts.CONTENT_URI, rawContactId);

                        // Set the title of the context menu
                        aMenu.setHeaderTitle(mDisplayOrder
                                ? cursor.getString(1)
                                : cursor.getString(8));

                        // Column 7 holds the has-phone-number flag
                        if (cursor.getInt(7) != 0) {
                            aMenu.add(0, MENU_ITEM_EDIT_BEFORE_CALL, 0,
                                    R.string.recentCalls_editNumberBeforeCall);
                        }

                        // SIM contacts get neither the star toggle nor the link item.
                        if (!AdnContactsCollector.isSimAccountContact(info.id)) {
                            // Column 2 holds the starred flag; 0 offers "add star", any other
                            // value "remove star".
                            int starred = cursor.getInt(2);
                            if (starred == 0) {
                                aMenu.add(0, MENU_ITEM_TOGGLE_STAR, 0,
                                        R.string.menu_addStar);
                            } else {
                                aMenu.add(0, MENU_ITEM_TOGGLE_STAR, 0,
                                        R.string.menu_removeStar);
                            }
                        }

                        if (!AdnContactsCollector.isSimAccountContact(info.id)) {
                            aMenu.add(0, MENU_ITEM_ADD_PROFILE, 0,
                                    R.string.spb_strings_gen_link_contact_txt);
                        }
                        aMenu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editContact).setIntent(
                                new Intent(Intent.ACTION_EDIT, rawContactUri));
                        // Delete is offered only when DeleteContactHelper does not report the
                        // contact, by its column 0 id, as read-only.
                        DeleteContactHelper helper = new DeleteContactHelper(this);
                        if (!helper.isReadOnly(cursor.getLong(0))) {
                            aMenu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteContact);
                        }
                    } else {
                        SpbLog.w(TAG, "For some reason the requested item "
                                + "isn't available, do nothing. ContactId="
                                + contactId + ", rawContactId=" + rawContactId + ".");
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        SpbLog.begin(TAG);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Get the info on which item was selected
            info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        } catch (ClassCastException e) {
            SpbLog.e(TAG, "bad menuInfo", e);
            return false;
        }

        // The activity starts the items' intents itself, as the menu's own context may not.
        if (aItem.getIntent() != null) {
            startActivity(aItem.getIntent());
            return true;
        }

        // Header rows are subtracted so pos indexes the adapter; a negative pos means the profile
        // header.
        int pos = info.position - getListView().getHeaderViewsCount();
        if (pos < 0) {
            // ignore when selecting a header view, will cause negative positions
            return super.onContextItemSelected(aItem);
        }

        // For a directory row this is not used by the save and send cases, which index
        // mGalContentValues instead.
        Cursor cursor = (Cursor) getListAdapter().getItem(pos);
        switch (aItem.getItemId()) {
            case MENU_ITEM_EDIT_BEFORE_CALL: {
                editNumberBeforeCall(cursor);
                break;
            }
            case MENU_ITEM_DELETE: {
                // deleteContact reads mSelectedContactUri, so it is stored before the delete
                // starts.
                mSelectedContactUri = getContactUri(pos);
                doContactDelete();
                return true;
            }
            case MENU_ITEM_TOGGLE_STAR: {
                // Toggle the star
                ContentValues values = new ContentValues(1);
                // Writes the opposite of column 2: a row with starred 0 writes 1, and any other
                // value writes 0.
                values.put(Contacts.STARRED, cursor.getInt(2) == 0 ? 1 : 0);
                Uri uri = getContactSimpleUri(pos);
                getContentResolver().update(uri, values, null, null);
                return true;
            }
            case MENU_ITEM_ADD_PROFILE: {
                // mContactIdForJoin is held across the join screen so onActivityResult can join
                // the returned contact with it; the join screen starts only when
                // checkContactSizeAndShowErrorDialog returns true.
                mSelectedContactUri = getContactUri(pos);
                mContactIdForJoin = ContentUris.parseId(mSelectedContactUri);
                if (AggregateUtils.checkContactSizeAndShowErrorDialog(this, mContactIdForJoin)) {
                    final Intent profileIntent = new Intent(
                            "com.android.contacts.action.JOIN_AGGREGATE");
                    profileIntent.putExtra(
                            "com.android.contacts.action.AGGREGATE_ID", mContactIdForJoin);
                    startActivityForResult(profileIntent, SUBACTIVITY_ADD_PROFILE);
                }
                return true;
            }
            case MENU_ITEM_SAVE_CONTACT:
                // pos minus the separator minus one indexes mGalContentValues. Example: separator
                // at 5 and pos 7 give entry 1, the second directory result.
                saveOneGalContact(pos - mSeparatorPosition - 1,
                        ADD_FOR_SAVE);
                break;

            case MENU_ITEM_SEND_CONTACT:
                saveOneGalContact(pos - mSeparatorPosition - 1,
                        ADD_FOR_SEND);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(aItem);
    }

    @Override
    public void onListItemClick(ListView aListView, View aView, int aPosition, long aId)
    {

        // The soft keyboard from the search box is hidden before anything opens.
        InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
        // Separator, "more" and directory result rows are handled by onGalItemClick; other rows
        // open a contact view.
        if (!onGalItemClick(aId, aPosition)) {

            Intent intent = null;
            // Rows at or past the header count open the contact by id; otherwise position 0 is the
            // profile header and opens the profile.
            if (aPosition >= getListView().getHeaderViewsCount()) {
                intent = InfiniteViewIntent.getIntent(aId, false);
            } else if (aPosition == 0) {
                // The first position is the profile card
                intent = InfiniteViewIntent.getIntent(Profile.CONTENT_URI);
            } else if (aPosition < getListView().getHeaderViewsCount()) {
                return;
            } else {
                signalError();
            }

            if (intent != null) {
                try {
                    startActivityForResult(intent, SUBACTIVITY_VIEW_CONTACT);
                } catch (ActivityNotFoundException ex) {
                    SpbLog.e(TAG, "failed to launch Infinite View. ", ex);
                }
            }
        }
    }

    /**
     * Calls initImageFetching on the adapter, then on the UI thread rewrites the header text and
     * binds the profile photo; called by the profile load listener and by changeCursor when the
     * header is attached.
     */
    public void onDataUpdate()
    {
        ContactsListAdapter adapter = (ContactsListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.initImageFetching(this);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                refreshHeader();

                long pId = -1;
                // A negative photo id is passed on as -1.
                if (mProfileData != null && mProfileData.photoId > -1) {
                    pId = mProfileData.photoId;
                }

                // The photo is bound only while the header is attached to the list.
                if (mHeaderView != null
                        && getListView().getHeaderViewsCount() > 0) {
                    ImageView photoView =
                        (ImageView) mHeaderView.findViewById(R.id.listitem_head_photo);
                    ((ContactsListAdapter) getListAdapter()).bindPhoto(photoView, pId);
                }
            }
        });
    }

    /**
     * Returns the uri for data to query based on the mode and filter. This is only used
     * for the initial query, for subsequent queries this uri can be set with changeCursor().
     *
     * @return the uri to query data
     */
    private Uri getUriToQuery()
    {
        final Uri uri;
        // Custom, frequent and starred modes read the plain contacts URI and rely on
        // getContactSelection to narrow it; MODE_GROUP uses mGroupUri and MODE_QUERY a filter URI
        // for mQueryData. After onCreate mMode holds one of these modes, so the default branch
        // only catches other values.
        switch (mMode) {
        case MODE_DEFAULT:
        case MODE_CUSTOM:
        case MODE_FREQUENT:
        case MODE_STARRED:
            uri = Contacts.CONTENT_URI;
            break;
        case MODE_GROUP:
            uri = mGroupUri;
            break;
        case MODE_STREQUENT:
            uri = Contacts.CONTENT_STREQUENT_URI;
            break;
        case MODE_QUERY:
            uri = getContactFilterUri(mQueryData);
            break;
        default:
            throw new IllegalStateException("Can't generate URI: Unsupported Mode.");
        }
        return uri;
    }

    private String[] getProjectionForQuery()
    {
        // All modes share the summary projection, so the fixed column indexes used in binding and
        // menus refer to it.
        return CONTACTS_SUMMARY_PROJECTION;
    }

    private String getContactSelection()
    {
        // Example: default mode with only_phones set gives IN_VISIBLE_GROUP=1 AND
        // HAS_PHONE_NUMBER=1 followed by the exclusion of copied directory contacts from
        // appendGalSelection.
        final StringBuilder selection = new StringBuilder();
        switch (mMode) {
            case MODE_FREQUENT: {
                selection.append(Contacts.TIMES_CONTACTED);
                selection.append(" > 0");
                break;
            }

            case MODE_GROUP:
            case MODE_DEFAULT:
            case MODE_CUSTOM:
                selection.append(Contacts.IN_VISIBLE_GROUP + "=1");
                if (mDisplayOnlyPhones) {
                    selection.append(" AND ").append(Contacts.HAS_PHONE_NUMBER + "=1");
                }
                if (mDisplayOnlyOnlineContacts) {
                    selection.append(" AND ");
                    // Compares the contact_presence column by its raw name.
                    selection.append("NOT contact_presence=0");
                }
                break;

            case MODE_STARRED: {
                selection.append(Contacts.STARRED + "=1");
                break;
            }

            default:
                break;
        }
        appendGalSelection(selection);
        return selection.toString();
    }

    private void joinContacts(long profileId) {
        // Delegates to AggregateUtils with the stored list contact id and the id returned by the
        // join screen.
        AggregateUtils.joinAggregateInBackground(this, mContactIdForJoin, profileId);
    }

    /**
     * Forces the content underlying the list adapter to be updated by
     * re-running the current filter or query.
     */
    public void forceUpdateContent()
    {
        // Refilters with the current search text, or requeries when there is none, through the
        // adapter's doOnContentChanged.
        if (getListAdapter() != null) {
            ((ContactsListAdapter) getListAdapter()).doOnContentChanged();
        }
    }

    @Override
    protected void startQuery()
    {
        SpbLog.begin(TAG);
        // All queries here use token 42, so cancelling that token first drops an earlier list
        // query still pending.
        mQueryHandler.cancelOperation(42);
        final String[] projection = getProjectionForQuery();
        getCallingPackage();
        final Uri uri;
        uri = getUriToQuery();

        switch (mMode) {
        // Frequent mode sorts by contact count descending, then by the normal order.
        case MODE_FREQUENT:
            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null,
                    Contacts.TIMES_CONTACTED + " DESC, " + getSortOrder(projection));
            break;
        case MODE_GROUP:
            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null, getSortOrder(projection));
            break;
        case MODE_DEFAULT:
        case MODE_CUSTOM:
            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null, getSortOrder(projection));
            break;
        // Strequent mode passes no sort order and takes the ordering of the strequent URI.
        case MODE_STREQUENT:

            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null, null);
            break;
        case MODE_STARRED:
            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null, getSortOrder(projection));
            break;
        case MODE_QUERY:
            mQueryHandler.startQuery(42, null, uri, projection,
                    getContactSelection(), null, getSortOrder(projection));
            break;
        default:
            break;
        }
        SpbLog.end(TAG);
    }

    /**
     * Called from a background thread to do the filter and Sorter query.
     *
     * @param aFilter The aFilter constraints. May be null.
     * @return A cursor returned by the aFilter query.
     */
    private Cursor doFilter(final String aFilter)
    {
        SpbLog.begin(TAG);
        // Without a sorter the raw provider cursor is returned, and changeCursor treats it like a
        // startQuery result.
        Cursor filterCursor = queryFilter(aFilter);
        if (mSorter != null) {
            // If filter parameter is empty, we can use IndexedCursor
            // to speed up navigation.
            if (TextUtils.isEmpty(aFilter)) {
                filterCursor = mSorter.getIndexedCursor(filterCursor);
            } else {
                // Non-empty filters get a sorted cursor wrapped in FilterResultCursor;
                // changeCursor recognises that wrapper, unwraps it and places the directory
                // separator.
                filterCursor = mSorter.getSortedCursor(filterCursor);
                if (filterCursor != null) {
                    filterCursor = new FilterResultCursor(filterCursor, aFilter);
                }
            }
        }
        SpbLog.end(TAG);
        return filterCursor;
    }

    private Cursor queryFilter(final String aFilter)
    {
        Cursor cursor = null;
        final ContentResolver resolver = getContentResolver();
        final String[] projection = getProjectionForQuery();

        // Only frequent, default, custom, group, strequent and starred modes can be filtered. Any
        // other mode throws.
        switch (mMode) {
        case MODE_FREQUENT:
            // getContactFilterUri receives the filter text, which may be empty or null.
            cursor = resolver.query(getContactFilterUri(aFilter), projection,
                    getContactSelection(), null,
                    Contacts.TIMES_CONTACTED + " DESC, " + getSortOrder(projection));
            break;
        case MODE_DEFAULT:
        case MODE_CUSTOM:
            cursor = resolver.query(getContactFilterUri(aFilter), projection,
                    getContactSelection(), null, getSortOrder(projection));
            break;
        case MODE_GROUP:
            // The group URI has no filter form, so typed text keeps the members whose name, or a
            // word in it, starts with the text.
            if (TextUtils.isEmpty(aFilter)) {
                cursor = resolver.query(mGroupUri, projection, getContactSelection(), null,
                        getSortOrder(projection));
            } else {
                // Example: "an" binds "an%" and "% an%", matching names starting with "An" and
                // names with a later word starting with "An", but not names that merely contain
                // it, such as "Dan".
                cursor = resolver.query(mGroupUri, projection, getContactSelection() + " AND ("
                        + Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME
                        + " LIKE ?)", new String[] {aFilter + "%", "% " + aFilter + "%"},
                        getSortOrder(projection));
            }
            break;

        case MODE_STREQUENT:
            final Uri uri;
            // Empty text uses the unfiltered strequent URI; otherwise the text is URI-encoded as a
            // path segment of the filter URI.
            if (!TextUtils.isEmpty(aFilter)) {
                uri = Uri.withAppendedPath(Contacts.CONTENT_STREQUENT_FILTER_URI,
                        Uri.encode(aFilter));
            } else {
                uri = Contacts.CONTENT_STREQUENT_URI;
            }
            cursor = resolver.query(uri, projection, getContactSelection(), null, null);
            break;

        case MODE_STARRED:
            cursor = resolver.query(getContactFilterUri(aFilter), projection,
                getContactSelection(), null, getSortOrder(projection));
            break;
        default:
            throw new UnsupportedOperationException("filtering not allowed in mode " + mMode);
        }
        return cursor;
    }

    private void refreshHeader()
    {
        // With a phone number, the number takes the first row and the "myself" label the second;
        // without one, the label takes the first row and the second row is hidden.
        if (mHeaderView != null && mProfileData != null
                && getListView().getHeaderViewsCount() > 0) {
            ProfileItemCache cache = (ProfileItemCache) mHeaderView.getTag();
            if (!TextUtils.isEmpty(mProfileData.phone)) {
                cache.firstRow.setText(mProfileData.phone);
                cache.secondRow.setText(
                        getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt));
                cache.secondRow.setVisibility(View.VISIBLE);
            } else {
                cache.firstRow.setText(
                        getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt));
                cache.secondRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cursor adapter that can handle font types for names. The adapter can
     * display both indexed cursors and non-indexed cursors transparently so
     * that it is always possible to set either of the cursors to the list
     * view.
     */
    private final class ContactItemListAdapter extends ContactsListAdapter
    {
        /**
         * Display flags are fixed in the constructor from mMode and decide which views
         * newContactView looks up and which parts bindContactView fills.
         */
        private boolean mDisplayPhotos = false;
        private boolean mDisplaySns = true;
        private boolean mDisplayPresence = false;
        /**
         * The cursor handed to the superclass; changeCursor closes the previous one on replacement
         * and destroy closes the last one.
         */
        private Cursor mAdapterCursor = null;
        /** Kept while in use: a collected filter result closes the cursor that it wraps. */
        private Cursor mFilterResultCursor = null;

        public ContactItemListAdapter(Context aContext)
        {

            // Starts with no cursor and the photo layout; modes without the photo bit switch to
            // the plain layout below.
            super(aContext, R.layout.contacts_list_item_photo_status, null);

            // Photos are shown when the mode has the photo flag set.
            if ((mMode & 0x08000000) == 0x08000000) {
                mDisplayPhotos = true;
                initImageFetching(ContactsListActivity.this);
                getListView().setOnScrollListener(this);
            } else {
                setViewResource(R.layout.contacts_list_item);
            }

            // Query mode hides status and SNS icons, so newContactView does not look those views
            // up.
            if (mMode == MODE_QUERY) {
                mDisplaySns = false;
            }

            // Presence is shown unless the mode has the no-presence flag set.
            if ((mMode & 0x40000000) == 0) {
                mDisplayPresence = true;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View retval = null;
            // Picks the row by position: the separator row, the "more" row while pages remain,
            // directory results after a search, and local contacts for the rest.
            if (position == mSeparatorPosition) {
                // Before a search the separator offers one; with a single account it names that
                // account, with several it shows the label set in ensureGalParametersLoaded.
                if (!mGalSearchDone) {
                    //show "Search" option list item when search is not done.
                    retval = mInflater.inflate(R.layout.gal_search_option_separator,
                            parent, false);
                    TextView text1 = (TextView) retval.findViewById(R.id.text1);
                    TextView text2 = (TextView) retval.findViewById(R.id.text2);
                    text1.setText(R.string.gal_search_option_txt);
                    if (mExchangeAccountNum == 1) {
                        text2.setText(mGalAccount.name);
                    } else {
                        text2.setText(mSearchLabel);
                    }
                } else if (mSeparatorDisplayCount == -1) {
                    // show "Searching in..." list item when search
                    // starts.
                    retval = mInflater.inflate(R.layout.gal_search_separator, parent,
                            false);
                    TextView textView = (TextView) retval
                            .findViewById(R.id.separatorText);
                    View progress = (View) retval.findViewById(R.id.progress);
                    // A display count of -1 means the search has started but no result has been
                    // applied yet.
                    String text = mContext.getString(R.string.gal_searching_fmt) + " "
                            + mGalAccount.name;
                    progress.setVisibility(View.VISIBLE);
                    textView.setText(text);
                } else {
                    // show the result count list item when search completes.
                    retval = mInflater.inflate(R.layout.list_separator, parent, false);
                    ((TextView) retval).setSingleLine();
                    ((TextView) retval).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    String separatorText;
                    // When all results are shown the plural count text is used; a partial page
                    // uses the limited text with the count shown so far. Example: 45 results on
                    // page 1 show 20 with the limited text.
                    if (mSeparatorDisplayCount == mSeparatorTotalCount) {
                        separatorText = mContext.getResources()
                                .getQuantityString(R.plurals.gal_completed_fmt,
                                        mSeparatorDisplayCount,
                                        mSeparatorDisplayCount,
                                        mGalAccount.name);
                    } else {
                        separatorText = mContext
                                .getString(R.string.gal_completed_limited_fmt,
                                        mSeparatorDisplayCount,
                                        mGalAccount.name);
                    }
                    ((TextView) retval).setText(separatorText);
                }
            } else if (position == (getCount() - 1)
                    && mCurrentPageNum < mTotalPageNum) {
                    // This row exists only while the current page is below the total, matching the
                    // extra row getCount adds.
                    retval = mInflater.inflate(R.layout.gal_search_option_separator,
                            parent, false);
                    TextView text1 = (TextView) retval.findViewById(R.id.text1);
                    TextView text2 = (TextView) retval.findViewById(R.id.text2);
                    text1.setText(R.string.gal_more_option_txt);
                    text2.setText(mGalAccount.name);
            } else if (mGalSearchDone && position > mSeparatorPosition
                    && mSeparatorPosition != -1) {
                // show GAL contact list , this substitutes original
                // getView method
                if (convertView == null || convertView.getTag() == null) {
                    // Directory rows reuse the contact layout but need a tagged view; a recycled
                    // separator view has no tag and is replaced.
                    retval = newContactView(null, null, parent);
                } else {
                    retval = convertView;
                }
                ContactListItemCache cache = (ContactListItemCache) retval.getTag();
                // getRealPosition maps the list position to an index into mGalContentValues.
                String name = mGalContentValues.get(getRealPosition(position)).
                        getAsString(Contacts.DISPLAY_NAME);
                if (!TextUtils.isEmpty(name)) {
                    cache.mNameView.setText(name);
                } else {
                    cache.mNameView.setText(mUnknownNameText);
                }
                if (cache.mStatusView != null) {
                    cache.mStatusView.setVisibility(View.GONE);
                }
                if (cache.mSnsIconView != null) {
                    cache.mSnsIconView.setVisibility(View.GONE);
                }
                if (mDisplayPhotos) {
                    // Directory rows have no local photo, so -1 is bound, the same value
                    // onDataUpdate uses for no photo.
                    bindPhoto(cache.mPhotoView, -1);
                }

            } else {
                // Views without a tag cannot be reused for contact items
                if (convertView != null && convertView.getTag() == null) {
                    convertView = null;
                }
                // getRealPosition leaves positions up to the separator unchanged, so local rows
                // pass through with their own index.
                retval = super.getView(getRealPosition(position), convertView, parent);
            }
            return retval;
        }

        @Override
        public int getCount()
        {
            // Adds the directory rows to the local count. Example: 12 local rows, separator at 12
            // and 45 results on page 1 of 3 give 12 + 20 + 1 for the shown results and separator,
            // plus 1 "more" row, 34 rows.
            int count = super.getCount();

            if (mSeparatorDisplayCount != -1 && mGalSearchDone
                    && mGalContentValues != null
                    && mGalContentValues.size() >= mSeparatorDisplayCount) {
                count = count + mSeparatorDisplayCount + 1;
            } else if (mSeparatorPosition != -1) {
                count = count + 1;
            }

            if ((mCurrentPageNum < mTotalPageNum) && mGalSearchDone
                    && mGalContentValues != null
                    && mGalContentValues.size() >= mSeparatorDisplayCount) {
                count = count + 1;
            }
            return count;
        }

        /**
         * Maps a position past the separator to an index into mGalContentValues by removing the
         * local rows and the separator; before results arrive only the separator is removed.
         * Example: 12 local rows and position 14 give 14 - 12 - 1 = 1.
         */
        private int getRealPosition(int position) {
            if (mSeparatorPosition != -1 && position > mSeparatorPosition) {
                if (mSeparatorDisplayCount != -1) {
                    position = position - super.getCount() - 1;
                } else {
                    position = position - 1;
                }
            }
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            // The "more" test checks the last row while the current page differs from the total;
            // before any search both are equal, so no row gets MORE_ITEM_ID.
            if (position == mSeparatorPosition) {
                return SEPARATOR_ITEM_ID;
            } else if ((position == (getCount() - 1))
                    && (mCurrentPageNum != mTotalPageNum)) {
                return MORE_ITEM_ID;
            } else {
                return super.getItemId(getRealPosition(position));
            }
        }

        @Override
        public boolean isEnabled(int aPosition)
        {
            // After a search the separator row is disabled; before one it is enabled so a tap can
            // start the search. Every row after the separator is enabled.
            if (mGalSearchDone && aPosition == mSeparatorPosition) {
                return false;
            } else if (mSeparatorPosition != -1 && aPosition >= mSeparatorPosition) {
                return true;
            }
            return super.isEnabled(aPosition);
        }

        @Override
        public void doOnContentChanged()
        {
            // Refilters with the current search text when there is any, otherwise reissues the
            // mode query through startQuery.
            SpbLog.begin(TAG);
            final String constraint = mSearchBox.getTextFilter();
            if (!TextUtils.isEmpty(constraint)) {
                // Re-run the filter with the current constraint.
                final Filter filter = getFilter();
                filter.filter(constraint);
            } else {
                startQuery();
            }
            SpbLog.end(TAG);
        }

        @Override
        protected View newContactView(Context aContext, Cursor aCursor, ViewGroup aParent)
        {
            // Tags the view with a ContactListItemCache holding only the views the display flags
            // need; fields left null are skipped by bindContactView and the directory branch of
            // getView.
            final View view = super.newContactView(aContext, aCursor, aParent);
            final ContactListItemCache item = new ContactListItemCache();
            item.mNameView =
                (TextView) view.findViewById(R.id.list_item_name);

            if (mDisplaySns) {
                item.mSnsIconView =
                    (ImageView) view.findViewById(R.id.list_item_sns_icon);
                item.mStatusView =
                        (TextView) view.findViewById(R.id.list_item_status);
            }

            if (mDisplayPhotos) {
                item.mPhotoView = (QuickContactBadge) view.findViewById(R.id.list_item_photo);
                item.mPhotoView.setVisibility(View.VISIBLE);
                // The activity starts the quick contact: the badge's own start may not be made
                // from an activity embedded in the tab host.
                item.mPhotoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View aPhoto) {
                        startActivity(QuickContact.composeQuickContactsIntent(
                                ContactsListActivity.this, aPhoto,
                                (Uri) aPhoto.getTag(R.id.list_item_photo),
                                QuickContact.MODE_LARGE, null));
                    }
                });
            }
            if (mDisplayPresence) {
                item.mPresenceView = (ImageView) view.findViewById(R.id.im_presence_icon);
            }
            view.setTag(item);
            return view;
        }

        @Override
        protected void bindContactView(View aView, Context aContext, Cursor aCursor)
        {

            final ContactListItemCache cache = (ContactListItemCache) aView.getTag();
            // Column 8 is used when mDisplayOrder is false and column 1 when it is true; copying
            // into the cached buffer avoids a new String per row.
            if (!mDisplayOrder) {
                aCursor.copyStringToBuffer(8, cache.mNameBuffer);
            } else {
                aCursor.copyStringToBuffer(1, cache.mNameBuffer);
            }

            final int size = cache.mNameBuffer.sizeCopied;
            // An empty copied name shows the unknown-name text.
            if (size != 0) {
                cache.mNameView.setText(cache.mNameBuffer.data, 0, size);
            } else {
                cache.mNameView.setText(mUnknownNameText);
            }

            if (mDisplayPhotos) {
                // Photo binding uses column 0 id, column 6 lookup key and column 5 photo id; the
                // lookup URI is also stored under a view tag for the click listener set in
                // newContactView.
                long contactId = aCursor.getLong(0);
                String lookupKey = aCursor.getString(6);
                Uri lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                cache.mPhotoView.assignContactUri(lookupUri);
                cache.mPhotoView.setTag(R.id.list_item_photo, lookupUri);
                bindPhoto(cache.mPhotoView, aCursor, 5, contactId);
            }

            if (mDisplaySns) {
                long contactid = aCursor.getLong(0);
                TextView statusView = cache.mStatusView;
                ImageView snsIconView =  cache.mSnsIconView;
                // The status and SNS icon are shown only when getContactStatus returns true and
                // hidden otherwise.
                if (ContactsStatusMgr.getContactStatus(ContactsListActivity.this,
                        contactid, statusView, snsIconView)) {
                    statusView.setVisibility(View.VISIBLE);
                    snsIconView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                    snsIconView.setVisibility(View.GONE);
                }
            }


            if (mDisplayPresence) {
                // Presence comes from column 4.
                bindPresence(cache.mPresenceView, aCursor, 4);
            }
        }

        @Override
        public void changeCursor(Cursor aCursor)
        {
            SpbLog.begin(TAG);
            // The previous underlying cursor is closed before the new one is stored.
            if (mAdapterCursor != null) {
                mAdapterCursor.close();
                mAdapterCursor = null;
            }

            mAdapterCursor = aCursor;
            mFilterResultCursor = aCursor;
            // A FilterResultCursor marks a filter result: its inner cursor goes to the superclass
            // and the separator is placed from the current text; any other cursor came from
            // startQuery and resets the directory state.
            if (aCursor instanceof FilterResultCursor) {
                mAdapterCursor = ((FilterResultCursor) aCursor).getCursor();
                showListSeparator(mAdapterCursor);
            } else { //this cursor came from the return of startQuery
                clearGalParameters();
            }

            super.changeCursor(mAdapterCursor);

            // doFilter returns an IndexedCursor for empty text; the profile header is shown only
            // for that kind of cursor.
            boolean indexOn = mAdapterCursor instanceof IndexedCursor;

            if (indexOn) {
                if (mHeaderView != null && getListView().getHeaderViewsCount() <= 0) {
                    // The adapter is detached and set again around addHeaderView so the list wraps
                    // it together with the new header.
                    getListView().setAdapter(null);
                    getListView().addHeaderView(mHeaderView);
                    getListView().setAdapter(getListAdapter());
                    // Fills the header that was just attached with the current profile text and
                    // photo.
                    onDataUpdate();
                }
            } else {
                if (getListView().getHeaderViewsCount() > 0) {
                    getListView().removeHeaderView(mHeaderView);
                }
            }

            // An empty unfiltered list shows the mode's empty text; an empty filter result shows
            // "no matching contacts" near the top. A null cursor leaves the empty view's
            // visibility as it was.
            if (getCount() == 0) {
                if (indexOn) {
                    setEmptyText();
                } else {
                    mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    mEmptyView.setText(R.string.noMatchingContacts);
                }
                if (aCursor != null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    // With directory search enabled, an empty filter result hides the empty view
                    // again.
                    setEmptyViewVisibility(indexOn);
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            // List state is restored once a real cursor is in place.
            if (mAdapterCursor != null) {
                restoreListState(ContactsListActivity.this);
            }

            // Items disabled by onPrepareOptionsMenu while the list was empty are enabled once
            // rows arrive, without waiting for the menu to be prepared again.
            if (getListAdapter() != null && getListAdapter().getCount() > 0 && mMenu != null
                    && mMenu.hasVisibleItems()) {
                MenuItem del = mMenu.findItem(R.id.menu_delete);
                if (del != null) {
                       del.setEnabled(true);
                }

                MenuItem expt = mMenu.findItem(R.id.menu_export);
                if (expt != null) {
                       expt.setEnabled(true);
                }
            }

            SpbLog.end(TAG);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence aConstraint) {
            return aConstraint == null ? ContactsListActivity.this.doFilter(null)
                    : ContactsListActivity.this.doFilter(aConstraint.toString());
        }

        @Override
        public void destroy()
        {
            // Closes the underlying cursor after the superclass cleanup; onDestroy calls this.
            super.destroy();
            if (mAdapterCursor != null) {
                mAdapterCursor.close();
                mAdapterCursor = null;
            }
        }
    }

    private static final class ContactListItemCache
    {
        private TextView mNameView;
        private TextView mStatusView;
        private ImageView mSnsIconView;
        private QuickContactBadge mPhotoView;
        private ImageView mPresenceView;
        /**
         * Reusable buffer that bindContactView copies each name into.
         */
        private CharArrayBuffer mNameBuffer = new CharArrayBuffer(128);
    }

    // GAL -related

    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    /**
     * Follow-ups for a copied directory contact, dispatched by postContactsImportedInfo: open it,
     * open the insert screen for it, or send it as a vCard.
     */
    private static final int ADD_FOR_VIEW = 1;
    private static final int ADD_FOR_SAVE = 2;
    private static final int ADD_FOR_SEND = 3;

    /**
     * Value written to RawContacts.DELETED on copied directory contacts; appendGalSelection hides
     * rows with it and startGalSearch deletes them.
     */
    private static final int GAL_DELETED_FIELD = 2;
    /**
     * Row limit added to queries against remote directories in GalQueryThread.
     */
    private static final int GAL_LIMIT_NUMBER = 100;
    /**
     * Directory rows at indexes below this are skipped when matching the account in
     * startGalSearch, and it is also the directory id used when no row matches.
     */
    private static final int FIRST_GAL_DIRECTORY_ID = 2;

    /**
     * Results shown per page; the "more" row adds this many at a time.
     */
    private static final int PER_PAGE_NUMBER = 20;
    /**
     * Worker for the running directory search; quit and replaced by each new search, by text
     * changes and by onResume after recreation.
     */
    private GalQueryThread mGalQueryThread;
    /**
     * Result cursor written by the search thread and consumed, then closed, by onGalCursorChange
     * on the main thread.
     */
    private Cursor mGalCursor;
    /**
     * Account searched; chosen in ensureGalParametersLoaded or onGalItemClick, and rebuilt from
     * its name after recreation.
     */
    private Account mGalAccount;
    /**
     * Contact picked for linking; onActivityResult joins the contact returned by the join screen
     * with it.
     */
    private long mContactIdForJoin;
    /**
     * List position of the directory separator, equal to the local row count when shown and -1
     * when hidden.
     */
    private int mSeparatorPosition = -1;
    /**
     * True once an account of EXCHANGE_ACCOUNT_TYPE is found or test accounts are prepared; the
     * separator and its empty-view handling run only when it is true.
     */
    private boolean mGalSearchEnabled;
    /**
     * Label shown on the search prompt when several accounts are available.
     */
    private String mSearchLabel;
    /**
     * Results copied from the search cursor as id, display name and lookup key; saved and restored
     * with the instance state.
     */
    private ArrayList<ContentValues> mGalContentValues;
    /**
     * Set true when an account is chosen and the search starts, and false again when a search
     * yields nothing or the directory state is reset; getView and the click logic use it to tell
     * the prompt from results.
     */
    private boolean mGalSearchDone;
    /**
     * Directory rows read by startDirectoryQuery, kept only for matching the account in
     * startGalSearch.
     */
    private ArrayList<ContentValues> mDirectoryContentValues = null;
    /**
     * Resolver the search thread uses; set by ensureGalParametersLoaded or setContentResoler, so a
     * search before either gets no cursor and shows the not-found path.
     */
    private ContentResolver mContentResolver;
    /**
     * One instance is reused so postGalCursorChangeCallback can remove a pending run before
     * posting it again.
     */
    private GalChangeCallback mGalChangeCallback = new GalChangeCallback();
    /**
     * Set by ensureGalParametersLoaded and cleared in onDestroy; the not-found toast appears only
     * while it is true.
     */
    private boolean mIsActivityRuning = false;
    private int mSeparatorDisplayCount = -1; //the number of gal contacts to display
    private int mSeparatorTotalCount = -1; //the total number of gal query result
    // to display numbers for x-of-y page
    private int mCurrentPageNum = 0;
    private int mTotalPageNum = 0;

    private ArrayList<Account> mExchangeAccountList = new ArrayList<Account>();
    /**
     * -1 until ensureGalParametersLoaded counts the accounts, which makes that count run only
     * once.
     */
    private int mExchangeAccountNum = -1;

    /**
     * True from the start of a search query until its result is applied; saved with the state so
     * onResume can restart an interrupted search after recreation.
     */
    private boolean mGalSearching = false;

    private static final String GAL_ACCOUNT_NAME_KEY = "gal_account_name";
    private static final String GAL_RESULT_LIST_KEY = "gal_list";
    private static final String GAL_SEARCH_DONE_KEY = "gal_search_done";
    private static final String GAL_DISPLAY_NUM_KEY = "gal_display_num";
    private static final String GAL_TOTAL_NUM_KEY = "gal_total_num";
    private static final String GAL_CURRENT_PAGE_KEY = "gal_current_page";
    private static final String GAL_TOTAL_PAGE_KEY = "gal_total_page";
    private static final String GAL_SEARCHING_KEY = "gal_searching";
    private static final String GAL_DIRECTORY_ID_KEY = "gal_directory_id";
    /**
     * Directory id of the current search, reused to rerun it after recreation and to build lookup
     * URIs for contacts being copied.
     */
    private long mSearchingDirectoryId;

    /**
     * Set by onRestoreInstanceState and cleared at the end of onResume, so only the first resume
     * after recreation restarts a search.
     */
    private boolean mOrientationChanged = false;

    /**
     * Column indexes into FILTER_PROJECTION for the directory search cursor.
     */
    private static final class GalQuery
    {
        public static final int ID = 0;
        public static final int DISPLAY_NAME_PRIMARY = 1;
        public static final int DISPLAY_NAME_ALTERNATIVE = 2;
        public static final int LOOKUP_KEY = 3;
        public static final Uri URI  = Directory.CONTENT_URI;
        public static final String ORDER_BY = "_id";
        protected static final String[] FILTER_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.DISPLAY_NAME_ALTERNATIVE,
            Contacts.LOOKUP_KEY,
        };
    }

    /**
     * Projection and indexes for the directory list read by startDirectoryQuery.
     */
    private static final class DirectoryQuery
    {
        public static final int ID = 0;
        public static final int PACKAGE_NAME = 1;
        public static final int TYPE_RESOURCE_ID = 2;
        public static final int DISPLAY_NAME = 3;
        public static final int PHOTO_SUPPORT = 4;
        public static final int ACCOUNT_NAME = 5;
        public static final String[] PROJECTION = new String[] {
            Directory._ID,                   // 0
            Directory.PACKAGE_NAME,          // 1
            Directory.TYPE_RESOURCE_ID,      // 2
            Directory.DISPLAY_NAME,          // 3
            Directory.PHOTO_SUPPORT,         // 4
            Directory.ACCOUNT_NAME           // 5
        };
        public static final Uri URI  = Directory.CONTENT_URI;
        public static final String ORDER_BY = "_id";
    }

    /**
     * Search text shorter than this shows no separator and so offers no directory search.
     */
    private static final int MINIMUM_GAL_CONSTRAINT_LENGTH = 2;
    private static final long PROBABILITY = 100;

    /**
     * Replaces the resolver the directory search thread uses.
     */
    public void setContentResoler(ContentResolver cr) {
      mContentResolver = cr;
    }
    /**
     * Construct accounts for test case, which means it can used just when the Activity is
     * in test mode.
     */
    public void prepareTestAccount(int accountNum) {
        // Fills the account list with accountNum identical accounts and applies the
        // one-versus-many rule of ensureGalParametersLoaded, except that the multi-account label
        // is the account type string itself.
        mExchangeAccountList.clear();
        for (int i = 0; i < accountNum; i++) {
            mExchangeAccountList.add(new Account("gal@test",
                    "com.android.exchange"));
        }

        mGalSearchEnabled = true;
        mExchangeAccountNum = mExchangeAccountList.size();
        if (mExchangeAccountNum == 1) {
            mGalAccount = mExchangeAccountList.get(0);
        } else if (mExchangeAccountNum > 1) {
            mSearchLabel = EXCHANGE_ACCOUNT_TYPE;
        }
    }

    /**
    * Applies the result of a GAL query on the UI thread.
    */
    private class GalChangeCallback implements Runnable {
        public void run() {
            onGalCursorChange();
        }

    }

    @Override
    public void deleteContact() {
        // SIM contacts are deleted from the card by DeleteSimContactTask; all others go through
        // the superclass.
        long contactId = ContentUris.parseId(mSelectedContactUri);
        if (AdnContactsCollector.isSimAccountContact(contactId)) {
            new DeleteSimContactTask(this, contactId).execute();
        } else {
            super.deleteContact();
        }
    }

    /**
     * Whether sim account exist in device.
     * @return if sim account exists, return true, otherwise return false.
     */
    private boolean isAdnAccountExist() {
        boolean isAdnAccountExist = false;
        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // The device has a SIM account when at least one account of this type exists.
        Account[] accounts = accountManager.getAccountsByType("com.sonyericsson.adncontacts");
        if (accounts != null && accounts.length > 0) {
            isAdnAccountExist = true;
        }
        return isAdnAccountExist;
    }

    /**
     * Deletes one SIM contact off the UI thread behind a progress dialog, then removes the
     * provider contact and reports the outcome by toast.
     */
    public static class DeleteSimContactTask extends
            WeakAsyncTask<Void, Void, Integer, ContactsListActivity> {

        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_FAILURE = 1;

        private long mContactId;
        private WeakReference<ProgressDialog> mProgress;
        private DeleteContactHelper mDelHelper;

        public DeleteSimContactTask(ContactsListActivity target,
                                    long contactId) {
            super(target);
            mContactId = contactId;
        }

        @Override
        protected void onPreExecute(ContactsListActivity aTarget) {
            ProgressDialog dlg = ProgressDialog.show(aTarget, null, aTarget
                    .getText(R.string.spb_strings_deleting_sim_contact_txt));
            // The user can cancel the dialog; the deletion itself carries on regardless.
            dlg.setCancelable(true);
            // Held weakly so the task does not keep the dialog alive.
            mProgress = new WeakReference<ProgressDialog>(dlg);
            mDelHelper = new DeleteContactHelper(aTarget);
        }

        @Override
        protected Integer doInBackground(ContactsListActivity aTarget, Void... aParams) {
            // The card slot index comes from the contact's source id and goes into the delete's
            // where clause as index=<slot>.
            String iccSlotIndex
                    = AdnContactsCollector.getContactSourceId(mContactId);
            Log.v(TAG,
                    "To delete sim card contact with index: "
                    + iccSlotIndex);
            int result = 0;
            // Any exception from the SIM provider is logged and leaves result at 0, which reports
            // failure.
            try {
                result = aTarget.getContentResolver().delete(AdnAccountType.ADN_URI,
                        " index="+iccSlotIndex,
                        null);
            } catch (Exception ex) {
                Log.v(TAG, "Error delete from sim card");
            }
            if (result > 0) {
                // After the card deletion, the provider contact is removed too through the URI
                // that deleteContact read.
                mDelHelper.delete(aTarget.mSelectedContactUri); //clean up aggregation
                return RESULT_SUCCESS;
            } else {
                return RESULT_FAILURE;
            }
        }

        @Override
        protected void onPostExecute(ContactsListActivity target, Integer result) {
            ProgressDialog progress = mProgress.get();
            if (progress != null) {
                // The dialog is dismissed only while showing and while the activity is not
                // finishing.
                if (progress.isShowing() && !target.isFinishing()) {
                    progress.dismiss();
                }
            }
            CharSequence toastStr;
            if (result == RESULT_SUCCESS) {
                toastStr = target.getResources().getQuantityText(
                      R.plurals.spb_strings_delete_contact_deleted_txt, 1);
            } else {
                toastStr = target.getText(R.string.spb_strings_cannot_delete_sim_contact_txt);
            }
            Toast.makeText(target, toastStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one directory query on its own HandlerThread: start sends a single message, the handler
     * calls startGalQuery on that thread, and the cursor goes back to the activity through
     * postGalCursorChangeCallback. The handler holds this object weakly and this object holds the
     * activity weakly.
     */
    private static class GalQueryThread {

        private WeakReference<ContactsListActivity> mActivity;
        private GalWorkHandler mWorkHandler;
        private long mDirectoryId;
        private static final int EVENT_START_GAL_QUERY = 1;
        private WeakReference<ContentResolver> mResolver;

        public GalQueryThread(ContactsListActivity aActivity, long aDirectoryId) {
            mActivity = new WeakReference<ContactsListActivity>(aActivity);
            mDirectoryId = aDirectoryId;
            HandlerThread handlerThread = new HandlerThread("GalSearchThread");
            handlerThread.start();
            // getLooper waits until the new thread's looper exists and returns null if the thread
            // is no longer alive, in which case start and quit do nothing.
            Looper looper = handlerThread.getLooper();
            if (looper != null) {
                mWorkHandler = new GalWorkHandler(looper, this);
            }
        }

        /*for start query*/
        public void start() {
            if (mWorkHandler != null) {
                Message msg = mWorkHandler.obtainMessage();
                msg.arg1 = EVENT_START_GAL_QUERY;
                mWorkHandler.sendMessage(msg);
            }
        }

        public void quit() {
            if (mWorkHandler != null) {
                // Quitting the looper ends the HandlerThread; a query already running still
                // finishes.
                mWorkHandler.getLooper().quit();
            }
        }

        private static class GalWorkHandler extends Handler {
            WeakReference<GalQueryThread> mGalThread;

            public GalWorkHandler(Looper looper, GalQueryThread galThread) {
                super(looper);
                mGalThread = new WeakReference<GalQueryThread>(galThread);
            }

            @Override
            public void handleMessage(Message msg) {
                // The event code travels in arg1, not in msg.what.
                int event = msg.arg1;
                switch(event) {
                    case EVENT_START_GAL_QUERY:
                        GalQueryThread galThread = mGalThread.get();
                        if (galThread != null) {
                            galThread.startGalQuery();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        public void startGalQuery() {
            ContactsListActivity activity = mActivity.get();
            if (activity != null) {
                String constraint = "";
                // The search box text is read and trimmed on this worker thread and becomes a path
                // segment of the filter URI.
                if (activity.mSearchBox != null && activity.mSearchBox.getText() != null) {
                    constraint = activity.mSearchBox.getText().toString().trim();
                }

                final Uri.Builder builder = Contacts.CONTENT_FILTER_URI.buildUpon();
                builder.appendPath(constraint);
                builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(mDirectoryId));
                // Only remote directories get the GAL_LIMIT_NUMBER limit; the default and hidden
                // local directories are queried without one.
                if ((mDirectoryId != Directory.DEFAULT) && (mDirectoryId != Directory.LOCAL_INVISIBLE)) {
                    builder.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
                          String.valueOf(GAL_LIMIT_NUMBER));
                }
                final Uri galUri = builder.build();
                SpbLog.d(TAG, "Query: " + galUri);
                Cursor cursor = null;

                // The activity is fetched again before each step because it can be collected while
                // the query runs.
                ContactsListActivity activity1 = mActivity.get();
                if (activity1 != null) {
                    activity1.mGalSearching = true;
                    mResolver = new WeakReference<ContentResolver>(activity1.mContentResolver);
                    ContentResolver resolver = mResolver.get();
                    if (resolver != null && galUri != null) {
                        try {
                        cursor = resolver.query(
                                galUri,
                                GalQuery.FILTER_PROJECTION,
                                null, null, Contacts.SORT_KEY_PRIMARY);
                        } catch (Exception e) {
                            // A failed query leaves cursor null, which onGalCursorChange treats as
                            // an empty result.
                            SpbLog.d(TAG, "Gal search exception");
                        }
                    }

                    ContactsListActivity activity2 = mActivity.get();
                    if (activity2 != null) {
                        // The cursor is stored from this worker thread and applied later on the
                        // main thread by onGalCursorChange.
                        activity2.mGalCursor = cursor;
                        activity2.postGalCursorChangeCallback(activity2);
                    }
                }
            }
        }
    }

    public void postGalCursorChangeCallback(ContactsListActivity activity) {
      // Removing a pending run before posting means back-to-back results are applied once; the
      // one-millisecond delay only queues the run on the main looper.
      mHandler.removeCallbacks(mGalChangeCallback);
      mHandler.postDelayed(mGalChangeCallback, 1);
    }

    private void onGalCursorChange() {
        // An empty or failed result resets mGalSearchDone so the separator returns to its search
        // prompt, and toasts only while the activity is running.
        if (mGalCursor == null || mGalCursor.getCount() == 0) {
            SpbLog.d(TAG, "Drop empty result");
            mGalSearchDone = false;
            ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
            if (this != null && mIsActivityRuning) {
                Toast.makeText(this, R.string.gal_contactNotFoundToast,
                    Toast.LENGTH_SHORT).show();
            }
            mGalSearching = false;
        } else {
            // Copies the rows, then sizes the pages. Example: 45 results on page 1 give display
            // count 20 and 45 / 20 + 1 = 3 pages; 40 results give exactly 2 pages.
            convertCursorToContentValues();
            if (mGalCursor != null) {
                mSeparatorTotalCount = mGalCursor.getCount();
            }
            if ((mCurrentPageNum * PER_PAGE_NUMBER) < mSeparatorTotalCount) {
                mSeparatorDisplayCount = mCurrentPageNum * PER_PAGE_NUMBER;
            } else {
                mSeparatorDisplayCount = mSeparatorTotalCount;
            }
            mTotalPageNum = mSeparatorTotalCount % PER_PAGE_NUMBER == 0 ?
                    mSeparatorTotalCount / PER_PAGE_NUMBER :
                    mSeparatorTotalCount / PER_PAGE_NUMBER + 1;
            // The cursor is closed once its rows are copied, since rows are drawn from
            // mGalContentValues.
            if (mGalCursor != null) {
                mGalCursor.close();
                mGalCursor = null;
            }
            SpbLog.d(TAG,
                "Notify result, added=" + mSeparatorDisplayCount);
            ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
            mGalSearching = false;
        }
    }

    private void convertCursorToContentValues() {
        // Keeps id, primary display name and lookup key for each row; an exception part-way keeps
        // the rows copied so far.
        if (mGalCursor == null || mGalCursor.getCount() <= 0) {
            return;
        }
        mGalContentValues = new ArrayList<ContentValues>();
        try {
            mGalCursor.moveToFirst();
            do {
                ContentValues cv = new ContentValues();
                cv.put(Contacts._ID, mGalCursor.getInt(GalQuery.ID));
                cv.put(Contacts.DISPLAY_NAME, mGalCursor.getString(GalQuery.DISPLAY_NAME_PRIMARY));
                cv.put(Contacts.LOOKUP_KEY, mGalCursor.getString(GalQuery.LOOKUP_KEY));
                mGalContentValues.add(cv);
             } while (mGalCursor.moveToNext());
        } catch (Exception e) {
            SpbLog.e(TAG, "Exception in generating gal contacts.");
        }
    }

    private void startDirectoryQuery() {
        // Reads every directory ordered by id, keeping id, account name and photo support.
        mDirectoryContentValues = new ArrayList<ContentValues>();
        Cursor cursor = getContentResolver().query(DirectoryQuery.URI,
                DirectoryQuery.PROJECTION,
                null, null, DirectoryQuery.ORDER_BY);
        try {
            while (cursor.moveToNext()) {
                 ContentValues cv = new ContentValues();
                 cv.put(Directory._ID, cursor.getLong(DirectoryQuery.ID));
                 cv.put(Directory.ACCOUNT_NAME, cursor.getString(DirectoryQuery.ACCOUNT_NAME));
                 cv.put(Directory.PHOTO_SUPPORT, cursor.getInt(DirectoryQuery.PHOTO_SUPPORT));
                 mDirectoryContentValues.add(cv);
             }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void initGalSeparator(String constraint) {
        // Runs on each text change: stops a running search and resets paging, then places the
        // separator after the current local rows for text of at least
        // MINIMUM_GAL_CONSTRAINT_LENGTH. The count is from the cursor before the new filter result
        // arrives; showListSeparator recomputes it in changeCursor.
        if (mGalSearchEnabled) {
            if (mGalQueryThread != null) {
                mGalQueryThread.quit();
                mGalQueryThread = null;
            }
            mGalSearchDone = false;
            mSeparatorDisplayCount = -1;
            mSeparatorTotalCount = -1;
            mCurrentPageNum = 1;
            mTotalPageNum = 1;
            // A null cursor places the separator at position 0.
            if (constraint != null && constraint.length() >= MINIMUM_GAL_CONSTRAINT_LENGTH) {
                Cursor c = ((ContactItemListAdapter) getListAdapter()).getCursor();
                if (c != null) {
                    mSeparatorPosition = c.getCount();
                } else {
                    mSeparatorPosition = 0;
                }
            } else {
                mSeparatorPosition = -1;
            }
            // to show/dismiss the search option list item
            ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
        }

    }

    private void startGalSearch() {
        Cursor contactsCursor =
            ((ContactItemListAdapter) getListAdapter()).getCursor();

        // Used when no directory row matches the chosen account.
        long directoryId = FIRST_GAL_DIRECTORY_ID;
        // Copies left by earlier results are erased on a separate thread that the search does not
        // wait for.
        new Thread(new Runnable() {
            public void run() {
                getContentResolver().delete(RawContacts.CONTENT_URI,
                        RawContacts.DELETED + "=" + GAL_DELETED_FIELD, null);
            }
        }).start();  // erase temp directory contacts added from last search

        if (contactsCursor != null) {
            mSeparatorPosition = contactsCursor.getCount();
        } else {
            mSeparatorPosition = 0;
        }
        mSeparatorDisplayCount = -1;
        mSeparatorTotalCount = -1;
        mCurrentPageNum = 1;
        mTotalPageNum = 1;
        if (mGalQueryThread != null) {
            mGalQueryThread.quit();
            mGalQueryThread = null;
        }
        startDirectoryQuery();
        // Scans from index FIRST_GAL_DIRECTORY_ID for the directory whose account name equals the
        // chosen account; mSearchingDirectoryId changes only on a match.
        if (mDirectoryContentValues != null) {
            for (int i = FIRST_GAL_DIRECTORY_ID; i < mDirectoryContentValues.size(); i++) {
                ContentValues cv = mDirectoryContentValues.get(i);
                if (cv != null) {
                    String accountName = cv.getAsString(Directory.ACCOUNT_NAME);
                    if (accountName != null && accountName.equals(mGalAccount.name)) {
                        directoryId = (Long) cv.getAsLong(Directory._ID);
                        mSearchingDirectoryId = directoryId;
                        break;
                    }
                }
            }
            // startDirectoryQuery assigns a new list before querying, so when it returns a search
            // thread is started with the matched or fallback id.
            mGalQueryThread = new GalQueryThread(this, directoryId);
            mGalQueryThread.start();
        }
    }

    private void clearGalParameters() {
        // Returns to the no-separator state; changeCursor calls this for startQuery results.
        mGalSearchDone = false;
        mSeparatorDisplayCount = -1;
        mSeparatorTotalCount = -1;
        mCurrentPageNum = 1;
        mTotalPageNum = 1;
        mSeparatorPosition = -1;
    }

    private void ensureGalParametersLoaded() {
        //check how many eas account in the device
        if (mExchangeAccountNum < 0) {
            // Runs once: collects accounts of EXCHANGE_ACCOUNT_TYPE, takes the single one directly
            // or, for several, the type's display label for the prompt, and captures the resolver
            // and running flag.
            AccountTypeManager accountTypes = AccountTypeManager.getInstance(this);
            List<AccountWithDataSet> accounts = accountTypes.getAccounts(true);
            int accountNum = accounts.size();
            for (int i = 0; i < accountNum; i++) {
                if (accounts.get(i).type.equals(EXCHANGE_ACCOUNT_TYPE)) {
                    mExchangeAccountList.add(accounts.get(i));
                    mGalSearchEnabled = true;
                }
            }
            mExchangeAccountNum = mExchangeAccountList.size();
            if (mExchangeAccountNum == 1) {
                mGalAccount = mExchangeAccountList.get(0);
            } else if (mExchangeAccountNum > 1) {
                AccountType accountType = accountTypes.getAccountType(
                    EXCHANGE_ACCOUNT_TYPE, null);
                mSearchLabel = (String)accountType.getDisplayLabel(this);
            }
            mContentResolver = getContentResolver();
            mIsActivityRuning = true;
        }

    }

    private void showListSeparator(Cursor cursor) {
        // After a filter result, places the separator at the end of the local rows for trimmed
        // text of two or more characters and hides it otherwise.
        if (mGalSearchEnabled) {
            String constraint = mSearchBox.getText().toString().trim();
            if (constraint.length() >= MINIMUM_GAL_CONSTRAINT_LENGTH) {
                mSeparatorPosition = cursor.getCount();
            } else {
                mSeparatorPosition = -1;
            }
        }
    }

    private void setEmptyViewVisibility(boolean indexOn) {
        // With directory search enabled, filter results never show the empty view.
        if (mGalSearchEnabled) {
            if (!indexOn) {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    private void postContactsImportedInfo(final long aId, final int callbackIntent) {
        // Runs on the main thread: view opens the copied contact, save opens the insert screen for
        // it, and send passes its id to SEND_VCARD_ACTION without a progress display.
        mHandler.post(new Runnable() {
            public void run() {
                switch (callbackIntent) {
                    case ADD_FOR_VIEW:
                        Intent intent = InfiniteViewIntent.getIntent(aId, true);
                        if (intent != null) {
                            try {
                                startActivityForResult(intent, SUBACTIVITY_VIEW_CONTACT);
                            } catch (ActivityNotFoundException ex) {
                                SpbLog.e(TAG, "failed to launch Infinite View. ", ex);
                            }
                        }
                        break;
                    case ADD_FOR_SAVE:
                        if (aId > -1) {
                            Intent intent1 = new Intent(ContactsListActivity.this,
                                    InsertGalContactActivity.class);
                            intent1.setData(ContentUris.withAppendedId(
                                    Contacts.CONTENT_URI, aId));
                            startActivity(intent1);
                        }
                        break;
                    case ADD_FOR_SEND:
                    if (aId > -1) {
                        long[] contactsIds = {aId};
                        Intent intent2 = new Intent(SEND_VCARD_ACTION);
                        intent2.setType(Contacts.CONTENT_ITEM_TYPE);
                        intent2.putExtra(SEND_VCARD_CONTACTS_ID, contactsIds);
                        intent2.putExtra(SEND_VCARD_DISPLAY_PROGRESS, false);
                        try {
                            startActivity(intent2);
                        } catch (ActivityNotFoundException ex) {
                            SpbLog.e(TAG, "failed to start send vcard activity. ", ex);
                        }
                    }
                    default:
                    return;

                }

            }

        });
    }

    private void temporarilySaveOneGalContact(int position, final ContentResolver resolver,
            final int callbackIntent) {
        // position indexes mGalContentValues, not the list.
        ContentValues cv = mGalContentValues.get(position);
        Integer contactId = cv.getAsInteger(Contacts._ID);
        String lookupkey = cv.getAsString(Contacts.LOOKUP_KEY);
        // use the value of mSearchingDirectoryId other than querying from mDirectoryContentValue
        Uri lookupUri = Contacts.getLookupUri(contactId.intValue(), lookupkey).buildUpon().appendQueryParameter(
                ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(mSearchingDirectoryId)).build();
        // Loads the full directory contact, then copies it into the provider and posts the
        // requested follow-up when the insert produced a contact id.
        mContactLoader = new ContactLoader(this, lookupUri);
        mContactLoader.registerListener(0, new Loader.OnLoadCompleteListener<ContactLoader.Result>() {
            @Override
            public void onLoadComplete(Loader<ContactLoader.Result> loader, ContactLoader.Result data) {
                long insertedId = buildEntries(resolver, data);
                if (insertedId != -1) {
                    postContactsImportedInfo(insertedId, callbackIntent);
                }
            }
        });
        mContactLoader.startLoading();
    }

    private void saveOneGalContact(final int position,
            final int callbackIntent) {
        // The resolver is taken on the calling thread; the loader is created and started from a
        // new thread.
        final ContentResolver resolver = getContentResolver();
        new Thread(new Runnable() {
            public void run() {
                temporarilySaveOneGalContact(position, resolver, callbackIntent);
            }
        }).start();
    }

    private void restoreGalState(Bundle aIcicle) {
        // Reads back each value saveGalState wrote.
        mGalContentValues = (ArrayList<ContentValues>) aIcicle.getSerializable(GAL_RESULT_LIST_KEY);
        mGalSearchDone = aIcicle.getBoolean(GAL_SEARCH_DONE_KEY);
        mSeparatorDisplayCount = aIcicle.getInt(GAL_DISPLAY_NUM_KEY);
        mSeparatorTotalCount = aIcicle.getInt(GAL_TOTAL_NUM_KEY);
        mCurrentPageNum = aIcicle.getInt(GAL_CURRENT_PAGE_KEY);
        mTotalPageNum = aIcicle.getInt(GAL_TOTAL_PAGE_KEY);
        mGalSearching = aIcicle.getBoolean(GAL_SEARCHING_KEY);
        mSearchingDirectoryId = aIcicle.getLong(GAL_DIRECTORY_ID_KEY);
        // The account is rebuilt from its saved name with EXCHANGE_ACCOUNT_TYPE; with no saved
        // name mGalAccount keeps its value.
        String accountName = aIcicle.getString(GAL_ACCOUNT_NAME_KEY);
        if (accountName != null) {
            mGalAccount = new Account(accountName, EXCHANGE_ACCOUNT_TYPE);
        }
    }

    private void saveGalState(Bundle aIcicle) {
        // Saves the results, paging, searching flag and directory id so a recreated activity can
        // redraw or rerun the search.
        aIcicle.putSerializable(GAL_RESULT_LIST_KEY, mGalContentValues);
        aIcicle.putBoolean(GAL_SEARCH_DONE_KEY, mGalSearchDone);
        aIcicle.putInt(GAL_DISPLAY_NUM_KEY, mSeparatorDisplayCount);
        aIcicle.putInt(GAL_TOTAL_NUM_KEY, mSeparatorTotalCount);
        aIcicle.putInt(GAL_CURRENT_PAGE_KEY, mCurrentPageNum);
        aIcicle.putInt(GAL_TOTAL_PAGE_KEY, mTotalPageNum);
        aIcicle.putBoolean(GAL_SEARCHING_KEY, mGalSearching);
        aIcicle.putLong(GAL_DIRECTORY_ID_KEY, mSearchingDirectoryId);
        if (mGalAccount != null) {
            aIcicle.putString(GAL_ACCOUNT_NAME_KEY, mGalAccount.name);
        }
    }

    private boolean createGalContextMenu(ContextMenu aMenu, int pos,
            AdapterView.AdapterContextMenuInfo info) {
        boolean isGalItem = false;
        // A row past the separator after a search counts as a directory row; the method returns
        // true for it even when it adds nothing, as for the "more" row, so the caller builds no
        // contact menu.
        if (mSeparatorPosition != -1) {
            if (pos > mSeparatorPosition && mGalSearchDone == true) {
                isGalItem = true;
                // to avoid "more" options
                if (info.id != MORE_ITEM_ID) {
                    // Create context menu for gal list item
                    ContentValues cv = mGalContentValues.get(pos - mSeparatorPosition - 1);
                    // The index is pos minus the separator minus one, as in onContextItemSelected.
                    String displayName = cv.getAsString(Contacts.DISPLAY_NAME);
                    aMenu.setHeaderTitle(displayName);

                    aMenu.add(0, MENU_ITEM_SAVE_CONTACT, 0,
                                   R.string.gal_addToContact);
                    // Check whether the contacts import application exists.
                    boolean bContactsImport = Configuration.checkContactsImportExist(this);
                    // Sending needs the contacts import application, as for send-all.
                    if (bContactsImport) {
                        aMenu.add(0, MENU_ITEM_SEND_CONTACT, 0,
                                   R.string.gal_sendContact);
                    }
                }
            }
        }
        return isGalItem;
    }

    /**
     * Handles clicks on GAL separator, "more" and GAL list items.
     * @return true if the click was handled as a GAL item
     */
    private boolean onGalItemClick(long aId, int aPosition) {
        boolean isGalSeparator = false;
        // A tap on the prompt before a search: with several accounts a chooser appears and the
        // search starts on selection, with one it starts at once, and with none the tap is still
        // consumed.
        if (aId == SEPARATOR_ITEM_ID && (mGalSearchDone == false)) {
            isGalSeparator = true;
            if (mExchangeAccountNum > 1) {
                // show a dialog to let user choose which
                // account to be searched when >1 eas account
                // in the device
                final CharSequence[] accountNames = new CharSequence[mExchangeAccountList.size()];
                int size = mExchangeAccountList.size();
                for (int i = 0; i < size; i++) {
                    accountNames[i] = mExchangeAccountList.get(i).name;
                }
                final AccountTypeManager accountTypes = AccountTypeManager.getInstance(this);
                final LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each chooser row shows the account name and its type's display label.
                final ArrayAdapter<Account> accountAdapter =
                    new ArrayAdapter<Account>(getApplicationContext(),
                        android.R.layout.simple_list_item_2, mExchangeAccountList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View result = layoutInflater.inflate(
                                android.R.layout.simple_list_item_2, parent, false);

                        final Account account = getItem(position);

                        final TextView accountName = (TextView) result.findViewById(
                                android.R.id.text1);
                        final TextView accountType = (TextView) result.findViewById(
                                android.R.id.text2);
                        AccountType accountProvider = accountTypes.getAccountType(
                                account.type, null);

                        accountName.setText(account.name);
                        accountType.setText(accountProvider
                                                    .getDisplayLabel(getApplicationContext()));

                        return result;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.gal_selectAccountTitle);

                // The first account is preselected; choosing one switches the separator to its
                // searching state and starts the search.
                builder.setSingleChoiceItems( accountAdapter, 0, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    mGalAccount = accountAdapter.getItem(which);
                                    mGalSearchDone = true;
                                    ((ContactItemListAdapter) getListAdapter())
                                                  .notifyDataSetChanged();
                                    startGalSearch();
                                    dialog.dismiss();
                                }
                            }
                );
                AlertDialog alert = builder.create();
                alert.show();
            } else if (mExchangeAccountNum == 1) {
                // With one account the search starts without asking.
                mGalAccount = mExchangeAccountList.get(0);
                mGalSearchDone = true;
                ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
                startGalSearch();
            }
        }
        else if (aId == MORE_ITEM_ID) {
            isGalSeparator = true;
            // Advances a page and extends the display count up to the total. Example: 45 results
            // on page 2 give min(40, 45) = 40, and page 3 gives 45.
            mCurrentPageNum += 1;
            mSeparatorDisplayCount = (mCurrentPageNum * PER_PAGE_NUMBER < mSeparatorTotalCount) ?
                            mCurrentPageNum * PER_PAGE_NUMBER : mSeparatorTotalCount;
            ((ContactItemListAdapter) getListAdapter()).notifyDataSetChanged();
        } else if (aId == SEPARATOR_ITEM_ID && mGalSearchDone) {
            // The separator showing the result count is consumed without action.
            isGalSeparator = true;
            // does nothing
        } else if (mSeparatorPosition != -1 && aPosition > mSeparatorPosition && mGalSearchDone) {
            // A directory result is copied into the provider and then opened; header rows, local
            // rows and the separator are subtracted to index mGalContentValues.
            isGalSeparator = true;
            saveOneGalContact(
                    aPosition - getListView().getHeaderViewsCount() - mSeparatorPosition - 1,
                    ADD_FOR_VIEW);
        }

        return isGalSeparator;
    }

    /**
     * Appends a selection that excludes contacts stored temporarily from GAL
     * results, which are marked with deleted = GAL_DELETED_FIELD.
     *
     * @param sb the selection to append to
     */
    private void appendGalSelection(StringBuilder sb) {
        // The search and strequent modes have no condition of their own to join with AND.
        String subQuery = (sb.length() > 0 ? " AND " : "") + Contacts._ID +
                " NOT IN (SELECT " + RawContacts.CONTACT_ID +
                " FROM raw_contacts WHERE " + RawContacts.DELETED + " = "
                + GAL_DELETED_FIELD + ")";
        sb.append(subQuery);

    }

    private long buildEntries(ContentResolver resolver, ContactLoader.Result aData) {
        // Builds one batch: a raw contact insert marked with GAL_DELETED_FIELD, then data rows
        // that refer back to it; returns the new contact id, or -1.
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        // rawID is 0, the index of the raw contact insert in ops, which each data row references
        // through withValueBackReference.
        int rawID = ops.size();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.DELETED, GAL_DELETED_FIELD);
        // Aggregation is disabled so the temporary copy stays a contact of its own and is not
        // merged into an existing one.
        builder.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
        ops.add(builder.build());

        // Null data returns -1 before anything is applied.
        if (aData == null) {
            return -1;
        }

        for (Entity entity : aData.getEntities()) {
            entity.getEntityValues();

            for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                final ContentValues entryValues = subValue.values;
                final String mimeType = entryValues.getAsString(Data.MIMETYPE);
                if (mimeType != null) {
                    // A name row is written when at least one of the family and given names is
                    // present.
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String lastname = entryValues.getAsString(StructuredName.FAMILY_NAME);
                        String firstname = entryValues.getAsString(StructuredName.GIVEN_NAME);
                        if (!TextUtils.isEmpty(lastname) ||
                            !TextUtils.isEmpty(firstname)) {
                            builder = ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawID);
                            builder.withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    StructuredName.CONTENT_ITEM_TYPE);
                            builder.withValue(
                                        StructuredName.FAMILY_NAME,
                                        lastname);
                            builder.withValue(
                                        StructuredName.GIVEN_NAME,
                                        firstname);
                            ops.add(builder.build());
                        }
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // A phone row is written only for a non-empty number and is marked
                        // primary.
                        String phone = entryValues.getAsString(Phone.NUMBER);
                        String phonetype = entryValues.getAsString(Phone.TYPE);
                        if (!TextUtils.isEmpty(phone)) {
                            builder = ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValueBackReference(Phone.RAW_CONTACT_ID, rawID);
                            builder.withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    Phone.CONTENT_ITEM_TYPE);
                            builder.withValue(
                                        Phone.TYPE,
                                        phonetype);
                            builder.withValue(
                                        Phone.NUMBER,
                                        phone);
                            builder.withValue(Phone.IS_PRIMARY, 1);
                            ops.add(builder.build());
                        }
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // The email field is split on commas into one row each, all with the same
                        // type; a value with two comma-separated parts gives two rows, the second
                        // keeping any space after the comma.
                        String email = entryValues.getAsString(Email.DATA);
                        String[] emailarray = null;
                        if (!TextUtils.isEmpty(email)) {
                            emailarray = email.split(",");
                        }
                        String emailtype = entryValues.getAsString(Email.TYPE);
                        if (!TextUtils.isEmpty(email) && emailarray != null) {
                            for (String emailStr : emailarray) {
                                builder = ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValueBackReference(Email.RAW_CONTACT_ID, rawID);
                                builder.withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Email.CONTENT_ITEM_TYPE);
                                builder.withValue(
                                        Email.TYPE,
                                        emailtype);
                                builder.withValue(Email.DATA, emailStr);
                                ops.add(builder.build());
                            }
                        }
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            // An organization row is written when any of company, title or type is
                            // present, and is marked primary.
                            String companyName = entryValues.getAsString(Organization.COMPANY);
                            String jobTitle = entryValues.getAsString(Organization.TITLE);
                            String orgType = entryValues.getAsString(Organization.TYPE);
                            if (!TextUtils.isEmpty(companyName) ||
                                !TextUtils.isEmpty(jobTitle)||
                                !TextUtils.isEmpty(orgType)) {
                                builder = ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValueBackReference(
                                        Organization.RAW_CONTACT_ID, rawID);
                                builder.withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Organization.CONTENT_ITEM_TYPE);
                                builder.withValue(
                                            Organization.TYPE,
                                            orgType);
                                builder.withValue(
                                            Organization.COMPANY,
                                            companyName);
                                builder.withValue(
                                            Organization.TITLE,
                                            jobTitle);
                                builder.withValue(Organization.IS_PRIMARY, 1);
                                ops.add(builder.build());
                            }
                    } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            // Nickname and note rows are written only for non-empty text.
                            String nickname = entryValues.getAsString(Nickname.NAME);
                            if (!TextUtils.isEmpty(nickname)) {
                                builder = ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValueBackReference(Nickname.RAW_CONTACT_ID, rawID);
                                builder.withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Nickname.CONTENT_ITEM_TYPE);
                                builder.withValue(
                                        Nickname.NAME,
                                        nickname);
                                builder.withValue(Nickname.IS_PRIMARY, 1);
                                ops.add(builder.build());
                            }
                    } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            String note = entryValues.getAsString(Note.NOTE);
                            if (!TextUtils.isEmpty(note)) {
                                builder = ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI);
                                builder.withValueBackReference(Note.RAW_CONTACT_ID, rawID);
                                builder.withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Note.CONTENT_ITEM_TYPE);
                                builder.withValue(
                                        Note.NOTE,
                                        note);
                                builder.withValue(Note.IS_PRIMARY, 1);
                                ops.add(builder.build());
                            }
                    }
                }
            }
        }

        // Stays -1 unless the batch applies and the new raw contact's contact id can be read back.
        long contactKey = -1;
        Cursor c = null;
        try {
            // The first result's URI is the raw contact just inserted; its contact id is read back
            // as the return value.
            final ContentProviderResult[] res = resolver.applyBatch(
                    ContactsContract.AUTHORITY, ops);
            if (res != null) {
                c = resolver.query(res[0].uri, new String[] { RawContacts.CONTACT_ID }, null, null,
                        null);
                // An empty read-back leaves contactKey at -1, so no follow-up is posted.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    contactKey = c.getLong(0);
                }
            }
        } catch (RemoteException e) {
            SpbLog.e(TAG, "failed to save contact. ", e);
        } catch (OperationApplicationException e) {
            SpbLog.e(TAG, "failed to save contact. ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactKey;
    }

    @Override
    protected void onStop() {
        SpbLog.begin(TAG);
        super.onStop();
        if (mMode == MODE_QUERY) {
            // Make sure search mode is stopped on exit
            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            searchManager.stopSearch();
        }
        SpbLog.end(TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle aIcicle)
    {
        SpbLog.begin(TAG);
        super.onSaveInstanceState(aIcicle);
        // The guide flag and directory state are written here and read back by
        // onRestoreInstanceState.
        aIcicle.putBoolean(IMPORT_GUIDE_SHOW_STATE_KEY, mIsImportGuideShowed);

        saveGalState(aIcicle);
        SpbLog.end(TAG);
    }

    @Override
    protected void onRestoreInstanceState(Bundle aIcicle)
    {
        SpbLog.begin(TAG);
        super.onRestoreInstanceState(aIcicle);
        mIsImportGuideShowed =
            aIcicle.getBoolean(IMPORT_GUIDE_SHOW_STATE_KEY);

        restoreGalState(aIcicle);

        // Tells onResume that this is the first resume after recreation.
        mOrientationChanged = true;
        SpbLog.end(TAG);
    }

    @Override
    protected void onResume()
    {
        SpbLog.begin(TAG);
        // Default mode rereads the phone-only and online-only preferences on every resume.
        if (mMode == MODE_DEFAULT) {
            setDefaultMode();
        }

        if (mAdnContactsCollector != null) {
            mAdnContactsCollector.resume();
        }
        if (mContactsStatusMgr != null) {
            mContactsStatusMgr.resume();
        }

        // In default and group modes the guide is forced when mNeedShowImportGuide is set;
        // otherwise, while it has not been handled, a background contact count decides, and a
        // false result marks it handled so later resumes skip the count.
        if ((mNeedShowImportGuide || !mIsImportGuideShowed)
                && (mMode == MODE_DEFAULT || mMode == MODE_GROUP)) {
            new AsyncTask<Boolean, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Boolean... args) {
                    boolean shouldDisplay = args[0].booleanValue();
                    if (!shouldDisplay) {
                        boolean display = shouldShowImportGuide();
                        return Boolean.valueOf(display);
                    } else {
                        return Boolean.valueOf(true);
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // No guide is shown on a finishing activity.
                    if (result.booleanValue() && !isFinishing()) {
                        showImportGuide();
                    } else {
                        mIsImportGuideShowed = true;
                    }
                }

            }.execute(Boolean.valueOf(mNeedShowImportGuide));
        }

        super.onResume();
        if (mGalSearching && mOrientationChanged) {
            // Resume the GAL search when orientation is changed
            if (mGalQueryThread != null) {
                mGalQueryThread.quit();
                mGalQueryThread = null;
            }
            mGalQueryThread = new GalQueryThread(this, mSearchingDirectoryId);
            mGalQueryThread.start();
        }
        // Cleared on every resume, so later resumes do not restart a search.
        mOrientationChanged = false;

        SpbLog.end(TAG);
    }

    @Override
    protected void onPause()
    {
        // Collector and status manager pause with the activity and resume in onResume.
        if (mAdnContactsCollector != null) {
            mAdnContactsCollector.pause();
        }
        if (mContactsStatusMgr != null) {
            mContactsStatusMgr.pause();
        }
        super.onPause();
    }

    private void setDefaultMode()
    {
        // Preferences read from the SPB shared preferences under the keys "only_phones" and
        // "online_contacts", both defaulting to false.
        final SharedPreferences prefs =
                SharedPrefsUtil.getSPBSharedPreferences(this);
        mDisplayOnlyPhones = prefs.getBoolean(
                "only_phones", false);

        mDisplayOnlyOnlineContacts = prefs.getBoolean(
                "online_contacts", false);
    }

    /**
     * Sets the group Uri so that only group contacts are displayed
     * @param aGroup
     */
    private void buildUserGroupUri(String aGroup)
    {
        // The group name becomes the final path segment of the contacts group URI.
        mGroupUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, aGroup);
    }
}
