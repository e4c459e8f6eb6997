/*
 * Shows one group and lets the user edit or delete it. loadGroup restarts the metadata loader.
 * When that loader's row shows a live group, the fields are bound and the member loader is
 * restarted with the group id just read, so the members always follow the metadata. mGroupId is
 * the shared state: -1 means no group is shown, which hides both menu items, and every metadata
 * result refreshes the menu. Deletion goes through a confirmation dialog and is carried out by
 * ContactSaveService.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.ContactSaveService;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.group.data.GroupMemberLoader;
import com.sonyericsson.android.socialphonebook.group.data.GroupMetaDataLoader;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;

/**
 * One group: its title, its number of members and their names, with options to edit the group
 * and to delete it.
 */
public class GroupDetailFragment extends Fragment {

    private static final int LOADER_METADATA = 0;
    private static final int LOADER_MEMBERS = 1;

    /** Positions in the GroupMetaDataLoader's row. */
    private static final int ACCOUNT_TYPE_COLUMN_INDEX = 1;
    private static final int GROUP_ID_COLUMN_INDEX = 3;
    private static final int TITLE_COLUMN_INDEX = 4;
    private static final int IS_READ_ONLY_COLUMN_INDEX = 7;
    private static final int DELETED_COLUMN_INDEX = 8;

    /**
     * Set by loadGroup, read by the metadata loader it restarts, and handed to the editor.
     */
    private Uri mGroupUri;
    /**
     * -1 while nothing valid is shown, both before the first load and after a load finds the group
     * gone.
     */
    private long mGroupId = -1;
    private boolean mIsReadOnly;
    /**
     * False by default, so the activity stays open after a delete unless the host asks otherwise.
     */
    private boolean mCloseActivityAfterDelete;

    private TextView mTitle;
    private TextView mMemberCount;
    private SimpleCursorAdapter mMemberAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.group_detail_fragment, container, false);
        mTitle = (TextView) view.findViewById(R.id.group_title);
        mMemberCount = (TextView) view.findViewById(R.id.group_list_header);
        // The adapter starts without a cursor and shows DISPLAY_NAME_PRIMARY. GroupMemberLoader
        // projects that column along with the _id column SimpleCursorAdapter needs.
        mMemberAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.group_member_item, null,
                new String[] {Data.DISPLAY_NAME_PRIMARY},
                new int[] {R.id.list_item_name}, 0);
        ((ListView) view.findViewById(R.id.group_member_list)).setAdapter(mMemberAdapter);
        return view;
    }

    /**
     * Shows a group.
     *
     * @param groupUri The group's URI (content://com.android.contacts/groups/ID).
     */
    public void loadGroup(Uri groupUri) {
        mGroupUri = groupUri;
        // restartLoader discards any earlier query, so calling loadGroup again with a new URI
        // shows that group instead.
        getLoaderManager().restartLoader(LOADER_METADATA, null, mGroupMetadataLoaderListener);
    }

    /**
     * Sets whether the activity closes once the group is deleted.
     */
    public void closeActivityAfterDelete(boolean closeActivity) {
        mCloseActivityAfterDelete = closeActivity;
    }

    /**
     * Called when a save of the group has finished.
     *
     * @param success Whether the save worked.
     * @param groupUri The saved group's URI, shown from now on.
     */
    public void onSaveCompleted(boolean success, Uri groupUri) {
        // A failed save, or one with no URI, leaves the group shown as it was.
        if (success && groupUri != null) {
            loadGroup(groupUri);
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMetadataLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            return new GroupMetaDataLoader(getActivity(), mGroupUri);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The loader can deliver a cursor that has already been read, so it is rewound to -1
            // so that moveToNext lands on the first row.
            data.moveToPosition(-1);
            // No row means the URI matches no group, and a row with DELETED 1 is a group removed
            // but not yet synced; both take the else branch.
            if (data.moveToNext() && data.getInt(DELETED_COLUMN_INDEX) != 1) {
                bindGroupMetaData(data);
                // The member query needs mGroupId, which bindGroupMetaData sets just above, so the
                // member loader is restarted only after that call.
                getLoaderManager().restartLoader(LOADER_MEMBERS, null,
                        mGroupMemberListLoaderListener);
            } else {
                // The group is gone: nothing is shown and nothing can be done with it.
                mGroupId = -1;
                mTitle.setText(null);
                mMemberCount.setText(null);
                mMemberAdapter.swapCursor(null);
            }
            // Menu visibility depends on mGroupId and mIsReadOnly, and either may have changed
            // just now.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private void bindGroupMetaData(Cursor cursor) {
        mGroupId = cursor.getLong(GROUP_ID_COLUMN_INDEX);
        mIsReadOnly = cursor.getInt(IS_READ_ONLY_COLUMN_INDEX) == 1;
        String title = cursor.getString(TITLE_COLUMN_INDEX);
        // As in the group list and the editor: the phone's own read-only groups are shown under
        // their translated names.
        if (mIsReadOnly && PhoneLocalAccountUtils.isPhoneLocalAccount(
                cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX), null)) {
            title = GroupNameUtil.translateGroupName(getActivity(), title);
        }
        mTitle.setText(title);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMemberListLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            return new GroupMemberLoader(getActivity(), mGroupId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The header counts the loader's rows, one per membership.
            final int count = data.getCount();
            mMemberCount.setText(getResources().getQuantityString(
                    R.plurals.spb_plurals_group_members, count, count));
            mMemberAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mMemberAdapter.swapCursor(null);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_group, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A read-only group can have its members changed but cannot be deleted.
        menu.findItem(R.id.menu_edit_group).setVisible(mGroupId != -1);
        menu.findItem(R.id.menu_delete_group).setVisible(mGroupId != -1 && !mIsReadOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_group: {
                final Intent intent = new Intent(getActivity(), GroupCreateOrEditActivity.class);
                // The editor gets the URI the group was loaded from, not mGroupId.
                intent.putExtra("group_uri", mGroupUri);
                startActivity(intent);
                return true;
            }
            case R.id.menu_delete_group:
                confirmDelete();
                return true;
            default:
                return false;
        }
    }

    private void confirmDelete() {
        // The id is copied now so that OK deletes the group named in the dialog, even if another
        // group is loaded, or mGroupId turns -1, while the dialog is open.
        final long groupId = mGroupId;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.spb_strings_delete_group_title)
                .setMessage(getString(R.string.spb_strings_delete_group_confirm,
                        mTitle.getText()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Activity activity = getActivity();
                        // The deletion is handed to the service, and its result is not awaited
                        // here.
                        activity.startService(
                                ContactSaveService.createGroupDeletionIntent(activity, groupId));
                        if (mCloseActivityAfterDelete) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
