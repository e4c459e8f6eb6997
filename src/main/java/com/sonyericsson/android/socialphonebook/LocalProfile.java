/*
 * Keeps the device's profile raw contact, under a fixed local account, in step with the SIM's
 * line-1 number and the addresses read from email accounts. A single shared instance finds or
 * creates that raw contact when built and keeps its id in static state. loadProfile first reads
 * the phone and emails this class wrote earlier (those carrying the SYNC2 prefix), either from a
 * loader result or from the profile tables. ensureProfileChanges then compares them with the
 * current sources, and only on a difference do forceLoad and doUpdateWithDelta write the inserts,
 * updates and deletes in one batch. The tracked number and email list are replaced after each
 * write, so the next comparison starts from them.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.android.socialphonebook.legacy.MyselfUpgrade;
import com.sonyericsson.android.socialphonebook.model.EntityDelta;
import com.sonyericsson.android.socialphonebook.model.EntitySet;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class LocalProfile {

    public static final String LOCAL_PROIFLE_SERVICE = "LocalProfileService";
    /** String that prefixes the SYNC2 column. **/
    public static final String FLAG_PREFIX = "semc:";
    /** Column that holds the flag marking entries written by this class. **/
    public static final String FLAG_COLUMN = ContactsContract.Data.SYNC2;
    /**
     * Value used for retrieving myself raw contact id from shared pref database.
     * May not exist in database.
     */
    public static final String LEGACY_MYSELF_RAW_CONTACT_ID = "myself_raw_contact_id";

    private static final String TAG = "LocalProfile";
    /**
     * Id of the profile raw contact, resolved in the constructor; it stays -1 when the raw contact
     * query returns no cursor.
     */
    private static long mRawContactId = -1;
    /**
     * Id of the flagged phone row, set only by the two load methods; it keeps its earlier value
     * when a later load finds no flagged phone.
     */
    private static long mPhoneId = -1;
    /**
     * Number last read from or written to the profile, which ensureProfileChanges compares against
     * the SIM number.
     */
    private static String mPhoneNumber;
    private static LocalProfile sLocalProfile = null;
    /**
     * Flagged email addresses, used to tell rows this class may delete from rows it must leave
     * alone.
     */
    private ArrayList<String> mEmails = new ArrayList<String>();
    /**
     * Set by every loadProfile call: true when a difference was found and a write was attempted.
     */
    public boolean mIsUpdated = false;
    private final Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Retrieve static instance of LocalProfile.
     */
    public synchronized static LocalProfile getInstance(Context context) {
        if (sLocalProfile == null) {
            sLocalProfile = new LocalProfile(context);
        }
        return sLocalProfile;
    }

    /**
     * Construction runs provider queries and may insert rows, through getRawContactId.
     */
    private LocalProfile(Context context) {
        mContext = context;
        mPrefs = SharedPrefsUtil.getSPBSharedPreferences(context);
        mRawContactId = getRawContactId();
    }

    /**
     * This method do sync the Phone contact's database information.
     */
    private void forceLoad() {
        ContentResolver resolver = mContext.getContentResolver();
        EntitySet set = EntitySet.fromQueryProfile(resolver, null, null, null);
        EntityDelta entity = set.getByRawContactId(mRawContactId);
        doUpdateWithDelta(entity);
    }

    public synchronized void loadProfile(ContactLoader.Result result) {
        // A result that is non-null but not yet loaded refreshes nothing, so the values from the
        // previous load are compared.
        if (result != null) {
            if (result.isLoaded()) {
                loadPhonesAndEmails(result);
            }
        } else {
            loadFromDatabase();
        }
        // Writing happens only after the tracked values are refreshed, because doUpdateWithDelta
        // uses mPhoneNumber and mEmails to find and delete its own earlier rows.
        if (ensureProfileChanges()) {
            forceLoad();
            mIsUpdated = true;
        } else {
            mIsUpdated = false;
        }
    }

    private void doUpdateWithDelta(EntityDelta entity) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;

        // Falls back to the cached id when no entity was found, so that inserted rows still name a
        // raw contact.
        long raw_contact_id = mRawContactId;
        EntityDelta.ValuesDelta values = null;

        ArrayList<EntityDelta.ValuesDelta> phones = null;
        if (entity != null) {
            raw_contact_id = entity.getValues().getId();
            phones = entity.getMimeEntries(Phone.CONTENT_ITEM_TYPE);
        }
        // Finds the row holding the previously tracked number; that row is the one removed or
        // rewritten below.
        if (phones != null) {
            for (EntityDelta.ValuesDelta phone : phones) {
                String number = phone.getAsString(Phone.NUMBER);
                if (TextUtils.equals(mPhoneNumber, number)) {
                    values = phone;
                    break;
                }
            }
        }

        String number = ContactsUtils.getSimLine1Number(mContext);
        // An empty SIM number means the tracked row is deleted, and nothing is inserted.
        if (TextUtils.isEmpty(number)) {
            if (values != null) {
                // Remove the number
                values.markDeleted();
            }
        } else {
            // When the SIM number equals the tracked one, the found row is passed to buildDiff
            // unchanged, and only a builder it returns is added.
            if (!TextUtils.equals(number, mPhoneNumber)) {
                if (values != null) {
                    // Update
                    values.put(Phone.NUMBER, number);
                    values.put(FLAG_COLUMN, FLAG_PREFIX);
                } else {
                    // Insert
                    ContentValues val = new ContentValues();
                    val.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    val.put(Phone.NUMBER, number);
                    val.put(Data.DATA2, Phone.TYPE_MOBILE);
                    val.put(FLAG_COLUMN, FLAG_PREFIX);
                    val.put(Data.IS_PRIMARY, 1);
                    val.put(Data.RAW_CONTACT_ID, raw_contact_id);
                    values = EntityDelta.ValuesDelta.fromAfter(val);
                }
            }
        }
        // Stored before the batch runs, so this value is the basis for the next comparison
        // whatever the outcome.
        mPhoneNumber = number;

        if (values != null) {
            builder = values.buildDiff(Uri.withAppendedPath(Profile.CONTENT_URI,
                    RawContacts.Data.CONTENT_DIRECTORY));
            if (builder != null) {
                ops.add(builder.build());
            }
        }

        boolean isPrimaryEmailFound = false;
        ArrayList<EntityDelta.ValuesDelta> emails = null;
        // Addresses that exist in the profile and are still in the account list; these are not
        // inserted again.
        HashSet<String> sameEmails = new HashSet<String>();
        ArrayList<String> latestEmails = ContactLoader.readFromEmailAccount(mContext);
        if (entity != null) {
            emails = entity.getMimeEntries(Email.CONTENT_ITEM_TYPE);
        }
        if (emails != null) {
            for (EntityDelta.ValuesDelta email : emails) {
                String emailString = email.getAsString(Email.DATA);
                // Rows still backed by an account are kept, and isPrimaryEmailFound records
                // whether any kept row is already primary.
                if (latestEmails.contains(emailString)) {
                    sameEmails.add(emailString);
                    if (!isPrimaryEmailFound) {
                        Integer isPrimary = email.getAsInteger(Email.IS_PRIMARY);
                        isPrimaryEmailFound = (isPrimary != 0);
                    }
                } else if (mEmails.contains(emailString)) {
                    // Only addresses tracked as written by this class are deleted; other rows
                    // missing from the account list stay untouched.
                    email.markDeleted();
                    builder = email.buildDiff(Uri.withAppendedPath(Profile.CONTENT_URI,
                            RawContacts.Data.CONTENT_DIRECTORY));
                    if (builder != null) {
                        ops.add(builder.build());
                    }
                }
            }
        }
        // Example: the account list is [a, b] and only b exists, not primary; a is at index 0, is
        // inserted and is made primary. With [b, a], a is at index 1 and is inserted without the
        // primary flag.
        for (int i = 0; i < latestEmails.size(); i++) {
            String email = latestEmails.get(i);
            if (!TextUtils.isEmpty(email) && !sameEmails.contains(email)) {
                ContentValues val = new ContentValues();
                val.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                val.put(Email.DATA, email);
                val.put(Data.DATA2, Email.TYPE_MOBILE);
                val.put(FLAG_COLUMN, FLAG_PREFIX);
                if (!isPrimaryEmailFound && i == 0) {
                    val.put(Data.IS_PRIMARY, 1);
                }
                val.put(Data.RAW_CONTACT_ID, raw_contact_id);
                values = EntityDelta.ValuesDelta.fromAfter(val);
                builder = values.buildDiff(Uri.withAppendedPath(Profile.CONTENT_URI,
                        RawContacts.Data.CONTENT_DIRECTORY));
                if (builder != null) {
                    ops.add(builder.build());
                }
            }
        }
        // The account list becomes the tracked set, so addresses not inserted because they already
        // existed are tracked as well.
        mEmails = latestEmails;

        // Failures are logged rather than thrown, and the tracked values above have already been
        // replaced.
        if (ops.size() > 0) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            } catch (OperationApplicationException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Reads the flagged phone and emails from the loader's entities; the first flagged non-empty
     * phone wins, while every flagged email is collected.
     */
    private void loadPhonesAndEmails(ContactLoader.Result result) {
        mPhoneNumber = null;
        mEmails.clear();
        // Without a resolved raw contact nothing is read, so the tracked number stays null and the
        // email list stays empty.
        if (mRawContactId != -1) {
            Entity contactEntity = new Entity(null);
            // Stops at the entity whose id equals the profile raw contact id.
            for (Entity e : result.getEntities()) {
                contactEntity = e;
                ContentValues values = e.getEntityValues();
                if (mRawContactId == values.getAsLong(ContactsContract.Contacts._ID)) {
                    break;
                }
            }
            ArrayList<Entity.NamedContentValues> subValues = contactEntity.getSubValues();
            if (subValues != null) {
                int size = subValues.size();
                boolean foundPhone = false;
                for (int i = 0; i < size; i++) {
                    Entity.NamedContentValues v = subValues.get(i);
                    // Only data sub-rows are examined; other kinds of sub-values are skipped.
                    if (Data.CONTENT_URI.equals(v.uri)) {
                        ContentValues values = v.values;
                        if (values != null) {
                            String mimeType = values.getAsString(Data.MIMETYPE);
                            if (!foundPhone && Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String phone = values.getAsString(Phone.NUMBER);
                                if (!TextUtils.isEmpty(phone)) {
                                    String sync2 = values.getAsString(FLAG_COLUMN);
                                    // A row counts as this class's own only if its SYNC2 value
                                    // starts with the prefix that doUpdateWithDelta writes.
                                    if (!TextUtils.isEmpty(sync2) && sync2.startsWith(FLAG_PREFIX)) {
                                        mPhoneId = values.getAsLong(Data._ID);
                                        mPhoneNumber = phone;
                                        foundPhone = true;
                                    }
                                }
                            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String email = values.getAsString(Email.DATA);
                                if (!TextUtils.isEmpty(email)) {
                                    String sync2 = values.getAsString(FLAG_COLUMN);
                                    if (!TextUtils.isEmpty(sync2) && sync2.startsWith(FLAG_PREFIX)) {
                                        mEmails.add(email);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the tracked values from the profile tables when no loader result is supplied.
     */
    private void loadFromDatabase() {
        mPhoneNumber = null;
        mEmails.clear();
        final ContentResolver resolver = mContext.getContentResolver();
        EntitySet set = EntitySet.fromQueryProfile(resolver, null, null, null);
        EntityDelta entity = set.getByRawContactId(mRawContactId);
        if (entity != null) {
            ArrayList<EntityDelta.ValuesDelta> phones = entity
                    .getMimeEntries(Phone.CONTENT_ITEM_TYPE);
            if (phones != null) {
                for (EntityDelta.ValuesDelta phone : phones) {
                    // Here any non-empty SYNC2 value counts, with no prefix check, and when
                    // several phone rows are flagged the last one iterated wins.
                    String flag = phone.getAsString(FLAG_COLUMN);
                    if (!TextUtils.isEmpty(flag)) {
                        mPhoneId = phone.getAsLong(Phone._ID);
                        mPhoneNumber = phone.getAsString(Phone.NUMBER);
                    }
                }
            }
            ArrayList<EntityDelta.ValuesDelta> emails = entity
                    .getMimeEntries(Email.CONTENT_ITEM_TYPE);
            if (emails != null) {
                for (EntityDelta.ValuesDelta email : emails) {
                    // This is the same SYNC2 column that FLAG_COLUMN names, reached through the
                    // Phone kind.
                    String flag = email.getAsString(ContactsContract.CommonDataKinds.Phone.SYNC2);
                    if (!TextUtils.isEmpty(flag)) {
                        mEmails.add(email.getAsString(Email.DATA));
                    }
                }
            }
        }

    }

    public static long getPhoneId() {
        return mPhoneId;
    }

    /**
     * Returns true when the SIM number or the set of account emails differs from what was last
     * tracked.
     */
    private boolean ensureProfileChanges() {
        boolean needSync;
        String number = ContactsUtils.getSimLine1Number(mContext);
        // Null and empty both count as no number; TextUtils.equals alone would treat null and ""
        // as different.
        if (TextUtils.isEmpty(number) && TextUtils.isEmpty(mPhoneNumber)) {
            needSync = false;
        } else if (!TextUtils.equals(number, mPhoneNumber)) {
            needSync = true;
        } else {
            needSync = false;
        }

        if (!needSync) {
            ArrayList<String> latestEmails = ContactLoader.readFromEmailAccount(mContext);
            // Each tracked address must appear in the account list and is removed once matched,
            // and anything left over is new. Example: tracked [a] and accounts [a, b] leave [b],
            // so a sync is needed. Tracked [a, a] against [a] fails on the second a.
            for (String email : mEmails) {
                if (!latestEmails.contains(email)) {
                    needSync = true;
                    break;
                }
                latestEmails.remove(email);
            }
            if (!needSync) {
                if (latestEmails.size() > 0) {
                    needSync = true;
                }
            }
        }
        return needSync;
    }

    /**
     * Looks up raw contact ids in the profile that belong to the fixed local account name and
     * type.
     */
    private Cursor queryRawContact() {
        String selection = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
        String[] selectionArgs = new String[] {
                "Phone contacts", "com.sonyericsson.localcontacts"
        };
        Uri uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
        String[] projection = new String[] {
            RawContacts._ID
        };
        Cursor rawContact = mContext.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
        return rawContact;
    }

    /**
     * Returns the cached raw contact id, not an aggregate contact id.
     */
    public static long getContactId() {
        return mRawContactId;
    }

    /**
     * Returns the id of the single profile raw contact for the local account, creating it if
     * needed, or -1 if the query gives no cursor.
     */
    private long getRawContactId() {
        long id = -1;
        Cursor rawContact = null;

        try {
            rawContact = queryRawContact();
            if (rawContact != null) {
                // With no raw contact yet, one is inserted, and data is migrated from the legacy
                // id kept in shared preferences when there is one.
                if (rawContact.getCount() == 0) {
                    rawContact.close();

                    ContentValues rawContactValues = new ContentValues();
                    rawContactValues.put(RawContacts.ACCOUNT_NAME, "Phone contacts");
                    rawContactValues.put(RawContacts.ACCOUNT_TYPE,
                            "com.sonyericsson.localcontacts");

                    Uri rawContactUri = mContext.getContentResolver().insert(
                            Profile.CONTENT_RAW_CONTACTS_URI, rawContactValues);
                    id = ContentUris.parseId(rawContactUri);

                    long prevId = mPrefs.getLong(LEGACY_MYSELF_RAW_CONTACT_ID, -1);
                    boolean upgraded = MyselfUpgrade.upgrade(mContext, prevId, id);

                    // Without a migration, an empty structured-name row is added to the new raw
                    // contact.
                    if (!upgraded) {
                        // Create default name for local profile
                        ContentValues nameValues = new ContentValues();
                        nameValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                        nameValues.put(Data.RAW_CONTACT_ID, id);

                        Uri nameUri = Uri.withAppendedPath(Profile.CONTENT_URI,
                                RawContacts.Data.CONTENT_DIRECTORY);

                        mContext.getContentResolver().insert(nameUri, nameValues);
                    }
                } else if (rawContact.moveToFirst()) {
                    id = rawContact.getLong(0);
                    // Extra raw contacts for the same account are deleted, keeping the first row
                    // the cursor returned.
                    if (rawContact.getCount() > 1) {
                        String selection = RawContacts.ACCOUNT_NAME + "=? AND "
                                + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts._ID
                                + "!=?";
                        String[] selectionArgs = new String[] {
                                "Phone contacts",
                                "com.sonyericsson.localcontacts", String.valueOf(id)
                        };

                        Uri uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
                        mContext.getContentResolver().delete(uri, selection, selectionArgs);
                    }
                }
            }
        } finally {
            if (rawContact != null) {
                rawContact.close();
            }
        }

        return id;
    }
}
