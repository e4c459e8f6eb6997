/*
 * Shows the call log as a list whose rows come from a cursor that CallLogContentHelper queries
 * asynchronously and hands to RecentCallsAdapter.onQueryComplete, which swaps it in on the UI
 * thread. As each row binds, its number is looked up in a shared cache. Numbers not yet seen are
 * queued for a low-priority CallerIdThread, which queries contacts, writes any changed cached
 * name, type and label back to the log, and asks the UI handler to redraw once the queue is empty.
 * The thread is posted 500 ms after the first list draw that follows onResume, and it is stopped
 * in onPause and onDestroy. Menus, key presses and taps turn a row's number into call, dial,
 * message, contact or delete actions.
 */
package com.sonyericsson.android.socialphonebook.callslist;

import android.app.ListActivity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.calllog.CallLogDetailActivity;
import com.sonyericsson.android.socialphonebook.legacy.TelephonyStub;
import com.sonyericsson.android.socialphonebook.util.CallIcon;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.provider.VoIPCallLog;
import com.sonyericsson.providers.cnap.CnapRecords;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Rows are read by fixed cursor column: 0 row id, 1 number, 2 date, 3 duration, 4 call type, 5
 * cached name, 6 number type, 7 number label. Column 8 holds the protocol when the cursor has a
 * protocol column, and a voicemail uri followed by a read flag in column 9 when it has none.
 */
