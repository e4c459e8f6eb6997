/*
 * Stand-in for the vendor's smart-search provider
 * (content://com.sonyericsson.android.smartsearch/digitized_data) and its name-convert service,
 * which Robolectric lacks. On each query it converts every contact's display name, read from the
 * contacts provider, into the keypad digits that spell it, and answers the query from those rows
 * (SQLite). It reports a change of its data whenever the contacts change, as the service would
 * after converting them again.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchColumns;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchColumns.DigitizedData;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

/**
 * The digitized names of the contacts: one row per contact, of type 1 (keypad letters).
 */
public class SmartSearchProviderStub extends ContentProvider {

    /** The authority this provider answers. */
    public static final String AUTHORITY = SmartSearchColumns.AUTHORITY;

    /** The type of a key spelled with the letters of the keypad. */
    private static final int TYPE_KEYPAD = 1;

    /** The keypad digit of each letter a to z. */
    private static final String KEYPAD = "22233344455566677778889999";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "smartsearch.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + DigitizedData.TABLE_NAME
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " raw_contact_id INTEGER, display_name TEXT, digitized_key TEXT,"
                        + " locale TEXT, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        getContext().getContentResolver().registerContentObserver(
                ContactsContract.AUTHORITY_URI, true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        getContext().getContentResolver().notifyChange(
                                DigitizedData.CONTENT_URI, null);
                    }
                });
        return true;
    }

    /**
     * The key of a name: the keypad digit of each letter (accents dropped), digits, '*' and '#'
     * as they are, and '.' for any other character, one key character per name character.
     */
    static String digitize(String name) {
        final StringBuilder key = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final String plain = Normalizer.normalize(name.substring(i, i + 1),
                    Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
            final char c = plain.isEmpty() ? '.' : plain.charAt(0);
            if (c >= 'a' && c <= 'z') {
                key.append(KEYPAD.charAt(c - 'a'));
            } else if ((c >= '0' && c <= '9') || c == '*' || c == '#') {
                key.append(c);
            } else {
                key.append('.');
            }
        }
        return key.toString();
    }

    /** Converts the contacts' names again, as the name-convert service does. */
    private void convert(SQLiteDatabase db) {
        final HashMap<Long, Long> rawContactIds = new HashMap<Long, Long>();
        final Cursor raw = getContext().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.CONTACT_ID },
                RawContacts.DELETED + "=0", null, RawContacts._ID + " DESC");
        if (raw != null) {
            try {
                while (raw.moveToNext()) {
                    rawContactIds.put(raw.getLong(1), raw.getLong(0));
                }
            } finally {
                raw.close();
            }
        }
        db.delete(DigitizedData.TABLE_NAME, null, null);
        final Cursor contacts = getContext().getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
        if (contacts == null) {
            return;
        }
        try {
            while (contacts.moveToNext()) {
                final String name = contacts.getString(1);
                if (name == null) {
                    continue;
                }
                final ContentValues row = new ContentValues();
                row.put(DigitizedData.CONTACT_ID, contacts.getLong(0));
                row.put(DigitizedData.RAW_CONTACT_ID, rawContactIds.get(contacts.getLong(0)));
                row.put(DigitizedData.DISPLAY_NAME, name);
                row.put(DigitizedData.DIGITIZED_KEY, digitize(name));
                row.put(DigitizedData.LOCALE, Locale.getDefault().toString());
                row.put(DigitizedData.TYPE, TYPE_KEYPAD);
                db.insert(DigitizedData.TABLE_NAME, null, row);
            }
        } finally {
            contacts.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!DigitizedData.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            convert(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        final Cursor c = db.query(DigitizedData.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The digitized names are converted from contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The digitized names are converted from contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The digitized names are converted from contacts");
    }

    @Override
    public String getType(Uri uri) {
        return DigitizedData.CONTENT_TYPE;
    }
}
