/*
 * Keeps one "Myself" contact in the contacts provider and mirrors the device's own phone number
 * and email-account addresses into it. The constructor or getContactId(true) creates or
 * revalidates the raw contact, marked by a private-mimetype data row. Its contact and raw contact
 * ids are cached in the shared preferences. Two content observers and explicit calls post tokens
 * to a lazily started background HandlerThread. That thread diffs the raw contact's phone and
 * email rows against the current values and applies the diff in one batch. Data row ids and
 * per-account email slots are persisted afterwards. Access to the handler is guarded by mLock,
 * because the background thread tears itself down after a quiet period.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.model.EntityDelta;
import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;
import com.sonyericsson.android.socialphonebook.model.EntitySet;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This is MySelf.
 */
public class MyselfContact {
    private static final String TAG = "MySelfContact";
    /**
     * Stored in DATA1 of the marker row; together with the marker mimetype it identifies which raw
     * contact is Myself.
     */
    private static final String MYSELF_CONTACT_MARKER_VALUE = "myselfcontact";
    public static final String MYSELF_CONTACT_MARKER_MIMETYPE =
        "com.sonyericsson.android.socialphonebook.myself";
    private static final Uri EMAIL_ACCOUNT_URI = Uri
            .parse("content://com.android.email.provider/account");
    /**
     * Raw column name written next to AGGREGATION_MODE whenever Myself is inserted or updated.
     */
    private static final String COLUMN_AGGREAGTION_NEEDED = "aggregation_needed";

    /**
     * MODE UPDATA CONTACTS DATA:
     * update both contact information and contact data information.
     */
    public static final int MODE_UPDATA_CONTACTS_DATA = 0x30000000;

    /**
     * MODE_ UPDATA_CONTACTS:
     * update contact information only.
     */
    public static final int MODE_UPDATA_CONTACTS = 0x10000000;
    /**
     * No bits set: getContactId(true) then only reads and validates the stored ids and never
     * inserts or schedules updates.
     */
    private static final int MODE_UPDATA_NONE = 0x0;
    /**
     * MASK_UPDATA_DATA:
     * update both contact information and contact data information.
     */
    public static final int MASK_UPDATA_DATA = 0x20000000;
    /**
     * MASK_UPDATA_CONTACTS:
     * update contact information only.
     */
    public static final int MASK_UPDATA_CONTACTS = 0x10000000;

    /** SharedPreferences key word. */
    public static final String SP_KEY_MYSELF_ID = "myself_id";
    /**
     * Data row id of the phone row this class owns; used to find it again once the stored version
     * is current.
     */
    public static final String SP_KEY_MYSELF_PHONE_ID = "myself_phone_id";
    private static final String SP_KEY_MYSELF_VERSION = "myself_version";
    public static final String SP_KEY_MYSELF_EMAIL_COUNT = "myself_email_count";
    /**
     * Slot keys get a 1-based index appended, e.g. "myself_email_id_1", paired with the account id
     * under the same index.
     */
    public static final String SP_KEY_MYSELF_EMAIL_ID = "myself_email_id_";
    public static final String SP_KEY_MYSELF_EMAIL_ACCOUNT_ID = "myself_email_account_id_";
    public static final String SP_KEY_MYSELF_EMAIL_UUID = "myself_email_uuid_";
    public static final String SP_KEY_MYSELF_RAW_CONTACT_ID = "myself_raw_contact_id";
    /**
     * While the stored version is below this, updates match existing rows by value instead of
     * stored ids; updatePreferences writes it after a successful update.
     */
    private static final int MYSELF_VERSION = 2;

    /**
     * Message codes handled by UpdateHandler; only the three update codes and FINISH_TOKEN have a
     * case.
     */
    private static final int UPDATE_TOKEN = 1;
    private static final int UPDATE_EMAIL_TOKEN = 2;
    private static final int UPDATE_RAW_CONTACT_ID_TOKEN = 5;
    private static final int FINISH_TOKEN = 4;
    /**
     * Debounce delay: a newer message with the same token replaces the pending one before it runs.
     */
    private static final long UPDATE_DELAY_MILLIS = 1000L;
    /**
     * Idle time after an update before the background thread is quit.
     */
    private static final long FINISH_DELAY_MILLIS = 3000L;
    /**
     * Cached ids; -1 or 0 means unknown. Rewritten by validateContactId, insertMyselfContact and
     * syncContactId, and snapshotted into UpdateArguments when a message is sent.
     */
    private long mContactId = 0l;
    private long mRawContactId = 0l;
    private String mName = null;
    /**
     * Volatile because the background handler thread reads it in getPhoneDelta while the caller's
     * thread fills it from the SIM.
     */
    private volatile String mPhoneNumber = null;
    private final Context mContext;
    private boolean mIsRunning = false;
    private UpdateHandler mUpdateHandler;
    private EmailObserver mEmailObserver = null;
    private MyselfContactObserver mMyselfContactObserver = null;
    /**
     * Set by enableObserver/disableObserver; while false, raw contact changes only set
     * mIsUpdateMissed so enableObserver can replay them.
     */
    private boolean mIsObserverEnabled = false;
    private boolean mIsUpdateMissed = false;
    private SharedPreferences mSp;
    /**
     * Bit set tested against MASK_UPDATA_DATA and MODE_UPDATA_CONTACTS to decide whether Myself
     * may be created and whether data sync is scheduled.
     */
    private final int mMode;
    private MyselfContactUpdatedListener mMyselfContactUpdatedListener;

    /**
     * This is listener to update Myself photo.
     *
     */
    public interface MyselfContactUpdatedListener {
        /**
         * This is Callback function, you can update the Myself photo.
         *
         * @param photoId Myself photo id.
         */
        void updateMyselfPhoto(long photoId);
    };

