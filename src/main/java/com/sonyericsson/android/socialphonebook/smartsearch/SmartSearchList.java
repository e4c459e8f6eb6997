package com.sonyericsson.android.socialphonebook.smartsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.SmartSearchActivity;
import com.sonyericsson.android.socialphonebook.SpeedDialNumberlistActivity;

/**
 * Base class of select list.
 */
public abstract class SmartSearchList implements View.OnClickListener, View.OnKeyListener,
        View.OnCreateContextMenuListener, AbsListView.OnScrollListener {

    public SmartSearchActivity mActivity;
    protected ListView mListView;
    protected ResultListManager mListManager;
    protected Context mContext;
    protected Resources mResources;
    protected boolean mListActive = false;

    /**
     * The list registers itself for scroll events. The activity also serves as the context.
     */
    public SmartSearchList(SmartSearchActivity activity, ListView listView,
                       ResultListManager rlm) {
        mListView = listView;
        mActivity = activity;
        mListManager = rlm;

        mListView.setOnScrollListener(this);

        mContext = activity;
        mResources = mContext.getResources();
    };

    /**
     * Refresh the list according to search key.
     *
     * @param searchPattern, the search key
     */
    public void refresh(String searchPattern) {
        // The context menu listener is installed on each refresh, not in the constructor.
        // onDestroy removes it.
        mListView.setOnCreateContextMenuListener(this);
    }

    /**
     * Clear the list view.
     */
    public void clear() {
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
    }

    /* (non-Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Receiving a key "Up" event.
     * @param keyCode the integer keyCode
     * @param event the key event.
     * @return if this method is used.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Receiving a key "Down" event.
     * @param keyCode the integer keyCode.
     * @param event the key event.
     * @return if this method is used.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Receiving Activity's onPause event.
     */
    public void onPause() {
    }

    /**
     * Receiving Activity's onResume event.
     */
    public void onResume() {
    }

    /**
     * When this list is paused.
     */
    public void pause() {
        // mListActive is false after pause and onDestroy, and true after resume.
        mListActive = false;
    }

    /**
     * When this list is resume.
     */
    public void resume() {
        mListActive = true;
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView,
     * int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged
     * (android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // minimize the dialpad in portrait once scrolling starts
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // mActivity is null after onDestroy, so late scroll events do nothing.
            if (mActivity != null) {
                Configuration config = mActivity.getResources().getConfiguration();
                // The dialpad is minimized only in portrait. In landscape, scrolling leaves it as
                // is.
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActivity.minimizeDialpad();
                }
            }
        }
    }

    /**
     * When this list is destroyed.
     */
    public void onDestroy() {
        mListActive = false;
        // The adapter and listeners are detached before the references are cleared, because
        // mListView is still needed for this.
        mListView.setAdapter(null);
        mListView.setOnScrollListener(null);
        mListView.setOnCreateContextMenuListener(null);
        mListView = null;
        mListManager = null;
        mResources = null;
        mContext = null;
        mActivity = null;
    }

    /**
     * When need to create a context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * When context menu item is selected.
     * Through this function, we could know which item is selected.
     * @param item, the MenuItem that is selected.
     */
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Create option menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Prepare option menu.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Each list must handle a change of settings itself.
     */
    public abstract void onSettingChanged();

    /**
     * @return current activity
     */
    public Activity getActivity() {
        return mActivity;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Like the other default handlers, this returns false, meaning not handled.
        return false;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * @return the mListManager
     */
    public ResultListManager getListManager() {
        return mListManager;
    }

    /** Menu item id for displaying Speed Dial Settings. */
    private static final int OPTIONS_MENU_ITEM_SPEED_DIAL_SETTINGS = 1000;

    /**
     * Add Speed Dial Settings menu.
     *
     * @param menu
     */
    protected void addSpeedDialSettingsMenu(Menu menu) {
        // The package-qualified name is needed because android.content.res.Configuration is
        // imported. The menu item is added only when speed dial is enabled.
        if (com.sonyericsson.android.socialphonebook.Configuration.getInstance(mActivity)
                .getEnableSpeedDial(false)) {
           MenuItem speeddialMenuItem =
               menu.add(0, OPTIONS_MENU_ITEM_SPEED_DIAL_SETTINGS, 0,
               R.string.speed_dial_setting_title_bar_txt);

           Intent speeddialIntent =
               new Intent(mActivity.getApplicationContext(), SpeedDialNumberlistActivity.class);
           speeddialMenuItem.setIcon(R.drawable.ic_menu_speed_dial_settings);
           // An item with an intent starts SpeedDialNumberlistActivity when the selection is not
           // handled by a callback.
           speeddialMenuItem.setIntent(speeddialIntent);
           speeddialMenuItem.setVisible(true);
       }
    }

}
