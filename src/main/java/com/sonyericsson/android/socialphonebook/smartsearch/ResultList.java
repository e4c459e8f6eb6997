/*
 * Shows smart-search results in the ListView it shares with the call-log list, plus two footer
 * rows that send a message or add a contact using the dialpad text. refresh runs the search engine
 * when the manager reports smart search enabled; otherwise it completes at once with a null
 * cursor. onQueryComplete moves to the UI thread, attaches the adapter, footers and click listener
 * once per active period, then swaps in the new cursor. pause and resume reset the displayed flag
 * so the next result re-attaches everything. The context menu reads the pressed row's number and
 * builds view/add contact, edit-before-call and SMS items from it.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.SmartSearchActivity;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

/**
 * This class is used to display the search result list view.
 * It can be displayed the phone numbers information or address which
 * mached the search condition. And different highlight style used to show the
 * different matched item.
 *
 */
public class ResultList extends SmartSearchList implements AdapterView.OnItemClickListener,
CallLogContentHelper.OnQueryCompleteListener {

    /**
    * Menu item ID for send message from call log of context menu.
    */
    public static final int RESULT_ITEM_MENU_ID_SEND_MSG = 1;

    /**
    * Menu item ID for edit number before call from call log of context menu.
    */
    public static final int RESULT_ITEM_MENU_ID_EDIT_BEFORE_CALL = 2;

    /**
    * Menu item ID for add contact from call log of context menu.
    */
    public static final int RESULT_ITEM_MENU_ID_ADD_TO_CONTACT = 3;

    /**
    * Menu item ID for view contact from call log of context menu.
    */
    public static final int RESULT_ITEM_MENU_ID_VIEW_CONTACT = 4;

    /**
     * Set once doDisplayResult adds the footers; clear checks it before removing them from the
     * list view.
     */
    private boolean mListViewHasFooterItem = false;
    /**
     * True once the adapter, footers and listener are attached for the current active period;
     * pause and resume clear it so the next doDisplayResult attaches them again.
     */
    private boolean mListDisplayed = false;

    private SearchContactsAdapter mSearchAdapter;
    private SmartSearchEngine mSmartSearch;
    private static final String TAG = "SmartSearchResultList";
    /**
     * View ids given to the two footer rows in the constructor; onItemClick compares a clicked
     * view's id against them to tell footer rows from result rows.
     */
    private static final int FOOTER_SEND_MSG_VIEW_ID = 1;
    private static final int FOOTER_ADD_TO_CONTACT_VIEW_ID = 2;
    private View mSendMsgItemView;
    private View mAddToContactItemView;

 /**
    * The constructor of ResultList instance.
    * @param activity The related instance of {@link SmartSearchActivity} object.
    * @param list The related list view.
    * @param rlm The related list manager used for send the refreshed callback
    * @see ResultListManager
    * @see SmartSearchActivity
    */
    ResultList(SmartSearchActivity activity, ListView list, ResultListManager rlm) {
        // The engine is built only when configuration turns smart search on; refresh reaches it
        // only when the manager reports smart search enabled, which the manager's loadSettings
        // sets only while it is on by configuration.
        super(activity, list, rlm);
        if (isSmartSearchOn()) {
            mSmartSearch = new SmartSearchEngine(mActivity, this);
        }
        mSearchAdapter = new SearchContactsAdapter(mActivity, this);
        LayoutInflater inflater =
                (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both footer rows are inflated once here and reused each time doDisplayResult adds them
        // back.
        mSendMsgItemView = constructActionView(inflater, R.drawable.sym_action_sms,
                R.string.menu_sendTextMessage);
        mSendMsgItemView.setId(FOOTER_SEND_MSG_VIEW_ID);

        mAddToContactItemView = constructActionView(inflater, R.drawable.smartsearch_add_icon,
                R.string.recentCalls_addToContact);
        mAddToContactItemView.setId(FOOTER_ADD_TO_CONTACT_VIEW_ID);
    }

    @Override
    public void clear() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise; changeCursor(null) closes the previous cursor and leaves the list without
        // rows.
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    doDisplayResult();
                    mSearchAdapter.changeCursor(null);
                }
            });
        }
        // Footers removed here come back through doDisplayResult only when the list is not marked
        // displayed and reports no footers.
        if (mListViewHasFooterItem && null != mListView) {
            mListView.removeFooterView(mSendMsgItemView);
            mListView.removeFooterView(mAddToContactItemView);
        }
    }

    @Override
    public void onResume() {
        // Forwarded only while the engine exists and configuration still has smart search on.
        if (null != mSmartSearch && isSmartSearchOn()) {
            mSmartSearch.onResume();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // The call-log list uses the same ListView, so after a switch the adapter and listener
        // must be attached again; clearing the flag makes the next doDisplayResult do that.
        mListDisplayed = false;
    }

    @Override
    public void resume() {
        super.resume();
        mListDisplayed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is released before the engine and adapter are torn down; once mSearchAdapter
        // is null, a pending onQueryComplete runnable returns without touching it.
        mSearchAdapter.changeCursor(null);
        if (null != mSmartSearch) {
            mSmartSearch.destroy();
            mSmartSearch = null;
        }
        mSearchAdapter.destroy();
        mSearchAdapter = null;
    }

    /**
    * Callback when the search in the search database is finished
    * @param cursor The related search result cursor
    * @see SearchResultCursor
    */
    public void onQueryComplete(final Cursor cursor) {
        // With the activity gone the cursor is never handed to the adapter, so it is closed here
        // instead.
        if (null == mActivity || mActivity.isFinishing()) {
            if (null != cursor) {
                cursor.close();
            }
            return;
        }
        // The runnable rechecks the adapter because onDestroy may null it before the runnable
        // runs; changeCursor closes the cursor it replaces, and restoreListState runs only after
        // the new rows are in place.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null == mActivity || null == mSearchAdapter) {
                    return;
                }
                doDisplayResult();
                mSearchAdapter.changeCursor(cursor);
                mActivity.restoreListState();
            }
        });
    }
    /**
     * Display the number information base on the input search condition.
     *
     * @param keyword {@inheritDoc}
     */
    public void refresh(String keyword) {
        // With smart search disabled, completing with a null cursor still attaches the list and
        // its footers but shows no result rows.
        super.refresh(keyword);
        if (isSmartSearchEnabled()) {
            mSmartSearch.search(keyword);
        } else {
            onQueryComplete(null);
        }
    }

    /**
     * Attaches the shared ListView to this list at most once per active period, and only while the
     * inherited mListActive flag is set: footers are added only if the view has none, the call-log
     * empty view is hidden, and the adapter and click listener are set.
     */
    private void doDisplayResult() {
        if (mListActive && !mListDisplayed) {
            int footerViewCount = mListView.getFooterViewsCount();
            if (0 >= footerViewCount) {
                mListView.addFooterView(mSendMsgItemView, null, true);
                mListView.addFooterView(mAddToContactItemView, null, true);
                mListViewHasFooterItem = true;
            }
            View emptyView = mActivity.findViewById(R.id.call_log_empty);
            if (null != emptyView) {
                emptyView.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mSearchAdapter);
            mListView.setOnItemClickListener(this);
            mListDisplayed = true;
        }
    }

    @Override
    public void onSettingChanged() {
        // There is nothing need to do when setting changed.
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so each prepare rebuilds the menu from the layout instead of adding the
        // items again.
        menu.clear();
        mActivity.getMenuInflater().inflate(R.menu.smart_search, menu);
        addSpeedDialSettingsMenu(menu);
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing to add here
        return true;
    }

    /**
     * Both actions use the current dialpad text, the same as the matching footer rows.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_contact:
                SpbLog.d(TAG, "onOptionsItemSelected menu_add_to_contact");
                CommonCodeUtil.launchAddToContacts(mActivity, mActivity.getDialpadEditText());
                break;
            case R.id.menu_send_sms:
                SpbLog.d(TAG, "onOptionsItemSelected menu_send_sms");
                CommonCodeUtil.launchSendMessage(mActivity, mActivity.getDialpadEditText());
                break;
            default:
                return false;
        }
        return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Menu info that is not adapter info carries no position, so no menu is built.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            SpbLog.d(TAG, "bad menu");
            return;
        }
        // Rejects footer rows: with 5 result rows and 2 footers, getCount is 7, so positions 5 and
        // 6 are above 7 - 2 - 1 = 4 and return.
        if (!mListActive || info.position > mListView.getCount() - mListView.getFooterViewsCount() - 1) {
            SpbLog.d(TAG, "bad index");
            return;
        }

        Cursor c = (Cursor) mSearchAdapter.getItem(info.position);
        if (c == null) {
            return;
        }

        String voiceMailNumber = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE))
                .getVoiceMailNumber();
        String number = null;
        String name = null;
        int contactId = -1;
        // Column 11 holds the result type of the row.
        int resultType = c.getInt(11);

        // Types 0 and 1 carry number, name and contact id in columns 3, 4 and 5; type 2 carries
        // only a number in column 1, leaving name null and contactId at -1; any other type builds
        // no menu.
        if (resultType == 0) {
            number = c.getString(3);
            name = c.getString(4);
            contactId = c.getInt(5);
        } else if (resultType == 1) {
            number = c.getString(3);
            name = c.getString(4);
            contactId = c.getInt(5);
        } else if (resultType == 2) {
            number = c.getString(1);
        } else {
            return;
        }

        if (number.length() <= 0) {
            SpbLog.d(TAG, "number empty");
            return;
        }

        Uri numberUri = null;
        boolean isVoicemail = false;
        boolean isCommonNumber = false;

        // The order of checks matters: special numbers keep a null URI and get only a header; the
        // voicemail number is replaced by its label and given a voicemail URI; SIP-style numbers
        // get a sip URI; only the remaining numbers get a tel URI and count as common.
        if (CommonCodeUtil.isSpecialNumber(number)) {
            number = CommonCodeUtil.getSpecialNumberString(mActivity, number);
        } else if (number.equals(voiceMailNumber)) {
            number = mActivity.getString(R.string.voicemail);
            numberUri = Uri.parse("voicemail:x");
            isVoicemail = true;
        } else if (StringUtil.isUriNumber(number)) {
            numberUri = Uri.fromParts("sip", number, null);
        } else {
            numberUri = Uri.fromParts("tel", number, null);
            isCommonNumber = true;
        }
        if (isCommonNumber) {
            // A row with a contact id offers View contact; otherwise, as for every type 2 row
            // where contactId stays -1, an insert-or-edit intent is prefilled with the number and
            // name.
            if (contactId >= 0) {
                menu.add(0, RESULT_ITEM_MENU_ID_VIEW_CONTACT, 0, R.string.menu_viewContact).setIntent(
                        new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, contactId)));
            } else {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                menu.add(0, RESULT_ITEM_MENU_ID_ADD_TO_CONTACT, 0, R.string.recentCalls_addToContact)
                        .setIntent(intent);

            }

        }
        if (isCommonNumber) {
            // Edit before call opens the dialer with the tel URI, so SIP, voicemail and special
            // numbers never get this item.
            menu.add(0, RESULT_ITEM_MENU_ID_EDIT_BEFORE_CALL, 0, R.string.recentCalls_editNumberBeforeCall).setIntent(
                    new Intent(Intent.ACTION_DIAL, numberUri));
        }

        // Any row with a URI gets an SMS item; for voicemail, number now holds the label, so the
        // real voicemail number is used as the SMS address.
        if (numberUri != null) {
            String phoneNum = number;
            if (isVoicemail) {
                phoneNum = voiceMailNumber;
            }
            menu.add(0, RESULT_ITEM_MENU_ID_SEND_MSG, 0, R.string.menu_sendTextMessage).setIntent(
                    new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNum, null)));
        }

        // Falls back to the number, which for voicemail or special numbers is already the display
        // string set above.
        if (name != null && name.length() > 0) {
            menu.setHeaderTitle(name);
        } else {
            menu.setHeaderTitle(number);
        }
    }

    /**
     * Get the smart search engine instance.
     * DO NOT use for production code.
     * @return {@link SmartSearchEngine} object.
     */
    public SmartSearchEngine getSmartSearchEngineForTest() {
        // Creates the engine on demand, even when configuration has smart search off.
        if (null == mSmartSearch) {
            mSmartSearch = new SmartSearchEngine(mActivity, this);
        }
        return mSmartSearch;
    }

    /**
     * Inflated without a parent because addFooterView attaches the view to the list later.
     */
    private View constructActionView(LayoutInflater inflater, int imageId, int textId) {
        View actionView = inflater.inflate(R.layout.search_list_action_item, null, false);
        ImageView iconImage = (ImageView) actionView.findViewById(R.id.icon);
        TextView actionText = (TextView) actionView.findViewById(android.R.id.text1);
        iconImage.setImageResource(imageId);
        actionText.setText(textId);
        return actionView;
    }

    private boolean isSmartSearchEnabled() {
        // Mirrors the manager's last loaded settings: the configuration switch, or a user
        // preference where the manager allows one; false when there is no manager.
        boolean isEnabled = (null != mListManager && mListManager.isSmartSearchEnabled()) ? true : false;
        SpbLog.d(TAG, "smart search enabled ===" + isEnabled);
        return isEnabled;
    }

    private boolean isSmartSearchOn() {
        // Configuration-only switch, independent of the user preference that isSmartSearchEnabled
        // reflects.
        return null != mListManager && mListManager.isSmartSearchOnByConfig();
    }

    private void handleFooterItemClick(View view) {
        SpbLog.d(TAG, "handleFooterItemClick");
        // Both footer actions use the current dialpad text, not data from the cursor.
        switch (view.getId()) {
            case FOOTER_SEND_MSG_VIEW_ID:
                CommonCodeUtil.launchSendMessage(mActivity, mActivity.getDialpadEditText());
                break;
            case FOOTER_ADD_TO_CONTACT_VIEW_ID:
                CommonCodeUtil.launchAddToContacts(mActivity, mActivity.getDialpadEditText());
                break;
            default:
                SpbLog.d(TAG, "handleFooterItemClick wrong item");
                break;
        }
    }

    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        SpbLog.d(TAG, "onItemClick");
        // Footer rows carry the ids set in the constructor; every other row goes to the adapter,
        // which checks for its own row id.
        if (null != view) {
            switch (view.getId()) {
                case FOOTER_SEND_MSG_VIEW_ID:
                case FOOTER_ADD_TO_CONTACT_VIEW_ID:
                    handleFooterItemClick(view);
                    break;
                default:
                    if (null != mSearchAdapter) {
                        mSearchAdapter.handleItemClick(view);
                    }
                    break;
            }
        }
    }
}
