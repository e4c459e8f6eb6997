/*
 * Hosts two tabs, a group list and a favorites view, switching between them by showing one
 * fragment and hiding the other, and saves the current tab across recreation. An int mode extra
 * read from the starting intent decides what tapping a group does: in the default mode it opens
 * the group's detail screen, otherwise it runs two loaders in a row, first the group's account and
 * id, then its member ids, and then starts ContactPickActivity limited to those members with an
 * action set by the mode. A successful pick result is copied and handed back to this activity's
 * caller, or its parent, and the activity finishes; on the favorites tab results go to the
 * favorites fragment instead. The options menu holds create group only on the group tab.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.group.GroupBrowseListFragment;
import com.sonyericsson.android.socialphonebook.group.GroupCreateOrEditActivity;
import com.sonyericsson.android.socialphonebook.group.GroupDetailActivity;
import com.sonyericsson.android.socialphonebook.group.data.GroupMemberLoader;
import com.sonyericsson.android.socialphonebook.group.data.GroupMetaDataLoader;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Groups
 */
public class GroupActivity extends ContactsActivity {

    private static final String TAG = "GroupActivity";
    /** Mode default */
    private static final int MODE_DEFAULT = 0;
    /** Mode for conversion selection mode*/
    public static final int MODE_CONVERSION = 1;
    /**
     * Mode extra value that makes the picker pick email addresses.
     */
    public static final int MODE_EMAIL = 2;
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentTab.
     */
    private static final String CURRENT_TAB = "current_tab";

    /**
     * Set once in onCreate from the intent; it decides both whether the tab switch is shown and
     * what a group tap does.
     */
    private int mMode;

    private TextView mTitle;
    private ImageView mFavoriteButton;
    private ImageView mGroupButton;
    private LinearLayout mFavoritesView;
    private LinearLayout mGroupView;
    private GroupBrowseListFragment mGroupsFragment;
    private FavoritesViewFragment mFavoritesFragment;
    /**
     * The account name, type, data set and group id are filled in by the metadata loader; the
     * account fields go into the picker intent.
     */
    private String mAccountNameString;
    private String mAccountTypeString;
    /**
     * Read by the member loader's onCreateLoader, so the metadata load must finish before the
     * member loader is started.
     */
    private long mGroupId;
    private String mDataSet;
    /**
     * Null when the group has no members, which stops startPicker from launching anything.
     */
    private long[] mGroupMemberIdList;
    private static final int GROUP_TAB = 0;
    private static final int FAVORITE_TAB = 1;

    /**
     * Defaults to 0, GROUP_TAB, on a fresh start.
     */
    private int mCurrentTab;

    /**
     * Set before the metadata loader restarts, because its onCreateLoader reads this field.
     */
    private Uri mGroupUri;

    private static final int LOADER_METADATA = 0;
    private static final int LOADER_MEMBERS = 1;

