package com.sonyericsson.android.socialphonebook.smartsearch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.SmartSearchActivity;
import com.sonyericsson.android.socialphonebook.calllog.CallLogList;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * This class is the manager class for the UIs of smart search.
 * It support the show/hiding operation from real UI.
 *
 */
public class ResultListManager {
    private static final String TAG = "ResultListManager";

    /**
     * The preferences key used to store the if need to show the call log in smart search.
     */
    public static final String PREFS_KEY_SHOW_CALL_LOG = "show_call_log";

   /**
     * The preferences key used to store the if smart search enabled state.
     */
    public static final String PREFS_KEY_SMART_SEARCH_ENABLED = "smart_search_enabled";

    private static final int REQUEST_CODE = 1024;

    /**
     * mCurrentList is the list on screen and mLastList the one most recently swapped out;
     * onRefresh swaps them.
     */
    SmartSearchList mResultList;
    SmartSearchList mCallsList;
    SmartSearchList mCurrentList;
    SmartSearchList mLastList;

    private Activity mActivity = null;

    private boolean isShowCalllog;
    private boolean isSmartSearchEnabled;
    private boolean isSmartSearchOn;
    private boolean isAllowUserSetting = false;
    private SharedPreferences mSpbPrefs;
    /**
     * Create the {@link ResultListManager} object with related objects initialized.
     * The listview is used to show the smart search result from {@link SmartSearchEngine}.
     * The calllog from {@link CallLogList}.
     * @param activity The related {@link SmartSearchActivity} instance.
     * @param list The real listview inside from {@link SmartSearchActivity}
     * @see SmartSearchActivity
     * @see SmartSearchEngine
     * @see CallLogList
     */
    public ResultListManager(SmartSearchActivity activity, ListView list) {
        mActivity = activity;
        mSpbPrefs = SharedPrefsUtil.getSPBSharedPreferences(activity);
        loadSettings(mSpbPrefs);
        mCallsList = new CallLogList(activity, list, this);
        mResultList = new ResultList(activity, list, this);
        // Starts on the call log until a keyword is typed.
        mCurrentList = mCallsList;
    }

    /**
     * The API used to refresh the real display items.
     *
     * @param keyword The input key word of user which will be used to search the data base.
     */
    public void onRefresh(String keyword) {
        // A non-empty keyword shows search results. An empty or null keyword returns to the call
        // log and clears the results and footers.
        if (null != keyword && keyword.length() > 0) {
            mCurrentList = mResultList;
            mLastList = mCallsList;
        } else {
            mCurrentList = mCallsList;
            mLastList = mResultList;
            mResultList.clear();
        }
        // Both lists share one ListView. Pausing the outgoing list first makes the incoming one
        // bind adapter and listener itself.
        mLastList.pause();
        mCurrentList.resume();
        mCurrentList.refresh(keyword);
    }

    /**
     * Get the current display list.
     * NOTE: The display list can be {@link CallLogList} or {@link ResultList}.
     *
     * @return The {@link SmartSearchList} instance.
     */
    public SmartSearchList getCurrentList() {
        return mCurrentList;
    }

    /**
     * Notify the {@link ResultListManager} instance the associated Activity has resumed.
     */
    public void onResume() {
        // Reloaded on every resume, so preferences changed in another screen apply before the
        // lists resume.
        loadSettings(mSpbPrefs);
        mCallsList.onResume();
        mResultList.onResume();
    }

    /**
     * Notify the {@link ResultListManager} instance the associated Activity has paused.
     */
    public void onPause() {
        mCallsList.onPause();
        mResultList.onPause();
    }

    /**
     * Notify the {@link ResultListManager} instance the associated Activity has destroyed.
     */
    public void onDestroy() {
        // The shared references are dropped before each list is destroyed; later calls on this
        // manager will fail.
        mCurrentList = null;
        mLastList = null;
        mCallsList.onDestroy();
        mCallsList = null;
        mResultList.onDestroy();
        mResultList = null;
        mActivity = null;
    }

    /**
     * Get the instance of {@link ResultList} object.
     * DO NOT call it unless it is only used for test case.
     *
     * @return {@link ResultList} instance.
     * @see ResultList
     */
    public ResultList getResultListForTest() {
        return (ResultList) mResultList;
    }