    /**
     * Constructor.
     * @param aContext Context
     * @param aMode specifies how to get MySelf contact.
     * <table class="jd-sumtable"><tr><th>MODE_UPDATA_CONTACTS</th>
     * <td>update contact information only</td>
     * </tr><tr><th>MODE_UPDATA_CONTACTS_DATA</th>
     * <td>update both contact information and contact data information.</td></tr>
     * </table>
     * @see getContactId(boolean)
     */
    public MyselfContact(final Context aContext, int aMode) {
        SpbLog.begin(TAG);
        // The application context is kept so the observers and handler do not hold a short-lived
        // Activity.
        mContext = aContext.getApplicationContext();
        mMode = aMode;
        if (mSp == null) {
            mSp = SharedPrefsUtil.getSPBSharedPreferences(aContext);
        }
        // Called only to fill the mPhoneNumber cache from the SIM before any update reads it.
        getPhoneNumberOrDefault();

        // Observers are registered eagerly only while the stored version is below MYSELF_VERSION
        // and data sync is requested; otherwise getContactId(true) registers them on first use.
        if (!checkVersion() && (mMode & MyselfContact.MASK_UPDATA_DATA) != 0) {
            setupContentObservers();
        }
        SpbLog.end(TAG);
    }

    /**
     * Constructor.
     * @param aContext aContext Context
     * @see MyselfContact(Context, int), MODE = MODE_UPDATA_NONE
     */
    public MyselfContact(final Context aContext) {
        this(aContext, MODE_UPDATA_NONE);
    }

