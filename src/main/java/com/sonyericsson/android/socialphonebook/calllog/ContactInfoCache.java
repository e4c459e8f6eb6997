/*
 * Keeps a per-number cache of contact details for call log rows and fills it in on a low-priority
 * background thread. Readers call getContactInfo(Cursor), which returns a cached entry at once; an
 * unknown number gets the shared EMPTY placeholder, and a lookup request is queued. CallerIdThread
 * takes requests from mRequests and looks each number up as a SIP address or a phone number
 * through the contacts provider. It stores the result and writes any changed name, type and label
 * back to the call log. mContactInfo and mRequests each serve as their own lock, and the adapter
 * handler gets message 1 once the queue drains after an update.
 */
package com.sonyericsson.android.socialphonebook.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.legacy.TelephonyStub;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Cache to store contact information.
 */
public class ContactInfoCache {

    private static final String TAG = "ContactInfoCache";
    private Context mContext;
    /**
     * Read by the worker loop, which runs only while this is false, so setBackgroundFlag(false)
     * must come before startRequestProcessing. Setting it back to true ends the thread within
     * about one wait period.
     */
    private boolean mActivityIsBackground = true;
    /**
     * Maps the raw call log number to its ContactInfo. An EMPTY value means a lookup is queued but
     * not yet finished.
     */
    private HashMap<String, ContactInfo> mContactInfo;
    private CallLogContentHelper mCallLogContentHelper;
    /**
     * FIFO of pending lookups. It is also the monitor the worker waits on, and the lock that
     * guards mHandler.
     */
    private LinkedList<CallerInfoQuery> mRequests;
    private Handler mHandler = null;
    private CallerIdThread mCallerIdThread;

    /**
     * Positions of the columns in PHONES_PROJECTION, read by queryContactInfo for phone-number
     * lookups.
     */
    private static final int PERSON_ID_COLUMN_INDEX = 0;
    private static final int NAME_COLUMN_INDEX = 1;
    private static final int PHONE_TYPE_COLUMN_INDEX = 2;
    private static final int LABEL_COLUMN_INDEX = 3;
    private static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    private static final String[] PHONES_PROJECTION = {
            PhoneLookup._ID, //0
            PhoneLookup.DISPLAY_NAME, //1
            PhoneLookup.TYPE, //2
            PhoneLookup.LABEL, //3
            PhoneLookup.NUMBER //4
        };

    /**
     * Holds the name, type and label that the call log row currently caches, so updateCallLog can
     * compare them with the lookup result and skip unchanged rows.
     */
    private static final class CallerInfoQuery {
        String number;
        String name;
        int numberType;
        String numberLabel;
        String protocol;
    }

    /**
     * Constructor.
     * @param context
     *            Context.
     * @param helper
     *            CallLogContentHelper.
     */
    public ContactInfoCache(Context context, CallLogContentHelper helper) {
        mContext = context;
        mCallLogContentHelper = helper;
        mContactInfo = new HashMap<String, ContactInfo>();
        mRequests = new LinkedList<CallerInfoQuery>();
    }

    /**
     * Destroy the cache.
     */
    public void destory() {
        clearCache();
        mRequests.clear();
        mCallLogContentHelper = null;
        mContext = null;
    }

    /**
     * Set adapter handler.
     * @param handler
     *            Handler to adapter.
     */
    public void setAdapterHandler(Handler handler) {
        // Set under the mRequests lock because updateCallLog reads mHandler under the same lock on
        // the worker thread.
        synchronized (mRequests) {
            mHandler = handler;
        }
    }

    /**
     * Set background flag.
     * @param isBackground
     *            background flag.
     */
    public void setBackgroundFlag(boolean isBackground) {
        mActivityIsBackground = isBackground;
    }

    /**
     * Start processing of requests.
     */
    public void startRequestProcessing() {
        // Asks any earlier worker to end before the field is replaced, so two workers do not keep
        // draining the same queue.
        stopRequestProcessing();
        mCallerIdThread = new CallerIdThread();
        mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
        mCallerIdThread.start();
    }

    /**
     * Stop processing requests.
     */
    public void stopRequestProcessing() {
        if (mCallerIdThread != null) {
            // Set the stop flag before interrupting so the thread leaves its loop
            mCallerIdThread.tryStop();
            mCallerIdThread.interrupt();
            try {
                // Waits at most 500 ms, so the caller is not blocked for long by a worker that is
                // in the middle of a provider query.
                mCallerIdThread.join(500);
            } catch (InterruptedException e) {
                // nop
            } finally {
                if (mCallerIdThread.isAlive()) {
                    SpbLog.w(TAG, "Try interrupt again");
                    // If the thread is not finished in 500 ms, try interruption
                    // again
                    mCallerIdThread.interrupt();

                }
            }
        }
    }

    /**
     * Clear cache.
     */
    public void clearCache() {
        synchronized (mContactInfo) {
            mContactInfo.clear();
        }
    }

