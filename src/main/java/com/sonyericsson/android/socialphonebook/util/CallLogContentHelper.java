package com.sonyericsson.android.socialphonebook.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sonyericsson.provider.VoIPCallLog;
import com.sonyericsson.provider.VoIPCallLog.VoIPCalls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Helper class to access the content of Call Log DB.
 */
public class CallLogContentHelper {


    /**
     * Debug flag.
     */
    public static final boolean DEBUG = false;

    /**
     * Tag for logging
     */
    public static final String TAG = "CallLogContentHelper";

    /**
     * Bundle key of ids of grouped calls
     */
    public static final String EXTRAS_KEY_CALLS_IDS = "ids";

    /**
     * Bundle key of count of grouped calls
     */
    public static final String EXTRAS_KEY_CALLS_COUNT = "count";

    /**
     * The column index of the ID in call log.
     */
    public static final int ID_COLUMN_INDEX = 0;

    /**
     * The column index of the number in call log.
     */
    public static final int NUMBER_COLUMN_INDEX = 1;

    /**
     * The column index of the date in call log.
     */
    public static final int DATE_COLUMN_INDEX = 2;

    /**
     * The column index of the type in call log.
     */
    public static final int CALL_TYPE_COLUMN_INDEX = 4;

    /**
     * The column index of the name in call log.
     */
    public static final int CALLER_NAME_COLUMN_INDEX = 5;

    /**
     * The column index of the number type in call log.
     */
    public static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;

    /**
     * The column index of the number label in call log.
     */
    public static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;

   /**
     * The column index of the duration in call log.
     */
    public static final int DURATION_COLUMN_INDEX = 3;

    /**
     * The column index of the voicemail_uri in call log.
     */
    public static final int VOICEMAIL_URI_INDEX = 8;


    /**
     * The column index of is_read in call log.
     */
    public static final int IS_READ_INDEX = 9;

    /**
     * The is read value for having read the voicemail record
     */
    public static final int VOICEMAIL_RECORD_READED = 1;

    /**
     * The array of columns which is used to query the call log
     */
    private static String[] CALL_LOG_PROJECTION = {
            Calls._ID, //0
            Calls.NUMBER, //1
            Calls.DATE, //2
            Calls.DURATION, //3
            Calls.TYPE,//4
            Calls.CACHED_NAME,//5
            Calls.CACHED_NUMBER_TYPE,//6
            Calls.CACHED_NUMBER_LABEL,//7
            Calls.VOICEMAIL_URI,//8
            Calls.IS_READ// 9
            };

    /**
     * The array of columns which is used to query the voip call log
     */
    private static String[] VOIP_CALL_LOG_PROJECTION = {
        Calls._ID, //0
        Calls.NUMBER, //1
        Calls.DATE, //2
        Calls.DURATION, //3
        Calls.TYPE,//4
        Calls.CACHED_NAME,//5
        Calls.CACHED_NUMBER_TYPE,//6
        Calls.CACHED_NUMBER_LABEL,//7
        "protocol"//8
        };

    /**
     * Protocol prefix that selects the regular call log.
     */
    public static final String PROTOCOL_TEL = "tel:";

    /**
     * The only protocol that selects the VoIP call log.
     */
    public static final String PROTOCOL_SKYPE = "skype:";

    /** Callback handler */
    private OnQueryCompleteListener mListener;

    /** Command to query call log */
    private Runnable mCommandQuery;

    /** Executor to query call log */
    private UiUpdaterExecutor mExecutor;

    /** Flag for asynchronus query */
    private boolean mSyncEnable = true;

    /** Content resolver */
    private ContentResolver mContentResolver;

    /** Voip install flag */
    private boolean mVoipIsInstallled = false;

    /**
     * Guards mExecutor between queryAsync and release.
     */
    private Object mLock = new Object();

    /**
     * To get list of call log records
     */
    public interface OnQueryCompleteListener {

        /**
         * Called back when call log record is obtained.
         * @param cursor to get list of call log records
         */
        public void onQueryComplete(Cursor cursor);
    }