    /**
     * Notify the {@link ResultListManager} instance the Activity will appear.
     *
     * @param requestCode Used to identify if the result is typed of {@link SmartSearchActivity}.
     * @param resultCode The flag which identify the kind of settings changed.
     * NOTE: This is the key logic to update the associated UI if related settings changed.
     * @param data The data of the associated intent, current not used now.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SpbLog.d(TAG, " ResultListManger get the activity result :" + resultCode);
        // Only a positive result code means settings changed; zero or negative leaves everything
        // as is.
        if (resultCode > 0) {
            loadSettings(mSpbPrefs);
            mCurrentList.onSettingChanged();
            // notify search box that settings changed.
            if (isSmartSearchOn && isAllowUserSetting) {
                ((SmartSearchActivity)mActivity).setSearchLableVisibility(
                        isSmartSearchEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Help method used to check if given request from
     * {@link DialerPreferencesActivity}.
     * @param requestCode The requestCode to identify the {@link DialerPreferencesActivity}.
     * @return {@code true} for the given requestCode is requested from {@link DialerPreferencesActivity}.
     * {@code false} for others.
     */
    public static final boolean isHereRequested(int requestCode) {
        // Pairs with the request code used by startPrefActivity().
        return (requestCode == REQUEST_CODE);
    }

    /**
     * Both the call log preference and the config default to true when unset.
     */
    private void loadSettings(SharedPreferences sp) {
        isShowCalllog = sp.getBoolean(ResultListManager.PREFS_KEY_SHOW_CALL_LOG, true);
        isSmartSearchOn = Configuration.getInstance(mActivity).getEnableSmartSearch(true);
        // Only in the Japan market with smart search on may the user preference turn smart search
        // off. Elsewhere enabled always equals the config value.
        if (LocaleUtil.isJapanMarket(mActivity) && isSmartSearchOn) {
            isAllowUserSetting = true;
            isSmartSearchEnabled = sp.getBoolean(ResultListManager.PREFS_KEY_SMART_SEARCH_ENABLED, true);
        } else {
            isSmartSearchEnabled = isSmartSearchOn;
        }
    }

    public void reloadSettings() {
        loadSettings(mSpbPrefs);
    }

    /**
    * Store the boolean values to the preferences database.
    *
    * @param key The PREFS_KEY_XX which need to store this value.
    * @param value The value of the given PREFS_KEY_XX.
    */
    public void writeBoolPref(String key, boolean value) {
        SharedPreferences.Editor editor = mSpbPrefs.edit();
        editor.putBoolean(key, value);
        // apply() writes asynchronously, and the cached flags stay stale until loadSettings runs
        // again.
        editor.apply();
    }

    /**
    * Get the boolean values of one given PREFS_KEY_XX from the preferences database.
    *
    * @param key The PREFS_KEY_XX which need to read
    * @param def The default value if can not get value from preferences database
    * @return The value of the given PREFS_KEY_XX. If there is nothing stored, return  the default value.
    */
    public boolean getBoolSetting(String key, boolean def) {
        // The two known keys return the cached flag and ignore def. Any other key returns def
        // without reading preferences.
        if (PREFS_KEY_SHOW_CALL_LOG.equals(key)) {
            def = isShowCalllog;
        } else if (PREFS_KEY_SMART_SEARCH_ENABLED.equals(key)) {
            def = isSmartSearchEnabled;
        }
        return def;
    }

    public boolean isSmartSearchEnabled() {
        return isSmartSearchEnabled;
    }

    public boolean isSmartSearchOnByConfig() {
        return isSmartSearchOn;
    }

    public boolean isAllowUserSetting() {
        return isAllowUserSetting;
    }

    /**
    * Start the dialer preferences activity.
    */
    public void startPrefActivity() {
        mActivity.startActivityForResult(new Intent(mActivity, DialerPreferencesActivity.class), REQUEST_CODE);
    }

    /**
     * Update the mShowDialer flag in {@link SmartSearchActivity}
     *
     * @param isShow The flag shows if need to show the dialer after quit the search page.
     * @see SmartSearchActivity
     */
    public void updateDialerShowFalg(boolean isShow) {
        ((SmartSearchActivity) mActivity).updateShowDialerFlag(isShow);
    }
}
