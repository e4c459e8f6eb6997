package com.sonyericsson.android.socialphonebook.calllog.voicemail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.CollectionsWrapper;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A default implementation of the VoicemailNotifier interface. It uses the android API to
 * query the telephony content interface, and the android.app.Notification API to show the
 * notification.
 *
 */
public class DefaultVoicemailNotifier implements VoicemailNotifier {

    private static final String TAG = "DefaultVoicemailNotifier";
    /**
     * The tag used for the notification.
     */
    private static final String NOTIFICATION_TAG = TAG;

    /**
     * Used as the id for the notification in the namespace of the package. Since it appears to
     * be used in addition to the notification tag, there is no need for the id itself to be
     * globally unique.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Single instance for the whole process, created lazily by getInstance.
     */
    private static DefaultVoicemailNotifier sInstance;

    /**
     * A simple value-class containing the data required for each call log entry
     * that corresponds to a new call.
     */
    private static final class NewCall {
        public final Uri mCallsUri;
        public final Uri mVoicemailUri;
        public final String mNumber;

        public NewCall(Uri callsUri, Uri voicemailUri, String number) {
            mCallsUri = callsUri;
            mVoicemailUri = voicemailUri;
            mNumber = number;
        }
    }

    /**
     * Represents a new voicemail/missed call query.
     */
    public interface NewCallsQuery {
        /**
         * Queries the call log and returns an array of NewCall values, or null if no values
         * matching the criteria were found in the calls table.
         */
        NewCall[] query();
    }

    /**
     * Queries a new voicemail/missed call given a phone number.
     */
    public interface NameLookupQuery {
        /**
         * Queries the name of the caller of a new voicemail/missed call given the phone number.
         *
         * @return the name of the caller, or null if it cannot be found.
         */
        String query(String number);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context.
     */
    public static synchronized VoicemailNotifier getInstance(Context context) {
        CommonCodeUtil.checkNotNull(context);
        if (sInstance == null) {
            sInstance = new DefaultVoicemailNotifier(context);
        }
        return sInstance;
    }

    private final Context mContext;
    private final NewCallsQuery mNewCallsQuery;
    private final NameLookupQuery mNameLookupQuery;
    private final NotificationManager mNotificationManager;
    private final String mVoiceMailNumber;

    private DefaultVoicemailNotifier(Context context) {
        // Uses the application context so the singleton does not hold on to the caller's Activity
        // or Service.
        mContext = context.getApplicationContext();
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final ContentResolver contentResolver = mContext.getContentResolver();
        mNewCallsQuery = new DefaultNewCallsQuery(contentResolver);
        mNameLookupQuery = new DefaultNameLookupQuery(contentResolver);


        final TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Read once for the lifetime of this instance. It may be null; the equals check in
        // getDisplayNumber then never matches.
        mVoiceMailNumber = telephonyManager.getVoiceMailNumber();
    }

    @Override
    public void clearNotification() {
        mNotificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    @Override
    public void updateNotification(Uri newCallUri) {
        SpbLog.d(TAG, "The new Uri is: " + newCallUri);

        // The notification is rebuilt from every new voicemail in the call log, not only from
        // newCallUri.
        final NewCall[] newCalls = mNewCallsQuery.query();
        if (newCalls == null || newCalls.length == 0) {
            SpbLog.e(TAG, "No voicemails to notify about: clear the notification.");
            clearNotification();
            return;
        }

        // Lookup names.
        final Map<String, String> names = CollectionsWrapper.Maps.newHashMap();
        NewCall callToNotify = null;
        for (NewCall newCall : newCalls) {
            String number = newCall.mNumber;
            String name = names.get(number);
            if (TextUtils.isEmpty(name)) {
                // Try to lookup the contact.
                name = mNameLookupQuery.query(number);
                if (TextUtils.isEmpty(name)) {
                    // Falls back to a special-number text, the voicemail label or the raw number.
                    name = getDisplayNumber(number);
                }
                names.put(number, name);
            }
            // newCallUri matches a call either by its voicemail URI or by row id. For example, a
            // URI ending in /42 matches the call log row with _ID 42.
            if (newCallUri != null) {
                if (newCallUri.equals(newCall.mVoicemailUri)) {
                    callToNotify = newCall;
                } else if (newCall.mCallsUri != null) {
                    if (ContentUris.parseId(newCallUri) == ContentUris.parseId(newCall.mCallsUri)) {
                        callToNotify = newCall;
                    }
                }
            }
        }

        // The notification is still shown, but without sound or ticker text.
        if (newCallUri != null && callToNotify == null) {
            SpbLog.e(TAG, "The new call could not be found in the call log: " + newCallUri);
        }

        final String title;
        final String fragment;
        // A single voicemail shows the caller's name. Several show a count instead.
        if (newCalls.length == 1) {
            title = mContext.getString(R.string.notification_voicemail_title_one);
            fragment = names.get(newCalls[0].mNumber);
        } else {
            title = mContext.getString(R.string.voicemail_notification_new_title_many);
            fragment = mContext.getString(
                    R.string.notification_voicemail_title_other,
                    Integer.valueOf(newCalls.length));
        }

        // Sound, vibration and lights are used only when the triggering call was found, so a plain
        // refresh updates the notification silently.
        final Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_notify_voicemail)
                .setContentTitle(title)
                .setContentText(fragment)
                .setDefaults(callToNotify != null ? Notification.DEFAULT_ALL : 0)
                .setDeleteIntent(createMarkNewVoicemailsAsOldIntent())
                .setAutoCancel(true)
                .getNotification();
        final Intent callLogIntent =
                new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
        // Tapping the notification opens the call log.
        notification.contentIntent = PendingIntent.getActivity(
                mContext, 0, callLogIntent, 0);
        if (callToNotify != null) {
            notification.tickerText = mContext.getString(
                    R.string.voicemail_notification_new_ticker,
                    names.get(callToNotify.mNumber));
        }

        // The fixed tag and id mean this replaces any earlier voicemail notification instead of
        // adding one.
        mNotificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
    }