    /**
     * Get cached contact info.
     * @param number
     *            Phone number.
     * @return Contact info. Might be null if no entry is found
     */
    public ContactInfo getContactInfo(String number) {
        synchronized (mContactInfo) {
            return mContactInfo.get(number);
        }
    }

    /**
     * Get contact info from cache.
     * @param cursor Call log cursor.
     * @return Contact info.
     */
    public ContactInfo getContactInfo(Cursor cursor) {

        // Uses fixed column positions: 1 is the number, 5 the cached name, 6 the cached type and 7
        // the cached label. The optional protocol column falls back to "tel:" when the cursor
        // lacks it.
        String number = cursor.getString(1);
        String name = cursor.getString(5);
        int type = cursor.getInt(6);
        String label = cursor.getString(7);
        String protocol = null;
        if (-1 == cursor.getColumnIndex("protocol")) {
            protocol = "tel:";
        } else {
            protocol = cursor.getString(cursor.getColumnIndex("protocol"));
        }

        // There are three cases. With no entry, EMPTY is stored at once so later rows with the
        // same number do not queue again, and a lookup is queued. With EMPTY, a lookup is already
        // pending and the placeholder is returned. With a real entry, a mismatch against the row's
        // cached values queues a request so updateCallLog rewrites the row; for example, a cached
        // name "Ann" against a row name of null triggers one.
        ContactInfo ci = getContactInfo(number);
        if (ci == null) {
            ci = ContactInfo.EMPTY;
            synchronized (mContactInfo) {
                mContactInfo.put(number, ci);
            }
            enqueueRequest(number, name, type, label, protocol);
        } else if (ci != ContactInfo.EMPTY) {
            if (!TextUtils.equals(ci.name, name) || ci.type != type
                    || !TextUtils.equals(ci.label, label)) {
                enqueueRequest(number, name, type, label, protocol);
            }
            // Formatting happens lazily on the first read, because both lookup paths leave
            // formattedNumber null.
            if (ci.formattedNumber == null) {
                ci.formattedNumber = CallLogAdapter.formatPhoneNumber(ci.number);
            }
        }

        return ci;
    }

    private void enqueueRequest(String number, String name, int type, String label,
            String protocol) {
        CallerInfoQuery ciq = new CallerInfoQuery();
        ciq.number = number;
        ciq.name = name;
        ciq.numberType = type;
        ciq.numberLabel = label;
        ciq.protocol = protocol;

        // notifyAll wakes the worker out of its timed wait, so the new request is handled without
        // waiting the full second.
        synchronized (mRequests) {
            mRequests.add(ciq);
            mRequests.notifyAll();
        }
    }

