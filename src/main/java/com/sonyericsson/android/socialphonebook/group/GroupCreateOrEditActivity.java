/*
 * Lets the user create a contact group or edit an existing one, with its name, account and member
 * list. Without a "group_uri" extra, an account is chosen first: automatically if only one
 * qualifies, otherwise from a dialog. Only then is the editor shown. With a URI, a metadata loader
 * fills in the name, account, id and read-only flag, and then a member loader fills the member
 * list and a backup copy of it. Contacts picked in ContactPickActivity are resolved to raw
 * contacts by one loader, then given photo ids by a second. Done hands the work to
 * ContactSaveService, sending either every raw contact id for a new group or the added and removed
 * ids found by comparing the current list with the backup.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.ContactPickActivity;
import com.sonyericsson.android.socialphonebook.ContactSaveService;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.group.data.GroupDataLoader;
import com.sonyericsson.android.socialphonebook.group.data.GroupMemberLoader;
import com.sonyericsson.android.socialphonebook.group.data.GroupMetaDataLoader;
import com.sonyericsson.android.socialphonebook.group.data.GroupRawContactLoader;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.util.CollectionsWrapper;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.PhotoLoader;
import com.sonyericsson.android.socialphonebook.util.PhotoLoaderImpl;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncTask;
import com.sonyericsson.android.socialphonebook.widget.SpbListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to create new group and modify an existing account group
 */

public class GroupCreateOrEditActivity extends Activity implements View.OnClickListener {

    private String TAG = "GroupCreateOrEditActivity";

    /**
     * Keys for the saved instance state. KEY_ACCOUNT_TYPE, KEY_ACCOUNT_NAME, KEY_CONTACT_IDS and
     * KEY_RAW_CONTACT_IDS also carry arguments into the loader Bundles.
     */
    private static final String KEY_GROUP_NAME = "groupname";
    private static final String KEY_GROUP_ID = "groupid";
    private static final String KEY_ACCOUNT_TYPE = "accounttype";
    private static final String KEY_ACCOUNT_NAME = "accountname";
    private static final String KEY_IS_READ_ONLY = "isreadonly";
    private static final String KEY_RAW_CONTACT_IDS = "rawcontactIds";
    private static final String KEY_CONTACT_IDS = "contactIds";
    private static final String KEY_GROUP_MEMBER_LIST_STORE = "groupmemberliststore";
    private static final String KEY_GROUP_MEMBER_LIST_STORE_BACKUP = "groupmemberliststorebackup";

    /**
     * Loader ids. Each start method destroys its id before restarting it, so a fresh loader is
     * built from the new arguments and replaces any earlier one.
     */
    private static final int LOADER_METADATA = 0;
    private static final int LOADER_MEMBERS = 1;
    private static final int LOADER_RAWCONTACTS = 2;
    private static final int LOADER_DATA = 3;

    /**
     * Taken from the "group_uri" intent extra; null means a new group is being created.
     */
    private Uri mGroupUri;
    private String mGroupName;
    /**
     * Read from metadata column 3. It keys the member loader and the update intent, and survives
     * recreation through the saved state.
     */
    private long mGroupId;
    private String mAccountType;
    private String mAccountName;
    /**
     * Read from metadata column 7. When true, the label field gets no key listener and the update
     * intent is sent with a null label.
     */
    private boolean mIsReadOnly;
    private Button mDoneButton;
    private Button mCancelButton;
    private Button mAddGroupMembersButton;
    private EditText mEdit;
    private TextView mTitle;
    private Boolean bNewGroup;
    /**
     * Members currently shown. The adapter wraps this same list object, so a delete tapped in a
     * row changes it directly. Whenever the field is replaced, setGroupMemberList must run again
     * so the adapter wraps the new list.
     */
    private ArrayList<GroupMemberItem> mGroupMemberListStore;
    /**
     * Request code for the contact picker started from the Add members button.
     */
    private final int CREATE_GROUP = 1;
    private SpbListView mList;
    // managed dialogs
    private ArrayList<WeakReference<Dialog>> mManagedDialogs = CollectionsWrapper.Lists.newArrayList();
    /**
     * Members as they were loaded from the provider for an existing group. Done compares against
     * it to find additions and removals; for a new group it stays empty.
     */
    private ArrayList<GroupMemberItem> mGroupMemberListStoreBackup = CollectionsWrapper.Lists.newArrayList();