    /**
     * Registers the email-account observer, ensures Myself exists, then observes that one raw
     * contact URI. prepareMyselfContact must run first so getRawContactId returns the id of a
     * freshly inserted contact. The email observer also watches descendant URIs, but the raw
     * contact observer does not.
     */
    private void setupContentObservers() {

        mEmailObserver = new EmailObserver();
        mContext.getContentResolver().registerContentObserver(EMAIL_ACCOUNT_URI,
                true, mEmailObserver);

        mMyselfContactObserver = new MyselfContactObserver(MyselfContact.this);
        prepareMyselfContact();
        Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, getRawContactId());
        SpbLog.d(TAG, "SetUp ContactObserver::" + uri);
        mContext.getContentResolver().registerContentObserver(uri, false,
                mMyselfContactObserver);
    }

    /**
     * Myself information update enable.
     */
    public void enableObserver() {
        mIsObserverEnabled = true;
        // mIsObserverEnabled is set first, so the replayed onChange sends an update message
        // instead of marking the change as missed again.
        if (mIsUpdateMissed && mMyselfContactObserver != null) {
            mMyselfContactObserver.onChange(false);
            mIsUpdateMissed = false;
        }
    }

    /**
     * Myself information update disable.
     */
    public void disableObserver() {
        mIsObserverEnabled = false;
    }

    /**
     * Myself information update listener set.
     * If you do not call it, You can not get the Callback that updated myself data.
     * @param aListener Callback
     */
    public void setMyselfContactUpdatedListener(MyselfContactUpdatedListener aListener) {
        mMyselfContactUpdatedListener = aListener;
    }

    /**
     * Get contact id.
     * @see getContactId(boolean)
     * @return contact id, Myself not exist return -1
     */
    public final long getContactId() {
        return getContactId(false);
    }

    /**
     * Get contact id.
     * @param aPrepareMyself
     * <table class="jd-sumtable"><tr><th>false</th>
     * <td>Only return contact id.</td>
     * </tr><tr><th>true</th>
     * <td>insert Myself to database if it does not exist.</td></tr>
     * </table>
     * @return contact id, Myself not exist return -1
     */
    public final long getContactId(boolean aPrepareMyself) {
        // With the contacts bit set, Myself is created or revalidated and observers are registered
        // once; a full data update (UPDATE_TOKEN) is queued only when the data bit is also set.
        if (aPrepareMyself && (mMode & MODE_UPDATA_CONTACTS) != 0) {
            if (mMyselfContactObserver == null) {
                setupContentObservers();
            } else {
                prepareMyselfContact();
            }
            if ((mMode & MyselfContact.MASK_UPDATA_DATA) != 0) {
                sendUpdateMessage(UPDATE_TOKEN);
            }
        } else {
            // Read-only path: uses the stored ids, and with aPrepareMyself true also checks them
            // against the provider without inserting anything.
            mContactId = mSp.getLong(SP_KEY_MYSELF_ID, -1l);
            mRawContactId = getRawContactId();
            if (aPrepareMyself) {
                validateContactId(mContactId);
            }
        }
        return mContactId;
    }

    /**
     * It check, that argument value and ContactId are same or not.
     * If it is not same, SharedPreferences value will be change and return value is false.
     * @param aMyselfContactId lookup value.
     * @return return false If it is not same value, the value will be change, others, not change.
     */
    public boolean validateContactId(long aMyselfContactId) {
        // Resolves the contact that now owns mRawContactId, which needs the marker row to still be
        // present. If the contact is gone or re-aggregated, the cache and prefs are rewritten.
        // Example: stored id 12 and raw contact 40 now under contact 15 gives mContactId 15 and a
        // false result. If no contact is found, -1 is stored and the raw contact id is cleared
        // too.
        boolean result = true;
        long newContactId = -1;
        if (mRawContactId > 0l) {
            newContactId = queryContactId(mRawContactId);
        }
        if (newContactId < 0 || aMyselfContactId != newContactId) {
            result = false;
            mContactId = newContactId;
            Editor esp = mSp.edit();
            if (newContactId < 0) {
                mRawContactId = -1l;
                esp.putLong(SP_KEY_MYSELF_RAW_CONTACT_ID, -1l);
            }
            esp.putLong(SP_KEY_MYSELF_ID, newContactId);
            esp.commit();
        }
        return result;
    }

    /**
     * True only if the raw contact still has a marker data row; query failures are logged and
     * count as false.
     */
    private boolean validateRawContactId(long aRawContactId) {
        boolean result = false;
        final ContentResolver cr = mContext.getContentResolver();
        final String[] projection = {Data._ID};
        final String selection = Data.RAW_CONTACT_ID + "=? AND "
            + Data.MIMETYPE + "=?";
        final String[] selectionArgs = new String[] { String.valueOf(aRawContactId),
                MYSELF_CONTACT_MARKER_MIMETYPE };
        Cursor dataCursor = null;
        try {
            dataCursor = cr.query(Data.CONTENT_URI, projection, selection,
                    selectionArgs, null);
            if (dataCursor != null && dataCursor.getCount() > 0) {
                result  = true;
            }
         } catch (Exception e) {
             SpbLog.e(TAG, "query error: " + e.toString(), e);
         } finally {
             if (dataCursor != null) {
                 dataCursor.close();
             }
         }
        return result;
    }

    /**
     * Get Myself peopleId.
     * @return peopleId, Myself not exist return -1
     */
    public final long getPeopleId() {
        return getRawContactId();
    }

    /**
     * Get Myself name from contacts table display_name field.<br>
     * It return contacts display_name field value, or In case that display_name field is NULL,<br>
     * resource string(strings_contacts_long_press_option_title_myself_txt).
     * @return Myself name
     */
    public final String getName() {
        // mName comes from the display name read in prepareMyselfContact; a null or empty name
        // falls back to the localized Myself label.
        return mName != null && mName.length() != 0 ? mName :
            mContext.getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt);
    }

    /**
     * Get Phone Number. If phone number is not exist, return the default Myself title.
     * @return formatPhoneNumber
     */
    public final String getPhoneNumberOrDefault() {
        // Null or empty cache triggers a fresh SIM read, so a number that appears later is picked
        // up; the stored raw number is formatted only on return.
        if (mPhoneNumber == null || mPhoneNumber.length() <= 0) {
            mPhoneNumber = ContactsUtils.getSimLine1Number(mContext);
            if (mPhoneNumber == null || mPhoneNumber.length() <= 0) {
                return mContext.getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt);
            }
        }
        return PhoneNumberUtils.formatNumber(mPhoneNumber);
    }

    /**
     * If Myself has default phone number.
     *
     * @return if true, it can use phone and sms function.
     * If false, you can get only email information.
     */
    public boolean hasPhoneNumber() {
        // Unlike getPhoneNumberOrDefault, only a null cache is re-read here; a cached empty string
        // is kept and reported as no number.
        if (mPhoneNumber == null) {
            mPhoneNumber = ContactsUtils.getSimLine1Number(mContext);
        }
        return mPhoneNumber != null && mPhoneNumber.length() > 0;
    }

    /**
     * If update thread is working.
     *
     * @return Working flag. If task is finished then return false.
     */
    public final boolean isRunning() {
        SpbLog.method(TAG);
        return mIsRunning;
    }

    /**
     * This finish the MyselfContactObserver.
     */
    public final void destroy() {
        // Observers are unregistered before the thread is stopped so no new update message is
        // posted afterwards.
        if (mEmailObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEmailObserver);
        }
        if (mMyselfContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mMyselfContactObserver);
        }
        // Under mLock because the handler thread clears mUpdateHandler under the same lock when it
        // finishes.
        synchronized (mLock) {
            if (mUpdateHandler != null) {
                mUpdateHandler.removeCallbacksAndMessages(null);
                mUpdateHandler.getLooper().quit();
            }
        }
    }

    /**
     * Get Myself contact photo id.
     *
     * @return photo ID.
     */
    public long getPhotoId() {
        SpbLog.begin(TAG);
        final ContentResolver cr = mContext.getContentResolver();
        // Uses the stored contact id only; it does not create Myself or validate the id.
        long myselfId = getContactId();
        if (myselfId < 0) {
            return -1;
        }
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                Long.toString(myselfId));
        Cursor c = cr.query(uri, QUERY_PHOTO_ID_PROJECTION, null, null, null);
        try {
            // Returns the photo id of the first row; -1 is returned when Myself is unknown or the
            // contact row no longer exists.
            while (c.moveToNext()) {
                return c.getLong(0);
            }
        }
        finally {
            c.close();
        }
        SpbLog.end(TAG);
        return -1;
    }

    private static final String[] QUERY_PHOTO_ID_PROJECTION = {
            Contacts.PHOTO_ID};
    /**
     * Get Myself RawContactId.
     *
     * @return RawContacts ID.
     */
    public final long getRawContactId() {
        long result;
        // When no raw contact id is stored and the stored version is below MYSELF_VERSION, the
        // value stored under SP_KEY_MYSELF_ID is returned instead.
        result = mSp.getLong(SP_KEY_MYSELF_RAW_CONTACT_ID, -1l);
        if (result == -1l && !checkVersion()) {
            result = mSp.getLong(SP_KEY_MYSELF_ID, -1l);
        }
        return result;
    }

    private boolean checkVersion() {
        // A missing version reads as -1, so this stays false until updatePreferences records
        // MYSELF_VERSION.
        return mSp.getInt(SP_KEY_MYSELF_VERSION, -1) >= MYSELF_VERSION;
    }

    /**
     * Ensures a live Myself contact and loads its display name. A new one is inserted when no raw
     * contact id is stored, when validation finds no contact, or when the contact row cannot be
     * read.
     */
    private void prepareMyselfContact() {
        mRawContactId = getRawContactId();
        if (mRawContactId <= 0) {
            insertMyselfContact();
        } else {
            // May reset mContactId to -1 and clear the stored raw contact id, which leads to the
            // insert below.
            validateContactId(mContactId);
            // (MyselfContactId > 0) and cursor NULL -> Contact is removed
            if (mContactId > 0) {
                Cursor c = queryName(mContactId);
                if (c != null) {
                    // queryName returns the cursor already on its first row; this method owns it
                    // and closes it.
                    mName = c.getString(0);
                    c.close();
                } else {
                    insertMyselfContact();
                }
            } else {
                insertMyselfContact();
            }
        }
    }

    /**
     * Stores the contact id that the provider now reports for the Myself raw contact. The id
     * changes only when both the provider id and the stored id are known and differ. Example:
     * stored 12, provider 15 writes 15; either side being -1 leaves everything unchanged.
     */
    private void syncContactId() {
        long rawId = getRawContactId();
        long sId = mSp.getLong(SP_KEY_MYSELF_ID, -1);
        long id = queryContactId(rawId);
        if (id == -1 || sId == -1 || sId == id) {
            return;
        }
        SpbLog.i(TAG, "[start]sync contact id -DB:" + id + ",SP:" + sId);
        Editor spe = mSp.edit();
        spe.putLong(SP_KEY_MYSELF_ID, id);
        spe.commit();
        mContactId = id;
        SpbLog.i(TAG, "[end]sync contact id -" + mContactId);
    }

    /**
     * Same query as getPhotoId but takes the id directly and turns query exceptions into -1, since
     * it runs on the background thread.
     */
    private long getMyselfContactPhotoId(long contactId) {
        SpbLog.begin(TAG);
        final ContentResolver cr = mContext.getContentResolver();

        if (contactId < 0) {
            return -1;
        }
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                Long.toString(contactId));
        Cursor c = null;
        try {
            c = cr.query(uri, QUERY_PHOTO_ID_PROJECTION, null, null, null);
            while (c.moveToNext()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            SpbLog.d(TAG, "Failed query MyselfContact PhotoId");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        SpbLog.end(TAG);
        return -1;
    }

    /**
     * Creates the Myself raw contact, under the phone-local account when one exists and with a
     * null account otherwise. It adds an empty structured-name row and the marker row, and turns
     * aggregation off. It then records the new contact and raw contact ids. Early returns on
     * failure leave the preferences untouched.
     */
    private void insertMyselfContact() {
        SpbLog.begin(TAG);
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        boolean isPhoneLocalContact = false;
        String accName = PhoneLocalAccountUtils.getPhoneLocalAccountName(mContext);
        if (accName != null) {
            isPhoneLocalContact = true;
            values.put(RawContacts.ACCOUNT_TYPE,
                    "com.sonyericsson.localcontacts");
            values.put(RawContacts.ACCOUNT_NAME, accName);
        } else {
            // No phone local account, so account type and name are null
            SpbLog.w(TAG, "Cannot find Phone local account authenticator."
                    + "Myself is NULL account now.");
            values.putNull(RawContacts.ACCOUNT_TYPE);
            values.putNull(RawContacts.ACCOUNT_NAME);
        }
        Uri uri = cr.insert(RawContacts.CONTENT_URI, values);
        if (uri == null) {
            SpbLog.e(TAG, "Cannot insert myself raw contacts.");
            return;
        } else {
            values.clear();
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(uri));
            // An empty structured name row; getName then falls back to the localized label until
            // the user names the contact.
            cr.insert(Data.CONTENT_URI, values);

            values.clear();
            values.put(Data.DATA1, MYSELF_CONTACT_MARKER_VALUE);
            values.put(Data.MIMETYPE, MYSELF_CONTACT_MARKER_MIMETYPE);
            values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(uri));
            // This marker row is what validateRawContactId and queryContactId look for; without it
            // the raw contact is not recognised as Myself.
            cr.insert(Data.CONTENT_URI, values);

            // keep Myself out of automatic aggregation
            values.clear();
            values.put(RawContacts.AGGREGATION_MODE,
                    RawContacts.AGGREGATION_MODE_DISABLED);
            values.put(COLUMN_AGGREAGTION_NEEDED, 1);
            int upcnt = cr.update(uri, values, null, null);
            if (upcnt <= 0) {
                SpbLog.e(TAG, "Cannot update raw contacts");
                return;
            }
        }

        String[] projection = {
            RawContacts.CONTACT_ID,
        };
        // The raw contact row now carries the contact id that the provider assigned on insert.
        Cursor c = cr.query(uri, projection, null, null, null);
        if (c != null && c.moveToNext()) {
            mContactId = c.getLong(0);
            mRawContactId = ContentUris.parseId(uri);
            // Cleared so getName shows the default label for a new contact.
            mName = null;

            Editor esp = mSp.edit();
            esp.putLong(SP_KEY_MYSELF_ID, mContactId);
            esp.putLong(SP_KEY_MYSELF_RAW_CONTACT_ID, mRawContactId);
            esp.commit();
            // getRawContactId reads back the id just committed, so it equals mRawContactId here.
            if (isPhoneLocalContact && getRawContactId() != -1) {
                // when using PhoneLocalAccount, sourceId holds the Myself RawContactID
                ContentValues vs = new ContentValues();
                vs.put(RawContacts.SOURCE_ID, getRawContactId());
                vs.put(RawContacts.DIRTY, 0);
                int result = cr.update(uri, vs, null, null);
                if (result != 1) {
                    SpbLog.w(TAG, "Source id insertion faild .. result=" + result);
                }
            }
        } else {
            SpbLog.e(TAG, "Cannot get myself contacts id.");
        }
        if (c != null) {
            c.close();
        }

        SpbLog.end(TAG);
    }

    /**
     * Returns -1 unless the raw contact id is positive and still carries the marker row; otherwise
     * it gives the CONTACT_ID column of that raw contact.
     */
    private long queryContactId(long aRawContactId) {
        long contactId = -1;
        if (aRawContactId > 0 && validateRawContactId(aRawContactId)) {
            final ContentResolver cr = mContext.getContentResolver();
            final String[] projection = { RawContacts.CONTACT_ID };
            final Uri uri = Uri.withAppendedPath(RawContacts.CONTENT_URI,
                    Long.toString(aRawContactId));
            final Cursor c = cr.query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    contactId = c.getLong(0);
                }
                c.close();
            }
        }
        return contactId;
    }

    /**
     * Returns a cursor positioned on the display name row, or null when the contact does not
     * exist; a non-null result must be closed by the caller.
     */
    private Cursor queryName(long aContactId) {
        Cursor result = null;
        final ContentResolver cr = mContext.getContentResolver();
        final String[] projection = { Contacts.DISPLAY_NAME };
        final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                Long.toString(aContactId));
        final Cursor c = cr.query(uri, projection, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                result = c;
            } else {
                c.close();
            }
        }
        return result;
    }

    /**
     * Ids copied when a message is sent, so the handler works on the values current at send time,
     * not on later changes to the fields.
     */
    private static final class UpdateArguments {
        private long mContactId;
        private long mRawContactId;
    }

    /**
     * One phone or email row in the pending diff. mDataId is the provider row id, -1 when unknown
     * or when the row is to be deleted. mAccountId is the email account that produced an address.
     * mIndex is the position of its operation in the batch, used to read back inserted ids.
     */
    private static final class DataDelta {
        private long mDataId = -1l;
        private long mAccountId = -1l;
        private String mData = null;
        private ValuesDelta mDelta = null;
        private int mIndex = -1;

        private void buildDiff(ArrayList<ContentProviderOperation> aBuildInto) {
            // Rows with no delta, such as old emails claimed by a new one, add no operation and
            // keep mIndex at -1.
            if (mDelta == null) {
                return;
            }
            final Builder builder = mDelta.buildDiff(Data.CONTENT_URI);
            if (builder != null) {
                // Recorded before the add, so it is the index of this operation in the batch
                // results.
                mIndex = aBuildInto.size();
                SpbLog.d(TAG,"isDeleted(): " + mDelta.isDelete());
                SpbLog.d(TAG,"isInsert(): " + mDelta.isInsert());
                SpbLog.d(TAG,"isUpdate(): " + mDelta.isUpdate());
                aBuildInto.add(builder.build());
            }
        }
    }

    /**
     * Guards creation, use and teardown of mUpdateHandler between caller threads and the handler
     * thread.
     */
    private final Object mLock = new Object();

    private void sendUpdateMessage(int aToken) {
        synchronized (mLock) {
            // The thread is started lazily and is quit by FINISH_TOKEN, so each burst of updates
            // may start a new one.
            if (mUpdateHandler == null) {
                HandlerThread thread = new HandlerThread("MySelfContact",
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                Looper myLooper = thread.getLooper();
                if (myLooper == null) {
                    SpbLog.e(TAG, "thread.getLooper() returned null");
                    return;
                }
                mUpdateHandler = new UpdateHandler(myLooper,
                        MyselfContact.this);
            }
            Message msg = mUpdateHandler.obtainMessage(aToken);
            UpdateArguments args = new UpdateArguments();
            args.mContactId = mContactId;
            args.mRawContactId = mRawContactId;
            msg.obj = args;

            // Only the latest message per token survives, so changes within UPDATE_DELAY_MILLIS
            // collapse into one update. Example: three email changes 200 ms apart give one email
            // update.
            mUpdateHandler.removeMessages(aToken);
            // If reception UPDATE_TOKEN, it should ignore UPDATE_EMAIL_TOKEN.
            if (aToken == UPDATE_TOKEN) {
                // A full update also recomputes emails, so a pending email-only update would be
                // redundant.
                mUpdateHandler.removeMessages(UPDATE_EMAIL_TOKEN);
            }

            // Cancelling the pending finish keeps the thread alive for this new message.
            mUpdateHandler.removeMessages(FINISH_TOKEN);
            mUpdateHandler.sendMessageDelayed(msg, UPDATE_DELAY_MILLIS);
        }
    }

    /**
     * Runs updates on the background looper. It holds MyselfContact weakly and quits its own
     * looper if that object has been collected.
     */
    private static class UpdateHandler extends Handler {
        private WeakReference<MyselfContact> mMyselfWeakRef;
        public UpdateHandler(final Looper aLooper, MyselfContact context) {
            super(aLooper);
            mMyselfWeakRef = new WeakReference<MyselfContact>(context);
        }

        @Override
        public void handleMessage(Message aMsg) {
            if (mMyselfWeakRef == null || mMyselfWeakRef.get() == null) {
                this.getLooper().quit();
                return;
            }
            MyselfContact myselfContact = mMyselfWeakRef.get();
            switch (aMsg.what) {
            case UPDATE_TOKEN:
            case UPDATE_EMAIL_TOKEN:
            case UPDATE_RAW_CONTACT_ID_TOKEN:
                // A change to the Myself raw contact re-reads the contact id and reports the photo
                // id to the listener; the listener is called on this background thread, not the UI
                // thread.
                if (aMsg.what == UPDATE_RAW_CONTACT_ID_TOKEN) {
                    myselfContact.syncContactId();
                    long photoId = myselfContact.getMyselfContactPhotoId(
                            myselfContact.mContactId);
                    if (myselfContact.mMyselfContactUpdatedListener != null) {
                        myselfContact.mMyselfContactUpdatedListener
                        .updateMyselfPhoto(photoId);
                    }
                } else {
                    final UpdateArguments args = (UpdateArguments) aMsg.obj;
                    // UPDATE_EMAIL_TOKEN restricts updateMyselfData to emails, unless the stored
                    // version still needs upgrading.
                    boolean onlyEmail = (aMsg.what == UPDATE_EMAIL_TOKEN);
                    try {
                        myselfContact.updateMyselfData(args.mContactId,
                                args.mRawContactId, onlyEmail);
                    } catch (Exception e) {
                        // If exception is occurred, finish to update MyselfData.
                        SpbLog.e(TAG, "An exception occured during updateMyselfData()!", e);
                    }
                }
                // Every update schedules a finish; a newer sendUpdateMessage removes it, so the
                // thread quits only after FINISH_DELAY_MILLIS with no new work.
                synchronized (myselfContact.mLock) {
                    if (myselfContact.mUpdateHandler != null) {
                        Message msg = myselfContact.mUpdateHandler
                                .obtainMessage(FINISH_TOKEN);
                        myselfContact.mUpdateHandler.sendMessageDelayed(msg, FINISH_DELAY_MILLIS);
                    }
                }
                break;
            case FINISH_TOKEN:
                synchronized (myselfContact.mLock) {
                    if (myselfContact.mUpdateHandler != null) {
                        // Clearing the field under the lock makes the next sendUpdateMessage
                        // create a fresh thread instead of posting to a dead looper.
                        myselfContact.mUpdateHandler.getLooper().quit();
                        myselfContact.mUpdateHandler = null;
                    }
                }
                break;
            default:
                // do nothing
                break;
            }
        }
    }

    /**
     * Builds and applies one batch that keeps aggregation off and syncs the phone and email rows
     * of the Myself raw contact. It then persists the resulting row ids. aVersionUp makes the diff
     * match existing rows by value and forces the phone update even for email-only messages.
     */
    private void updateMyselfData(long aContactId, long aRawContactId,
            boolean onlyEmail) {
        final EntityDelta entity = getRawContactEntityDelta(
                aContactId, aRawContactId);
        if (entity == null) {
            return;
        }

        boolean aVersionUp = !checkVersion();
        // Get DataDelta of phone and email
        DataDelta phone = null;
        // Same condition as the buildDiff call below, so phone is non-null wherever it is used.
        if (aVersionUp || !onlyEmail) {
            phone = getPhoneDelta(entity, aVersionUp);
        }
        ArrayList<DataDelta> emails = null;
        try {
            // Failures reading the email accounts leave emails null; then no email rows change and
            // updatePreferences neither touches the email slots nor bumps the version.
            emails = getEmailDelta(entity, aVersionUp);

        } catch (Exception e) {
            SpbLog.w(TAG, e.toString(), e);
        }
        // Apply updates to the database
        final ArrayList<ContentProviderOperation> op =
            new ArrayList<ContentProviderOperation>();
        final Uri rawContactUri = Uri.withAppendedPath(
                RawContacts.CONTENT_URI, Long.toString(aRawContactId));

        // keep Myself out of automatic aggregation
        final Builder builder = ContentProviderOperation
                .newUpdate(rawContactUri);
        ContentValues values = new ContentValues();
        values.put(RawContacts.AGGREGATION_MODE,
                RawContacts.AGGREGATION_MODE_DISABLED);
        values.put(COLUMN_AGGREAGTION_NEEDED, 1);
        builder.withValues(values);
        // The first operation is always the aggregation update, which is why the size test below
        // is greater than 1.
        op.add(builder.build());

        if (aVersionUp || !onlyEmail) {
            phone.buildDiff(op);
        }
        if (emails != null) {
            for (DataDelta e : emails)
                e.buildDiff(op);
        }
        // Only applied when at least one phone or email operation exists; preferences are still
        // updated afterwards.
        if (op.size() > 1) {
            // Counting op contains Aggregation operation
            ContentProviderResult[] results;
            final ContentResolver cr = mContext.getContentResolver();
            try {
                results = cr.applyBatch(ContactsContract.AUTHORITY, op);
            } catch (RemoteException e) {
                SpbLog.e(TAG, e.getMessage(), e);
                // On a failed batch, the preferences are left as they were and the same diff is
                // rebuilt next time.
                return;
            } catch (OperationApplicationException e) {
                SpbLog.e(TAG, e.getMessage(), e);
                return;
            }
            if (phone != null && phone.mIndex >= 0) {
                // Set DataId to the inserted phone.
                if (phone.mDelta.isInsert()) {
                    Uri uri = results[phone.mIndex].uri;
                    // A new row's id is only known from the batch result at the operation's index.
                    phone.mDataId = ContentUris.parseId(uri);
                }
            }
            if (emails != null) {
                // Set DataId to the inserted emails.
                for (DataDelta e : emails)
                    if (e.mIndex >= 0) {
                        if (e.mDelta.isInsert()) {
                            Uri uri = results[e.mIndex].uri;
                            e.mDataId = ContentUris.parseId(uri);
                        }
                    }
            }
        }
        // Update complete.  Write data id to prefs.
        updatePreferences(phone, emails, aVersionUp);
    }

    /**
     * Computes the change to the Myself phone row, using the number cached when the update ran.
     * During a version upgrade the existing row is found by exact number match; otherwise it is
     * found by the stored phone row id, which must still be a phone row. Example: stored row holds
     * 111 and the SIM now reports 222, so that row's number is updated and its id kept.
     */
    private DataDelta getPhoneDelta(EntityDelta aEntity, boolean aVersionUp) {
        SpbLog.begin(TAG);
        String phoneNumber = mPhoneNumber;   // Use the frozen value
        DataDelta phone = new DataDelta();

        if (aVersionUp) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Search Phone data
                final ArrayList<ValuesDelta> phones = aEntity
                        .getMimeEntries(Phone.CONTENT_ITEM_TYPE);
                if (phones != null) {
                    for (ValuesDelta values : phones) {
                        String number = values.getAsString(Phone.NUMBER);
                        if (TextUtils.equals(phoneNumber, number)) {
                            phone.mDataId = values.getId();
                            phone.mData = number;
                            phone.mDelta = values;
                            break;
                        }
                    }
                }
            }
        } else {
            // Get Phone data
            long phoneId = mSp.getLong(SP_KEY_MYSELF_PHONE_ID, -1);
            if (phoneId > 0) {
                ValuesDelta values = aEntity.getEntry(phoneId);
                if (values != null
                        && Phone.CONTENT_ITEM_TYPE.equals(values.getMimetype())) {
                    phone.mDataId = phoneId;
                    phone.mData = values.getAsString(Phone.NUMBER);
                    phone.mDelta = values;
                }
            }
        }

        // With no number, an existing row is marked deleted and mDataId set to -1, so
        // updatePreferences removes the stored phone id.
        if (TextUtils.isEmpty(phoneNumber)) {
            if (phone.mDelta != null) {
                // Delete old phone number
                phone.mDataId = -1l;
                phone.mDelta.markDeleted();
            }
        } else {
            // Add/Update phone number
            if (!TextUtils.equals(phoneNumber, phone.mData)) {
                // No usable row was found, so a new primary mobile row is added to this raw
                // contact; its id is filled in after the batch.
                if (phone.mDelta == null) {
                    // Create new phone number Delta
                    final ContentValues values = new ContentValues();
                    values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    values.put(Phone.NUMBER, phoneNumber);
                    values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                    values.put(Phone.IS_PRIMARY, 1);
                    values.put(Phone.RAW_CONTACT_ID, aEntity.getValues()
                            .getId());
                    phone.mDelta = ValuesDelta.fromAfter(values);
                } else {
                    // Update phone number
                    phone.mDelta.put(Phone.NUMBER, phoneNumber);
                }
            }
        }
        SpbLog.end(TAG);
        return phone;
    }

    /**
     * Diffs the current email-account addresses against the Myself email rows and returns one
     * DataDelta per current address. In normal mode it also returns deleted old rows. Old rows are
     * all email rows during a version upgrade, else those recorded in the preference slots.
     */
    private ArrayList<DataDelta> getEmailDelta(EntityDelta aEntity,
            boolean aVersionUp) {
        ArrayList<DataDelta> newEmails = getNewEmails();
        ArrayList<DataDelta> oldEmails;
        if (aVersionUp) {
            // Search email data
            oldEmails = new ArrayList<DataDelta>();
            final ArrayList<ValuesDelta> emails = aEntity.getMimeEntries(Email.CONTENT_ITEM_TYPE);
            if (emails != null) {
                for (ValuesDelta values : emails) {
                    DataDelta data = new DataDelta();
                    data.mDataId = values.getId();
                    data.mData = values.getAsString(Email.DATA);
                    data.mDelta = values;
                    oldEmails.add(data);
                }
            }
        } else {
            // Get email data
            oldEmails = getOldEmails(aEntity);
        }

        final int size = newEmails.size();
        for (int i = 0; i < size; i++) {
            DataDelta newEmail = newEmails.get(i);
            DataDelta oldEmail;

            // Add/Update email address
            if (aVersionUp) {
                // A version upgrade has no stored account ids to match on, so it pairs rows by
                // address instead.
                oldEmail = searchByData(oldEmails, newEmail.mData);
            } else {
                oldEmail = searchByAccountId(oldEmails, newEmail.mAccountId);
            }

            if (oldEmail == null) {
                // Create new email address Delta
                final ContentValues values = new ContentValues();
                values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Email.DATA, newEmail.mData);
                values.put(Email.TYPE, Email.TYPE_HOME);
                // Only the first account in _id order is made primary.
                if (i == 0) {
                    // Primary email
                    values.put(Email.IS_PRIMARY, 1);
                }
                values.put(Email.RAW_CONTACT_ID, aEntity.getValues().getId());
                newEmail.mDelta = ValuesDelta.fromAfter(values);
            } else {
                // Update email address
                newEmail.mDataId = oldEmail.mDataId;
                newEmail.mDelta = oldEmail.mDelta;
                // The old row is claimed, so it cannot match another address and is not deleted
                // below.
                oldEmail.mDataId = -1l;
                oldEmail.mDelta = null;

                if (!TextUtils.equals(newEmail.mData, oldEmail.mData)) {
                    newEmail.mDelta.put(Email.DATA, newEmail.mData);
                }

                // Set primary data.
                if (i == 0 && !newEmail.mDelta.isPrimary()) {
                    newEmail.mDelta.put(Email.IS_PRIMARY, 1);
                } else if (i > 0 && newEmail.mDelta.isPrimary()) {
                    newEmail.mDelta.put(Email.IS_PRIMARY, 0);
                }
            }
        }

        // Only rows known from the stored slots are deleted; during an upgrade, unmatched email
        // rows on the contact are left as they are.
        if (!aVersionUp) {
            for (DataDelta oldEmail : oldEmails) {
                if (oldEmail.mDelta != null) {
                    // Delete old email address
                    oldEmail.mDataId = -1l;
                    oldEmail.mDelta.markDeleted();
                    // Appended so its delete is built into the batch; with mDataId -1 it is not
                    // stored as a slot.
                    newEmails.add(oldEmail);
                }
            }
        }

        return newEmails;
    }

    private ArrayList<DataDelta> getNewEmails() {
        final ContentResolver cr = mContext.getContentResolver();
        final String[] projection =
            { "_id", "emailAddress" };
        Cursor c = null;
        final ArrayList<DataDelta> list = new ArrayList<DataDelta>();
        try {
            // Sorted by _id so the same account keeps the same index and primary position between
            // runs.
            c = cr.query(EMAIL_ACCOUNT_URI, projection, null, null,
                    "_id ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    DataDelta data = new DataDelta();
                    data.mAccountId = c.getLong(0);
                    data.mData = c.getString(1);
                    // Accounts with no address are skipped, so they produce no row and no slot.
                    if (!TextUtils.isEmpty(data.mData)) {
                        list.add(data);
                    }
                }
            }
        } finally{
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Rebuilds the email rows recorded in slots 1 to count. A missing count (-1) yields an empty
     * list. Slots whose row no longer exists or is no longer an email row are skipped.
     */
    private ArrayList<DataDelta> getOldEmails(EntityDelta aEntity) {
        ArrayList<DataDelta> list = new ArrayList<DataDelta>();
        String key;
        int emailCount = mSp.getInt(SP_KEY_MYSELF_EMAIL_COUNT, -1);
        for (int i = 0; i < emailCount; i++) {
            DataDelta data = new DataDelta();
            key = SP_KEY_MYSELF_EMAIL_ID + (i + 1);
            long id = mSp.getLong(key, -1);
            ValuesDelta values = aEntity.getEntry(id);
            if (values != null
                    && Email.CONTENT_ITEM_TYPE
                            .equals(values.getMimetype())) {
                data.mDataId = id;
                key = SP_KEY_MYSELF_EMAIL_ACCOUNT_ID
                    + (i + 1);
                data.mAccountId = mSp.getLong(key, -1);
                data.mData = values.getAsString(Email.DATA);
                data.mDelta = values;
                list.add(data);
            }
        }
        return list;
    }

    /**
     * Returns the first entry with the given account id, or null.
     */
    private DataDelta searchByAccountId(ArrayList<DataDelta> aEmails,
            long aAccountId) {
        for (DataDelta e : aEmails) {
            if (e.mAccountId == aAccountId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the first entry with an equal address, or null; TextUtils.equals treats two nulls as
     * equal.
     */
    private DataDelta searchByData(ArrayList<DataDelta> aEmails, String aData) {
        for (DataDelta e : aEmails) {
            if (TextUtils.equals(e.mData, aData)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Loads every raw contact under the contact and picks the Myself one; null when either id is
     * not positive or nothing is found.
     */
    private EntityDelta getRawContactEntityDelta(long aContactId,
            long aRawContactId) {
        if (aContactId > 0 && aRawContactId > 0) {
            final ContentResolver cr = mContext.getContentResolver();
            final String select = RawContacts.CONTACT_ID + "=" + aContactId;
            final EntitySet entitySet = EntitySet.fromQuery(cr, select, null, null);
            if (entitySet != null) {
                return entitySet.getByRawContactId(aRawContactId);
            }
        }
        return null;
    }

    /**
     * Holds MyselfContact weakly and is static so the registration does not keep it alive. Its
     * Handler is bound to the thread that constructed it, where onChange is then delivered.
     */
    private static class MyselfContactObserver extends ContentObserver {
        private WeakReference<MyselfContact> mMyselfWeakRef;
        public MyselfContactObserver(MyselfContact myselfContact) {
            super(new Handler());
            mMyselfWeakRef = new WeakReference<MyselfContact>(myselfContact);
        }

        @Override
        public void onChange(boolean selfChange) {
            SpbLog.begin(TAG);
            final MyselfContact myselfContact = mMyselfWeakRef.get();
            if (myselfContact.mIsObserverEnabled) {
                myselfContact.sendUpdateMessage(MyselfContact.UPDATE_RAW_CONTACT_ID_TOKEN);
            } else {
                // Remembered so enableObserver can replay one update when observing resumes.
                myselfContact.mIsUpdateMissed = true;
            }
            SpbLog.end(TAG);
        }
    }

    /**
     * Any change under the email account URI, including descendants, queues an email-only update;
     * unlike the raw contact observer it ignores mIsObserverEnabled.
     */
    private class EmailObserver extends ContentObserver {
        public EmailObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean aSelfChange) {
            SpbLog.begin(TAG);
            sendUpdateMessage(MyselfContact.UPDATE_EMAIL_TOKEN);
            SpbLog.end(TAG);
        }
    }

    /**
     * Persists the row ids produced by updateMyselfData. The phone id is stored when positive and
     * removed otherwise, and only when the phone was computed. Email slots are rewritten and slots
     * beyond the new count are cleared. The version is bumped only on the upgrade path with emails
     * present.
     */
    private void updatePreferences(DataDelta aPhone,
            ArrayList<DataDelta> aEmails, boolean aVersionUp) {
        Editor spe = mSp.edit();
        // Updates phone
        if (aPhone != null) {
            if (aPhone.mDataId > 0) {
                spe.putLong(SP_KEY_MYSELF_PHONE_ID, aPhone.mDataId);
            } else {
                spe.remove(SP_KEY_MYSELF_PHONE_ID);
            }
        }
        // Updates email
        if (aEmails == null) {
            spe.commit();
            return;
        }
        // Defaults to 0 here, unlike getOldEmails' -1, so the cleanup loops below simply do
        // nothing when no count was stored.
        final int oldEmailCount = mSp.getInt(SP_KEY_MYSELF_EMAIL_COUNT, 0);
        int newEmailCount = 0;
        int i;
        final int size = aEmails.size();
        for (i = 0; i < size; i++) {
            if (aEmails.get(i).mDataId > 0) {
                newEmailCount++;
            }
        }
        spe.putInt(SP_KEY_MYSELF_EMAIL_COUNT, newEmailCount);

        for (i = 0; i < size; i++) {
            DataDelta data = aEmails.get(i);
            if (data.mDataId > 0) {
                // Each entry with a row id is stored under its 1-based position in the list.
                spe.putLong(SP_KEY_MYSELF_EMAIL_ID + (i + 1), data.mDataId);
                spe.putLong(SP_KEY_MYSELF_EMAIL_ACCOUNT_ID + (i + 1),
                        data.mAccountId);
            }
        }
        // remove all remaining values
        if (oldEmailCount > newEmailCount) {
            // Example: old count 3, new count 1 removes slots 2 and 3 for both id and account
            // keys.
            for (i = newEmailCount + 1; i <= oldEmailCount; i++) {
                spe.remove(SP_KEY_MYSELF_EMAIL_ID + i);
                spe.remove(SP_KEY_MYSELF_EMAIL_ACCOUNT_ID + i);
            }
        }
        if (aVersionUp) {
            // remove uuid
            for (i = 1; i <= oldEmailCount; i++) {
                // Upgrade-only cleanup of the uuid slots 1 to the old count.
                spe.remove(SP_KEY_MYSELF_EMAIL_UUID + i);
            }
            // update version
            spe.putInt(SP_KEY_MYSELF_VERSION, MYSELF_VERSION);
        }
        spe.commit();
    }

    /**
     * For Test use method.
     *
     * @param nbr set phoneNumber
     */
    protected void setPhoneNumberForTest(final String nbr) {
        // Replaces the cached number directly, bypassing the SIM read done in
        // getPhoneNumberOrDefault and hasPhoneNumber.
        mPhoneNumber = nbr;
    }
}