    /**
     * After recreation the framework reattaches the restored fragments here, which is where the
     * references and the group listener are set again; createViewsAndFragments skips its own
     * lookup when state was saved.
     */
    @Override
    public void onAttachFragment(final Fragment fragment) {
        if (fragment instanceof GroupBrowseListFragment) {
            mGroupsFragment = (GroupBrowseListFragment) fragment;
            mGroupsFragment.setListener(new GroupBrowserActionListener());
        } else if (fragment instanceof FavoritesViewFragment) {
            mFavoritesFragment = (FavoritesViewFragment) fragment;
        }
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        final Intent intent = getIntent();

        // Must run before createViewsAndFragments, which reads mMode to decide whether to hide the
        // tab switch.
        setMode(intent);
        createViewsAndFragments(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {
        super.onCreateOptionsMenu(aMenu);

        boolean handled = false;

        // The menu is built only on the group tab; returning false on the favorites tab leaves the
        // options menu out.
        if (mCurrentTab == GROUP_TAB) {
            final MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.group_create_edit, aMenu);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu aMenu) {
        boolean handled = true;
        if (mCurrentTab == GROUP_TAB) {
            aMenu.findItem(R.id.menu_create_group).setVisible(true);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem) {
        boolean handled = false;

        if (mCurrentTab == GROUP_TAB) {
            switch (aItem.getItemId()) {
                case R.id.menu_create_group: {
                    Intent intent = new Intent(this, GroupCreateOrEditActivity.class);
                    startActivity(intent);
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        return handled;
    }

    private void setMode(final Intent aIntent) {
        // A missing extra gives MODE_DEFAULT.
        mMode = aIntent.getIntExtra(
                "com.sonyericsson.android.socialphonebook.intent.extra.MODE",
                MODE_DEFAULT);
    }

    private void createViewsAndFragments(final Bundle savedState) {

        setContentView(R.layout.groups_activity);
        // In the picking modes the tab switch is hidden, so the user cannot change tabs.
        if (mMode != MODE_DEFAULT) {
            final RelativeLayout rl = (RelativeLayout) findViewById(R.id.switch_layout);
            rl.setVisibility(View.GONE);
        }

        mFavoritesView = (LinearLayout) findViewById(R.id.favorite_view);
        mGroupView = (LinearLayout) findViewById(R.id.group_view);
        mFavoriteButton = (ImageView) findViewById(R.id.btn_favorite);
        mGroupButton = (ImageView) findViewById(R.id.btn_group);
        mTitle = (TextView) findViewById(R.id.title);

        // A fresh start takes the fragments from the inflated layout and wires the group listener
        // here.
        if (savedState == null) {
            mGroupsFragment = (GroupBrowseListFragment) getFragment(R.id.groups_fragment);
            mFavoritesFragment = (FavoritesViewFragment) getFragment(R.id.favorites_fragment);

            final GroupBrowserActionListener listener = new GroupBrowserActionListener();
            mGroupsFragment.setListener(listener);
        } else {
            // On restore only the tab is read back; missing data gives 0, the group tab.
            mCurrentTab = savedState.getInt(CURRENT_TAB, 0);
        }

        // Runs after the views are found, because setCurrentFragment writes to the title, both
        // buttons and both containers.
        setCurrentFragment(mCurrentTab);

        addListener(mFavoriteButton, FAVORITE_TAB);
        addListener(mGroupButton, GROUP_TAB);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_TAB, mCurrentTab);
    }

    /**
     * Clicking a button switches to its tab, and focus changes redraw its background.
     */
    private void addListener(ImageView button, final int tab) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentFragment(tab);
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                changeButtonFocusState(v, hasFocus);
            }
        });
    }

    /**
     * The disabled button is the current tab and keeps the pressed look; focus picks the focused
     * variant of either look.
     */
    private void changeButtonFocusState(View v, boolean hasFocus) {
        if (v.isEnabled()) {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.favorites_group_button_normal_focused);
            } else {
                v.setBackgroundResource(R.drawable.favorites_group_button_normal);
            }
        } else {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.favorites_group_button_pressed_focused);
            } else {
                v.setBackgroundResource(R.drawable.favorites_group_button_pressed);
            }
        }
    }

    /**
     * mCurrentTab is stored even for a value that matches neither tab, in which case nothing else
     * changes and the transaction stays empty.
     */
    private void setCurrentFragment(final int currentFragment) {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        mCurrentTab = currentFragment;

        switch (currentFragment) {
            case FAVORITE_TAB:
                mTitle.setText(R.string.spb_strings_Favorites_txt);
                mFavoriteButton.setEnabled(false);
                mGroupButton.setEnabled(true);
                mFavoriteButton.setBackgroundResource(R.drawable.favorites_group_button_pressed);
                mGroupButton.setBackgroundResource(R.drawable.favorites_group_button_normal);
                mFavoritesView.setVisibility(View.VISIBLE);
                mGroupView.setVisibility(View.GONE);
                showFragment(ft, mFavoritesFragment);
                hideFragment(ft, mGroupsFragment);
                break;
            case GROUP_TAB:
                mTitle.setText(R.string.spb_strings_group_header);
                mFavoriteButton.setEnabled(true);
                mGroupButton.setEnabled(false);
                mFavoriteButton.setBackgroundResource(R.drawable.favorites_group_button_normal);
                mGroupButton.setBackgroundResource(R.drawable.favorites_group_button_pressed);
                mFavoritesView.setVisibility(View.GONE);
                mGroupView.setVisibility(View.VISIBLE);
                showFragment(ft, mGroupsFragment);
                hideFragment(ft, mFavoritesFragment);
                break;
            default:
                break;
        }

        // Commit happens only if show or hide added work; state loss is allowed so a switch after
        // state is saved does not throw, and pending transactions run at once so the new tab shows
        // right away.
        if (!ft.isEmpty()) {
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Destroying before restarting makes sure a new loader is built with the new group URI, rather
     * than old results being delivered again.
     */
    private void startGroupMetadataLoader(final Uri groupUri) {
        mGroupUri = groupUri;
        getLoaderManager().destroyLoader(LOADER_METADATA);
        getLoaderManager().restartLoader(LOADER_METADATA, null, mGroupMetadataLoaderListener);
    }

    private void startGroupMembersLoader() {
        getLoaderManager().destroyLoader(LOADER_MEMBERS);
        getLoaderManager().restartLoader(LOADER_MEMBERS, null, mGroupMemberListLoaderListener);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMetadataLoaderListener
            = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            return new GroupMetaDataLoader(GroupActivity.this, mGroupUri);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only the first row is read: column 0 is the account name, 1 the account type, 2 the
            // data set and 3 the group id; with no rows the fields keep their earlier values, and
            // the member load starts anyway.
            cursor.moveToPosition(-1);
            if (cursor.moveToNext()) {
                mAccountTypeString = cursor.getString(1);
                mAccountNameString = cursor.getString(0);
                mDataSet = cursor.getString(2);
                mGroupId = cursor.getLong(3);
            }
            startGroupMembersLoader();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> mGroupMemberListLoaderListener
            = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public CursorLoader onCreateLoader(int id, Bundle args) {
            // Uses the group id just set by the metadata callback.
            GroupMemberLoader gml = new GroupMemberLoader(GroupActivity.this, mGroupId);
            return gml;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            updateMemberList(data);
            // updateMemberList must come first, since startPicker reads the member ids it fills.
            startPicker(mMode);
            // The chain runs once per chosen group, so later content changes must not reopen it.
            getLoaderManager().destroyLoader(LOADER_METADATA);
            getLoaderManager().destroyLoader(LOADER_MEMBERS);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Column 0 of each row is parsed as a long into an array sized to the row count; an empty or
     * null cursor leaves the list null, and a parse failure is logged, leaving the remaining
     * entries at 0.
     */
    private void updateMemberList(Cursor cursor) {
        mGroupMemberIdList = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mGroupMemberIdList = new long[cursor.getCount()];
                    int index = 0;
                    do {
                        String memberId = cursor.getString(0);
                        mGroupMemberIdList[index++] = Long.parseLong(memberId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Failed to update Member List!");
            }
        }
    }

    /**
     * Defines the callbacks that are invoked when certain actions occur in the
     * fragment.
     */
    private final class GroupBrowserActionListener implements
            GroupBrowseListFragment.OnGroupBrowserActionListener {

        /**
         * Default mode opens the group's details; the picking modes start the loader chain that
         * ends in startPicker.
         */
        @Override
        public void onViewGroupAction(Uri groupUri) {
            if (mMode == MODE_DEFAULT) {
                Intent intent = new Intent(GroupActivity.this,
                        GroupDetailActivity.class);
                intent.setData(groupUri);
                startActivity(intent);
            } else {
                startGroupMetadataLoader(groupUri);
            }
        }
    }

    private void startPicker(int aMode) {
        // A group with no loaded members launches nothing, and the activity stays on the group
        // list.
        if (mGroupMemberIdList != null && mGroupMemberIdList.length != 0) {
            Intent intent = new Intent(this, ContactPickActivity.class);
            intent.putExtra(
                    "group_account_type", mAccountTypeString);
            intent.putExtra(
                    "group_account_name", mAccountNameString);
            if (mGroupMemberIdList != null && mGroupMemberIdList.length > 0) {
                intent.putExtra(
                        "group_member_ids", mGroupMemberIdList);
            }
            switch (aMode) {
                case MODE_CONVERSION:
                    intent.setAction(
                            "com.sonyericsson.android.socialphonebook.action.PICK_CONVERSATIONS_TARGET");
                    // The recipient limit comes from the namespaced extra, falls back to
                    // "max_recipient", and is 0 if neither is present; it is always passed on
                    // under the namespaced key.
                    int maxMmsRecipientNum = getIntent().getIntExtra(
                            ("com.sonyericsson.android.socialphonebook.intent.extra.MAX_RECIPIENT"), 0);
                    if (maxMmsRecipientNum == 0) {
                        maxMmsRecipientNum = getIntent().getIntExtra("max_recipient", 0);
                    }
                    intent.putExtra(
                            "com.sonyericsson.android.socialphonebook.intent.extra.MAX_RECIPIENT",
                            maxMmsRecipientNum);
                    break;
                case MODE_EMAIL:
                    intent.setAction("com.sonyericsson.android.socialphonebook.action.PICK");
                    intent.setType("vnd.android.cursor.dir/email_v2");
                    break;
                default:
                    break;
            }
            try {
                // The mode is used as request code; onActivityResult routes by tab and does not
                // look at it.
                startActivityForResult(intent, aMode);
            } catch (ActivityNotFoundException e) {
                SpbLog.e(TAG, "Cannot found Acitivity to handle intent!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Routing depends on the current tab, not on the request code.
        if (mCurrentTab == FAVORITE_TAB) {
            if (mFavoritesFragment != null) {
                mFavoritesFragment.onActivityResult(aRequestCode, aResultCode, aData);
            } else {
                SpbLog.e(TAG, "mFavoritesFragment is null!");
            }
        } else {
            if (aResultCode == RESULT_OK) {
                // cloneFilter does not copy extras, so they are added back to carry the full pick
                // result to the caller.
                Intent intent = aData.cloneFilter();
                intent.putExtras(aData);
                // When embedded in a parent activity the result is set on the parent, which
                // returns it to the caller; a result other than OK leaves this activity open.
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
    }
}
