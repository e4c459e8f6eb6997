/*
 * Lists every non-deleted contact group, sorted by account type, account name and title, and
 * reports taps as group URIs. onCreateView builds the list and its cursor adapter.
 * onActivityCreated then starts the loader, whose callbacks swap each loaded cursor into the
 * adapter and take it away on reset. The adapter reads the cursor by fixed column positions that
 * must match COLUMNS. Taps go to the listener set by setListener and are ignored while none is
 * set.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;

/**
 * The groups of all accounts, each with its number of members. Tapping a group hands its URI to
 * the listener.
 */
public class GroupBrowseListFragment extends Fragment {

    /**
     * Hears the actions taken on the list.
     */
    public interface OnGroupBrowserActionListener {
        /**
         * Called when a group is tapped.
         *
         * @param groupUri The group's URI (content://com.android.contacts/groups/ID).
         */
        void onViewGroupAction(Uri groupUri);
    }

    private static final int LOADER_GROUPS = 1;

    /**
     * The order here fixes the *_COLUMN_INDEX values below, and reordering one without the other
     * makes bindView read the wrong column. Groups._ID also serves as the _id column CursorAdapter
     * requires, and it supplies the id passed to onItemClick.
     */
    private static final String[] COLUMNS = new String[] {
            Groups._ID,
            Groups.ACCOUNT_TYPE,
            Groups.TITLE,
            Groups.GROUP_IS_READ_ONLY,
            Groups.SUMMARY_COUNT,
    };

    private static final int ID_COLUMN_INDEX = 0;
    private static final int ACCOUNT_TYPE_COLUMN_INDEX = 1;
    private static final int TITLE_COLUMN_INDEX = 2;
    private static final int IS_READ_ONLY_COLUMN_INDEX = 3;
    private static final int MEMBER_COUNT_COLUMN_INDEX = 4;

    private OnGroupBrowserActionListener mListener;

    /**
     * Created in onCreateView, which runs before onActivityCreated, so the adapter exists before
     * the loader can deliver to it.
     */
    private GroupListAdapter mAdapter;

    public void setListener(OnGroupBrowserActionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.group_browse_list_fragment, container, false);
        final ListView list = (ListView) view.findViewById(R.id.group_list);
        list.setEmptyView(view.findViewById(android.R.id.empty));
        mAdapter = new GroupListAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mListener != null) {
                    // The row id is the group's _id, so for id 7 the listener gets
                    // Groups.CONTENT_URI with "/7" appended.
                    mListener.onViewGroupAction(ContentUris.withAppendedId(
                            Groups.CONTENT_URI, id));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader, for example across a configuration change, instead
        // of querying again.
        getLoaderManager().initLoader(LOADER_GROUPS, null, mGroupLoaderListener);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        // Only the summary URI carries SUMMARY_COUNT, the member count per group. The argument "0"
        // keeps DELETED rows out, and sorting by account first keeps each account's groups
        // together.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Groups deleted on the phone stay in the provider until synced; they are not listed.
            return new CursorLoader(getActivity(),
                    Groups.CONTENT_SUMMARY_URI, COLUMNS,
                    Groups.DELETED + "=?",
                    new String[] {"0"},
                    Groups.ACCOUNT_TYPE + ", "
                            + Groups.ACCOUNT_NAME + ", "
                            + Groups.TITLE);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the old cursor; the loader owns and closes its cursors.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor on reset keeps the adapter from reading one the loader is about
            // to close.
            mAdapter.swapCursor(null);
        }
    };

    /**
     * Binds a group row: its title and its number of members.
     */
    private static final class GroupListAdapter extends CursorAdapter {

        /**
         * It starts with no cursor and flag 0, so it does not watch for changes itself; new data
         * arrives only through the loader.
         */
        GroupListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.group_browse_list_item, parent,
                    false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String title = cursor.getString(TITLE_COLUMN_INDEX);
            // The phone's own read-only groups are shown under their translated names, as the
            // group editor shows them.
            if (PhoneLocalAccountUtils.isPhoneLocalAccount(
                    cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX), null)
                    && cursor.getInt(IS_READ_ONLY_COLUMN_INDEX) == 1) {
                title = GroupNameUtil.translateGroupName(context, title);
            }
            ((TextView) view.findViewById(R.id.group_title)).setText(title);
            // getQuantityString picks the plural form for count and also formats count into it,
            // which is why count is passed twice; for example 1 gives the locale's singular form.
            final int count = cursor.getInt(MEMBER_COUNT_COLUMN_INDEX);
            ((TextView) view.findViewById(R.id.group_member_count)).setText(
                    context.getResources().getQuantityString(
                            R.plurals.spb_plurals_group_members, count, count));
        }
    }
}
