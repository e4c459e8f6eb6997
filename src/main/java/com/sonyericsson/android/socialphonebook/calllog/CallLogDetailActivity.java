/*
 * Shows the details of one call log entry or voicemail in a list screen. The screen has header
 * rows with actions for the number, an optional voicemail player, and one row for each row of the
 * calls cursor below them. onCreate reads the voicemail extras and sets up the helper and the
 * optional capability discoverer. Each onResume starts a CallLogAsyncTask whose background step
 * reads the intent, looks up the name, builds ActionEntry objects and queries the calls.
 * onPostExecute builds the header views once, refills them on later resumes and swaps the adapter
 * cursor. Clicking a header row starts its entry's intent, or for the delete row removes the entry
 * and closes the screen.
 */
package com.sonyericsson.android.socialphonebook.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.VoicemailContract;
import android.provider.VoicemailContract.Status;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.VoicemailHelper;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.VoicemailHelper.OverallState;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.VoicemailHelper.StatusAction;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.VoicemailPlaybackPresenter;
import com.sonyericsson.android.socialphonebook.legacy.TelephonyStub;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Displays the details of a specific call log.
 */
public class CallLogDetailActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "CallLogDetailActivity";

    /**
     * The intent key for name.
     */
    public static final String CALL_LOG_DETAIL_EXTRA_KEY_NAME = "name";

    /**
     * The intent key for number.
     */
    public static final String CALL_LOG_DETAIL_EXTRA_KEY_NUMBER = "number";

    /**
     * The intent key for protocol.
     */
    public static final String CALL_LOG_DETAIL_EXTRA_KEY_PROTOCOL = "protocol";

    /**
     * String extra holding the voicemail URI; when it is present and not empty, hasVoicemail turns
     * on the player header, the read marking and the voicemail delete path.
     */
    public static final String CALL_LOG_DETAIL_VOICEMAILUIR = "voicemailuir";

    /**
     * Int extra for the voicemail's read state; 1 means already read, and a missing extra reads as
     * 0, so the voicemail is then marked read in the background.
     */
    public static final String CALL_LOG_DETAIL_VOICEMAILREADED = "voicemailreaded";

    /**
     * Column positions into VOICEMAIL_CONTENT_PROJECTION; they must follow the order of that
     * array.
     */
    private static final int SOURCE_PACKAGE_COLUMN_INDEX = 0;
    private static final int HAS_CONTENT_COLUMN_INDEX = 1;
    private final String[] VOICEMAIL_CONTENT_PROJECTION = new String[] {
        VoicemailContract.Voicemails.SOURCE_PACKAGE, // 0
        VoicemailContract.Voicemails.HAS_CONTENT, // 1
    };

    /**
     * Column positions into VOICEMAIL_CONTENTSTATUS_PROJECTION, read by getVoicemailSourceStatus;
     * reordering the array requires changing these to match.
     */
    private static final int SOURCE_PACKAGE_INDEX = 0;
    private static final int CONFIGURATION_STATE_INDEX = 1;
    private static final int DATA_CHANNEL_STATE_INDEX = 2;
    private static final int NOTIFICATION_CHANNEL_STATE_INDEX = 3;
    private static final int SETTINGS_URI_INDEX = 4;
    private static final int VOICEMAIL_ACCESS_URI_INDEX = 5;
    private static final String[] VOICEMAIL_CONTENTSTATUS_PROJECTION = new String[] {
            VoicemailContract.Status.SOURCE_PACKAGE, // 0
            VoicemailContract.Status.CONFIGURATION_STATE, // 1
            VoicemailContract.Status.DATA_CHANNEL_STATE, // 2
            VoicemailContract.Status.NOTIFICATION_CHANNEL_STATE, // 3
            VoicemailContract.Status.SETTINGS_URI, // 4
            VoicemailContract.Status.VOICEMAIL_ACCESS_URI, // 5
    };

    /**
     * mime-type of the extracted call info ( phone number / protocol / name )
     */
    public static final String MIMETYPE_EXTRACTED_CALL_INFORMATION =
            "vnd.android.cursor.item/vnd.sonyericsson.extracted_call_information";

    /**
     * Message code sent to mHandler when the intent carries no usable number or ids; it is a
     * message code, separate from the dialog ids handled by onCreateDialog.
     */
    public static final int CALL_DETAIL_ERROR_MSG = 3;

    /**
     * Encapsulates an action that can be performed
     */
    static final class ActionEntry {
        /**
         * Text shown for a call action.
         */
        public String callText = null;

        /**
         * Type label of the number, taken from the contact's phone type; shown only on call action
         * rows.
         */
        public String label = null;

        /**
         * Number shown on call action rows; on an entry with no intent it marks the delete action
         * for onItemClick.
         */
        public String number = null;

        /**
         * Icon decoded from another application's resources; when set it takes priority over
         * iconId in fillActionView.
         */
        public Bitmap iconBitmap = null;

        // Either iconId, or iconBitmap will be used to show the action's icon
        public int iconId = -1;

        /**
         * String resource used as the row text when text is empty; -1 together with a null text
         * marks a call action.
         */
        public int textId = -1;

        /**
         * Literal row text, used by capability entries whose labels come from another
         * application's resources.
         */
        public String text = null;

        /**
         * Started on click; the delete entry is the only one built without an intent.
         */
        public Intent intent = null;

        /**
         * Constructs an empty action entry. The members then need to be filled
         * with data.
         */
        public ActionEntry() {
        }
    }

    /**
     * The adapter for the calls log table
     */
    private static final class CallsAdapter extends CursorAdapter {
        private Context mContext;

        private LayoutInflater mInflater;

        public CallsAdapter(Context context, Cursor c) {
            super(context, c);

            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mInflater.inflate(R.layout.call_log_detail_calls_item, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binds one call row; the cursor comes from querySyncByIds, with column 2 read as a
            // time in milliseconds, 3 as the duration in seconds and 4 as the call type.
            final TextView dateView = (TextView)view.findViewById(R.id.date);
            final TextView timeView = (TextView)view.findViewById(R.id.time);
            final TextView durationView = (TextView)view.findViewById(R.id.duration);
            final ImageView typeImage = (ImageView)view.findViewById(R.id.type);

            final long date = cursor.getLong(2);
            // Formatting a range with equal start and end gives a single point in time: the date
            // view gets weekday, date and year, the time view only the clock time.
            final String dateStr = DateUtils.formatDateRange(mContext, date, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR);
            final String timeStr = DateUtils.formatDateRange(mContext, date, date,
                    DateUtils.FORMAT_SHOW_TIME);
            dateView.setText(dateStr);
            timeView.setText(timeStr);

            final int type = cursor.getInt(4);
            typeImage.setImageResource(getCallsTypeImageResourceId(type));

            // duration
            if (type == Calls.MISSED_TYPE || type == Calls.VOICEMAIL_TYPE) {
                // Missed calls and voicemails have no talk time, so the view is hidden; the other
                // branch sets it visible again because list rows are recycled.
                durationView.setVisibility(View.GONE);
            } else {
                final long duration = cursor.getLong(3);
                durationView.setText(formatDuration(duration));
                durationView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Splits seconds into whole minutes and the rest, e.g. 125 gives 2 and 5, 59 gives 0 and
         * 59, and 60 gives 1 and 0; both go into the callDetailsDurationFormat string.
         */
        private String formatDuration(long elapsedSeconds) {
            long minutes = 0;
            if (elapsedSeconds >= 60) {
                minutes = elapsedSeconds / 60;
                elapsedSeconds -= minutes * 60;
            }
            final long seconds = elapsedSeconds;
            return mContext.getString(R.string.callDetailsDurationFormat, minutes, seconds);
        }

        /**
         * Maps a call type to its list icon; any other type returns 0, which is passed as is to
         * setImageResource.
         */
        private int getCallsTypeImageResourceId(int type) {
            switch (type) {
                case Calls.INCOMING_TYPE:
                    return R.drawable.ic_call_log_list_incoming_call;
                case Calls.OUTGOING_TYPE:
                    return R.drawable.ic_call_log_list_outgoing_call;
                case Calls.MISSED_TYPE:
                    return R.drawable.ic_call_log_list_missed_call;
                case Calls.VOICEMAIL_TYPE:
                    return R.drawable.ic_call_log_list_voicemail_read;
            }

            return 0;
        }

        /**
         * Call rows are display only, so clicks reach onItemClick only from the enabled header
         * rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Does the lookups and queries off the main thread and applies the result on it; onResume
     * creates a new instance each time because an AsyncTask can execute only once.
     */
    private final class CallLogAsyncTask extends AsyncTask<String, Void, Cursor> {

        public CallLogAsyncTask() {
        }

        @Override
        protected Cursor doInBackground(String... params) {
            // The params passed to execute are not read; everything comes from the intent and the
            // activity's fields.
            getInfoFromIntent();
            // getInfoFromIntent finishes the screen when the call has no number or ids; nothing is
            // looked up or shown for it then.
            if (isFinishing()) {
                return null;
            }
            // Order matters: the lookup sets mName, mPersonUri and mLabel and formats mNumber,
            // which setupActionEntries then copies into the entries.
            queryPhoneNumberInfo();
            setupActionEntries();
            // The voicemail work runs before the calls query so the read flag, content flag and
            // source state are ready when onPostExecute fills the player.
            if (hasVoicemail()) {
               // 1 marks a voicemail that is already read
               if(1 != mVoicemailStatus){
                   mHelper.updateVoicemailToReadByUri(getVoicemailUri());
               }
               checkContentOfVoicemail();
            }
            // From here the adapter owns the cursor; changeCursor closes it when a later result
            // replaces it, and onDestroy closes the last one.
            final Cursor cursor = mHelper.querySyncByIds(mCallsIds, mProtocol);

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Header views are added only on the first result, before the adapter is set. Later
            // results, from each onResume, refresh those views and swap the cursor.
            if (mIsFirst) {
                addActionViews();
                mAdapter = new CallsAdapter(CallLogDetailActivity.this, result);
                setListAdapter(mAdapter);
                getListView().requestFocus();
                getListView().setOnItemClickListener(CallLogDetailActivity.this);
                mIsFirst = false;
            } else {
                updateActionViews();
                mAdapter.changeCursor(result);
            }
        }

    }

    /**
     * Number shown and dialed; set from the intent on every run and then formatted by
     * queryPhoneNumberInfo for ordinary numbers.
     */
    private String mName;
    private String mNumber;
    /**
     * Phone type label from the contact lookup; only the non-SIP lookup sets it, and it is not
     * reset between runs.
     */
    private String mLabel;
    private String mProtocol;
    /**
     * Call log row ids used both for the calls list query and for deletion.
     */
    private int[] mCallsIds;
    /**
     * Contact URI found by the lookup; null selects the add-to-contact action instead of view
     * contact.
     */
    private Uri mPersonUri;
    private LayoutInflater mInflater;
    private Dialog mDialog;

    private CallLogContentHelper mHelper;

    private ArrayList<ActionEntry> mActionEntries;
    /**
     * Header rows for mActionEntries, kept in the same order so updateActionViews can pair them by
     * index.
     */
    private ArrayList<View> mActionView;
    /**
     * Separator placed after the action rows; kept so it can be removed and added again after
     * rebuilt rows.
     */
    private View mDurationSeparator;

    private CursorAdapter mAdapter;

    /**
     * Result of a reflective factory call, or null when any step of that call fails;
     * setupCapabilityActionEntries reaches it only through reflection.
     */
    private Object mCapabilityDiscoverer;
    private CallLogAsyncTask mAsyncTask;
    /**
     * True until the first result has built the header views.
     */
    private boolean mIsFirst = true;

    private String mVoicemailUriString;
    private VoicemailPlaybackPresenter mPresenter;
    /**
     * Status of the voicemail source, computed only when the voicemail has no audio; read by the
     * player view and the dialogs.
     */
    private OverallState mOverallState;

    /**
     * Set when the voicemail row reports content.
     */
    private boolean mIsContentInVoicemail = false;
    /**
     * Read state from the intent; 1 means read.
     */
    private int mVoicemailStatus;

    /**
     * Only CALL_DETAIL_ERROR_MSG shows a toast; any other message is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CALL_DETAIL_ERROR_MSG) {
                Toast.makeText(CallLogDetailActivity.this,
                        R.string.toast_call_detail_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Dialog ids handled by onCreateDialog: connection failure, configuration failure and playback
     * error.
     */
    public static final int DIALOG_VOICEMAIL_CALL_SERVER = 1;
    public static final int DIALOG_VOICEMAIL_CONFIGGUREAPP = 2;
    public static final int DIALOG_VOICEMAIL_PLAYERERROR = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_log_detail);
        mInflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The helper wraps the content resolver for every call log and voicemail read, update and
        // delete on this screen.
        mHelper = new CallLogContentHelper(getContentResolver());

        mActionEntries = new ArrayList<ActionEntry>();
        mActionView = new ArrayList<View>();

        // The capability discoverer is optional; failures leave it null.
        try {
            // Invoked through reflection as a static method, passing this activity; while the
            // discoverer is null, setupCapabilityActionEntries adds no entries.
            final Class appExtnFactory = Class.forName("com.sonyericsson.appextensions.ApplicationExtensionFactory");
            final Method getCapabilityDiscoverer = appExtnFactory.getMethod("getCapabilityDiscoverer", Context.class);
            mCapabilityDiscoverer = getCapabilityDiscoverer.invoke(appExtnFactory, this);
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (SecurityException e) {

        } catch (InvocationTargetException e) {

        } catch (LinkageError e) {

        }
        // Must run here, before the first onResume, because the background task and addActionViews
        // test hasVoicemail and use mPresenter.
        this.initVoicemailIfNeed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh task each time, so returning to the screen reloads the lookup, the entries and
        // the calls.
        mAsyncTask = new CallLogAsyncTask();
        mAsyncTask.execute(mNumber,mProtocol);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mPresenter exists only when there is a voicemail, so the same check guards it.
        if(this.hasVoicemail()){
           mPresenter.onPause();
        }
        // Cancelling keeps onPostExecute from running, so no views are changed after the screen is
        // paused.
        if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mActionEntries.clear();
        mActionView.clear();
        // Closes the cursor of the last result.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }

        // Releases the player and dismisses an open dialog; both exist only on the voicemail path.
        if(this.hasVoicemail()){
            mOverallState = null;
            mPresenter.onDestroy();
            mPresenter = null;
            if(mDialog != null){
               mDialog.dismiss();
               mDialog = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware call key dials the number directly when the phone is idle; otherwise the
        // key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_CALL && CommonCodeUtil.phoneIsIdle(this)){
             return CommonCodeUtil.launchCallByNumber(this,mNumber);
        }else{
             return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Rows without an ActionEntry tag, such as the separators, do nothing here.
        Object tag = view.getTag();
        SpbLog.d(TAG, "onItemClick get tag = " + tag);
        if (tag != null && tag instanceof ActionEntry) {
            ActionEntry entry = (ActionEntry)tag;
            if (entry.intent != null) {
                SpbLog.d(TAG, "intent: " + entry.intent.toString());
                startActivity(entry.intent);
            } else if(entry.number != null) { // delete this number
                // A voicemail is removed by its own URI; otherwise every call row in mCallsIds is
                // removed for this protocol. The screen then closes because nothing is left to
                // show.
                if(this.hasVoicemail()){
                   mHelper.deleteVoicemailByUri(this.getVoicemailUri());
                }else{
                   mHelper.deleteByIds(mCallsIds, mProtocol);
                }
                finish();
            }
        }
    }

    /**
     * Fills mName, mNumber, mProtocol and mCallsIds. It reads them from extras when the intent has
     * the extracted call information type, otherwise from the single call row at the intent's data
     * URI. It runs on the background thread on every onResume.
     */
    private void getInfoFromIntent() {
        final Intent intent = getIntent();

        if (MIMETYPE_EXTRACTED_CALL_INFORMATION.equals(intent.getType())) {
            String name = intent.getStringExtra(CALL_LOG_DETAIL_EXTRA_KEY_NAME);
            mName = (name != null) ? name : "";
            String number = intent.getStringExtra(CALL_LOG_DETAIL_EXTRA_KEY_NUMBER);
            mNumber = (number != null) ? number : "";
            String protocol = intent.getStringExtra(CALL_LOG_DETAIL_EXTRA_KEY_PROTOCOL);
            mProtocol = (protocol != null) ? protocol : "";

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The ids extra holds every call row grouped into this entry; without it mCallsIds
                // keeps its earlier value.
                mCallsIds = bundle.getIntArray("ids");
            }
        } else {
            final ContentResolver resolver = getContentResolver();
            Cursor cursor = null;
            try {
                // Only the id and number are read; mProtocol is not set on this path, so it falls
                // to the default below.
                cursor = resolver.query(intent.getData(), new String[] {
                        Calls._ID, Calls.NUMBER
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int id = cursor.getInt(0);
                    mNumber = cursor.getString(1);

                    // A call opened by URI covers exactly one row.
                    mCallsIds = new int[] {
                        id
                    };
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // This runs on the background thread, so the toast goes through mHandler, which is bound
        // to the main looper. doInBackground stops once the screen is finishing.
        if (TextUtils.isEmpty(mNumber) || (mCallsIds == null || mCallsIds.length == 0)) {
            final Message msg = new Message();
            msg.what = CALL_DETAIL_ERROR_MSG;
            mHandler.sendMessage(msg);
            finish();
        } else if (TextUtils.isEmpty(mProtocol)) {
            mProtocol = "tel:";
        }
    }

    /**
     * Resolves the display name, contact URI and type label for mNumber. SIP addresses are matched
     * against contact SIP data. Other numbers go through phone lookup, with a CNAP record as
     * fallback when no contact matches. Ordinary numbers are then reformatted for display.
     */
    private void queryPhoneNumberInfo() {
        final String callNumber = mNumber;
        Cursor infoCursor = null;
        Cursor cnapCursor = null; // Cursor for CNAP
        // Both are cleared first, so a name from the extras is replaced by the lookup result or
        // left null, and a deleted contact no longer shows.
        mPersonUri = null;
        mName = null;

        try {
            if (StringUtil.isUriNumber(mNumber)) {
                final String INFO_PROJECTION[] = new String[] {
                        ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID,
                        ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME
                };
                final int COLUMN_INDEX_CONTACT_ID = 0;
                final int COLUMN_INDEX_NAME = 1;
                final String selection = "upper(" + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS
                        + ")=?" + " AND " + Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
                String[] selectionArgs = new String[] {
                    mNumber.toUpperCase(Locale.US)
                };

                infoCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        INFO_PROJECTION,
                        selection, selectionArgs, null);

                if (infoCursor != null && infoCursor.moveToFirst()) {
                    final long personId = infoCursor.getLong(COLUMN_INDEX_CONTACT_ID);
                    mPersonUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
                    final String name = infoCursor.getString(COLUMN_INDEX_NAME);
                    if (!TextUtils.isEmpty(name)) {
                        mName = name;
                    }
                }
            } else {
                final String INFO_PROJECTION[] = new String[] {
                        PhoneLookup._ID,
                        PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.TYPE,
                        PhoneLookup.LABEL
                };
                final int COLUMN_INDEX_ID = 0;
                final int COLUMN_INDEX_NAME = 1;
                final int COLUMN_INDEX_TYPE = 2;
                final int COLUMN_INDEX_LABEL = 3;
                // The number is URI-encoded because it is appended as a path segment, where
                // characters such as # would otherwise change the URI.
                final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(callNumber));
                infoCursor = getContentResolver().query(uri, INFO_PROJECTION, null, null, null);

                if (infoCursor != null && infoCursor.moveToFirst()) {
                    final long personId = infoCursor.getLong(COLUMN_INDEX_ID);
                    mPersonUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
                    final String name = infoCursor.getString(COLUMN_INDEX_NAME);
                    if (!TextUtils.isEmpty(name)) {
                        mName = name;
                        TelephonyStub.makeCnapUpdatable(this, mNumber);
                    }
                    final int type = infoCursor.getInt(COLUMN_INDEX_TYPE);
                    // Only a type of 0 or more becomes a label; getTypeLabel uses the label column
                    // for the custom type and a standard label for the others.
                    if (type >= 0) {
                        mLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                                type, infoCursor.getString(COLUMN_INDEX_LABEL)).toString();
                    }
                } else {
                    // get the cnap name.
                    // if the cnap name is updatable, don't use it;
                    // otherwise, use it.
                    final boolean isUpdated = TelephonyStub.isCnapUpdatable(this,
                            mNumber);
                    // The CNAP provider is queried by exact number, and a non-empty name from its
                    // first row is used.
                    if (!isUpdated) {
                        final Uri CONTENT_URI =
                                Uri.parse("content://com.sonyericsson.providers.cnap/cnaprecords");

                        cnapCursor = getContentResolver()
                                .query(CONTENT_URI, new String[] {
                                        "name"
                                }, "number=?", new String[] {
                                    mNumber
                                }, null);
                        if (cnapCursor != null && cnapCursor.moveToFirst()) {
                            final String name = cnapCursor.getString(0);
                            if (!TextUtils.isEmpty(name)) {
                                mName = name;
                            }
                        }
                    }
                }

                // Formatting happens after all lookups, which use the raw number; special numbers
                // and SIP addresses keep their exact text.
                if (!TextUtils.isEmpty(mNumber) && !CommonCodeUtil.isSpecialNumber(mNumber)) {
                    mNumber = PhoneNumberUtils.formatNumber(mNumber);
                }
            }
        } finally {
            if (infoCursor != null) {
                infoCursor.close();
            }

            if (cnapCursor != null) {
                cnapCursor.close();
            }
        }
    }

    /**
     * Adds chat and file transfer actions when both this device and the contact's number report
     * the matching capability. Everything is reached through reflection on the discoverer. The
     * labels, icons and intent actions come from the providing application's resources. Any
     * failure, including a missing discoverer, is logged and stops further entries from being
     * added.
     */
    private void setupCapabilityActionEntries(ArrayList<ActionEntry> actionEntries) {
        try {
            Object myCapabilities = null;
            Object contactCapabilities = null;
            boolean myImCapability = false;
            boolean myFTCapability = false;
            boolean contactImCapability = false;
            boolean contactFTCapability = false;

            if (mCapabilityDiscoverer == null) {
                // Thrown on purpose so the single catch below handles a missing discoverer like
                // any other failure.
                throw new Exception("No Capability Discoverer is available");
            }

            Method method = mCapabilityDiscoverer.getClass().getMethod("getCapabilities",
                    Context.class);
            myCapabilities = method.invoke(mCapabilityDiscoverer, this);

            method = mCapabilityDiscoverer.getClass().getMethod("getCapabilities", Context.class,
                    String.class);
            // The first call asks for this device's own capabilities, this one for those of the
            // contact's number.
            contactCapabilities = method.invoke(mCapabilityDiscoverer, this, mNumber);

            // Get Capability details
            if ((myCapabilities != null) && (contactCapabilities != null)) {
                method = myCapabilities.getClass().getMethod("getImSessionCapability");
                // Each getter's Boolean result is unboxed here, so a null result throws and ends
                // in the catch.
                myImCapability = (Boolean)method.invoke(myCapabilities);
                method = myCapabilities.getClass().getMethod("getFileTransferCapability");
                myFTCapability = (Boolean)method.invoke(myCapabilities);
                method = contactCapabilities.getClass().getMethod("getImSessionCapability");
                contactImCapability = (Boolean)method.invoke(contactCapabilities);
                method = contactCapabilities.getClass().getMethod("getFileTransferCapability");
                contactFTCapability = (Boolean)method.invoke(contactCapabilities);
                method = myCapabilities.getClass().getMethod("getCapabilityResources");
                Object capabilityAppRes = method.invoke(myCapabilities);

                // Capability resources are available
                if (capabilityAppRes != null) {

                    method = capabilityAppRes.getClass().getMethod("getPackageName");
                    String pkgName = (String)method.invoke(capabilityAppRes);
                    // The resource ids from the capability object belong to that package, so they
                    // are resolved against its Resources rather than this application's; an
                    // unknown package throws into the catch.
                    Resources applicationRes = this.getPackageManager().getResourcesForApplication(pkgName);

                    if (applicationRes != null) {
                        method = capabilityAppRes.getClass().getMethod("getImLabel");
                        Integer imLabelId = (Integer)method.invoke(capabilityAppRes);
                        method = capabilityAppRes.getClass().getMethod("getFtLabel");
                        Integer ftLabelId = (Integer)method.invoke(capabilityAppRes);
                        method = capabilityAppRes.getClass().getMethod("getImIntent");
                        String imIntent = (String)method.invoke(capabilityAppRes);
                        method = capabilityAppRes.getClass().getMethod("getFtIntent");
                        String ftIntent = (String)method.invoke(capabilityAppRes);
                        method = capabilityAppRes.getClass().getMethod("getImIcon");
                        Integer imIconId = (Integer)method.invoke(capabilityAppRes);
                        method = capabilityAppRes.getClass().getMethod("getFtIcon");
                        Integer ftIconId = (Integer)method.invoke(capabilityAppRes);

                        // decodeResource returns null for a resource it cannot decode, and a null
                        // icon drops that action.
                        Bitmap fileTransferIcon = BitmapFactory.decodeResource(applicationRes,
                                ftIconId);
                        Bitmap imChatIcon = BitmapFactory.decodeResource(applicationRes, imIconId);

                        // Both intents carry the number in the "number" extra; their action
                        // strings come from the capability object.
                        Intent imChatIntent = new Intent(imIntent);
                        imChatIntent.putExtra("number", mNumber);

                        Intent fileTransferIntent = new Intent(ftIntent);
                        fileTransferIntent.putExtra("number", mNumber);

                        if (imChatIcon != null && imChatIntent != null) {
                            // An action is offered only when both sides support it, e.g. own chat
                            // true and contact chat false adds no chat entry.
                            if (myImCapability && contactImCapability) {
                                final ActionEntry entry = new ActionEntry();
                                entry.intent = imChatIntent;
                                entry.text = applicationRes.getString(imLabelId);
                                entry.iconBitmap = imChatIcon;

                                actionEntries.add(entry);
                            }

                        }

                        if (fileTransferIcon != null && fileTransferIntent != null) {
                            if (myFTCapability && contactFTCapability) {
                                final ActionEntry entry = new ActionEntry();
                                entry.intent = fileTransferIntent;
                                entry.text = applicationRes.getString(ftLabelId);
                                entry.iconBitmap = fileTransferIcon;

                                actionEntries.add(entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SpbLog.e(TAG, "Exception in adding capability actions");
        }
    }

    /**
     * Builds the header actions in display order: a call action, SMS for non-SIP numbers, view or
     * add contact, any capability actions, and always the delete action last. With the protocol
     * matched below only its call action and delete appear. A number that cannot be called back
     * gets only delete. The list replaces mActionEntries at the end, and onPostExecute turns it
     * into views.
     */
    private void setupActionEntries() {
        final boolean isSipNumber = StringUtil.isUriNumber(mNumber);
        final ArrayList<ActionEntry> actionEntries = new ArrayList<ActionEntry>();

        final String callText;
        // With a looked-up name the call text includes it; otherwise the generic call back text is
        // used.
        if (TextUtils.isEmpty(mName)) {
            callText = getString(R.string.callBack);
        } else {
            callText = getString(R.string.recentCalls_callNumber, mName);
        }

        final boolean isVisibleNumber = !CommonCodeUtil.isNotCallBackNumber(mNumber);

        // This protocol is dialed as protocol plus number through any activity that accepts that
        // call intent; the entry is added only if such an activity resolves, and no SMS or contact
        // actions follow.
        if ("skype:".equals(mProtocol)) {
            final Intent voipIntent = new Intent(Intent.ACTION_CALL, Uri.parse(mProtocol + mNumber));
            voipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            ResolveInfo resolveInfo =
                    getPackageManager().resolveActivity(voipIntent, PackageManager.GET_RESOLVED_FILTER);
            if (resolveInfo != null) { // has a activity that can handle the
                // intent
                final ActionEntry entry = new ActionEntry();
                entry.intent = voipIntent;
                entry.callText = callText;
                entry.label = mLabel;
                entry.number = mNumber;
                entry.iconId = R.drawable.skype_icn;
                actionEntries.add(entry);
            }
        } else if (isVisibleNumber) {
            // SIP addresses dial with the sip scheme and get no SMS action; other numbers use tel.
            final String scheme = (isSipNumber ? "sip" : "tel");

            final Uri numberUri = Uri.fromParts(scheme, mNumber, null);

            final ActionEntry entry = new ActionEntry();
            entry.intent = new Intent("android.intent.action.CALL_PRIVILEGED", numberUri);
            entry.callText = callText;
            entry.label = mLabel;
            entry.number = mNumber;
            entry.iconId = android.R.drawable.sym_action_call;
            actionEntries.add(entry);

            if (!isSipNumber) {
                // SMS
                final Uri smsUri = Uri.fromParts("sms", mNumber, null);
                final ActionEntry entry1 = new ActionEntry();
                entry1.intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                entry1.textId = R.string.menu_sendTextMessage;
                entry1.iconId = R.drawable.sym_action_sms;
                actionEntries.add(entry1);
            }

            // A matched contact gets a view action; an unknown number gets an insert-or-edit
            // action prefilled with the number and any CNAP name.
            if (mPersonUri != null) {
                final ActionEntry entry1 = new ActionEntry();
                entry1.intent = new Intent(Intent.ACTION_VIEW, mPersonUri);
                entry1.textId = R.string.menu_viewContact;
                entry1.iconId = R.drawable.sym_action_view_contact;
                actionEntries.add(entry1);
            } else {
                final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType("vnd.android.cursor.item/contact");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, mName);

                final ActionEntry entry1 = new ActionEntry();
                entry1.intent = intent;
                entry1.textId = R.string.recentCalls_addToContact;
                entry1.iconId = R.drawable.smartsearch_add_icon;
                actionEntries.add(entry1);
            }
            setupCapabilityActionEntries(actionEntries);
        }

        // Delete from call log
        final ActionEntry entry = new ActionEntry();
        entry.number = mNumber;
        entry.textId = R.string.recentCalls_removeFromRecentList;
        entry.iconId = R.drawable.spb_dialer_delete_from_calllog_icn;
        actionEntries.add(entry);

        mActionEntries.clear();
        mActionEntries = actionEntries;
    }

    /**
     * Adds all header rows in display order on the first result: the voicemail separator and
     * player when there is a voicemail, the details separator, one row per action entry, and the
     * duration separator above the calls. Player and action rows are added as selectable headers.
     */
    private void addActionViews() {
        View actionView = null;
        if (hasVoicemail()) {
            addSeparatorView(R.string.voicemail);
            actionView = mInflater.inflate(R.layout.playback_layout, getListView(), false);
            fillPlayerActionView(actionView);
            getListView().addHeaderView(actionView, null, true);
        }

        addSeparatorView(R.string.callDetailTitle);

        mActionView.clear();
        for (ActionEntry entry : mActionEntries) {
            actionView = mInflater.inflate(R.layout.call_detail_list_item, getListView(), false);

            // Entries without any text are call actions.
            if ((entry.textId == -1) && (entry.text == null)) {
                fillCallActionView(actionView, entry);
            } else {
                fillActionView(actionView, entry);
            }

            mActionView.add(actionView);
            getListView().addHeaderView(actionView, null, true);
        }
        mDurationSeparator = addSeparatorView(R.string.call_duration);
    }

    /**
     * Reuses the views made on the first pass, matched to entries by position. The entries must
     * come out in the same order as before. When their number changed, the action rows and the
     * duration separator after them are first added again, one row for each entry.
     */
    private void updateActionViews() {
        // A different count, e.g. 5 entries before and 4 now because a capability went away, means
        // the row views cannot be paired by position.
        if (mActionView.size() != mActionEntries.size()) {
            for (View view : mActionView) {
                getListView().removeHeaderView(view);
            }
            getListView().removeHeaderView(mDurationSeparator);
            mActionView.clear();
            // New rows are left empty here; the loop below fills every row from its entry.
            for (int i = 0; i < mActionEntries.size(); i++) {
                View actionView = mInflater.inflate(R.layout.call_detail_list_item, getListView(),
                        false);
                mActionView.add(actionView);
                getListView().addHeaderView(actionView, null, true);
            }
            mDurationSeparator = addSeparatorView(R.string.call_duration);
        }
        // After the check above both lists have the same size, so index never runs past
        // mActionView.
        int index = 0;
        for(ActionEntry entry : mActionEntries) {
            View actionView = mActionView.get(index++);
            if ((entry.textId == -1) && (entry.text == null)) {
                fillCallActionView(actionView, entry);
            } else {
                fillActionView(actionView, entry);
            }
        }
    }
    
    /**
     * Separators are added as non-selectable headers, so they take no clicks; the view is returned
     * so the duration separator can be removed later.
     */
    private View addSeparatorView(int resid) {
        TextView header = (TextView)mInflater.inflate(R.layout.call_log_list_separator,
                getListView(), false);
        header.setText(resid);
        getListView().addHeaderView(header, null, false);
        return header;
    }

    /**
     * Fills a row for a non-call action: a bitmap icon wins over iconId, literal text wins over
     * textId, and the second line with number and label is hidden. The tag lets onItemClick find
     * the entry.
     */
    private void fillActionView(View view, ActionEntry entry) {
        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        if (entry.iconBitmap == null) {
            iconView.setImageResource(entry.iconId);
        } else {
            iconView.setImageBitmap(entry.iconBitmap);
        }

        TextView textView = (TextView)view.findViewById(android.R.id.text1);
        if (TextUtils.isEmpty(entry.text)) {
            textView.setText(entry.textId);
        } else {
            textView.setText(entry.text);
        }

        final View line2 = view.findViewById(R.id.line2);
        // Rows can be refilled by updateActionViews, so line2 is hidden explicitly in case the row
        // showed a call action before.
        line2.setVisibility(View.GONE);
        SpbLog.d(TAG, "fillActionView set tag");
        view.setTag(entry);
    }

    /**
     * Fills a call action row with call text, number and optional label, showing the second line
     * that fillActionView hides.
     */
    private void fillCallActionView(View view, ActionEntry entry) {
        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        TextView textView = (TextView)view.findViewById(android.R.id.text1);
        final View line2 = view.findViewById(R.id.line2);
        TextView labelView = (TextView)view.findViewById(R.id.label);
        TextView numberView = (TextView)view.findViewById(R.id.number);

        iconView.setImageResource(entry.iconId);
        textView.setText(entry.callText);
        line2.setVisibility(View.VISIBLE);
        numberView.setText(entry.number);
        // An empty label hides its view; otherwise it is made visible again, because the row may
        // have been filled before.
        if (TextUtils.isEmpty(entry.label)) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(entry.label);
            labelView.setVisibility(View.VISIBLE);
        }
        SpbLog.d(TAG, "fillCallActionView set tag");
        view.setTag(entry);
    }

    /**
     * Waits for the current task's cursor and applies it through onPostExecute on the calling
     * thread; get blocks until the background work is done. A missing or cancelled task is
     * skipped, since get on a cancelled task throws.
     */
    void setListAdapterByAsyncTask() throws InterruptedException, ExecutionException {
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            final Cursor cursor = mAsyncTask.get();
            mAsyncTask.onPostExecute(cursor);
        }
    }

    /**
     * Reads the voicemail extras and, only when a voicemail URI is present, creates the playback
     * presenter for it.
     */
    private void initVoicemailIfNeed(){
        this.getVoicemailInfoFromIntent();
        if(this.hasVoicemail()){
           mPresenter = new VoicemailPlaybackPresenter(this,this.getVoicemailUri());
        }
    }

    private void getVoicemailInfoFromIntent(){
        final Intent intent = getIntent();
        mVoicemailUriString = intent.getStringExtra(CALL_LOG_DETAIL_VOICEMAILUIR);
        SpbLog.d(TAG, "mVoicemailUriString :" + mVoicemailUriString);
        // A missing extra gives 0, which doInBackground treats as unread.
        mVoicemailStatus = intent.getIntExtra(CALL_LOG_DETAIL_VOICEMAILREADED, 0);
        SpbLog.d(TAG, "mVoicemailStatus :" + mVoicemailStatus);
    }

    /**
     * The single test for the voicemail path; every voicemail step depends on this string being
     * non-empty.
     */
    private boolean hasVoicemail(){
        SpbLog.d(TAG, "hasVoicemail() return:" + (!TextUtils.isEmpty(mVoicemailUriString)));
        return (!TextUtils.isEmpty(mVoicemailUriString));
    }

    /**
     * Returns null without a voicemail, so callers use it only on the voicemail path.
     */
    private Uri getVoicemailUri(){
        Uri retUri = null;
        if(hasVoicemail()){
           retUri = Uri.parse(mVoicemailUriString);
        }
        SpbLog.d(TAG, "getVoicemailUri() retUri is:" + retUri);
        return retUri;
    }

    /**
     * Reads HAS_CONTENT from the current row, so the caller must have moved the cursor to a row; a
     * null cursor counts as no audio.
     */
    private boolean hasAudio(Cursor voicemailCursor){
        boolean voicemailHasAudio = false;
        if(voicemailCursor != null){
           voicemailHasAudio = voicemailCursor.getInt(HAS_CONTENT_COLUMN_INDEX) != 0;
        }
        return voicemailHasAudio;
    }

    /**
     * Reads the source package from the current row, or null for a null cursor.
     */
    private String getSourcePackage(Cursor voicemailCursor){
        String sourcePackage = null;
        if(voicemailCursor != null){
           sourcePackage = voicemailCursor.getString(SOURCE_PACKAGE_COLUMN_INDEX);
        }
        return sourcePackage;
    }

    /**
     * Walks the status rows from the first, turning each row's three channel states into an
     * OverallState. It attaches the access URI for a call action or the settings URI for a
     * configure action. The loop stops at the first call action. Otherwise the result is the last
     * row's state, which is null when that row gives no state or the cursor is null or empty.
     */
    private OverallState getVoicemailSourceStatus(Cursor cursor){
        OverallState overallState = null;
        if (cursor != null) {
            SpbLog.d(TAG, "getVoicemailsourceStatus() current status record is:" + cursor.getCount());
            // Rewinds to before the first row, so the loop reads all rows whatever the cursor's
            // position.
            cursor.moveToPosition(-1);
            StatusAction fianlstatusAction  = StatusAction.STATUS_ACTION_NOACTION;
            while (cursor.moveToNext()) {
                  overallState = VoicemailHelper.getOverallState(cursor.getInt(CONFIGURATION_STATE_INDEX),
                                                 cursor.getInt(DATA_CHANNEL_STATE_INDEX),
                                                 cursor.getInt(NOTIFICATION_CHANNEL_STATE_INDEX));
                  SpbLog.d(TAG, "getVoicemailsourceStatus() overallState is:" + overallState);
                  if(overallState == null){
                     continue;
                  }
                  final StatusAction statusAction = overallState.getAction();
                  Uri actionUri = null;
                  if(statusAction == StatusAction.STATUS_ACTION_CALL){
                     actionUri = CommonCodeUtil.parseUriOrNull(cursor.getString(VOICEMAIL_ACCESS_URI_INDEX));
                     SpbLog.d(TAG, "getVoicemailsourceStatus() call uir is:" + actionUri);
                  }else if (statusAction == StatusAction.STATUS_ACTION_CONIFIGUER){
                     actionUri = CommonCodeUtil.parseUriOrNull(cursor.getString(SETTINGS_URI_INDEX));
                     SpbLog.d(TAG, "getVoicemailsourceStatus() settig uir is:" + actionUri);
                  }
                  // A null URI leaves the state's action URI unchanged.
                  if(actionUri != null){
                     overallState.setActionUri(actionUri);
                  }
                  if(statusAction == StatusAction.STATUS_ACTION_CALL){
                     SpbLog.d(TAG, "getVoicemailsourceStatus() STATUS_ACTION_CALL branch");
                     break;
                  }else{
                     continue;
                  }
            }
        }else{
           SpbLog.d(TAG, "getVoicemailsourceStatus() no status record now!");
        }
        return overallState;
    }

    /**
     * Decides what the player shows: audio present sets mIsContentInVoicemail; otherwise the
     * status of the voicemail's source package is read into mOverallState. Both cursors are closed
     * in finally blocks even if reading throws.
     */
    private void checkContentOfVoicemail(){
        Cursor cursorVoicemail = mHelper.queryVoicemailCotent(getVoicemailUri(), VOICEMAIL_CONTENT_PROJECTION);
        try {
            if (CommonCodeUtil.moveToFirst(cursorVoicemail)) {
                if (this.hasAudio(cursorVoicemail)) {
                        mIsContentInVoicemail = true;
                } else {
                        // Status rows are looked up by the source package read from the voicemail
                        // row, so this runs while that cursor is still open.
                        final Cursor cursorVoicemailStatus = mHelper.queryVoicemailStatus(
                             Status.buildSourceUri(this.getSourcePackage(cursorVoicemail)),
                             VOICEMAIL_CONTENTSTATUS_PROJECTION);
                        try{
                            mOverallState = getVoicemailSourceStatus(cursorVoicemailStatus);
                        }finally{
                            if (cursorVoicemailStatus != null) {
                                cursorVoicemailStatus.close();
                            }
                        }
                }
            }else{
                 SpbLog.e(TAG,"could not get valid cursor.");
            }
        }finally{
           if(cursorVoicemail != null){
              cursorVoicemail.close();
           }
        }
        SpbLog.d(TAG, "checkContentOfVoicemail():current voicemmail content is:" + mIsContentInVoicemail);
    }

    /**
     * Hands the player header to the presenter with the source state and content flag computed in
     * the background.
     */
    private void fillPlayerActionView(View view){
         if(mPresenter != null){
           mPresenter.fillActionView(mOverallState, view, mIsContentInVoicemail);
         }
         SpbLog.d(TAG, "fillPlayerActionView set tag");
    }

    /**
     * Builds the voicemail error dialogs from mOverallState, first dismissing any earlier dialog
     * still showing. In the connection and configuration dialogs, OK opens the state's action URI,
     * set in getVoicemailSourceStatus. Without a state no dialog is built and the current mDialog
     * is returned as is.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        if(mOverallState != null){
             final AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setIconAttribute(android.R.attr.alertDialogIcon);

             switch(id) {
                 case DIALOG_VOICEMAIL_CALL_SERVER: {
                      builder.setTitle(R.string.voicemail_status_server_connection_fail);
                      builder.setMessage(mOverallState.getDetailedMessage());
                      builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                               startActivity(new Intent(Intent.ACTION_VIEW, mOverallState.getActionUri()));
                            }
                      });
                      builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                if (mDialog != null) {
                                   mDialog.dismiss();
                                }
                            }
                      });
                   break;
                 }
                 case DIALOG_VOICEMAIL_CONFIGGUREAPP: {
                      builder.setTitle(R.string.voicemail_status_configuration_fail);
                      builder.setMessage(mOverallState.getDetailedMessage());
                      builder.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                 startActivity(new Intent(Intent.ACTION_VIEW, mOverallState.getActionUri()));
                            }
                      });
                      builder.setNegativeButton(android.R.string.cancel,
                                   new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                if (mDialog != null) {
                                   mDialog.dismiss();
                                }
                            }
                      });
                   break;
                 }
                 case DIALOG_VOICEMAIL_PLAYERERROR: {
                      // The title is the second entry of the otherLabels string array.
                      builder.setTitle(this.getResources().getStringArray(R.array.otherLabels)[1]);
                      builder.setMessage(R.string.voicemail_playback_error);
                      builder.setPositiveButton(android.R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dlg, int which) {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                 }
                      });
                      break;
                 }
                 default:
                   break;
             }
             // Kept in mDialog so the cancel buttons, a later dialog and onDestroy can dismiss it.
             mDialog = builder.create();
        }
        return mDialog;
    }
}