    private void queryContactInfo(CallerInfoQuery ciq) {
        ContentResolver resolver = mContext.getContentResolver();
        // When a real entry already exists (a request queued because of a mismatch), the provider
        // lookup is skipped and the cached data goes straight to updateCallLog.
        ContactInfo ci = getContactInfo(ciq.number);

        if (ci == null || ci == ContactInfo.EMPTY) {
            ci = new ContactInfo();
            ci.protocol = ciq.protocol;
            // Look the number up as a SIP address
            if (StringUtil.isUriNumber(ciq.number)) {
                Uri lookupUri = Data.CONTENT_URI;
                String SELECTION = "UPPER(data1)=?" + " AND "
                        + Data.MIMETYPE + "='"
                        + SipAddress.CONTENT_ITEM_TYPE + "'";
                String[] selectionArgs = new String[] {
                        ciq.number.toUpperCase(Locale.US)
                };

                Cursor cursor = null;
                try {
                    cursor = resolver
                            .query(lookupUri, null, SELECTION, selectionArgs, null);

                    // Only the first matching row is used. With no match, ci stays a fresh
                    // ContactInfo with a null name and hasContactData false, and that is still
                    // cached below.
                    if (cursor != null && cursor.moveToFirst()) {
                        ci.personId = cursor.getLong(cursor
                                .getColumnIndex(Data.CONTACT_ID));
                        ci.name = cursor.getString(cursor
                                .getColumnIndex(Data.DISPLAY_NAME));
                        ci.type = SipAddress.TYPE_OTHER;
                        ci.label = null;
                        ci.number = cursor.getString(cursor
                                .getColumnIndex(Data.DATA1));
                        ci.hasContactData = true;
                        ci.formattedNumber = null;
                    }
                } catch (Exception e) {
                    // Any failure of the query is logged and treated like no match, so the worker
                    // thread keeps running.
                    SpbLog.e(TAG, "failed to get phone number " + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                Cursor phonesCursor = null;
                // The number is URI-encoded and appended to the PhoneLookup filter URI, and the
                // provider does the number matching. ci.number receives the number as stored in
                // the contact, which can differ in format from ciq.number.
                Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(ciq.number));

                try {
                    phonesCursor = resolver.query(phoneUri, PHONES_PROJECTION,
                            null, null, null);

                    if (phonesCursor != null && phonesCursor.moveToFirst()) {
                        ci.personId = phonesCursor
                                .getLong(PERSON_ID_COLUMN_INDEX);
                        ci.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                        ci.type = phonesCursor
                                .getInt(PHONE_TYPE_COLUMN_INDEX);
                        ci.label = phonesCursor
                                .getString(LABEL_COLUMN_INDEX);
                        ci.number = phonesCursor
                                .getString(MATCHED_NUMBER_COLUMN_INDEX);
                        ci.hasContactData = true;
                        ci.formattedNumber = null;
                    }
                } catch (Exception e) {
                    SpbLog.e(TAG, "failed to get phone number " + e);
                } finally {
                    if (phonesCursor != null) {
                        phonesCursor.close();
                    }
                }
            }

            // Replaces the EMPTY placeholder, so getContactInfo(Cursor) stops queuing this number
            // unless the row's cached values later differ from this entry.
            synchronized (mContactInfo) {
                mContactInfo.put(ciq.number, ci);
            }
        }
        if (ci != null) {
            updateCallLog(ciq, ci);
        }
    }

    private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
        // Check if the details are changed, if not then no need for update
        if (TextUtils.equals(ciq.name, ci.name)
                && TextUtils.equals(ciq.numberLabel, ci.label)
                && ciq.numberType == ci.type) {
            return;
        }

        // If the number is not yet marked updatable, it is marked only when the lookup found a
        // contact. Without contact data the row is left as it is.
        boolean isUpdated = TelephonyStub.isCnapUpdatable(mContext, ciq.number);
        if (!isUpdated) {
            if (ci.hasContactData) {
                TelephonyStub.makeCnapUpdatable(mContext, ciq.number);
            } else {
                return;
            }
        }

        // A SIP number with no contact name gets a name taken from the URI, and the cache is
        // updated so later reads show that name.
        if (StringUtil.isUriNumber(ciq.number)) {
            if (TextUtils.isEmpty(ci.name)) {
                ci.name = StringUtil.getUriName(ciq.number);
                synchronized (mContactInfo) {
                    mContactInfo.put(ciq.number, ci);
                }
            }
        }

        // Capacity 3 holds the three cached columns. The update touches every call log row whose
        // number equals ciq.number exactly, and passes the entry's protocol to the helper.
        ContentValues values = new ContentValues(3);
        values.put(Calls.CACHED_NAME, ci.name);
        values.put(Calls.CACHED_NUMBER_TYPE, ci.type);
        values.put(Calls.CACHED_NUMBER_LABEL, ci.label);

        try {
            String selection = Calls.NUMBER + "=?";
            if (mCallLogContentHelper != null) {
                mCallLogContentHelper.update(values, selection, new String[] {
                        ciq.number
                }, ci.protocol);
            }
        } catch (SQLiteDiskIOException e) {
            SpbLog.e(TAG, "Failed to update call log: " + e);
        }

        // The adapter is told only when the queue is empty, so a batch of lookups produces one
        // refresh message rather than one per number.
        synchronized (mRequests) {
            if (mRequests.isEmpty()) {
                mHandler.sendEmptyMessage(1);
            }
        }

    }

    /**
     * Class to hold a contact information fetched from the Phones content
     * provider.
     */
    public static final class ContactInfo {

        /**
         * An empty contact object.
         */
        public static final ContactInfo EMPTY = new ContactInfo();
        /**
         * Phone number.
         */
        public String number;
        /**
         * Formatted phone number.
         */
        public String formattedNumber;
        /**
         * Contact person id.
         */
        public long personId;
        /**
         * Contact name.
         */
        public String name;
        /**
         * Phone number type, e.g Home, Work etc.
         */
        public int type;
        /**
         * Phone number label.
         */
        public String label;
        /**
         * True if the cache contains data fetched from a contact.
         */
        public boolean hasContactData;
        /**
         * Call view icon.
         */
        public Bitmap callViewIcon;
        /**
         * Protocol of the call.
         */
        public String protocol = "tel:";
    }

    /**
     * Single worker that drains mRequests until tryStop is called or the activity goes to the
     * background.
     */
    private class CallerIdThread extends Thread {

        /**
         * Volatile, so a tryStop call from the UI thread is seen by the loop without extra
         * locking.
         */
        private volatile boolean mDone = false;

        /**
         * Stop calling run from the thread
         */
        public void tryStop() {
            mDone = true;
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
                            // The timed wait makes the loop recheck both flags at least once a
                            // second even when nothing calls notifyAll.
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                            // Ignore and continue processing requests
                        }
                    }
                }
                if (ciq != null) {
                    // Runs outside the mRequests lock, so enqueueRequest on the UI thread is not
                    // blocked during provider queries and call log writes.
                    queryContactInfo(ciq);
                }
            }
            SpbLog.d(TAG, "CallerIdThread(" + this + ") end");
        }
    }

}