public class RecentCallsListActivity extends ListActivity implements
        View.OnCreateContextMenuListener {
    /**
     * Bundle key for the list's first visible position, saved in onSaveInstanceState, read in
     * onCreate and applied once in onQueryComplete.
     */
    private static final String FIRST_VISIBLE_ITEM_KEY = "firstVisibleItem";
    private static final String TAG = "RecentCallsList";

    /**
     * Item ids handled by id in the option and context handlers; context items that carry an
     * intent use id 0 and are started directly in onContextItemSelected.
     */
    private static final int MENU_ITEM_DELETE_ALL = 2;
    private static final int MENU_ITEM_DELETE = 1;
    private static final int MENU_ITEM_VIEW_CONTACTS = 3;

    /**
     * One pending lookup: the number, the name, type and label the call-log row already caches,
     * and the row's protocol. updateCallLog compares the cached values against the lookup result
     * and uses the protocol to pick the log to write.
     */
    static final class CallerInfoQuery {
        String number;
        String name;
        int numberType;
        String numberLabel;
        String protocol;
    }

    /**
     * Result of one contact lookup, cached by number in the adapter's mContactInfo. hasContactData
     * is true only when a contact row matched; formattedNumber starts null and bindView fills it
     * from number on first use.
     */
    static final class ContactInfo {
        public long personId;
        public String name;
        public String number;
        public int type;
        public String label;
        public boolean hasContactData;
        public String formattedNumber;
        public Bitmap callViewIcon;
        /**
         * Defaults to "tel:"; queryContactInfo sets it from the request's protocol before
         * querying.
         */
        public String protocol = "tel:";

        /**
         * Shared sentinel that bindView puts in the cache while a lookup is pending. Callers
         * compare against it by reference. queryContactInfo replaces it with a new object instead
         * of filling it, so its fields keep their defaults.
         */
        public static ContactInfo EMPTY = new ContactInfo();
    }

    /**
     * The projection to use when looking up a phone number in the contacts
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "_id", //0
        "display_name", //1
        "type", //2
        "label", //3
        "number" //4
    };

    /**
     * Positions within PHONES_PROJECTION; they must follow its order, because queryContactInfo
     * reads the phone-lookup cursor by these indices.
     */
    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    private static final int QUERY_TOKEN = 53;
    private static final int UPDATE_TOKEN = 54;
    /**
     * Read once in onCreate and may be null, in which case the equals comparisons against it are
     * simply false.
     */
    String mVoiceMailNumber;
    private RecentCallsAdapter mAdapter;
    private CallLogContentHelper mCallLogContentHelper;
    /**
     * Position to restore on the first query result; set to -1 once it has been applied, so later
     * requeries leave the user's scroll alone.
     */
    private int mFirstVisibleItem = 0;
    /**
     * True except between the end of onResume and the start of onPause; CallerIdThread's loop runs
     * only while it is false.
     */
    private boolean mActivityIsBackground = true;
    /**
     * Reused buffer for formatPhoneNumber, cleared before each use, so formatting a row does not
     * allocate a new builder; calls that share it must not overlap.
     */
    private static final SpannableStringBuilder sEditable = new SpannableStringBuilder();
    private static final int FORMATTING_TYPE_INVALID = -1;
    /**
     * Locale format type, resolved lazily on the first format call; onCreate resets it to invalid,
     * so each new activity re-reads the default locale.
     */
    private static int sFormattingType = FORMATTING_TYPE_INVALID;
    /**
     * Call-button bitmaps decoded once in onCreate. The first is for ordinary rows. The second is
     * the fallback for the special-cased protocol, and queryContactInfo overwrites it with the
     * last per-number icon it fetched.
     */
    private Bitmap mCallViewIconDefault;
    private Bitmap mCallViewSkypeIcon;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        this.mCallViewIconDefault = BitmapFactory.decodeResource(getResources(),
                R.drawable.spb_dialer_call_normal_icn);
        this.mCallViewSkypeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.spb_dialer_call_empty_icn);

        setContentView(R.layout.recent_calls);

        setDefaultKeyMode(DEFAULT_KEYS_DIALER);
        // The adapter starts with no cursor; rows appear only after the helper, built below with
        // the adapter as its listener, delivers one through onQueryComplete.
        mAdapter = new RecentCallsAdapter();
        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(mAdapter);

        mVoiceMailNumber = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE))
                .getVoiceMailNumber();

        mCallLogContentHelper = new CallLogContentHelper(getContentResolver(),
                mAdapter);

        // Forces formatPhoneNumber to ask the locale again on its next call.
        setFormattingType(FORMATTING_TYPE_INVALID);

        // Only a recreated activity carries the key; otherwise mFirstVisibleItem stays 0 and the
        // first result scrolls to the top.
        if (state != null && state.containsKey(FIRST_VISIBLE_ITEM_KEY)) {
            mFirstVisibleItem = state.getInt(FIRST_VISIBLE_ITEM_KEY);
        }
    }

    @Override
    protected void onResume() {
        if (mAdapter != null) {
            // Dropping every cached lookup makes each row re-queue its number on its next bind, so
            // contact changes made while the activity was away are picked up.
            mAdapter.clearCache();
        }
        // Each resume fetches a fresh cursor; until it arrives the adapter keeps its old one.
        mCallLogContentHelper.queryAsync();

        // Clears the new flag of missed calls in the background, before the user scrolls the list.
        resetNewCallsFlag();
        super.onResume();

        if (mAdapter != null) {
            mAdapter.mPreDrawListener = null; // Let it restart the thread after next draw
        }
        clearMissedCallNotifications();

        // Cleared last. The lookup thread is posted only after the next draw, and its loop checks
        // this flag.
        mActivityIsBackground = false;
    }

    @Override
    protected void onPause() {
        // Set before stopping, so a lookup thread that misses the interrupt still leaves its loop
        // on its next check, about a second later at most, given its 1000 ms wait.
        mActivityIsBackground = true;
        super.onPause();

        mAdapter.stopRequestProcessing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup thread is stopped again here, in case it was started after the last onPause.
        mAdapter.stopRequestProcessing();

        // The adapter's current cursor is closed here, because no later changeCursor will replace
        // it.
        Cursor cursor = mAdapter.getCursor();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }

        if (mCallLogContentHelper != null) {
            // Released and nulled; the background paths that use the helper check it for null
            // first.
            mCallLogContentHelper.release();
            mCallLogContentHelper = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate and applied when the first query result arrives.
        outState.putInt(FIRST_VISIBLE_ITEM_KEY, getListView().getFirstVisiblePosition());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When we get the window focus, we can remove the notification if any
        // missed calls.
        if (hasFocus) {
            clearMissedCallNotifications();
        }
    }

    /**
     * Returns "" for null or empty input and URI-style numbers such as SIP addresses unchanged.
     * Other numbers are formatted in place in sEditable using the locale's format type.
     */
    private String formatPhoneNumber(String number) {
        String formattedNumber;
        if (TextUtils.isEmpty(number)) {
            formattedNumber = "";
        } else if (PhoneNumberUtils.isUriNumber(number)) {
            formattedNumber = number;
        } else {
            // Resolved on first use after onCreate reset it, so locale lookup happens once per
            // activity instance.
            if (sFormattingType == FORMATTING_TYPE_INVALID) {
                setFormattingType(PhoneNumberUtils.getFormatTypeForLocale(
                                Locale.getDefault()));
            }
            // Cleared first so that text from the previous call is not prefixed to this number.
            sEditable.clear();
            sEditable.append(number);
            PhoneNumberUtils.formatNumber(sEditable, sFormattingType);
            formattedNumber = sEditable.toString();
        }
        return formattedNumber;
    }

    private static void setFormattingType(int aType) {
        sFormattingType = aType;
    }

    private Thread mThread = null;
    /**
     * Does the database write on a background thread so that it stays off the UI thread. If a
     * previous run has not finished (mThread non-null), this call does nothing.
     */
    private void resetNewCallsFlag() {
        // Mark all "new" missed calls as not new anymore
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Builds a selection of the form type=<missed type> AND new=1, so only missed
                    // calls not yet seen are changed.
                    StringBuilder where = new StringBuilder(Calls.TYPE);
                    where.append("=");
                    where.append(Calls.MISSED_TYPE);
                    where.append(" AND ");
                    where.append(Calls.NEW);
                    where.append("=1");
                    ContentValues values = new ContentValues(1);
                    values.put(Calls.NEW, "0");

                    try {
                        if (mCallLogContentHelper != null) {
                            mCallLogContentHelper.update(values,
                                    where.toString(), null, "tel:");
                        }
                    } catch (SQLiteDiskIOException e) {
                        SpbLog.e(TAG, "Failed to clear new calls flag: " + e);
                    }
                    // Cleared at the end of the run so that the next onResume can start another
                    // one.
                    mThread = null;
                }
            });
            mThread.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the delete-all item is added; returning true shows the menu.
        menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.recentCalls_deleteAll).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    /**
     * Hook called by Android when the user long clicks on an item in the recent calls list.
     * Creates the context menu and adds some items to it.
     *
     * @param menu The context menu that we are building
     * @param view The view that the user long clicked on
     * @param menuInfoIn Extra information about what item was long clicked on
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenuInfo menuInfoIn) {
        // A menu info that is not adapter info means the long click was not on a list row, so no
        // menu is built.
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
             menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return;
        }

        // Get the info on which item was selected
        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
        // Are we trying to call this entry back
        String number = cursor.getString(1);
        // what is the name of the peron we are trying to call (may be null)
        String name = cursor.getString(5);
        // Some generic variables

        Uri callEntryUri = null;
        // These flags remove the edit-before-call and SMS items for voicemail and SIP entries, and
        // the add-contact item for voicemail.
        boolean isVoicemail = false;
        boolean isSipNumber = false;

        // If the number is empty, it might be that the number was intentionally hidden (e.g., by
        // the *82 code) or the user selected the "hide my caller-id" setting, or it could be a
        // call from a payphone. Set their name to the appropriate string.
        if (number.equals("-1")) {
            // The three marker values get display strings and leave callEntryUri null, so no call,
            // dial, SMS or add-contact item is offered for them.
            number = getString(R.string.unknown);
        } else if (number.equals("-2")) {
            number = getString(R.string.private_num);
        } else if (number.equals("-3")) {
            number = getString(R.string.payphone);
        } else if (number.equals(mVoiceMailNumber)) {
            number = getString(R.string.voicemail);
            callEntryUri = Uri.parse("voicemail:x");
            isVoicemail = true;
        } else if (PhoneNumberUtils.isUriNumber(number)) {
            // SIP addresses get a sip: URI, so they keep the call, view-contact and add-contact
            // items but not dial-edit or SMS.
            callEntryUri = Uri.fromParts("sip", number, null);
            isSipNumber = true;
        } else {
            // Otherwise it is not an empty number so do stuff that is only valid for real numbers
            callEntryUri = Uri.fromParts("tel", number, null);
        }

        // Looked up by the raw column value, not by the display string the cases above may have
        // put in number. A null result, when the cache was cleared after the row was bound, leaves
        // a menu with only the delete item.
        ContactInfo info = mAdapter.getContactInfo(cursor.getString(1));
        boolean isInfoPresent = (info != null && info.hasContactData);

        // Set the title of the context menu
        if (isInfoPresent) {
            menu.setHeaderTitle(info.name);
        } else {
            menu.setHeaderTitle(number);
        }

        if (info != null) {
            // Entries with other protocols get the phone-style items. The special-cased protocol
            // gets a single call item built from the cached contact's protocol and number.
            if (!"skype:".equals(info.protocol)) {

                // Generic "call" action.
                if (callEntryUri != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, callEntryUri);
                    // The label embeds the display string, so a voicemail entry reads with the
                    // voicemail label rather than its raw number.
                    menu.add(0, 0, 0,
                            getResources().getString(R.string.recentCalls_callNumber, number))
                            .setIntent(intent);
                }

                // If there is a contact, offer to view it.
                if (isInfoPresent) {
                    menu.add(0, 0, 0, R.string.menu_viewContact).setIntent(
                            new Intent(Intent.ACTION_VIEW,
                            ContentUris.withAppendedId(Contacts.CONTENT_URI, info.personId)));
                }

                // If there was a number, add options for editing it before calling
                // and for sending an sms.
                if (callEntryUri != null && !isVoicemail && !isSipNumber) {
                    menu.add(0, 0, 0, R.string.recentCalls_editNumberBeforeCall).setIntent(
                            new Intent(Intent.ACTION_DIAL, callEntryUri));

                    menu.add(0, 0, 0, R.string.menu_sendTextMessage).setIntent(
                            new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("sms", number, null)));
                }

                // Offered only when no contact matched and the entry is callable and not
                // voicemail.
                if (!isInfoPresent && callEntryUri != null && !isVoicemail) {
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    menu.add(0, 0, 0, R.string.recentCalls_addToContact).setIntent(intent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(info.protocol + info.number));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Added only when some activity resolves the intent, so the item is not offered
                // when nothing could handle it.
                if (getPackageManager().resolveActivity(intent, 64) != null) {
                    menu.add(0, 0, 0,
                            getResources().getString(R.string.recentCalls_callNumber, number))
                            .setIntent(intent);
                }
            }
        }

        // Always added; it carries no intent and is handled by id in onContextItemSelected.
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.recentCalls_removeFromRecentList);
    }

    /**
     * Handle the user selecting an item in the options items menu.
     *
     * @param item The item selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE_ALL: {
                try {
                    // A null selection deletes every row of the platform call log; a failure is
                    // only logged, so the helper's deletion and the requery still run.
                    getContentResolver().delete(Calls.CONTENT_URI, null, null);
                } catch (Exception e) {
                    Log.w(TAG, "failed to delete all call log " + e);
                }

                try {
                    mCallLogContentHelper.deleteAll();
                } catch (SQLiteDiskIOException e) {
                    SpbLog.e(TAG, "Failed to delete call log: " + e);
                }
                // Requeries so that the emptied list is shown.
                mCallLogContentHelper.queryAsync();

                return true;
            }

            case MENU_ITEM_VIEW_CONTACTS: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Contacts.CONTENT_URI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The activity starts the items' intents itself, as the menu's own context may not.
        if (item.getIntent() != null) {
            // Items built with an intent in onCreateContextMenu end here, before the menu info is
            // examined.
            startActivity(item.getIntent());
            return true;
        }
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
             // A menu info that is not adapter info means no list row is known, so the item is
             // reported as not handled.
             menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
         }

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                Cursor cursor = mAdapter.getCursor();
                if (cursor != null) {
                    // Moves to the row captured when the menu opened, then reads its id from
                    // column 0.
                    cursor.moveToPosition(menuInfo.position);
                    long rowId = cursor.getLong(0);
                    // Only VoIP rows have a "protocol" column; the call log's own rows are "tel:".
                    String protocol = (-1 == cursor.getColumnIndex("protocol")) ? "tel:"
                            : cursor.getString(8);
                    Uri uri = null;
                    if (protocol.equals("tel:")) {
                        uri = Calls.CONTENT_URI;
                    } else {
                        // Rows with any protocol other than tel: are deleted from the VoIP log.
                        uri = VoIPCallLog.VoIPCalls.CONTENT_URI;
                    }

                    // Deletes the single row by id, then requeries so that the list drops it.
                    getContentResolver().delete(uri, "_id = ?",
                            new String[]{String.valueOf(rowId)});
                    mCallLogContentHelper.queryAsync();
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL: {
                // How long CALL has been held. For example, if the long-press timeout were 500 ms,
                // a key held for 600 ms would open voice command instead of calling.
                long eventTime = SystemClock.uptimeMillis() - keyEvent.getDownTime();
                if (eventTime >= ViewConfiguration.getLongPressTimeout()) {
                    Intent voiceIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
                    voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(voiceIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                    // Consumed even when no voice-command activity exists, so a long press never
                    // reaches the superclass.
                    return true;
                }
             }
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // Don't allow two calls to be placed, in cases where the user has long-pressed
                // the CALL button to activate speakerphone, and released the button while still
                // over the CALL button.
                TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (telecom != null && telecom.isInCall()) {
                    // Leaving the switch passes the key to the superclass without placing a call.
                    break;
                }
                // Calls the selected row; with nothing selected the position is -1 and callEntry
                // uses the top row.
                callEntry(getListView().getSelectedItemPosition());
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void callEntry(int position) {
        // A negative position falls back to the top row, so -1 becomes 0.
        if (position < 0) {
            position = 0;
        }

        // Get the number
        final Cursor cursor = mAdapter.getCursor();
        // Does nothing when there is no cursor or the position is past its end.
        if (cursor != null && cursor.moveToPosition(position)) {
            String number = cursor.getString(1);
            // Empty numbers and the three marker values cannot be dialed.
            if (TextUtils.isEmpty(number)
                    || number.equals("-1")
                    || number.equals("-2")
                    || number.equals("-3")) {
                // This number can't be called, do nothing
                return;
            }

            Intent intent;
            if (PhoneNumberUtils.isUriNumber(number)){
                Uri uri = Uri.fromParts("sip", number, null);
                intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
            } else {
                int callType = cursor.getInt(4);

                boolean makeVoiceCall = (! number.startsWith("+")
                        && ((callType == 1) || (callType == 3)));

                if (makeVoiceCall) {
                    Uri uri = Uri.fromParts("tel", number, null);
                    intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
                } else {
                    Uri uri = Uri.fromParts("tel", number, null);
                    intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
                }
            }

            // The call screen starts in a new task and is kept out of recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the detail screen with the row's values copied into extras, rather than passing a
        // row URI.
        Intent intent = new Intent(this, CallLogDetailActivity.class);
        Cursor cursor = mAdapter.getCursor();

        if (cursor != null && cursor.moveToPosition(position)) {
            intent.setType("vnd.android.cursor.item/vnd.sonyericsson.extracted_call_information");
            intent.putExtra("number", cursor.getString(1));
            intent.putExtra("name", cursor.getString(5));
            intent.putExtra("date", cursor.getLong(2));
            intent.putExtra("duration", cursor.getLong(3));
            intent.putExtra("type", cursor.getInt(4));
            // As the Dialer tab's call log: the call ids and voicemail columns of the row.
            if (-1 == cursor.getColumnIndex("protocol")) {
                // Without a protocol column, columns 8 and 9 are sent as the voicemail uri and
                // read flag under the keys as spelled, and the protocol is fixed to tel:.
                intent.putExtra("voicemailuir", cursor.getString(8));
                intent.putExtra("voicemailreaded", cursor.getInt(9));
                intent.putExtra("protocol", "tel:");
            } else {
                // With a protocol column, the protocol is read by name rather than by fixed
                // position.
                intent.putExtra("protocol", cursor.getString(cursor.getColumnIndex("protocol")));
            }
            // Any extras the cursor itself carries are added on top of the row values.
            intent.putExtras(cursor.getExtras());
            startActivity(intent);
        }
    }

    /**
     * Clear missed calls notification.
     */
    private void clearMissedCallNotifications() {
        // Called from onResume and again whenever the window gains focus.
        TelephonyStub.clearMissedCallNotifications(this);
    }

    /**
     * View holder stored as a row view's tag in newView, so bindView reaches the children without
     * searching the view tree.
     */
    public static final class RecentCallsListItemViews {
        TextView line1View;
        TextView labelView;
        TextView numberView;
        TextView dateView;
        ImageView iconView;
        ImageView callView;
        View callAreaView;
    }


    /**
     * Binds call-log rows and runs contact lookups. mContactInfo and mRequests are shared with
     * CallerIdThread and are always accessed under their own locks.
     */
    final class RecentCallsAdapter extends ResourceCursorAdapter
            implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener,
                CallLogContentHelper.OnQueryCompleteListener {
        /**
         * Handler message codes: REDRAW refreshes the list, and START_THREAD starts the lookup
         * thread.
         */
        private static final int REDRAW = 1;
        private static final int START_THREAD = 2;
        /**
         * Set when bindView registers the pre-draw listener; onPreDraw clears it after posting
         * START_THREAD.
         */
        private boolean mFirst;
        private CallerIdThread mCallerIdThread;
        /**
         * True until the first query result arrives; isEmpty uses it to keep the empty view
         * hidden.
         */
        private boolean mLoading = true;

        /**
         * Created while the adapter is built in onCreate, so it runs on the UI thread. REDRAW sent
         * from the lookup thread therefore calls notifyDataSetChanged on the UI thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REDRAW:
                        notifyDataSetChanged();
                        break;

                    case START_THREAD:
                        startRequestProcessing();
                        break;

                    default:
                        break;
                }
            }
        };

        /**
         * Maps a raw number to null (never bound since clearCache), EMPTY (lookup pending) or a
         * lookup result.
         */
        HashMap<String, ContactInfo> mContactInfo = new HashMap<String, ContactInfo>();
        /**
         * FIFO queue of lookups, filled by bindView and drained by CallerIdThread; it is also the
         * monitor the thread waits on.
         */
        private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();
        /**
         * Null means no row has registered this adapter for pre-draw yet; onResume nulls it, so
         * the next bind registers again and the thread restarts after the next draw.
         */
        ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;
        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;

        public RecentCallsAdapter() {
            // No cursor yet; onQueryComplete supplies one with changeCursor.
            super(RecentCallsListActivity.this, R.layout.recent_calls_list_item, null);

            mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        }

        /**
         * Places a call to the number stored in the clicked view's tag.
         */
        @Override
        public void onClick(View view) {
            // Reads the number and protocol that bindView stored on the call area; empty numbers
            // and marker values do nothing.
            String number = (String) view.getTag(R.id.tag_number);
            if (TextUtils.isEmpty(number)
                    || number.equals("-1")
                    || number.equals("-2")
                    || number.equals("-3")) {
                // This number can't be called, do nothing
                return;
            }

            String protocol = (String) view.getTag(R.id.tag_protocol);
            // Presses the sibling call icon as visual feedback; bindView clears the pressed state
            // when the row is bound again.
            View phoneIconView = (View) view.getParent();

            View icon = phoneIconView.findViewById(R.id.call_icon);
            if (icon != null) {
                icon.setPressed(true);
            }

            Intent intent = null;

            if (!"skype:".equals(protocol)) {
                if (!TextUtils.isEmpty(number)) {
                    Uri uri = null;
                    if (PhoneNumberUtils.isUriNumber(number)) {
                        uri = Uri.fromParts("sip", number, null);
                    } else {
                        uri = Uri.fromParts("tel", number, null);
                    }
                    intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
                }
            } else {
                // For the special-cased protocol, the protocol string is put directly before the
                // number, so protocol p: and number 123 give p:123.
                intent = new Intent(Intent.ACTION_CALL, Uri.parse(protocol + number));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }

            if (intent != null) {
                startActivity(intent);
            }
        }

        /**
         * Runs before every draw while registered, but only the first call after registration
         * posts START_THREAD, 500 ms later, so lookups begin after the list has appeared.
         * Returning true never cancels a draw.
         */
        public boolean onPreDraw() {
            if (mFirst) {
                synchronized (mRequests) {
                    mHandler.sendEmptyMessageDelayed(START_THREAD, 500);
                }
                mFirst = false;
            }
            return true;
        }

        /**
         * Instead of requerying the cursor in place, asks the helper for a fresh async query,
         * whose result arrives in onQueryComplete. The backup service is also told that the data
         * changed.
         */
        @Override
        protected void onContentChanged() {
            if (mCallLogContentHelper != null) {
                mCallLogContentHelper.queryAsync();
            }
            BackupManager.dataChanged(getPackageName());
        }

        void setLoading(boolean loading) {
            mLoading = loading;
        }

        @Override
        public boolean isEmpty() {
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        /**
         * Returns the cached entry for the raw number: null, EMPTY or a lookup result, as
         * described at mContactInfo.
         */
        public ContactInfo getContactInfo(String number) {
            synchronized (mContactInfo) {
                return mContactInfo.get(number);
            }
        }

        /**
         * Stops any previous thread first, then starts a new one at minimum priority so that
         * lookups yield to the UI thread.
         */
        public void startRequestProcessing() {
            stopRequestProcessing();
            mCallerIdThread = new CallerIdThread();
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();

        }

        /**
         * Sets the done flag, interrupts to wake a wait on mRequests, then joins for up to 500 ms.
         * If the thread is still alive, it is interrupted once more and the method returns without
         * waiting further.
         */
        public void stopRequestProcessing() {
            if (mCallerIdThread != null) {
                mCallerIdThread.tryStop();

                // Make sure the thread mCallerIdThread is not blocked
                mCallerIdThread.interrupt();
                try {
                    mCallerIdThread.join(500);
                } catch (InterruptedException e) {
                    // Handled below
                } finally {
                    // Thread still alive
                    if (mCallerIdThread.isAlive()) {
                        SpbLog.w(TAG, "Try interrupt again");
                        mCallerIdThread.interrupt();
                    }
                }
            }
        }

        /**
         * Empties the lookup cache; the next bind of each row re-queues its number.
         */
        public void clearCache() {
            synchronized (mContactInfo) {
                mContactInfo.clear();
            }
        }

        /**
         * Takes requests from mRequests in FIFO order until tryStop is called or the activity goes
         * to the background.
         */
        class CallerIdThread extends Thread {
            /**
             * Volatile, so a tryStop from the UI thread is seen at the loop's next check.
             */
            private volatile boolean mDone = false;

            public void tryStop() {
                this.mDone = true;
            }

            @Override
            public void run() {
                SpbLog.d(TAG, "CallerIdThread(" + this + ") begin");
                while (!mDone && !mActivityIsBackground) {
                    CallerInfoQuery ciq = null;
                    synchronized (mRequests) {
                        if (!mRequests.isEmpty()) {
                            ciq = mRequests.removeFirst();
                        } else {
                            try {
                                // Waits at most one second, so a stop flag set without a notify is
                                // still seen. notifyAll in enqueueRequest wakes the thread sooner.
                                mRequests.wait(1000);
                            } catch (InterruptedException ie) {
                                // Ignore and attempt to continue
                            }
                        }
                    }

                    if (ciq != null) {
                        // The query runs outside the lock, so bindView can keep adding requests in
                        // the meantime.
                        queryContactInfo(ciq);
                    }
                }

                SpbLog.d(TAG, "CallerIdThread(" + this + ") end");
            }
        }

        /**
         * Writes the looked-up name, type and label to every log row with this number, but only
         * when they differ from what the requesting row already cached.
         */
        private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
            if (TextUtils.equals(ciq.name, ci.name)
                    && TextUtils.equals(ciq.numberLabel, ci.label)
                    && ciq.numberType == ci.type) {
                // No changes so don't update anything
                return;
            }

            // When CnapRecords does not report the number as updatable, a lookup without contact
            // data writes nothing; with contact data, the number is made updatable first and the
            // write goes ahead.
            if (!CnapRecords.isUpdatable(getBaseContext(), ciq.number)) {
                if (!ci.hasContactData) {
                    // We can't update anything for local only data
                    return;
                } else {
                    CnapRecords.makeUpdatable(getBaseContext(), ciq.number);
                }
            }

            // A SIP number without a contact name gets the part before the at sign as its name.
            // For example, user@host gives user, and the percent-encoded %40 form is accepted too.
            if (PhoneNumberUtils.isUriNumber(ciq.number) && TextUtils.isEmpty(ci.name)) {
                int ind = ciq.number.indexOf("@");
                if (ind == -1) {
                    ind = ciq.number.indexOf("%40");
                }

                if (ind != -1) {
                    ci.name = ciq.number.substring(0, ind);
                    // Update the contact map to store the extracted name
                    synchronized (mContactInfo) {
                        // Stored again so that the cache holds the extracted name used by later
                        // binds.
                        mContactInfo.put(ciq.number, ci);
                    }
                }
            }

            // Only do an update of the ciq information if it has actually changed
            ContentValues values = new ContentValues(3);

            values.put(Calls.CACHED_NAME, ci.name);
            values.put(Calls.CACHED_NUMBER_TYPE, ci.type);
            values.put(Calls.CACHED_NUMBER_LABEL, ci.label);
            try {
                if (mCallLogContentHelper != null) {
                    // Matches by number, so all rows for the number change at once, in the log
                    // chosen by ci.protocol.
                    mCallLogContentHelper.update(values, "number=?",
                            new String[]{ciq.number}, ci.protocol);
                }
            } catch (SQLiteDiskIOException e) {
                SpbLog.e(TAG, "Failed to update call log: " + e);
            }

            synchronized (mRequests) {
                // Redraws only once the queue is empty, so a burst of lookups causes a single
                // refresh.
                if (mRequests.isEmpty()) {
                    mHandler.sendEmptyMessage(REDRAW);
                }
            }
        }

        /**
         * Appends a request and wakes the lookup thread. Duplicate numbers are not filtered; a
         * later request for a number that already has a result goes straight to updateCallLog.
         */
        private void enqueueRequest(String number, int position, String name, int numberType,
                                    String numberLabel, String protocol) {
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.number = number;
            ciq.name = name;
            ciq.numberType = numberType;
            ciq.numberLabel = numberLabel;
            ciq.protocol = protocol;
            synchronized (mRequests) {
                mRequests.add(ciq);
                mRequests.notifyAll();
            }
        }

        /**
         * Only a missing or pending entry leads to a contacts query; a cached result is reused and
         * only compared against the row's cached values.
         */
        private void queryContactInfo(CallerInfoQuery ciq) {
            Cursor phonesCursor = null;
            ContactInfo info = getContactInfo(ciq.number);
            if (info == null || info == ContactInfo.EMPTY) {
                // Need to get the info from the contacts database
                info = new ContactInfo();
                info.protocol = ciq.protocol;

                // SIP addresses are matched against SIP-address data rows case-insensitively by
                // upper-casing both sides; only the first match is used.
                if (PhoneNumberUtils.isUriNumber(ciq.number)) {
                    Uri contactRef = Data.CONTENT_URI;
                    String selection = "upper("+Data.DATA1 + ")=? AND " +
                            Data.MIMETYPE + '=' + "'" + SipAddress.CONTENT_ITEM_TYPE + "'";
                    String args[] = new String[]{ciq.number.toUpperCase()};
                    Cursor dataTableCursor = getContentResolver().query(contactRef, null,
                            selection, args, null);
                    if (dataTableCursor != null) {
                        if (dataTableCursor.moveToFirst()) {
                            info = new ContactInfo();
                            info.personId = dataTableCursor.getLong(dataTableCursor.getColumnIndex(Data.CONTACT_ID));
                            info.name = dataTableCursor.getString(dataTableCursor.getColumnIndex(Data.DISPLAY_NAME));
                            info.type = SipAddress.TYPE_OTHER;
                            info.label = null;
                            info.number = dataTableCursor.getString(dataTableCursor.getColumnIndex(Data.DATA1));
                            info.hasContactData = true;
                            info.formattedNumber = null; // Formatted lazily in bindView
                        }
                        dataTableCursor.close();
                    }
                } else {
                    // Phone numbers go through PhoneLookup. A failed query is logged and leaves
                    // the cursor null, so the entry is stored without contact data.
                    try {
                        // Get the contact
                        phonesCursor = getContentResolver().query(
                            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number)),
                            PHONES_PROJECTION, null, null, null);
                    } catch (Exception e) {
                        SpbLog.e(TAG, "failed to get phone number " + e);
                    }
                    if (phonesCursor != null) {
                        // Only the first matching contact is used; with no match, the entry keeps
                        // hasContactData false.
                        if (phonesCursor.moveToFirst()) {
                            info.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
                            info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                            info.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                            info.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
                            info.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                            info.hasContactData = true;
                            info.formattedNumber = null; // Formatted lazily in bindView
                        }

                        phonesCursor.close();
                    }
                }

                // The special-cased protocol fetches a per-number call icon, which also replaces
                // the shared fallback icon.
                if ("skype:".equals(ciq.protocol)) {
                    info.callViewIcon = CallIcon.get(RecentCallsListActivity.this,
                            ciq.protocol, ciq.number);
                    mCallViewSkypeIcon = info.callViewIcon;
                }

                // Stored even when nothing matched, so the number is not queried again until
                // clearCache.
                synchronized (mContactInfo) {
                    mContactInfo.put(ciq.number, info);
                }
            }

            if (info != null) {
                updateCallLog(ciq, info);
            }
        }

        /**
         * Builds the holder once per new view and sets the adapter as click listener on the call
         * area, whose tags bindView refreshes.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.line1View = (TextView) view.findViewById(R.id.line1);
            views.labelView = (TextView) view.findViewById(R.id.label);
            views.numberView = (TextView) view.findViewById(R.id.number);
            views.dateView = (TextView) view.findViewById(R.id.date);
            views.iconView = (ImageView) view.findViewById(R.id.call_type_icon);
            views.callView = (ImageView) view.findViewById(R.id.call_icon);
            views.callAreaView = view.findViewById(R.id.call_icon_area);
            views.callAreaView.setOnClickListener(this);
            view.setTag(views);

            return view;
        }

        /**
         * Picks the text, icons and date for a row, and decides whether the row's number needs a
         * lookup or a new one.
         */
        @Override
        public void bindView(View view, Context context, Cursor c) {
            final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();

            String number = c.getString(1);
            String name = c.getString(5);
            int numberType = c.getInt(6);
            String numberLabel = c.getString(7);
            String protocol = c.getString(8);

            // Store the number in the onClickTag
            views.callAreaView.setTag(R.id.tag_number, number);
            views.callAreaView.setTag(R.id.tag_protocol, protocol);

            // unset the call icon's state to make sure the call icon's color
            // can be updated.
            if (views.callView != null && views.callView.isPressed()) {
                views.callView.setPressed(false);
            }

            // Three cases. Null: mark the number as pending with EMPTY and queue a lookup. EMPTY:
            // a lookup is already queued, so nothing is queued. A result: queue again only if the
            // row's cached name, type or label differ, for example after the contact was renamed.
            ContactInfo info = getContactInfo(number);
            if (info == null) {
                info = ContactInfo.EMPTY;
                // Mark it as empty to indicate that a query is pending.
                synchronized (mContactInfo) {
                    mContactInfo.put(number, info);
                }

                enqueueRequest(number, c.getPosition(), name, numberType, numberLabel, protocol);
            } else if (info != ContactInfo.EMPTY) { // Has been queried
                if (!(TextUtils.equals(info.name, name) && info.type == numberType
                        && TextUtils.equals(info.label, numberLabel))) {
                    enqueueRequest(number, c.getPosition(), name, numberType, numberLabel, protocol);
                }
                // Formatted once per cached result, on the UI thread, and kept for later binds.
                if (info.formattedNumber == null) {
                    info.formattedNumber = formatPhoneNumber(info.number);
                }
            }

            String nameText = info.name;
            int labelType = info.type;
            String labelText = info.label;
            String formattedNumber = null;

            // When the lookup has no name but the row cached one, the row's own name, type and
            // label are shown.
            if (TextUtils.isEmpty(nameText) && !TextUtils.isEmpty(name)) {
                // We have no valid contact info, fall back to using the cached cal log values
                nameText = name;
                labelType = numberType;
                labelText = numberLabel;
            }

            formattedNumber = formatPhoneNumber(number);
            CharSequence label = null;

            // Choose the call icon for the protocol
            if (!"skype:".equals(protocol)) {
                views.callView.setImageBitmap(mCallViewIconDefault);
            } else if (info.callViewIcon != null) {
                views.callView.setImageBitmap(info.callViewIcon);
            } else {
                views.callView.setImageBitmap(mCallViewSkypeIcon);
            }
            // Made visible again because a recycled view may have had it hidden for an unknown or
            // private number.
            views.callView.setVisibility(View.VISIBLE);

            // Formatting label
            if (!TextUtils.isEmpty(nameText)) {
                views.line1View.setText(nameText);

                views.labelView.setVisibility(View.VISIBLE);
                // Get type label only for real phone numbers
                if (!PhoneNumberUtils.isUriNumber(number)) {
                    label = Phone.getTypeLabel(getResources(), labelType, labelText);
                }
                views.numberView.setVisibility(View.VISIBLE);
                // Sets number under line1
                views.numberView.setText(formattedNumber);

                if (!TextUtils.isEmpty(label)) {
                    views.labelView.setText(label);
                    views.labelView.setVisibility(View.VISIBLE);
                } else {
                    views.labelView.setText(null);
                    // Invisible rather than gone, so the label keeps its space in the layout.
                    views.labelView.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no name, the first line shows a marker label, the voicemail label or the
                // formatted number. Unknown and private entries hide the call button; payphone
                // entries keep it.
                CharSequence displyText = number;

                if (number.equals("-1")) {
                    displyText = getString(R.string.unknown);
                    views.callView.setVisibility(View.INVISIBLE);
                } else if (number.equals("-2")) {
                    displyText = getString(R.string.private_num);
                    views.callView.setVisibility(View.INVISIBLE);
                } else if (number.equals("-3")) {
                    displyText = getString(R.string.payphone);
                } else if (number.equals(mVoiceMailNumber)) {
                    displyText = getString(R.string.voicemail);
                } else {
                    displyText = formatPhoneNumber(number);
                }

                views.line1View.setText(displyText);

                // Both secondary lines collapse, so the single line stands alone.
                views.numberView.setVisibility(View.GONE);
                views.labelView.setVisibility(View.GONE);
            }

            // Set the icon
            switch (c.getInt(4)) {
            case Calls.INCOMING_TYPE:
                views.iconView.setImageDrawable(mDrawableIncoming);
                break;

            case Calls.OUTGOING_TYPE:
                views.iconView.setImageDrawable(mDrawableOutgoing);
                break;

            case Calls.MISSED_TYPE:
                views.iconView.setImageDrawable(mDrawableMissed);
                break;
            }

            // Set the date/time field by mixing relative and absolute times.
            long date = c.getLong(2);
            long now = System.currentTimeMillis();
            int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
            // Calls from today show a plain relative span, such as minutes or hours ago,
            // abbreviated by FORMAT_ABBREV_RELATIVE.
            if (!DateUtils.isToday(date)) {
                Time now_time = new Time();
                now_time.set(now);

                long gmtoff = now_time.gmtoff;
                // Keep the day offset but use the current time of day
                int days = Time.getJulianDay(date, gmtoff) - Time.getJulianDay(now, gmtoff);
                // Keeps the day difference but moves the time to now. For example, a call at 09:00
                // two days ago, viewed at 15:00, gets days = -2, so date becomes now minus 48
                // hours and reads as two days ago.
                date = now + days * DateUtils.DAY_IN_MILLIS;
            }
            views.dateView.setText(DateUtils.getRelativeTimeSpanString(date, now,
                    DateUtils.MINUTE_IN_MILLIS, flags));

            // Listen for the first draw
            if (mPreDrawListener == null) {
                // Registers on the first view bound after each reset; mFirst arms onPreDraw to
                // post START_THREAD once.
                mFirst = true;
                mPreDrawListener = this;
                view.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        public void onQueryComplete(final Cursor cursor) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the swap, so an empty result can now show the empty view.
                        mAdapter.setLoading(false);
                        mAdapter.changeCursor(cursor);
                        // Restores the saved position only on the first result after creation; -1
                        // afterwards leaves the scroll alone.
                        if (mFirstVisibleItem != -1) {
                            getListView().setSelection(mFirstVisibleItem);
                        }
                        mFirstVisibleItem = -1;
                    }
                });
            } else {
                // Once the activity is finishing, the adapter will not take this cursor, so it is
                // closed here.
                cursor.close();
            }
        }
    }
}