    /**
     * Called by AddGroupTask, either from its background work when only one account qualifies or
     * from the dialog click. The view change is posted to the UI thread because views may only be
     * touched there.
     */
    private void setAccount(String accountName, String accountType) {
        mAccountName = accountName;
        mAccountType = accountType;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setLayoutVisible();
            }
        });
    }

    /**
     * Reveals the editor container. For a new group this happens only once an account is known.
     */
    private void setLayoutVisible() {
        ((LinearLayout)findViewById(R.id.groupedit)).setVisibility(View.VISIBLE);
    }

    /**
     * Weak references keep dialogs out of the activity's reach for garbage collection while still
     * letting onDestroy dismiss any that are still showing.
     */
    public void startManagingDialog(Dialog dialog) {
        synchronized (mManagedDialogs) {
            mManagedDialogs.add(new WeakReference<Dialog>(dialog));
        }
    }

    void showAndManageDialog(Dialog dialog) {
        startManagingDialog(dialog);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // The layout and view lookups must come before anything below that touches mEdit, mTitle
        // or mList.
        SpbLog.begin(TAG);
        super.onCreate(savedState);

        setContentView(R.layout.group_editor);
        mGroupMemberListStore = CollectionsWrapper.Lists.newArrayList();

        mTitle = (TextView)findViewById(R.id.title);
        mEdit = (EditText)findViewById(R.id.group_label);
        mDoneButton = (Button)findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(this);
        mCancelButton = (Button)findViewById(R.id.btn_discard);
        mCancelButton.setOnClickListener(this);
        mAddGroupMembersButton = (Button)findViewById(R.id.add_members);
        mList = (SpbListView)findViewById(R.id.group_member_list);

        // Add members is enabled only while the trimmed label is non-empty; for example, "  "
        // trims to "" and disables it.
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // enableAddMemberButton also attaches this activity as the click listener, so the
                // button has no click handler until the label first changes.
                GroupCreateOrEditActivity.this.enableAddMemberButton(s.toString().trim().length() > 0);
            }
        });
        mGroupUri = getIntent().getParcelableExtra("group_uri");
        bNewGroup = (mGroupUri == null);

        // Only the account and read-only flag are read here. Name, members, backup and group id
        // are restored in onRestoreInstanceState, which runs after onCreate.
        if (savedState != null) {
            mAccountType = savedState.getString(KEY_ACCOUNT_TYPE);
            mAccountName = savedState.getString(KEY_ACCOUNT_NAME);
            mIsReadOnly = savedState.getBoolean(KEY_IS_READ_ONLY);
        }

        if (bNewGroup) {
            mTitle.setText(R.string.spb_strings_new_group);
            // A recreated new-group screen that already has an account shows the editor directly.
            // Otherwise the account picker task runs, because dialogs are not saved.
            if (savedState != null && (mAccountType != null || mAccountName != null)) {
                setLayoutVisible();

            } else {
                new AddGroupTask(this).execute();
            }
        } else {
            mTitle.setText(R.string.spb_strings_edit_group);
            setLayoutVisible();
            // Loaders run only on first creation; after recreation the data comes from the Bundle
            // instead. Since bindGroupMetaData does not run on that path, the read-only lock on
            // the label is applied here.
            if (savedState == null) { // startLoader
                loadGroup();
            } else if (mIsReadOnly) {
                mEdit.setKeyListener(null);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Puts back the typed label with the cursor at its end, then the member lists and the
        // group id, and rebuilds the adapter around the restored list.
        String tempName = savedInstanceState.getString(KEY_GROUP_NAME);
        mEdit.setText(tempName);
        mEdit.setSelection(tempName.length());
        mGroupMemberListStore = savedInstanceState.getParcelableArrayList(KEY_GROUP_MEMBER_LIST_STORE);
        mAccountType = savedInstanceState.getString(KEY_ACCOUNT_TYPE);
        mAccountName = savedInstanceState.getString(KEY_ACCOUNT_NAME);
        mGroupMemberListStoreBackup = savedInstanceState.getParcelableArrayList(KEY_GROUP_MEMBER_LIST_STORE_BACKUP);
        mGroupId = savedInstanceState.getLong(KEY_GROUP_ID);
        setGroupMemberList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the typed text rather than mGroupName, so unsaved edits survive recreation.
        outState.putString(KEY_GROUP_NAME, mEdit.getText().toString());
        outState.putParcelableArrayList(KEY_GROUP_MEMBER_LIST_STORE, mGroupMemberListStore);
        outState.putString(KEY_ACCOUNT_TYPE, mAccountType);
        outState.putString(KEY_ACCOUNT_NAME, mAccountName);
        outState.putParcelableArrayList(KEY_GROUP_MEMBER_LIST_STORE_BACKUP, mGroupMemberListStoreBackup);
        outState.putBoolean(KEY_IS_READ_ONLY, mIsReadOnly);
        outState.putLong(KEY_GROUP_ID, mGroupId);
        // Do not save the dialogs
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is null until setGroupMemberList first runs, so both lifecycle hooks check
        // for it before pausing or refreshing photo fetching.
        GroupMemberListAdapter adapter = (GroupMemberListAdapter)mList.getAdapter();
        if (adapter != null) {
            adapter.clearImageFetching();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GroupMemberListAdapter adapter = (GroupMemberListAdapter)mList.getAdapter();
        if (adapter != null) {
            adapter.setUpForceRefreshPhotos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any managed dialog that is still alive and showing, so no dialog outlives its
        // window's activity.
        for (WeakReference<Dialog> wDialog : mManagedDialogs) {
            Dialog dialog = wDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.btn_done:

                // An empty trimmed label shows an error toast and leaves the activity open.
                // Nothing is saved.
                String groupLabel = mEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(groupLabel)) {

                    // A new group is created in the chosen account with no data set, the label,
                    // and every raw contact id the adapter holds, along with this activity's class
                    // and an EDIT action string.
                    if (bNewGroup) {
                        startService(ContactSaveService
                                .createNewGroupIntent(this,
                                        new AccountWithDataSet(mAccountName, mAccountType, null),
                                        groupLabel, getRawContactId(), getClass(),
                                        "android.intent.action.EDIT"));
                    } else { // for Editor group
                        // Additions are members of the current list with no equal item in the
                        // backup, where equal means the same raw contact id and contact id. For
                        // example, backup {A, B} and current {B, C} give additions [C] and
                        // removals [A]. Each array stays null when its list is empty.
                        ArrayList<GroupMemberItem> mTempAddMemberArrayList = CollectionsWrapper.Lists.newArrayList();
                        long[] membersToAddArray = null;
                        Boolean isInOld;
                        for (GroupMemberItem itemNew : mGroupMemberListStore) {
                            isInOld = false;
                            for (GroupMemberItem itemOld : mGroupMemberListStoreBackup) {
                                if (itemNew.equals(itemOld)) {
                                    isInOld = true;
                                    break;
                                }
                            }
                            if (!isInOld) {
                                mTempAddMemberArrayList.add(itemNew);
                            }
                        }

                        if (mTempAddMemberArrayList.size() != 0) {
                            final int tempMembersToAddSize = mTempAddMemberArrayList.size();
                            membersToAddArray = new long[tempMembersToAddSize];
                            for (int i = 0; i < tempMembersToAddSize; i++) {
                                membersToAddArray[i] = mTempAddMemberArrayList.get(i).mRawContactId;
                            }
                        }

                        // Removals are the mirror case: backup members with no equal item in the
                        // current list.
                        ArrayList<GroupMemberItem> mTempRemoveMemberArrayList = CollectionsWrapper.Lists.newArrayList();
                        long[] membersToRemoveArray = null;
                        Boolean isInNew;
                        for (GroupMemberItem itemOld : mGroupMemberListStoreBackup) {
                            isInNew = false;
                            for (GroupMemberItem itemNew : mGroupMemberListStore) {
                                if (itemOld.equals(itemNew)) {
                                    isInNew = true;
                                    break;
                                }
                            }
                            if (!isInNew) {
                                mTempRemoveMemberArrayList.add(itemOld);
                            }
                        }

                        if (mTempRemoveMemberArrayList.size() != 0) {
                            final int tempMembersToRemoveSize = mTempRemoveMemberArrayList.size();
                            membersToRemoveArray = new long[tempMembersToRemoveSize];
                            for (int i = 0; i < tempMembersToRemoveSize; i++) {
                                membersToRemoveArray[i] = mTempRemoveMemberArrayList.get(i).mRawContactId;
                            }
                        }
                        // A read-only group's name is not sent; the update carries only membership
                        // changes.
                        if (mIsReadOnly) {
                            groupLabel = null;
                        }
                        startService(ContactSaveService
                                .createGroupUpdateIntent(this, mGroupId, groupLabel,
                                        membersToAddArray, membersToRemoveArray, getClass(),
                                        "android.intent.action.EDIT"));
                    }
                    // The activity closes as soon as the service is started; it does not wait for
                    // the save to finish.
                    finish();
                } else {
                    Toast.makeText(this, R.string.spb_strings_error_save_group, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_discard:
                finish();
                break;
            case R.id.add_members:
                // The picker receives the group's account and the current members' contact ids
                // (not raw contact ids). The ids extra is left out when the list is empty.
                Intent intent = new Intent(this, ContactPickActivity.class);
                intent.putExtra("group_account_type", mAccountType);
                intent.putExtra("group_account_name", mAccountName);
                if (mGroupMemberListStore != null && mGroupMemberListStore.size() > 0) {
                    long[] contactIds = new long[mGroupMemberListStore.size()];
                    int i = 0;
                    for (GroupMemberItem member : mGroupMemberListStore) {
                        contactIds[i] = member.mContactId;
                        i++;
                    }
                    intent.putExtra("group_member_ids", contactIds);
                }
                intent.setAction("com.sonyericsson.android.socialphonebook.action.PICK");
                intent.setType("vnd.android.cursor.item/group_membership");
                startActivityForResult(intent, CREATE_GROUP);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only RESULT_OK replies to the picker request are handled. Each returned URI's last path
        // segment is parsed as a contact id, so ".../42" gives 42; a non-numeric segment makes
        // Long.parseLong throw.
        if (aResultCode == RESULT_OK) {
            switch (aRequestCode) {
                case CREATE_GROUP:
                    ArrayList<Uri> recipientList = aData.getParcelableArrayListExtra(
                            "com.sonyericsson.android.socialphonebook.intent.extra.URIS");
                    if (recipientList != null && recipientList.size() > 0) {
                        long[] contactIds = new long[recipientList.size()];
                        int index = 0;
                        for (Uri uri : recipientList) {
                            contactIds[index] = Long.parseLong(uri.getLastPathSegment());
                            index++;
                        }
                        startGroupRawContactLoader(mAccountType, mAccountName, contactIds);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Destroying first makes onCreateLoader run again with the new Bundle, rather than reusing a
     * loader built for an earlier pick.
     */
    private void startGroupRawContactLoader(String accountType,
                                            String accountName,
                                            long[] contactIds) {
        getLoaderManager().destroyLoader(LOADER_RAWCONTACTS);

        Bundle data = new Bundle();
        data.putString(KEY_ACCOUNT_TYPE, accountType);
        data.putString(KEY_ACCOUNT_NAME, accountName);
        data.putLongArray(KEY_CONTACT_IDS, contactIds);
        getLoaderManager().restartLoader(LOADER_RAWCONTACTS, data, mGroupRawContactLoaderListener);
    }

    /**
     * Builds a raw-contact query limited to the group's account and the picked contact ids, and
     * hands the finished cursor to addGroupMember.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mGroupRawContactLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            GroupRawContactLoader grl = new GroupRawContactLoader(GroupCreateOrEditActivity.this,
                                                                  args.getString(KEY_ACCOUNT_TYPE),
                                                                  args.getString(KEY_ACCOUNT_NAME),
                                                                  args.
                                                                  getLongArray(KEY_CONTACT_IDS));
            return grl;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            addGroupMember(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Reads column 0 as the raw contact id, 1 as the name and 2 as the contact id, and appends
     * each row as a member with photo id -1, meaning not yet known. It then rebuilds the adapter
     * and starts the data loader to fill in photo ids. This method closes the cursor in every
     * case.
     */
    private void addGroupMember(Cursor aCursor) {
        if (aCursor != null) {
            try {
                if (aCursor.moveToFirst()) {
                    long[] rawIds = new long[aCursor.getCount()];

                    int i = 0;

                    do {
                        long rawContactId = Long.parseLong(aCursor.getString(0));
                        rawIds[i] = rawContactId;

                        long contactId = Long.parseLong(aCursor.getString(2));
                        String name = aCursor.getString(1);
                        mGroupMemberListStore.add(new GroupMemberItem(name,rawContactId,contactId,-1));
                        i++;
                    } while (aCursor.moveToNext());

                    if (rawIds != null) {
                        setGroupMemberList();

                        startGroupDataLoader(rawIds);
                    }
                }
            } catch (Exception e) {
              // A parse failure stops the loop, but rows already appended stay in the list.
              e.printStackTrace();
            } finally {
                aCursor.close();
            }
        }

    }

    /**
     * Same destroy-then-restart pattern as the raw contact loader, keyed on the raw ids just
     * added.
     */
    private void startGroupDataLoader(long[] rawContactIds) {
        getLoaderManager().destroyLoader(LOADER_DATA);

        Bundle data = new Bundle();
        data.putLongArray(KEY_RAW_CONTACT_IDS, rawContactIds);
        getLoaderManager().restartLoader(LOADER_DATA, data, mGroupDataLoaderListener);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupDataLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(final int id, final Bundle args) {
            GroupDataLoader grl = new GroupDataLoader(GroupCreateOrEditActivity.this, 
                                    args.getLongArray(KEY_RAW_CONTACT_IDS));
            return grl;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
            updataGroupData(data);
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
        }
    };

    /**
     * Reads column 0 as the raw contact id, 1 as the name and 2 as the photo id, and skips rows
     * without a photo. A member takes the photo only if its name and raw id match and its photo id
     * is still negative, so the first matching row wins. For example, member (Ann, 7, -1) and row
     * (7, Ann, "15") give photo id 15. The adapter is rebuilt only if something changed.
     */
    private void updataGroupData(Cursor aCursor) {
        if (aCursor != null) {
            try {
                if (aCursor.moveToFirst()) {
                    boolean hasUpdate = false;
                    do {
                        long rawContactId = Long.parseLong(aCursor.getString(0));
                        String name = aCursor.getString(1);
                        String tempPhotoId = aCursor.getString(2);
                        if (tempPhotoId != null) {
                            for (GroupMemberItem aGroupMember : mGroupMemberListStore) {
                                if (aGroupMember.mName.equals(name)
                                        && aGroupMember.mRawContactId == rawContactId
                                        && aGroupMember.mPhotoId < 0){
                                    aGroupMember.mPhotoId = Long.parseLong(tempPhotoId);
                                    hasUpdate = true;
                                }
                            }
                        }
                    } while (aCursor.moveToNext());

                    if (hasUpdate) {
                        setGroupMemberList();
                    }
                }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
                aCursor.close();
            }
        }
    }

    /**
     * The listener is attached here rather than in onCreate, so it is set on every label change.
     */
    private void enableAddMemberButton(boolean enable) {
        if (mAddGroupMembersButton != null) {
            mAddGroupMembersButton.setEnabled(enable);
            mAddGroupMembersButton.setOnClickListener(this);
        }
    }

    /**
     * Starts the chain for an existing group: metadata, then binding, then the member loader.
     */
    public void loadGroup() {
        startGroupMetadataLoader();
    }

    private void startGroupMetadataLoader() {
        getLoaderManager().destroyLoader(LOADER_METADATA);
        getLoaderManager().restartLoader(LOADER_METADATA, null, mGroupMetadataLoaderListener);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMetadataLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            return new GroupMetaDataLoader(GroupCreateOrEditActivity.this, mGroupUri);
        }

        // Only the first row is looked at; the loop breaks after it either way. If column 8 equals
        // 1 the group counts as deleted, so nothing is bound and members are not loaded.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                final boolean deleted = (data.getInt(8) == 1);
                if (!deleted) {
                    bindGroupMetaData(data);
                    startGroupMembersLoader();
                }
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Reads column 0 as the account name, 1 as the type, 3 as the group id, 4 as the title and 7
     * as the read-only flag. A titled, read-only group in the phone-local account is shown under
     * the name from GroupNameUtil.translateGroupName. Removing the key listener blocks typing
     * while still showing the text.
     */
    private void bindGroupMetaData(Cursor cursor) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            mAccountType = cursor.getString(1);
            mAccountName = cursor.getString(0);
            mGroupId = cursor.getLong(3);
            String tempGroupName = cursor.getString(4);
            mIsReadOnly = (cursor.getInt(7) == 1);

            if (tempGroupName != null && PhoneLocalAccountUtils.
                    isPhoneLocalAccount(mAccountType, null) && mIsReadOnly) {

                mGroupName = GroupNameUtil.translateGroupName(this, tempGroupName);

            } else {
                mGroupName = tempGroupName;
            }
            mEdit.setText(mGroupName);
            mEdit.setSelection(mEdit.length());
            if (mIsReadOnly) {
               mEdit.setKeyListener(null);
            }
            break;
        }
    }

    /**
     * The member loader is built from mGroupId, so it must start only after bindGroupMetaData has
     * set that id.
     */
    private void startGroupMembersLoader() {
        getLoaderManager().destroyLoader(LOADER_MEMBERS);
        getLoaderManager().restartLoader(LOADER_MEMBERS, null, mGroupMemberListLoaderListener);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMemberListLoaderListener =
    new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(final int id, final Bundle args) {
            return new GroupMemberLoader(GroupCreateOrEditActivity.this, mGroupId);
        }

        // Replaces the current list with a new one. Column 0 is the contact id, 1 the raw contact
        // id, 2 the name and 8 the optional photo id. Rows missing either id or the name are
        // skipped. A null or empty cursor leaves the list as it was.
        @Override
        public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    mGroupMemberListStore = new ArrayList<GroupMemberItem>();

                    do {
                        String rawContactId = cursor.getString(1);
                        String contactId = cursor.getString(0);
                        String name = cursor.getString(2);
                        long photoId = -1;
                        String tempPhotoId = cursor.getString(8);
                        if (tempPhotoId != null) {
                            photoId = Long.parseLong(tempPhotoId);
                        }

                        if (!TextUtils.isEmpty(rawContactId) && !TextUtils.isEmpty(contactId) && !TextUtils.isEmpty(name)) {
                            mGroupMemberListStore.add(new GroupMemberItem(name, Long.parseLong(rawContactId), Long.parseLong(contactId),photoId));
                        }
                    } while (cursor.moveToNext());
                    // The backup gets the same item objects, recording the membership as loaded;
                    // equality checks use only the ids, so later photo updates do not affect the
                    // comparison.
                    for (GroupMemberItem item : mGroupMemberListStore) {
                        mGroupMemberListStoreBackup.add(item);
                    }
                }
            } catch (java.lang.Exception e) {
                SpbLog.e(TAG,"Failed to update Member List!");
            }

            // Runs even after a caught error, so whatever rows were read before it are still
            // displayed.
            setGroupMemberList();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
        }
    };

    /**
     * Each call builds a new adapter around the same list object, and each new adapter gets its
     * own photo loader.
     */
    private void setGroupMemberList() {
        GroupMemberListAdapter temp = new GroupMemberListAdapter(mGroupMemberListStore);
        mList.setAdapter(temp);
    }

    private void updateMemberList() {
        setGroupMemberList();
    }

    /**
     * Returns null while no adapter exists, or an array with one raw contact id per displayed row,
     * in list order. For example, two members give a length-2 array.
     */
    private long[] getRawContactId() {
        GroupMemberListAdapter adapter = (GroupMemberListAdapter)mList.getAdapter();
        long[] out = null;
        if (adapter != null) {
            final int size = adapter.getCount();
            out = new long[size];
            for (int i = 0; i < size; i++) {
                out[i] = ((GroupMemberItem)adapter.getItem(i)).mRawContactId;
            }
        }
        return out;
    }

    /**
     * Dialog of Account pickers
     */

    private static class AddGroupTask extends WeakAsyncTask<Void, Void, AlertDialog.Builder,
            GroupCreateOrEditActivity > {

        public AddGroupTask(GroupCreateOrEditActivity target) {
            super(target);
        }

        @Override
        protected AlertDialog.Builder doInBackground(final GroupCreateOrEditActivity target, Void...params) {
            final Context dialogContext = target;
            final LayoutInflater dialogInflater =
                    (LayoutInflater)dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AccountTypeManager accountTypes = AccountTypeManager.getInstance(target);
            List<AccountWithDataSet> mAvailableAccounts = CollectionsWrapper.Lists.newArrayList();
            for (AccountWithDataSet anAccount : accountTypes.getAccounts(true)) {
                if (!"com.sonyericsson.adncontacts".equals(anAccount.type)
                        && !"com.sonyericsson.sdncontacts".equals(anAccount.type)) {
                    mAvailableAccounts.add(anAccount);
                }
            }

            if (mAvailableAccounts.size() == 1) {
                target.setAccount(mAvailableAccounts.get(0).name,
                                  mAvailableAccounts.get(0).type);
                return null;
            } else {

                final ArrayAdapter<AccountWithDataSet> accountAdapter =
                        new ArrayAdapter<AccountWithDataSet>(target,
                                                             android.R.layout.simple_list_item_2,
                                                             mAvailableAccounts) {
                    // Phone-local accounts are labelled with the account_phone string and others
                    // with their account name. A new row is inflated for every position.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Account account = getItem(position);
                        View view = dialogInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView text_phone = (TextView)view.findViewById(android.R.id.text1);
                        if (PhoneLocalAccountUtils.isPhoneLocalAccount(account.type,null)) {
                            text_phone.setText(R.string.account_phone);
                        } else {

                            text_phone.setText(account.name);
                        }
                        return view;
                    }
                };
                // Picking an account dismisses the dialog and sets the account, which reveals the
                // editor.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AccountWithDataSet account = accountAdapter.getItem(which);
                        target.setAccount(account.name, account.type);
                    }

                };
                // Cancelling the picker closes the activity, since a new group needs an account.
                DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        target.finish();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(target);
                builder.setTitle(R.string.spb_strings_create_group_title);
                // The first account starts out checked.
                builder.setSingleChoiceItems(accountAdapter,0,clickListener);
                builder.setOnCancelListener(mCancelListener);

                return builder;
            }
        }

        @Override
        protected void onPostExecute(final GroupCreateOrEditActivity target, final AlertDialog.Builder result) {
            // The dialog is created and shown on the UI thread here, and skipped if the activity
            // is already finishing.
            if (result != null && !target.isFinishing()) {
                target.showAndManageDialog(result.create());
            }
        }
    }

    /**
     * Custom adapter to prepopulate UI with user data
     */
    private class GroupMemberListAdapter extends BaseAdapter {
        private ArrayList<GroupMemberItem> mGroupMemberList;

        /**
         * Java runs field initializers before the constructor body, so mPhotoLoader is still null
         * here and every adapter creates its own PhotoLoaderImpl.
         */
        public GroupMemberListAdapter(ArrayList<GroupMemberItem> list) {
            mGroupMemberList = list;
            if (mPhotoLoader == null) {
                mPhotoLoader = new PhotoLoaderImpl(GroupCreateOrEditActivity.this);
            }
        }

        private PhotoLoader mPhotoLoader = null;

        /**
         * A cached photo is set on the view at once; otherwise a fetch is queued for that view.
         */
        protected final void bindPhoto(ImageView aView, long photoId) {
            if (mPhotoLoader == null) {
                aView.setImageBitmap(null);
            } else {
                boolean isPhotoCached = mPhotoLoader.getCachedPhoto(aView, photoId);
                if (!isPhotoCached) {
                    mPhotoLoader.sendFetchImageMessage(aView);
                }
            }
        }

        @Override
        public int getCount() {
            return mGroupMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final GroupMemberItem item = mGroupMemberList.get(position);
            // Inflates a fresh row on every call; the recycled view passed in is not used.
            View itemView = getLayoutInflater().inflate(R.layout.group_members_add_delete, null);
            TextView tvName = (TextView)itemView.findViewById(R.id.list_item_name);
            tvName.setText(item.mName);

            ImageView photoView = (ImageView)itemView.findViewById(R.id.list_item_icn);
            bindPhoto(photoView, item.mPhotoId);

            ImageView delete = (ImageView)itemView.findViewById(R.id.delete_member);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ArrayList.remove(Object) uses Object.equals, which GroupMemberItem does not
                    // override, so exactly this instance is removed from the shared list before
                    // the adapter is rebuilt.
                    mGroupMemberList.remove(item);
                    updateMemberList();
                }
            });

            return itemView;
        }

        public final void clearImageFetching() {
            if (mPhotoLoader != null) {
                mPhotoLoader.clearImageFetching();
            }
        }

        public final void setUpForceRefreshPhotos() {
            if (mPhotoLoader != null) {
                mPhotoLoader.setUpForceRefreshPhotos();
            }
        }
    }

    /**
     * A member entry that survives instance-state saving as a Parcelable. writeToParcel writes
     * name, raw contact id, contact id and photo id in that order, and createFromParcel must read
     * them back in the same order.
     */
    private static final class GroupMemberItem implements Parcelable {
        private String mName;
        long mRawContactId;
        long mContactId;
        long mPhotoId;

        /**
         * Compares only the raw contact id and the contact id, ignoring name and photo. Because it
         * takes a GroupMemberItem and returns Boolean, it overloads Object.equals instead of
         * overriding it, so Done's loops use it but collection methods do not.
         */
        public Boolean equals(GroupMemberItem item) {
            return mRawContactId == item.mRawContactId && mContactId == item.mContactId;
        }

        public GroupMemberItem(String name, long rawcontactId, long contactId, long photoId) {
            mName = name;
            mRawContactId = rawcontactId;
            mContactId = contactId;
            mPhotoId = photoId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mName);
            out.writeLong(mRawContactId);
            out.writeLong(mContactId);
            out.writeLong(mPhotoId);
        }

        /**
         * Required by getParcelableArrayList to rebuild members when the activity is recreated.
         */
        public static final Parcelable.Creator<GroupMemberItem> CREATOR =
                new Parcelable.Creator<GroupMemberItem>() {
            @Override
            public GroupMemberItem createFromParcel(Parcel in) {
                return new GroupMemberItem(in.readString(), in.readLong(), in.readLong(),
                        in.readLong());
            }

            @Override
            public GroupMemberItem[] newArray(int size) {
                return new GroupMemberItem[size];
            }
        };
    }

}