    /**
     * Creates an intent to mark all new voicemails as old.
     */
    private PendingIntent createMarkNewVoicemailsAsOldIntent() {
        final Intent intent = new Intent(mContext, CallLogNotificationsService.class);
        intent.setAction(CallLogNotificationsService.ACTION_MARK_NEW_VOICEMAILS_AS_OLD);
        // Request code 0 and flags 0, so repeated calls reuse the same PendingIntent.
        return PendingIntent.getService(mContext, 0, intent, 0);
    }

    /**
     * Gets the number to display in the notification.
     *
     * @param number The number associated with a contact.
     *
     * @return an empty string for an empty number, the special number text, the voicemail
     * label for the voicemail number, or else the number itself.
     */
    private String getDisplayNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        } else if (CommonCodeUtil.isSpecialNumber(number)) {
            return CommonCodeUtil.getSpecialNumberString(mContext, number);
        } else if (PhoneNumberUtils.extractNetworkPortion(number).equals(mVoiceMailNumber)) {
            return mContext.getString(R.string.voicemail);
        } else {
            return number;
        }
    }

    /**
     * Implements a query that looks up new voicemails in the call log.
     */
    private static final class DefaultNewCallsQuery implements NewCallsQuery {

        private static final String[] PROJECTION = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.VOICEMAIL_URI
        };

        private static final int ID_COLUMN_INDEX = 0;
        private static final int NUMBER_COLUMN_INDEX = 1;
        private static final int VOICEMAIL_URI_COLUMN_INDEX = 2;

        private final ContentResolver mContentResolver;

        private DefaultNewCallsQuery(ContentResolver contentResolver) {
            CommonCodeUtil.checkNotNull(contentResolver);
            mContentResolver = contentResolver;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public NewCall[] query() {
            // Selects rows still flagged as new whose type is voicemail. The type is passed as an
            // argument.
            final String selection = String.format("%s = 1 AND %s = ?",
                    CallLog.Calls.NEW,
                    CallLog.Calls.TYPE);

            final String[] selectionArgs = new String[] {
                Integer.toString(CallLog.Calls.VOICEMAIL_TYPE)
            };

            Cursor cursor = null;
            try {
                // This URI includes voicemail rows in the result.
                cursor = mContentResolver.query(CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL,
                        PROJECTION, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);

                // Returns null when nothing matches, as the interface allows. updateNotification
                // treats null and empty the same way.
                if (cursor == null || cursor.getCount() <= 0) {
                    return null;
                }

                final ArrayList<NewCall> newCalls = new ArrayList<NewCall>();
                while (cursor.moveToNext()) {
                    NewCall newCall = createNewCallsFromCursor(cursor);
                    if (newCall != null) {
                        newCalls.add(newCall);
                    }
                }

                // Can be empty if every row had an empty number. updateNotification then clears
                // the notification.
                NewCall[] retVal = new NewCall[newCalls.size()];
                return newCalls.toArray(retVal);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private NewCall createNewCallsFromCursor(Cursor cur) {
            String number = cur.getString(NUMBER_COLUMN_INDEX);
            // Rows without a number are skipped, so every NewCall has a non-empty number.
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            // Builds the calls URI from the row id, the form that updateNotification compares
            // against.
            Uri callsUri = ContentUris.withAppendedId(
                    CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL, cur.getLong(ID_COLUMN_INDEX));
            String voicemailUriString = cur.getString(VOICEMAIL_URI_COLUMN_INDEX);
            Uri voicemailUri = TextUtils.isEmpty(voicemailUriString)
                    ? null : Uri.parse(voicemailUriString);
            SpbLog.d(TAG, "voicemailUriString: " + voicemailUriString);
            return new NewCall(callsUri, voicemailUri, number);
        }
    }

    /**
     * Implements a query that tries to lookup a number in the contact information
     * database to find the name.
     */
    private static final class DefaultNameLookupQuery implements NameLookupQuery {

        private static final String[] PROJECTION = {ContactsContract.Contacts.DISPLAY_NAME};

        private static final int DISPLAY_NAME_COLUMN_INDEX = 0;

        private final ContentResolver mContentResolver;

        private DefaultNameLookupQuery(ContentResolver contentResolver) {
            CommonCodeUtil.checkNotNull(contentResolver);
            mContentResolver = contentResolver;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String query(String number) {
            // Callers pass only non-empty numbers here.
            CommonCodeUtil.checkNotNull(number);
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(number)),
                        PROJECTION, null, null, null);
                // False for a null cursor or one with no rows, in which case null is returned.
                if (CommonCodeUtil.moveToFirst(cursor)) {
                    return cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
