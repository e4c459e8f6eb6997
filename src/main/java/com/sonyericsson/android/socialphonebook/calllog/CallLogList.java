/*
 * Shows the call log inside the smart search screen, loading rows asynchronously through
 * CallLogContentHelper and swapping each finished cursor into CallLogAdapter on the UI thread.
 * After every completed query, doDisplay chooses between the list, the empty view or neither, and
 * the empty state is copied onto the activity for the options menu. A persisted show/hide flag,
 * read and written through the result list manager, controls visibility. A lock screen receiver
 * sets a flag so that resuming while locked leaves new-call flags and notifications untouched.
 * Context and options menus act on rows; every deletion ends with a fresh asynchronous query.
 */
package com.sonyericsson.android.socialphonebook.calllog;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.SmartSearchActivity;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.DefaultVoicemailNotifier;
import com.sonyericsson.android.socialphonebook.legacy.TelephonyStub;
import com.sonyericsson.android.socialphonebook.smartsearch.ResultListManager;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchList;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

import java.util.ArrayList;

/**
 * This class handles call log ui related things.
 */
public class CallLogList extends SmartSearchList implements AdapterView.OnItemClickListener,
CallLogContentHelper.OnQueryCompleteListener {

    /**
     * here is the tag to identify the call log list.
     */
    private static final String TAG = "CallLogList";

    /**
     * Context menu item ids.
     */
    private static final int CONTEXT_MENU_ID_ADD_TO_CONTACTS = 1;
    private static final int CONTEXT_MENU_ID_VIEW_CONTACT = 2;
    private static final int CONTEXT_MENU_ID_EDIT_NUMBER = 3;
    private static final int CONTEXT_MENU_ID_SEND_MESSAGE = 4;
    /**
     * Only this id is handled in onContextItemSelected; the other context items carry intents and
     * fall through to the superclass handler.
     */
    private static final int CONTEXT_MENU_ID_DELETE = 5;

    // Options menu item ids.
    private static final int OPTIONS_MENU_ITEM_DELETE_ALL = 10;
    /**
     * Options ids start at 10, so they never coincide with the context menu ids 1 to 5.
     */
    private static final int OPTIONS_MENU_ITEM_HIDE_CALL_LOG = 11;
    private static final int OPTIONS_MENU_ITEM_SHOW_CALL_LOG = 12;
    private static final int OPTIONS_MENU_ITEM_SETTINGS = 13;

    /**
     * here is the variable which will be used to control whether
     * to display the call log or not.
     */
    private boolean mShowCallLog = true;

    /**
     * here is the view which will be displayed while there is
     * no item in the call history.
     */
    private View mEmptyView;

    /**
     * Tracks whether the lock screen is active.
     */
    private class LockscreenReceiver extends BroadcastReceiver {
        /**
         * Matched against the broadcast action in onReceive; the receiver listens for this action
         * only because the constructor adds it to the filter.
         */
        public static final String LOCKSCREEN_ACTIVATED_INTENT =
                "com.sonyericsson.lockscreen.action.ACTIVATE";
        /**
         * The user-present broadcast is treated as the unlock signal.
         */
        public static final String LOCKSCREEN_DEACTIVATED_INTENT =
                Intent.ACTION_USER_PRESENT;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action leaves mLockScreen unchanged.
            if (LOCKSCREEN_ACTIVATED_INTENT.equals(intent.getAction())) {

                // Lockscreen activated, set flag
                mLockScreen = true;
                SpbLog.d(TAG, "LOCKSCREEN ACTIVATED");
            } else if (LOCKSCREEN_DEACTIVATED_INTENT.equals(intent.getAction())) {

                // Lockscreen deactivated, clear flag
                mLockScreen = false;
                SpbLog.d(TAG, "LOCKSCREEN DEACTIVATED");
            }
        }
    }

    /**
     * here is the intent receiver to receive the lock screen
     * activate and deactivate intent.
     */
    private LockscreenReceiver mLockscreenReceiver = null;

    /**
     * here is a flag to indicate the lock screen status.
     */
    private boolean mLockScreen = false;

    /**
     * Here is the class to asychronous query call log information.
     */
    private CallLogContentHelper mCallLogContentHelper;

    /**
     * here is the cache to store the contact information.
     */
    private ContactInfoCache mCache;

    /**
     * here is the call log adapter.
     */
    private CallLogAdapter mAdapter;

    /**
     * here is the voicemail number of the phone.
     */
    private String mVoiceMailNumber;

    /**
     * here is the thread responsible for reset the new miss call flag.
     */
    private Thread mThread;

    /**
     * @param activity here is the smart search activity.
     * @param listView here is the listview which displays the call log information.
     * @param listManager here is the result list manager.
     * @see SmartSearchList#SmartSearchList(SmartSearchActivity, ListView, ResultListManager)
     */
    public CallLogList(SmartSearchActivity activity, ListView listView,
            ResultListManager listManager) {
        super(activity, listView, listManager);
        // The helper is built first because both the cache and the adapter take it, so all three
        // share one query helper.
        mCallLogContentHelper = new CallLogContentHelper(mActivity.getContentResolver(), this);

        mCache = new ContactInfoCache(mActivity, mCallLogContentHelper);

        mAdapter = new CallLogAdapter(mActivity, mActivity, mCache, mCallLogContentHelper);

        // Read once here and compared with each row's number in onCreateContextMenu; if it is
        // null, equals never matches and no row is treated as voicemail.
        mVoiceMailNumber = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE))
                .getVoiceMailNumber();

        // This is a static call made on the class, so it sets the formatting type for the adapter
        // class as a whole, before any row is bound.
        CallLogAdapter.setFormattingType(-1);
        mEmptyView = mActivity.findViewById(R.id.call_log_empty);
        // register lockscreen broadcast receiver
        if (mLockscreenReceiver == null) {
            // Registered with the activity; onDestroy unregisters it and nulls the field, so
            // construction and destruction must pair up.
            mLockscreenReceiver = new LockscreenReceiver();
            IntentFilter lockScreenFilter = new IntentFilter(
                    LockscreenReceiver.LOCKSCREEN_ACTIVATED_INTENT);
            lockScreenFilter.addAction(LockscreenReceiver.LOCKSCREEN_DEACTIVATED_INTENT);
            mActivity.registerReceiver(mLockscreenReceiver, lockScreenFilter);
        }

        // Loads the saved show flag before the first query completes, so the first doDisplay
        // already respects it.
        readPreferences();
    }

    @Override
    public void onResume() {
        // Clearing makes rows resolve contacts again; the background flag set in onPause is
        // cleared here.
        if (mCache != null) {
            // Tell the cache to reset at this point.
            mCache.clearCache();
            mCache.setBackgroundFlag(false);
        }

        // While the lock screen is up, new-call flags and the voicemail notification are left
        // alone, so entries shown only behind the lock still count as new.
        if (!mLockScreen) {
            resetNewCallsFlag();
            // Clear call log notification
            if (mActivity != null) {
                DefaultVoicemailNotifier.getInstance(mActivity).clearNotification();
            }
        }
        if (mAdapter != null) {
            // Drops any pre-draw listener the adapter still holds.
            mAdapter.mPreDrawListener = null;
        }

        // Clear the missed call notifications in the background.
        if (!mLockScreen) {
            // Runs off the UI thread; each unlocked resume starts a new, untracked thread.
            new Thread() {
                public void run() {
                    TelephonyStub.clearMissedCallNotifications(mActivity);
                }
            }.start();

        }
        // Only rereads the flag; visibility is not updated until the next query completes or a
        // setting change arrives.
        readPreferences();
    }

    @Override
    public void onPause() {
        // The superclass pause runs before the cache is put in background mode.
        super.onPause();

        if (mCache != null) {
            // Tell the cache to stop any pending requests and not start more.
            mCache.setBackgroundFlag(true);
            // Pending contact lookups stop while the list is hidden; onResume lifts the background
            // flag again.
            mCache.stopRequestProcessing();
        }
    }

    @Override
    public void onDestroy() {

        // Cache and adapter are shut down before the helper they both use is released.
        if (mCache != null) {
            mCache.stopRequestProcessing();
            mCache.destory();
        }
        if (mAdapter != null) {
            mAdapter.destroy();
        }

        if (mCallLogContentHelper != null) {
            mCallLogContentHelper.release();
        }
        if (mLockscreenReceiver != null) {
            mActivity.unregisterReceiver(mLockscreenReceiver);
            // Nulling the field keeps a second onDestroy from unregistering the same receiver
            // twice.
            mLockscreenReceiver = null;
        }
        mEmptyView = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items; the items are rebuilt in onPrepareOptionsMenu each time the
        // menu opens.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every showing, so clearing it first avoids duplicate items.
        menu.clear();
        // User-setting mode shows settings and, when the log is shown, delete-all; otherwise it
        // offers a hide/show toggle, delete-all while shown, and the speed dial entry.
        if (mListManager != null && mListManager.isAllowUserSetting()) {
            menu.add(0, OPTIONS_MENU_ITEM_SETTINGS, 0, R.string.spb_strings_gen_settings_txt)
                    .setIcon(android.R.drawable.ic_menu_preferences);
            if (mShowCallLog) {
                MenuItem item = menu.add(0, OPTIONS_MENU_ITEM_DELETE_ALL, 0,
                        R.string.recentCalls_deleteAll);
                item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                // Delete-all is greyed out when the adapter has no rows.
                if (mAdapter != null && mAdapter.getCount() == 0) {
                    item.setEnabled(false);
                }
            }
        } else {
            if (mShowCallLog) {
                menu.add(0, OPTIONS_MENU_ITEM_HIDE_CALL_LOG, 0, R.string.spb_strings_hide_call_log_txt)
                .setIcon(R.drawable.smartsearch_option_hide_calllog);
                MenuItem item = menu.add(0, OPTIONS_MENU_ITEM_DELETE_ALL, 0, R.string.recentCalls_deleteAll);
                item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                SmartSearchActivity activity = mActivity;
                // Here disabling also needs activity.mCallLogEmpty, which saveCallLogEmptyState
                // sets after each query; with a count of 0 but the flag still false, the item
                // stays enabled.
                if (mAdapter != null && mAdapter.getCount() == 0 && null != activity && activity.mCallLogEmpty) {
                    SpbLog.d(TAG, "onPrepareOptionsMenu, activity.mCallLogEmpty=" + activity.mCallLogEmpty);
                    item.setEnabled(false);
                }
            } else {
                menu.add(0, OPTIONS_MENU_ITEM_SHOW_CALL_LOG, 0, R.string.spb_strings_show_call_log_txt)
                .setIcon(R.drawable.smartsearch_option_show_calllog);
            }
            addSpeedDialSettingsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case OPTIONS_MENU_ITEM_DELETE_ALL:
                // The deletion runs on a worker thread, so true is returned before any rows are
                // removed.
                deleteAllCallogSync();
                ret = true;
                break;
            case OPTIONS_MENU_ITEM_HIDE_CALL_LOG:
                // The flag is saved before redisplay; when it is hidden, doDisplay hides both the
                // list and the empty view.
                mShowCallLog = false;
                writePreferences();
                doDisplay();
                ret = true;
                break;
            case OPTIONS_MENU_ITEM_SHOW_CALL_LOG:
                mShowCallLog = true;
                writePreferences();
                doDisplay();
                ret = true;
                break;

            case OPTIONS_MENU_ITEM_SETTINGS:
                // This item is added only when mListManager is non-null, so the call cannot reach
                // a null manager through this menu.
                mListManager.startPrefActivity();
                ret = true;
                break;
        }
        // Unknown ids return false so the caller can handle them.
        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info is not adapter info, the error is logged and no menu is built.
            info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            SpbLog.e(TAG, "bad menuInfoIn", e);
            return;
        }

        // The adapter item is cast to a Cursor and read at that row; column 1 is used as the
        // number and column 5 as the name.
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        String number = cursor.getString(1);
        // Get the name from calllog cursor if there is.
        String name = cursor.getString(5);
        Uri callUri = null;
        boolean isVoicemail = false;
        boolean isSipNumber = false;

        // Special numbers get a display string and no call URI, so add, edit and message are all
        // skipped. A voicemail match gets a URI but is excluded from add, edit and message. A
        // URI-style number gets a sip URI and may be added, but not edited or messaged. Anything
        // else gets a tel URI and every item.
        if (CommonCodeUtil.isSpecialNumber(number)) {
            number = CommonCodeUtil.getSpecialNumberString(mContext, number);
        } else if (number.equals(mVoiceMailNumber)){
            number = mContext.getString(R.string.voicemail);
            callUri = Uri.parse("voicemail:x");
            isVoicemail = true;
        } else if (StringUtil.isUriNumber(number)) {
            callUri = Uri.fromParts("sip", number, null);
            isSipNumber = true;
        } else {
            callUri = Uri.fromParts("tel", number, null);
        }

        // The lookup uses the raw column 1 value, not the display string that may have replaced
        // number above.
        ContactInfoCache.ContactInfo ci = mCache.getContactInfo(cursor.getString(1));

        // Hide the createfromcall menu if there is already an contact exist.
        boolean contactExist = (ci != null && ci.hasContactData);

        // Header (full name)
        menu.setHeaderTitle(contactExist ? ci.name : number);

        //We can not view/edit a skype contact.
        if(null != ci && !"skype:".equals(ci.protocol)) {
            if (contactExist) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ci.personId);
                menu.add(0, CONTEXT_MENU_ID_VIEW_CONTACT, 0, R.string.menu_viewContact)
                        .setIntent(new Intent(Intent.ACTION_VIEW, contactUri));
            }
            if (!contactExist && callUri != null && !isVoicemail) {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                // The name from the call log row prefills the new contact.
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                menu.add(0, CONTEXT_MENU_ID_ADD_TO_CONTACTS, 0, R.string.recentCalls_addToContact)
                        .setIntent(intent);
            }
            if (callUri != null && !isVoicemail && !isSipNumber) {
                menu.add(0, CONTEXT_MENU_ID_EDIT_NUMBER, 0, R.string.recentCalls_editNumberBeforeCall)
                        .setIntent(new Intent(Intent.ACTION_DIAL, callUri));
                menu.add(0, CONTEXT_MENU_ID_SEND_MESSAGE, 0, R.string.menu_sendTextMessage)
                        .setIntent(new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("sms", number, null)));
            }
        }

        // Delete is added for every row, whatever the checks above decided.
        menu.add(0, CONTEXT_MENU_ID_DELETE, 0, R.string.recentCalls_removeFromRecentList);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            SpbLog.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        switch (item.getItemId()) {
        case CONTEXT_MENU_ID_DELETE:
            // Positions the adapter's cursor directly; if the row can't be reached, the method
            // breaks out and falls through to the superclass.
            Cursor cursor = mAdapter.getCursor();
            if (cursor == null || !cursor.moveToPosition(info.position)) {
                break;
            }
            // Row ids come from the cursor extras under "ids"; without extras nothing is deleted,
            // yet true is still returned.
            Bundle extras = cursor.getExtras();
            if (extras != null) {
                int[] ids = extras.getIntArray("ids");
                String uriVoicemail = null;
                String protocol = "tel:";
                // Without a protocol column, column 8 is read as a voicemail URI. With one, the
                // protocol is read instead, uriVoicemail stays null, and deleteByIds runs.
                if (-1 == cursor.getColumnIndex("protocol")) {
                    uriVoicemail = cursor.getString(8);
                } else {
                    protocol = cursor.getString(cursor.getColumnIndex("protocol"));
                }
                if (! TextUtils.isEmpty(uriVoicemail)) {
                    mCallLogContentHelper.deleteVoicemailByUri(Uri.parse(uriVoicemail));
                } else {
                    mCallLogContentHelper.deleteByIds(ids, protocol);
                }

                // Requeries so the list drops the deleted entry; the result arrives through
                // onQueryComplete.
                mCallLogContentHelper.queryAsync();
            }
            return true;

        default:
            break;
        }
        // Items that carry intents reach the superclass here.
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // The call key dials the selected row only when the phone is idle; otherwise the
            // superclass handles it.
            case KeyEvent.KEYCODE_CALL:
                if (CommonCodeUtil.phoneIsIdle(mActivity)) {
                    // With nothing selected, the position is negative; callEntry clamps it to 0,
                    // so the first row is dialed.
                    ret = callEntry(mListView.getSelectedItemPosition());
                } else {
                    ret = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                ret = super.onKeyUp(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result of callEntry is ignored for clicks.
        callEntry(position);
    }

    @Override
    public void refresh(String keyWord) {
        // The keyword goes only to the superclass; the call log query itself takes no keyword.
        super.refresh(keyWord);
        if (mCallLogContentHelper != null) {
            mCallLogContentHelper.queryAsync();
        }
    }

    /**
     * Records on the activity whether the log is empty, for onPrepareOptionsMenu; a null adapter
     * counts as empty.
     */
    private void saveCallLogEmptyState() {
        SmartSearchActivity activity = mActivity;
        if (null != mActivity) {
            if (null != mAdapter) {
                mActivity.mCallLogEmpty = (mAdapter.getCount() <= 0);
            } else {
                mActivity.mCallLogEmpty=true;
            }
            SpbLog.d(TAG, "set mActivity.mCallLogEmpty=" + mActivity.mCallLogEmpty);
        }
    }

    /**
     * This method is invoked when the query completed from the helper class.
     * it must guarantee the fragment is still there.
     * @param cursor here is the cursor.
     */
    @Override
    public void onQueryComplete(final Cursor cursor) {
        // View work is posted to the UI thread. If the activity is gone or finishing, the cursor
        // is closed here because no adapter will take it.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The adapter and click listener are attached only while this list is the
                    // active one.
                    if (mListActive) {
                        mListView.setAdapter(mAdapter);
                        mListView.setOnItemClickListener(CallLogList.this);
                    }

                    mAdapter.setLoading(false);
                    try {
                        // An IllegalArgumentException is logged and ignored, and the steps after
                        // it still run.
                        mAdapter.changeCursor(cursor);
                    } catch (IllegalArgumentException e) {
                        SpbLog.e(TAG, "Error in changing cursor: " + e);
                        // Keep it quiet.
                    }

                    if (mActivity != null) {
                        // List state is restored before visibility is decided.
                        mActivity.restoreListState();
                    }

                    // Visibility is set before the empty state is saved; both depend on the
                    // adapter count after the cursor change.
                    doDisplay();
                    saveCallLogEmptyState();
                }

            });
        } else if (cursor != null){
            cursor.close();
        }
    }

    private void doDisplay() {
        // Does nothing without an empty view or while the list is inactive. When shown, it
        // displays the list if there are rows and the empty view if there are none; when hidden,
        // it hides both.
        if (mEmptyView != null && mListActive) {
            if (mShowCallLog) {
                if (mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }
            } else {
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the entry was handled, either by starting a call or by being a number that
     * gets no call back.
     */
    private boolean callEntry(int position) {
        boolean ret = false;

        if (mActivity != null) {
            // A negative position, such as no selection, is treated as the first row.
            if (position < 0) {
                position = 0;
            }
            Cursor cursor = mAdapter.getCursor();

            if (cursor == null || !cursor.moveToPosition(position)) {
                return ret;
            }

            String number = cursor.getString(1);
            String protocol = "tel:";
            // Rows without a protocol column default to "tel:".
            if (-1 != cursor.getColumnIndex("protocol")) {
                protocol = cursor.getString(cursor.getColumnIndex("protocol"));
            }

            // Numbers that can't be called back count as handled without starting anything.
            if(CommonCodeUtil.isNotCallBackNumber(number))
            {
               ret = true;
            }
            else
            {
                Intent intent = null;
                // Only the "skype:" protocol takes the VoIP intent; every other protocol uses the
                // normal call intent.
                if (!"skype:".equals(protocol)) {
                    intent = CommonCodeUtil.getCallIntent(number);
                }
                else
                {
                    intent= CommonCodeUtil.getCallVoipIntent(number, protocol);
                }

                // If no intent is built, false is returned.
                if (intent != null) {
                    mActivity.startActivity(intent);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Clears the new flag of missed call and voicemail entries
     * in a background thread.
     */
    private void resetNewCallsFlag() {
        // While a previous reset thread is still running, mThread is non-null and this call does
        // nothing; the thread clears the field itself when it finishes.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Builds "( type = missed OR type = voicemail ) AND new = 1" from the CallLog
                    // constants, so only unseen missed and voicemail rows are changed.
                    StringBuilder where = new StringBuilder("( ");
                    where.append(CallLog.Calls.TYPE);
                    where.append("=");
                    where.append(CallLog.Calls.MISSED_TYPE);
                    where.append(" OR ");
                    where.append(CallLog.Calls.TYPE);
                    where.append("=");
                    where.append(CallLog.Calls.VOICEMAIL_TYPE);
                    where.append(" ) ");
                    where.append(" AND ");
                    where.append(CallLog.Calls.NEW);
                    where.append("=1");
                    ContentValues values = new ContentValues(1);
                    values.put(CallLog.Calls.NEW, "0");
                    try {
                        if (mCallLogContentHelper != null) {
                            // The update is passed the "tel:" protocol; a disk IO failure is
                            // logged and the flags stay set.
                            mCallLogContentHelper.update(values, where.toString(), null,
                                    "tel:");
                        }
                    } catch (SQLiteDiskIOException e) {
                        // Disk IO fault occurs when we try to clear the flag, just ignore it.
                        SpbLog.e(TAG, "Failed to clear new calls flag: " + e);
                    }
                    // Clearing the field lets the next unlocked resume start another reset.
                    mThread = null;
                }

            });
            mThread.start();
        }
    }

    private void readPreferences() {
        // Defaults to showing the log when no value has been saved; writePreferences uses the same
        // key.
        mShowCallLog = mListManager.getBoolSetting("show_call_log", true);
    }

    private void writePreferences() {
        mListManager.writeBoolPref("show_call_log", mShowCallLog);
    }

    @Override
    public void onSettingChanged() {
        SpbLog.d(TAG, "setting changed, CallogList handles it");
        // Rereads the flag, then applies it at once, unlike onResume.
        readPreferences();
        doDisplay();
    }

    /**
    * @return Arraylist of uriVoicemail that need to be deleted,
    * or null if there is none.
    */
    private ArrayList<Uri> getAllVoicemail()
    {
        // Walks the whole adapter cursor, skipping rows that have a protocol column and collecting
        // a parsed URI from column 8 when it is non-empty.
        ArrayList<Uri> retArrayList = new ArrayList<Uri>();
        String uriVoicemail = null;

        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            // A null, closed or empty cursor adds nothing, so the method returns null.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    if (-1 == cursor.getColumnIndex("protocol")) {
                        uriVoicemail = cursor.getString(8);

                        if (!TextUtils.isEmpty(uriVoicemail)) {
                            retArrayList.add(Uri.parse(uriVoicemail));
                        }
                    }
                } while(cursor.moveToNext());
            }
        }

        // An empty result becomes null, which makes the caller skip its voicemail loop.
        if (retArrayList.isEmpty()) {
            retArrayList = null;
        }
        return retArrayList;
    }

    public void deleteAllCallogSync() {
        SpbLog.d(TAG, "CallLogContentHelper deleteAllVoicemail");

        // The URIs are gathered on the calling thread, from the adapter's current cursor, before
        // the worker starts.
        final ArrayList<Uri> currVoicemaiList = getAllVoicemail();
        new Thread(new Runnable() {
            public void run() {
                // Delete the call log, then the voicemails,
                // then everything through the helper and finally requery.
                try {
                    if (mContext != null) {
                        // All call log rows are deleted through the resolver first, then each
                        // collected voicemail URI through the helper.
                        mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
                    }

                    if (currVoicemaiList != null && mCallLogContentHelper != null) {
                        for (Uri voicemailUriIndex : currVoicemaiList) {
                            SpbLog.d(TAG, "CallLogContentHelper deleteAllVoicemail:" + voicemailUriIndex);
                            mCallLogContentHelper.deleteVoicemailByUri(voicemailUriIndex);
                        }
                    }

                } catch (Exception e){
                    SpbLog.e(TAG, "failed to delete all call log " + e);
                    if (currVoicemaiList != null) {
                        currVoicemaiList.clear();
                    }
                }
                try {
                    if (mCallLogContentHelper!= null ) {
                        mCallLogContentHelper.deleteAll();
                    }

                } catch (SQLiteDiskIOException e) {
                    // Disk IO fault occurs when we try to delete, if so just ignore it
                    SpbLog.e(TAG, "Failed to delete call log: " + e);
                }
                if (mCallLogContentHelper!= null ) {
                    // A requery is always issued at the end, even if either deletion step failed.
                    mCallLogContentHelper.queryAsync();
                }
            }
        }).start();
    }

}
