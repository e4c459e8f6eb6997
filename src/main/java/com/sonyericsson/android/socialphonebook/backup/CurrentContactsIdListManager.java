/*
 * Keeps a map from raw contact ID to version string for the raw contacts of one account, mirrored
 * in the app-private file contacts_state. updateIdList rebuilds the map from the contacts provider
 * and saves it, while loadIdList restores it from the file, one "id,version" line per entry. Until
 * one of those fills it the map is null, and hasContact, getContactVersion and size then answer
 * false, null and 0. getInstance hands out one shared instance, so every caller works on the same
 * map.
 */
package com.sonyericsson.android.socialphonebook.backup;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class CurrentContactsIdListManager {
    private static final String TAG = "CurrentContactsIdListManager";

    private static CurrentContactsIdListManager sInstance = null;

    /**
     * Contact ID to version. It is null until first filled, and each successful load or update
     * replaces it with a new map instead of merging into it.
     */
    private ConcurrentHashMap<String, String> mContactIdList = null;

    private CurrentContactsIdListManager() {
    }

    /**
     * Lazily creates the single instance; synchronized so two concurrent first calls cannot create
     * two. The context argument is not used here.
     */
    public static synchronized CurrentContactsIdListManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new CurrentContactsIdListManager();
        }
        return sInstance;
    }

    public void loadIdList(final Context context) {
        FileInputStream fileInputStream = null;
        try {
            File versionFile = new File(context.getFilesDir(), "contacts_state");
            fileInputStream = new FileInputStream(versionFile);
            final int availableBytes = fileInputStream.available();

            // An empty file leaves the current map untouched rather than clearing it.
            if (availableBytes > 0) {
                final byte[] buffer = new byte[fileInputStream.available()];
                if (fileInputStream.read(buffer) != -1) {
                    final String contacts = new String(buffer, "UTF-8");
                    if (!TextUtils.isEmpty(contacts)) {
                        // StringTokenizer skips empty tokens, so the leading newline written by
                        // saveIdList and any blank lines produce no entries.
                        final StringTokenizer stringTokenizer = new StringTokenizer(contacts, "\n");
                        mContactIdList = new ConcurrentHashMap<String, String>();
                        while (stringTokenizer.hasMoreTokens()) {
                            final String nextToken = stringTokenizer.nextToken();

                            // Splits at the first comma only: the line "12,3" gives key "12" and
                            // version "3", while "12,3,4" gives version "3,4".
                            final String key = nextToken.substring(0, nextToken.indexOf(','));
                            final String value = nextToken.substring(nextToken.indexOf(',')
                                    + 1, nextToken.length());
                            mContactIdList.put(key, value);
                        }
                    }
                }
            }
        } catch (final FileNotFoundException fne) {
            // A missing or unreadable file is only logged, and the map keeps whatever it held
            // before, which is null on first use.
            SpbLog.e(TAG, "No data was backed up previously"
                    + " hence taking complete backup of contacts.");
        } catch (final IOException ioe) {
            SpbLog.e(TAG, "Previously backedup data cannot be read. Taking fresh backup.");
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                SpbLog.e(TAG, "Exception in closing version file stream");
            }
        }
    }

    public boolean hasContact(final String contactID) {
        return (mContactIdList != null) ? mContactIdList.containsKey(contactID) : false;
    }

    public void deleteContact(final String id) {
        if (mContactIdList != null) {
            mContactIdList.remove(id);
        }
    }

    /**
     * Rebuilds the map from the raw contacts whose account type and name equal the selection
     * arguments, then writes it to the file. If the query returns no cursor, both map and file
     * stay as they were.
     */
    public void updateIdList(final Context context) {
        final String selection = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME
                + "=?";
        final String[] selectionArgs = new String[] {
                "com.sonyericsson.localcontacts", "Phone contacts"
        };
        final Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            // The old map is dropped before reading, so IDs of contacts no longer present
            // disappear from it.
            mContactIdList = new ConcurrentHashMap<String, String>();
            try {
                while (cursor.moveToNext()) {

                    String key = cursor.getString(cursor.getColumnIndex(RawContacts.CONTACT_ID));
                    String value = cursor.getString(cursor.getColumnIndex(
                            RawContacts.VERSION));
                    SpbLog.d(TAG, "adding contact " + key + " with version " + value);
                    // Rows with an empty contact ID or version are skipped and never reach the
                    // file.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        mContactIdList.put(key, value);
                    }
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in loading contactlist");
            } finally {
                cursor.close();
            }
            // With no matching rows the file is not rewritten, so a previously saved list stays on
            // disk while the in-memory map is empty.
            if (mContactIdList.size() > 0) {
                saveIdList(context);
            }
        }
    }

    public String getContactVersion(final String id) {
        return (mContactIdList != null) ? mContactIdList.get(id) : null;
    }

    public int size() {
        return (mContactIdList != null) ? mContactIdList.size() : 0;
    }

    /**
     * Returns the live map itself, not a copy, so a caller's changes also change what hasContact
     * and saveIdList see; it may be null.
     */
    public ConcurrentHashMap<String, String> getAllContacts() {
        return mContactIdList;
    }

    /**
     * Overwrites the file with the whole map; a null or empty map writes nothing and leaves any
     * old file in place.
     */
    public void saveIdList(final Context context) {
        FileOutputStream fileOutputStream = null;
        try {
            if (mContactIdList != null && mContactIdList.size() > 0) {
                File versionFile = new File(context.getFilesDir(), "contacts_state");
                SpbLog.d(TAG, "version file created ");
                // Output starts with a newline and has one "id,version" line per entry, e.g.
                // {12=3, 40=1} becomes "\n12,3\n40,1\n" in the map's iteration order, which is the
                // layout loadIdList parses.
                final StringBuffer buffer = new StringBuffer("\n");
                Set<String> keys = mContactIdList.keySet();
                for (final String key : keys) {
                    buffer.append(key);
                    buffer.append(",");
                    buffer.append(mContactIdList.get(key));
                    buffer.append("\n");
                }

                SpbLog.d(TAG, "version file data : " + buffer.toString());

                fileOutputStream = new FileOutputStream(versionFile);
                fileOutputStream.write(buffer.toString().getBytes("UTF-8"));

            }
        } catch (final FileNotFoundException fne) {
            SpbLog.e(TAG, "Error in creating state file.");
        } catch (final IOException ioe) {
            SpbLog.e(TAG, "Error in writing data to state file.");
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    SpbLog.e(TAG, "Exception in closing version file");
                }
            }
        }
    }

    /**
     * Empties the map without making it null, so size() becomes 0 and hasContact false; the file
     * is not touched.
     */
    public void clearList() {
        if (mContactIdList != null) {
            mContactIdList.clear();
        }
    }
}
