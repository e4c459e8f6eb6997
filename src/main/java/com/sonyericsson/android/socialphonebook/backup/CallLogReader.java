package com.sonyericsson.android.socialphonebook.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.sonyericsson.android.socialphonebook.backup.model.CallLog;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * This class reads call logs from the provider
 * and returns an ArrayList containing all call logs
 */
class CallLogReader {

    /**
     * Class Tag for logging
     */
    private static final String TAG = "CallLogReader";

    /**
     * An instance of ContentResolver
     */
    private final ContentResolver mResolver;

    /**
     * This is the constructor for the class.
     * @param resolver an instance of ContentResolver
     */
    public CallLogReader(final ContentResolver resolver) {

        mResolver = resolver;
    }

    /**
     * This function gets all call logs from the provider
     * @return an ArrayList of Call Logs
     */
    public ArrayList<CallLog> getCallLogList() {

        // Stays null when the query gives no cursor or no rows. Callers must handle null as well
        // as an empty list.
        ArrayList<CallLog> callLog = null;
        // A null projection, selection and sort order returns every column of every call in the
        // provider's default order. Columns are then found by name.
        Cursor cursor = mResolver.query(Calls.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    callLog = new ArrayList<CallLog>();
                    do {
                        // this is for calllog data
                        CallLog log = new CallLog();
                        log.setId(cursor.getString(cursor.getColumnIndex(Calls._ID)));
                        log.setNumber(cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
                        log.setDate(cursor.getString(cursor.getColumnIndex(Calls.DATE)));
                        log.setDuration(cursor.getString(cursor.getColumnIndex(Calls.DURATION)));
                        // TYPE is read as an int and every other column as a string.
                        log.setType(cursor.getInt(cursor.getColumnIndex(Calls.TYPE)));
                        log.setNew(cursor.getString(cursor.getColumnIndex(Calls.NEW)));
                        log.setCachedName(cursor.getString(cursor.getColumnIndex(
                                        Calls.CACHED_NAME)));
                        log.setCachedNumberType(cursor.getString(cursor.getColumnIndex(
                                        Calls.CACHED_NUMBER_TYPE)));
                        log.setCachedNumberLabel(cursor.getString(cursor.getColumnIndex(
                                        Calls.CACHED_NUMBER_LABEL)));

                        callLog.add(log);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A failure on any row stops reading. The rows gathered so far are still returned,
                // not discarded.
                SpbLog.e(TAG, "Exception in generating call logs list.");
            } finally {
                cursor.close();
            }
        }
        return callLog;
    }
}