    /**
     * Constructor
     * @param contentResolver To get handle to execute several operations to content provider
     */
    public CallLogContentHelper(ContentResolver contentResolver) {
        mContentResolver = contentResolver;

        // Probes for the VoIP provider off the calling thread. Until the probe finishes, the flag
        // stays false and all VoIP paths are skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null client means no provider serves this URI. The client is released at once
                // because it is only a presence test.
                ContentProviderClient voipCalls = mContentResolver.acquireContentProviderClient(
                        VoIPCallLog.CONTENT_URI);
                if (voipCalls != null) {
                    mVoipIsInstallled = true;
                    voipCalls.release();
                }
            }
        }).start();
    }

    /**
     * Constructor with specified callback handler
     * @param contentResolver To get handle to execute several operations to content provider
     * @param listener Callback
     */
    public CallLogContentHelper(ContentResolver contentResolver,
            OnQueryCompleteListener listener) {
        this(contentResolver);
        mListener = listener;

        mExecutor = new UiUpdaterExecutor();

        mCommandQuery = new Runnable() {

            @Override
            public void run() {
                final java.util.Date cutoff = getCutoffDate();
                // Keeps only calls newer than the cutoff.
                final String where = Calls.DATE + " > " + cutoff.getTime();
                Cursor cursor = null;
                try {
                    // On failure the error is only logged and the listener is not called.
                    cursor = querySync(where, null);
                } catch (Exception e) {
                    SpbLog.d(TAG, "querySync(" + where + ") failed. " + e);
                }

                if (cursor != null) {
                     // The listener takes ownership of the cursor. When delivery is disabled or
                     // the helper was released, the cursor is closed here instead.
                     final OnQueryCompleteListener listener = mListener;
                     if (mSyncEnable && listener != null) {
                         listener.onQueryComplete(cursor);
                     } else {
                         cursor.close();
                     }
                }
            }
        };
    }

    /**
     * Apply the executing status of querying command (asynchronous command).
     * @param syncEnable whether the query result is delivered to the listener
     */
    public void enableAsync(boolean syncEnable) {
        mSyncEnable = syncEnable;
    }

    /**
     * Queries the call log if the content helper is initialized by asynchronous constructor.
     */
    public void queryAsync() {
        // Shares mLock with release, so no command is queued on an executor that is being stopped.
        synchronized (mLock) {
            if ((mListener != null) && (mExecutor != null)) {
                mExecutor.execute(mCommandQuery);
            }
        }
    }

    /**
     * Queries the call log and the voip call log and returns them merged and grouped.
     * @param selection selection of the query
     * @param selectionArgs arguments of the selection
     * @return merged cursor
     */
    private Cursor querySync(String selection, String[] selectionArgs) {
        SpbLog.d(TAG, "CallLogContentHelper query");
        // Slot 1 stays null without VoIP. CallLogMergeCursor groups only the non-null cursor in
        // that case.
        Cursor[] childCursors = new Cursor[2];
        childCursors[0] = mContentResolver.query(Calls.CONTENT_URI_WITH_VOICEMAIL,
                CALL_LOG_PROJECTION ,
                selection,
                selectionArgs,
                Calls.DEFAULT_SORT_ORDER);

        if (mVoipIsInstallled) {
            childCursors[1] = mContentResolver.query(VoIPCalls.CONTENT_URI,
                    VOIP_CALL_LOG_PROJECTION,
                    selection,
                    selectionArgs,
                    Calls.DEFAULT_SORT_ORDER);
        }
        return new CallLogMergeCursor(childCursors);
    }

    /**
     * Search for call log using ID list
     * @param ids List of IDs which need to search for
     * @param protocol Protocol name ("tel:" or "skype:")
     * @return The Cursor of search result
     */
    public Cursor querySyncByIds(int[] ids, String protocol) {
        SpbLog.begin(TAG);
        Cursor cursor = null;
        if (ids == null || ids.length == 0) {
            SpbLog.e(TAG, "Illegal arguments.");
            return cursor;
        }

        // Builds "_id IN (4,7)" for ids {4, 7}. The trailing comma is then turned into ')'. This
        // relies on the empty check above.
        StringBuilder where = new StringBuilder();
        where.append(Calls._ID).append(" IN (");
        for (int id : ids) {
            where.append(String.valueOf(id)).append(",");
        }
        where.setCharAt(where.length() - 1, ')');

        // Any protocol other than PROTOCOL_SKYPE, including null, goes to the regular call log.
        if (PROTOCOL_SKYPE.equals(protocol)) {
            if (mVoipIsInstallled) {
                cursor = mContentResolver.query(VoIPCalls.CONTENT_URI,
                                                VOIP_CALL_LOG_PROJECTION,
                                                where.toString(),
                                                null,
                                                Calls.DEFAULT_SORT_ORDER);
            } else {
                SpbLog.e(TAG, "Voip is not installed");
            }
        } else {
            cursor = mContentResolver.query(Calls.CONTENT_URI_WITH_VOICEMAIL,
                    CALL_LOG_PROJECTION ,
                    where.toString(),
                    null,
                    Calls.DEFAULT_SORT_ORDER);
        }

        SpbLog.d(TAG, "Protocol: " + protocol + ", cursor size: " +
                (cursor == null ? "NULL" : cursor.getCount()));
        SpbLog.end(TAG);
        return cursor;
    }

    /**
     * Delete call log using ID list.
     * @param ids List of Call log IDs
     * @param protocol Protocol name ("tel:" or "skype:")
     * @return The number of rows deleted
     */
    public int deleteByIds(int[] ids, String protocol) {
        SpbLog.begin(TAG);
        // -1 means a null or empty id array. 0 is returned for Skype when VoIP is not installed.
        int result = -1;
        if (ids == null || ids.length == 0) {
            SpbLog.e(TAG, "Illegal arguments.");
            return result;
        }

        // Same IN clause as querySyncByIds, and again it needs a non-empty array.
        StringBuilder where = new StringBuilder();
        where.append(Calls._ID).append(" IN (");
        for (int id : ids) {
            where.append(String.valueOf(id)).append(",");
        }
        where.setCharAt(where.length() - 1, ')');

        result = 0;
        if (PROTOCOL_SKYPE.equals(protocol)) {
            if (mVoipIsInstallled) {
                result = mContentResolver.delete(VoIPCalls.CONTENT_URI,
                        where.toString(), null);
            }
        } else {
            result = mContentResolver.delete(Calls.CONTENT_URI_WITH_VOICEMAIL, where.toString(), null);
        }

        SpbLog.d(TAG, "Protocol: " + protocol + ", deleted result: " + result);
        SpbLog.end(TAG);
        return result;
    }

    /**
     * Deletes user specified ID content of Calllog provider.
     */
    public int deleteById(int id, String protocol) {
        SpbLog.d(TAG, "CallLogContentHelper delete id: " + id);
        int result = 0;
        if (PROTOCOL_SKYPE.equals(protocol)) {
            if (mVoipIsInstallled) {
                result = mContentResolver.delete(VoIPCalls.CONTENT_URI,
                        "_ID = " + id,
                        null);
            }
        } else {
            result = mContentResolver.delete(Calls.CONTENT_URI, "_ID = " + id, null);
        }
        return result;
    }

    /**
     * Deletes all content of Calllog provider.
     */
    public void deleteAll() {
        SpbLog.d(TAG, "CallLogContentHelper delete");
        mContentResolver.delete(Calls.CONTENT_URI, null, null);
        if (mVoipIsInstallled) {
            mContentResolver.delete(VoIPCalls.CONTENT_URI, null, null);
        }
    }

    /**
     * Updates content values
     */
    public int update(ContentValues values, String where, String[] selectionArgs, String protocol) {
        SpbLog.d(TAG, "CallLogContentHelper update");
        int result = 0;
        if (PROTOCOL_SKYPE.equals(protocol)) {
            if (mVoipIsInstallled) {
                result = mContentResolver.update(VoIPCalls.CONTENT_URI, values, where, selectionArgs);
            }
        } else {
            result = mContentResolver.update(Calls.CONTENT_URI_WITH_VOICEMAIL, values, where, selectionArgs);
        }
        return result;
    }

    /**
     * close executor
     */
    public void release() {
        synchronized (mLock) {
            if (mExecutor != null) {
                mExecutor.tryStop();
                mExecutor = null;
            }
        }
        // A query already running then finds no listener and closes its cursor.
        mListener = null;
    }

    /**
     * Get cutoff date
     * @return date of cut off
     */
    public static Date getCutoffDate() {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.WEEK_OF_YEAR, -2);
        return cal.getTime();
    }

    /**
     * Get query columns list
     * @return Copy of CALL_LOG_PROJECTION value
     */
    public static String[] getCallLogProjection() {
        // Returns a copy, so callers cannot change the shared projection.
        return CALL_LOG_PROJECTION.clone();
    }

    /**
     * Get query columns list
     * @return Copy of VOIP_CALL_LOG_PROJECTION value
     */
    public static String[] getVoipCallLogProjection() {
        return VOIP_CALL_LOG_PROJECTION.clone();
    }

    /**
     * Query voicemail content.
     * @return Cursor of the voicemail content
     */
    public Cursor queryVoicemailCotent(Uri uri, String[] projection) {
        SpbLog.d(TAG, "CallLogContentHelper query voicemail content");
        Cursor cursorVoicemail = mContentResolver.query(uri, projection, null, null, null);
        return cursorVoicemail;
    }


    /**
     * del a voice mail call history.
     * @return the delete result
     */
    public int deleteVoicemailByUri(Uri uri) {
        SpbLog.d(TAG, "CallLogContentHelper delete voicemail record");
        int result = mContentResolver.delete(uri, null, null);
        return result;
    }

    /**
     * update a voice mail call history.
     * @return the update result
     */
    public int updateVoicemailToReadByUri(Uri uri) {
        SpbLog.d(TAG, "CallLogContentHelper update voicemail record to old");
        ContentValues values = new ContentValues(1);
        // Stores the read value as a string.
        values.put(Calls.IS_READ, Integer.toString(VOICEMAIL_RECORD_READED));
        int result = mContentResolver.update(uri, values, null, null);
        return result;
    }

    /**
     * voice mail status.
     * @return cursor
     */
    public Cursor queryVoicemailStatus(Uri uri, String[] projection) {
        SpbLog.d(TAG, "CallLogContentHelper query voicemail status content");
        Cursor cursorVoicemailstatus = mContentResolver.query(uri, projection, null, null, null);
        return cursorVoicemailstatus;
    }

    /**
     * Clears the flag which says that there are new
     * (unseen) voicemail messages available
     */
    public void markNewVoicemailsAsold() {
        // Selects voicemail rows still marked new, e.g. "type=4 AND new=1" when VOICEMAIL_TYPE is
        // 4.
        StringBuilder where = new StringBuilder(Calls.TYPE);
        where.append("=");
        where.append(Calls.VOICEMAIL_TYPE);
        where.append(" AND ");
        where.append(Calls.NEW);
        where.append("=1");
        ContentValues value = new ContentValues(1);
        value.put(Calls.NEW, "0");
        try {
            // PROTOCOL_TEL routes the update to the call log with voicemail. A disk IO error is
            // logged and not thrown.
            update(value, where.toString(), null, PROTOCOL_TEL);
        } catch (SQLiteDiskIOException ex) {
            SpbLog.e(TAG, "Failed to clear new voicemail calls flag: " + ex);
        }
    }
    /**
     * <code>CallLogMergeCursor</code> to overide MergeCursor's methods.
     *
     */
    static class CallLogMergeCursor extends MergeCursor {
        private Cursor mCursorCallLog;
        private Cursor mCursorVoIPCallLog;
        private int[] mIndexTable;
        private List<Bundle> mBundles;

        public CallLogMergeCursor(Cursor[] cursors) {
            super(cursors);
            mCursorCallLog = cursors[0];
            // May be null when VoIP is not installed.
            mCursorVoIPCallLog = cursors[1];

            mBundles = new ArrayList<Bundle>();
            group();
        }

        @Override
        public Bundle getExtras() {
            // One bundle per entry, holding the entry's call count and ids. This is valid only
            // while the cursor is on a row.
            return mBundles.get(getPosition());
        }

        /**
         * Returns the number of grouped entries.
         */
        @Override
        public int getCount() {
            // Counts entries, not underlying rows.
            return mIndexTable.length;
        }

        /**
         * Group call log entries with the same phone number.
         */
        private void group() {
            // A null cursor is the VoIP slot when VoIP is absent. Grouping runs directly on the
            // single cursor then.
            if (mCursorCallLog == null) {
                groupByNumber(mCursorVoIPCallLog);
            } else if (mCursorVoIPCallLog == null) {
                groupByNumber(mCursorCallLog);
            } else {
                merge();
                // Must follow merge: stepping through this cursor goes through onMove, which maps
                // positions through the merge table. getCount also returns that table's length
                // here.
                groupByNumber(this);
            }
        }

        /**
         * number1 is the previous row's number and is null on the first row. Numbers matched by
         * isNotCallBackNumber never group. URI numbers must match exactly, while other numbers use
         * PhoneNumberUtils.compare.
         */
        private boolean equalPhoneNumbers(String number1, String number2) {
            if (CommonCodeUtil.isNotCallBackNumber(number1)) {
                return false;
            }
            if (StringUtil.isUriNumber(number1) || StringUtil.isUriNumber(number2)) {
                return number1.equals(number2);
            } else {
                return PhoneNumberUtils.compare(number1, number2);
            }
        }

        private void saveBundle(List<Bundle> bundles, int count, int[] ids) {
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRAS_KEY_CALLS_COUNT, count);
            bundle.putIntArray(EXTRAS_KEY_CALLS_IDS, ids);
            bundles.add(bundle);
        }

        /**
         * Collapses rows into list entries. Consecutive rows with equal numbers form one entry.
         * Missed calls and voicemails stay as single entries while the number's flag is true. A
         * voicemail is always its own entry. Each SparseArray key is the row where an entry
         * starts, and its value holds the ids of the rows in that entry. Keys only grow, so append
         * stays in order.
         */
        private void groupByNumber(Cursor cursor) {
            int count = cursor.getCount();
            int[] ids = new int[count];
            int iId;
            String currentNumber = null;
            String number;
            SparseArray<int[]> array = new SparseArray<int[]>();

            int startIndex = 0;
            int type;
            boolean isEqual;
            boolean isMissed;
            // Per number flag telling whether missed calls and voicemails
            // are still shown as single entries
            Hashtable<String, BooleanFlag> showMissCalls = new Hashtable<String, BooleanFlag>();
            BooleanFlag missField;

            cursor.moveToFirst();

            for (int i = 0; i < count; i++) {
                number = cursor.getString(NUMBER_COLUMN_INDEX);
                type = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
                iId = cursor.getInt(ID_COLUMN_INDEX);
                ids[i] = iId;
                isEqual = equalPhoneNumbers(currentNumber, number);

                // Flags are keyed by the exact number string. Equal-comparing spellings share one
                // BooleanFlag object, so clearing the flag affects all of them.
                missField = showMissCalls.get(number);
                if (missField == null) {
                    // copy showMissCalls flag from previous number,
                    // if previous number and current number
                    // are equal
                    if (isEqual) {
                        missField = showMissCalls.get(currentNumber);
                        if (missField != null) {
                            showMissCalls.put(number, missField);
                        }
                    }
                    // There is no previous number with equal number, create new field
                    if (missField == null) {
                        missField = new BooleanFlag(true);
                        showMissCalls.put(number, missField);
                    }
                }
                isMissed = isMissed(type);

                if (!isEqual) {
                    // Save id list of the current number.
                    if (!TextUtils.isEmpty(currentNumber)) {
                        int length = i - startIndex;
                        if (length > 0) {
                            int[] sourceIds = new int[length];
                            System.arraycopy(ids, startIndex, sourceIds, 0, length);
                            array.append(startIndex, sourceIds);
                        }
                        // Clear show missed call flag of 'currentNumber'
                        BooleanFlag tmpField = showMissCalls.get(currentNumber);
                        // Never null: every number is put into showMissCalls on its own row. Once
                        // a number's run ends, its later rows group instead of showing missed
                        // calls singly.
                        tmpField.setValue(false);
                    }
                    currentNumber = number;
                }
                // A missed call or voicemail shows as its own entry only until a regular call of
                // the number is seen, or until its first run ends.
                if (missField.getValue() && isMissed) {
                    // This is next entry with 'currentNumber' with
                    // missed calls type, show this
                    int[] selectionIds = new int[] {ids[i]};
                    array.append(i, selectionIds);
                    startIndex = i + 1;
                } else if (isVoicemail(type)) {
                    // Closes the pending group of this number before the voicemail, so grouped
                    // rows never span it.
                    if (isEqual) {
                        int length = i - startIndex;
                        if (length > 0) {
                            int[] sourceIds = new int[length];
                            System.arraycopy(ids, startIndex, sourceIds, 0, length);
                            array.append(startIndex, sourceIds);
                        }
                    }
                    int[] selectionIds = new int[] {ids[i]};
                    array.append(i, selectionIds);
                    startIndex = i + 1;
                } else {
                    // this entry is grouped with the other entries
                    // of 'currentNumber'
                    missField.setValue(false);
                    // For a missed call with a cleared flag, this branch also groups it like a
                    // regular call.
                    if (!isEqual) {
                        // This is first time we get this number
                        // save start index of our selection
                        startIndex = i;
                    }
                }
                cursor.moveToNext();
            }

            // Rows after the last single entry form the final group.
            if (startIndex < count) {
                int length = count - startIndex;
                int[] sourceIds = new int[length];
                System.arraycopy(ids, startIndex, sourceIds, 0, length);
                array.append(startIndex, sourceIds);
            }

            count = array.size();
            List<Bundle> bundles = new ArrayList<Bundle>();
            int[] indexTable = new int[count];
            int position;

            for (int i = 0; i < count; i++) {
                position = array.keyAt(i);
                ids = array.valueAt(i);
                saveBundle(bundles, ids.length, ids);
                // If this method is called after 'merge', map through the merged index table
                if (cursor == this) {
                    // position is a row in merged order. This maps it to the underlying
                    // MergeCursor position.
                    indexTable[i] = mIndexTable[position];
                } else {
                    indexTable[i] = position;
                }
            }
            // Old bundles are cleared before the list is swapped on a requery.
            if (mBundles != null) {
                mBundles.clear();
            }
            mBundles = bundles;
            // Replaced only after the loop, because with cursor == this every move above still
            // needed the merge table.
            mIndexTable = indexTable;
        }

        /**
         * Merge CallLogCursor and VoipCallLogCursor.
         */
        private void merge() {
            // Two-way merge of cursors that are both sorted by date descending. Entry k is the
            // MergeCursor position of the k-th newest row. VoIP rows are offset by the call log
            // row count, since MergeCursor places them after the call log rows. Example: call log
            // dates 9 and 5, VoIP date 7, gives {0, 2, 1}.
            int cur = 0;
            int total = mCursorCallLog.getCount() + mCursorVoIPCallLog.getCount();
            mIndexTable = new int[total];

            mCursorCallLog.moveToFirst();
            mCursorVoIPCallLog.moveToFirst();

            int rowsCallLogCursor = mCursorCallLog.getCount();
            boolean moreCalls1 = mCursorCallLog.getCount() != 0;
            boolean moreCalls2 = mCursorVoIPCallLog.getCount() != 0;

            // both of two cursors are sorted by 'date' DESC, we can merge them
            final int INDEX_DATE = mCursorCallLog.getColumnIndex(Calls.DATE);

            while (cur < total) {
                if (!moreCalls1) {
                    moreCalls2 =
                            setAndCheckForMore(
                                    cur,
                                    rowsCallLogCursor,
                                    mCursorVoIPCallLog);
                } else if (!moreCalls2) {
                    moreCalls1 = setAndCheckForMore(cur, 0, mCursorCallLog);
                } else {
                    // Equal dates take the call log row first.
                    if (mCursorCallLog.getLong(INDEX_DATE) < mCursorVoIPCallLog.getLong(INDEX_DATE)) {
                        moreCalls2 =
                                setAndCheckForMore(cur,
                                        rowsCallLogCursor,
                                        mCursorVoIPCallLog);
                    } else {
                        moreCalls1 = setAndCheckForMore(cur, 0, mCursorCallLog);
                    }
                }
                cur++;
            }
        }

        /**
         * Save currentPos and check if cursor is last
         *
         * @param index Current table index
         * @param displacement Offset of the cursor rows in the merged cursor
         * @param c Current cursor
         * @return false if cursor is last
         */
        private boolean setAndCheckForMore(int index, int displacement, Cursor c) {
            // Records the current row's merged position, then advances. Returns false when that
            // row was the last one.
            mIndexTable[index] = displacement + c.getPosition();
            if (c.isLast()) {
                return false;
            } else {
                c.moveToNext();
                return true;
            }
        }

        @Override
        public void close() {
            super.close();
            // Drops the bundles so that a closed cursor holds no entry data.
            if (mBundles != null) {
                mBundles.clear();
            }
        }


        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            // Positions seen by callers are entry indexes. They are translated to the first
            // underlying row of that entry.
            return super.onMove(oldPosition, mIndexTable[newPosition]);
        }

        @Override
        public boolean requery() {
            // The underlying rows may have changed, so entries and the index table are rebuilt.
            boolean result = super.requery();
            if (result) {
                group();
            }
            return result;
        }

        /**
         * Voicemails count as missed for the single-entry rule.
         */
        private static boolean isMissed(int type) {
            return (type == Calls.MISSED_TYPE || type == Calls.VOICEMAIL_TYPE);
        }

        private static boolean isVoicemail(int type) {
            return type == Calls.VOICEMAIL_TYPE;
        }

        /**
         * Mutable, so that one flag can be shared by all equal numbers.
         */
        private static class BooleanFlag {
            private boolean mValue;

            public BooleanFlag(boolean value) {
                mValue = value;
            }

            public void setValue(boolean value) {
                mValue = value;
            }

            public boolean getValue() {
                return mValue;
            }

        }
    }

    /**
     * Executor running the latest command on a low priority background thread.
     */
    static class UiUpdaterExecutor implements Executor {
        private Runnable mCommand;
        private boolean mFinish = false;
        private Runnable runner = new Runnable() {

            public void run() {
                while (!mFinish) {
                    boolean doExecute = false;
                    synchronized (mLock) {
                        // With nothing queued, the thread waits until execute or tryStop notifies
                        // it.
                        if (mQueue <= 0) {
                            try {
                                mLock.wait();
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            --mQueue;
                            doExecute = true;
                        }
                    }
                    if (doExecute) {
                        SpbLog.d(TAG, "UiUpdaterExecutor commnad run");
                        mCommand.run();
                    }
                }
                SpbLog.d(TAG, "UiUpdaterExecutor finished");
            }
        };
        private int mQueue = 0;
        private Object mLock = new Object();

        /**
         * Constructor
         */
        public UiUpdaterExecutor() {
            Thread thread = new Thread(runner, "CallLogContentHelper.UiUpdaterExecutor");
            // Queries run below the UI thread's priority.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
         */
        @Override
        public void execute(Runnable command) {
            SpbLog.d(TAG, "UiUpdaterExecutor execute");
            // Replaces any command not yet run.
            mCommand = command;
            synchronized (mLock) {
                mQueue = 1;
                mLock.notifyAll();
            }
        }

        /** Stops the executor thread. */
        public void tryStop() {
            // Wakes the waiting thread so it sees mFinish. A command already running still
            // completes.
            mFinish = true;
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

    }


}
