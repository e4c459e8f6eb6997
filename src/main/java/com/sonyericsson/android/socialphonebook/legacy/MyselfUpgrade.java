package com.sonyericsson.android.socialphonebook.legacy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.android.socialphonebook.model.EntityDelta;
import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;
import com.sonyericsson.android.socialphonebook.model.EntitySet;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A helper method for moving myself data from local account(when based AOSP) to a local profile.
 * @hide
 */
public class MyselfUpgrade {

    /**
     * The tag.
     * @hide
     */
    private static final String TAG = "MyselfUpgrade";

    /**
     * Reads the photo at the given URI into the values as a super primary photo row.
     * @param context The {@link Context}
     * @param imageUri The URI of the photo to read.
     * @param imageValue The values the photo data is put into.
     * @hide
     */
    private static void copyPhotoFromDatabase(Context context, Uri imageUri,
            ContentValues imageValue) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream outStream = null;
        try {
            is = new BufferedInputStream(context.getContentResolver().openInputStream(imageUri));
            outStream = new ByteArrayOutputStream();
            if (is != null && outStream != null) {
                // Copies in 2048-byte chunks until read reports no more data.
                byte[] tmp = new byte[2048];
                int len = 0;
                do {
                    len = is.read(tmp);
                    if (len > 0) {
                        outStream.write(tmp, 0, len);
                    }
                } while (len > 0);
                imageValue.put(Photo.PHOTO, outStream.toByteArray());
                imageValue.put(Data.IS_SUPER_PRIMARY, 1);
                imageValue.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                outStream.flush();
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged, and the values are not modified here.
            Log.e(TAG, e.toString());
        } finally {
            // Both streams are closed on every path. An IOException from close propagates to the
            // caller.
            if (is != null) {
                is.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * Build aosp myself IDs string.
     * @param context
     * @return The aosp myself IDs string.
     * @hide
     */
    private static String buildMyselfIds(Context context) {
        final StringBuilder builder = new StringBuilder();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] {
                    Data.RAW_CONTACT_ID
                },
                Data.MIMETYPE + "= '" + "com.sonyericsson.android.socialphonebook.myself" + "'",
                null, null);

        try {
            while (cursor.moveToNext()) {
                builder.append(cursor.getLong(0));
                builder.append(",");
            }
            // Drops the trailing comma. For rows 5 and 9, "5,9," becomes "5,9".
            if (builder.length() > 1) {
                // The last char is "," and should be removed.
                builder.setLength(builder.length() - 1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (builder.length() == 0) {
            // Keeps the caller's "IN (...)" clause valid when no row matched.
            builder.append("-1");
        }
        return builder.toString();
    }

    /**
     * Helper method to upgrade the current myself information from local account to local profile.
     * @param context The {@link Context}
     * @param rawContactId The myself row ID in contacts provider.
     * @param localProfileRawContactId The raw contact in local profile to myself data with.
     * @return <code>true</code> when the myself data upgraded successfully.
     * @hide
     */
    public static boolean upgrade(Context context, long rawContactId, long localProfileRawContactId) {
        boolean ret = false;
        String myselfIds = null;
        EntitySet mySet;
        if (rawContactId > 0) {
            mySet = EntitySet.fromQuery(context.getContentResolver(), RawContacts._ID + "="
                    + rawContactId, null, null);
        } else {
            // Without a known id, every raw contact holding a myself row is selected. An empty
            // result becomes "-1", which matches nothing.
            myselfIds = buildMyselfIds(context);
            mySet = EntitySet.fromQuery(context.getContentResolver(), RawContacts._ID + " IN (" + myselfIds + ")",
                    null, null);
        }
        EntitySet targetSet = EntitySet.fromQueryProfile(context.getContentResolver(),
                RawContacts._ID + "=" + localProfileRawContactId, null, null);
        // Nothing changes and false is returned unless both the source and the profile raw contact
        // exist. Only the first source raw contact's data is copied, and only it is deleted below.
        if (mySet.size() > 0 && targetSet.size() > 0) {
            EntityDelta me = mySet.get(0);
            EntityDelta target = targetSet.get(0);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ValuesDelta valuesDelta = target.getValues();
            Builder builder = valuesDelta.buildDiff(Profile.CONTENT_RAW_CONTACTS_URI);
            if (builder != null) {
                operations.add(builder.build());
            }
            HashMap<String, ArrayList<ValuesDelta>> entriesMap = me.getEntries();
            // Remove the myself data.
            if (entriesMap.containsKey("com.sonyericsson.android.socialphonebook.myself")) {
                entriesMap.remove("com.sonyericsson.android.socialphonebook.myself");
            }

            // Replace each photo row that has a display photo file with the full-size photo data.
            if (entriesMap.containsKey(Photo.CONTENT_ITEM_TYPE)) {
                ArrayList<ValuesDelta> entries = entriesMap.get(Photo.CONTENT_ITEM_TYPE);
                for (ValuesDelta child : entries) {
                    ContentValues values = child.getBefore();
                    Long photoFileId = values.getAsLong(Photo.PHOTO_FILE_ID);
                    if (photoFileId == null) {
                        continue;
                    }
                    Uri uri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI,
                            photoFileId);
                    // The row's values are replaced only when the photo bytes were read. If the
                    // photo file is missing, the row is copied with its own thumbnail.
                    ContentValues photo = new ContentValues();
                    try {
                        copyPhotoFromDatabase(context, uri, photo);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        // A photo read error returns before any batch is built, so no profile row
                        // is written and no source row is deleted.
                        return false;
                    }
                    if (photo.size() > 0) {
                        values.clear();
                        values.putAll(photo);
                    }
                }
            }
            SharedPreferences prefs = SharedPrefsUtil.getSPBSharedPreferences(context);
            // -1 means no stored id. A count of -1 or 0 skips the loop, and keys are 1-based: a
            // count of 2 reads myself_email_id_1 and myself_email_id_2.
            long myselfPhoneId = prefs.getLong("myself_phone_id", -1);
            int myselfEmailCount = prefs.getInt("myself_email_count", -1);
            ArrayList<Long> myselfEmails = new ArrayList<Long>();
            for (int i = 0; i < myselfEmailCount; i++) {
                long emailId = prefs.getLong("myself_email_id_" + (i + 1), -1);
                if (emailId != -1) {
                    myselfEmails.add(emailId);
                }
            }
            if (entriesMap.containsKey(Phone.CONTENT_ITEM_TYPE)) {
                ArrayList<ValuesDelta> entries = entriesMap.get(Phone.CONTENT_ITEM_TYPE);
                Iterator<ValuesDelta> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    ContentValues values = iterator.next().getBefore();
                    String myselfNumber = values.getAsString(Data.DATA8);
                    long id = values.getAsLong(BaseColumns._ID);
                    // Rows with a non-empty DATA8 or the stored phone id are left out of the copy.
                    if (!TextUtils.isEmpty(myselfNumber) || id == myselfPhoneId) {
                        iterator.remove();
                    }
                }
            }
            if (entriesMap.containsKey(Email.CONTENT_ITEM_TYPE)) {
                ArrayList<ValuesDelta> entries = entriesMap.get(Email.CONTENT_ITEM_TYPE);
                Iterator<ValuesDelta> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    ContentValues values = iterator.next().getBefore();
                    String myselfNumber = values.getAsString(Data.DATA8);
                    long id = values.getAsLong(BaseColumns._ID);
                    if (!TextUtils.isEmpty(myselfNumber)
                            || (myselfEmailCount > 0 && myselfEmails.contains(id))) {
                        iterator.remove();
                    }
                }
            }

            for (ArrayList<ValuesDelta> entries : entriesMap.values()) {
                for (ValuesDelta child : entries) {
                    Uri uri = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
                    ContentValues values = child.getBefore();
                    // The old row id is dropped so the provider assigns a new one. Each row is
                    // re-pointed at the profile raw contact below.
                    values.remove(Data._ID);
                    Builder builder1 = ContentProviderOperation.newInsert(uri);
                    builder1.withValues(values);
                    builder1.withValue(Data.RAW_CONTACT_ID, localProfileRawContactId);
                    if (builder1 != null) {
                        operations.add(builder1.build());
                    }
                }
            }

            // Added last, so the batch applies the profile diff and the inserts before the source
            // raw contact is removed. Other raw contacts with a myself row keep their data.
            builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
            if (rawContactId > 0) {
                builder.withSelection(RawContacts._ID + "=" + rawContactId, null);
            } else {
                builder.withSelection(RawContacts._ID + "=?", new String[] {
                    String.valueOf(me.getValues().getId())
                });
            }
            if (builder != null) {
                operations.add(builder.build());
            }

            if (operations.size() > 0) {
                try {
                    context.getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, operations);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                    return false;
                } catch (OperationApplicationException e) {
                    Log.e(TAG, e.toString());
                    return false;
                }
            }
            ret = true;
        }
        return ret;
    }
}
