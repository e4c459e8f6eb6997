/*
 * Static helpers with no state of their own. The call and message launchers pass straight to
 * CommonCodeUtil. The SIM readers go through the system TelephonyManager and turn a refused
 * permission into null. The contacts provider queries close their cursors in finally blocks and
 * give 0, -1 or null when no cursor or no row comes back. queryForRawContactId and
 * queryForContactId are the same raw contacts lookup run in opposite directions through
 * queryForLong.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Contact helpers shared by the screens: calling and messaging a number, reading the SIM's
 * serial and own number, and small queries of the contacts provider.
 */
public final class ContactsUtils {

    private static final String TAG = "ContactsUtils";

    /**
     * Private, so the class is never instantiated.
     */
    private ContactsUtils() {
    }

    /**
     * Calls a number (a SIP address goes out as a sip: call).
     * @param aContext the context to start the call from
     * @param aNumber the number
     */
    public static void initiateCall(Context aContext, String aNumber) {
        CommonCodeUtil.launchCallByNumber(aContext, aNumber);
    }

    /**
     * Opens the messaging application to write to a number.
     * @param aContext the context to start it from
     * @param aNumber the number
     */
    public static void initiateSms(Context aContext, String aNumber) {
        CommonCodeUtil.launchSendMessage(aContext, aNumber);
    }

    /**
     * @param aContext a context
     * @return the serial number of the SIM, or null when there is none or it may not be read
     */
    public static String getSimSerialNumber(Context aContext) {
        try {
            // Without the phone-state permission the platform throws SecurityException, which is
            // caught below.
            return getTelephonyManager(aContext).getSimSerialNumber();
        } catch (SecurityException e) {
            SpbLog.w(TAG, "SIM serial number not readable", e);
            return null;
        }
    }

    /**
     * @param aContext a context
     * @return the phone number of line 1 of the SIM, or null when unknown or it may not be read
     */
    public static String getSimLine1Number(Context aContext) {
        try {
            return getTelephonyManager(aContext).getLine1Number();
        } catch (SecurityException e) {
            SpbLog.w(TAG, "SIM number not readable", e);
            return null;
        }
    }

    /**
     * @param aResolver a content resolver
     * @return the number of contacts in the contacts provider, 0 if it can not be queried
     */
    public static long queryForContactCount(ContentResolver aResolver) {
        // Counts every contact row visible to the caller; projecting only _ID keeps the cursor
        // small.
        Cursor cursor = aResolver.query(Contacts.CONTENT_URI, new String[] {
            Contacts._ID
        }, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * @param aResolver a content resolver
     * @param aContactId a contact id
     * @return the id of the first raw contact of the contact, or -1 if it has none
     */
    public static long queryForRawContactId(ContentResolver aResolver, long aContactId) {
        // Reads the _ID of raw contacts whose CONTACT_ID matches. A contact with several raw
        // contacts gives whichever row the provider returns first, since no sort order is given.
        return queryForLong(aResolver, RawContacts._ID, RawContacts.CONTACT_ID, aContactId);
    }

    /**
     * @param aResolver a content resolver
     * @param aRawContactId a raw contact id
     * @return the id of the contact the raw contact belongs to, or -1 if there is no such one
     */
    public static long queryForContactId(ContentResolver aResolver, long aRawContactId) {
        // The reverse lookup reads CONTACT_ID from the raw contact whose _ID matches, so at most
        // one row can match.
        return queryForLong(aResolver, RawContacts.CONTACT_ID, RawContacts._ID, aRawContactId);
    }

    /**
     * Decodes the photo held in a column of the current row.
     * @param aContext a context
     * @param aCursor a cursor on the row
     * @param aColumn the column of the photo bytes
     * @param aOptions decoding options, may be null
     * @return the photo, or null if the row holds none
     */
    public static Bitmap loadContactPhoto(Context aContext, Cursor aCursor, int aColumn,
            BitmapFactory.Options aOptions) {
        // A null blob means the row has no photo; bytes that BitmapFactory cannot decode also give
        // null.
        byte[] data = aCursor.getBlob(aColumn);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, aOptions);
    }

    /**
     * Loads a photo by the id of its data row.
     * @param aContext a context
     * @param aPhotoId the photo's data row id
     * @param aOptions decoding options, may be null
     * @return the photo, or null if there is none
     */
    public static Bitmap loadContactPhoto(Context aContext, long aPhotoId,
            BitmapFactory.Options aOptions) {
        // Photo.PHOTO is the only column projected, so the decoder reads column 0. The id is
        // matched against the data row _ID, as in the photo id that ContactLoader.Result holds.
        Cursor cursor = aContext.getContentResolver().query(Data.CONTENT_URI, new String[] {
            Photo.PHOTO
        }, Data._ID + "=?", new String[] {
            String.valueOf(aPhotoId)
        }, null);
        if (cursor == null) {
            return null;
        }
        try {
            // No matching row gives null.
            return cursor.moveToFirst() ? loadContactPhoto(aContext, cursor, 0, aOptions) : null;
        } finally {
            cursor.close();
        }
    }

    private static TelephonyManager getTelephonyManager(Context aContext) {
        return (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reads one long column of the first raw contact whose key column matches, -1 if none does.
     */
    private static long queryForLong(ContentResolver aResolver, String aColumn, String aKey,
            long aValue) {
        // Example: queryForContactId(resolver, 42) projects CONTACT_ID with the selection _ID=?
        // and the argument "42", and returns the first row's value, or -1 when no row matches.
        Cursor cursor = aResolver.query(RawContacts.CONTENT_URI, new String[] {
            aColumn
        }, aKey + "=?", new String[] {
            String.valueOf(aValue)
        }, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
