/*
 * Stand-in for the phone's SIM phonebook provider (authority icc: content://icc/adn, the
 * abbreviated dialing numbers, and content://icc/sdn, the service dialing numbers), which
 * Robolectric lacks. SQLite-backed; each row is a SIM record whose _id is its record index on the
 * card. Answers the URIs, columns and selections the phonebook sends.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SIM card's phonebooks: records of a name (written as "tag") and a number.
 */
public class IccProviderStub extends ContentProvider {

    /** The authority this provider answers. */
    public static final String AUTHORITY = "icc";

    /** The number of records a SIM phonebook holds. */
    public static final int CAPACITY = 250;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "adn", 0);
        sMatcher.addURI(AUTHORITY, "sdn", 1);
    }

    private static final String[] TABLES = { "adn", "sdn" };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "icc.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, name TEXT,"
                            + " number TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        final int match = sMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    /**
     * The SIM addresses a record by its index: "index=3" names the record stored at index 3, the
     * row of that _id. An empty selection names every record.
     */
    private static String where(String selection) {
        if (selection == null || selection.trim().length() == 0) {
            return "1";
        }
        return selection.replaceAll("(?i)\\bindex\\b", "_id");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Here the selection, its arguments and the sort order are applied. The platform's
        // IccProvider reads every record of the file, whatever the selection.
        final Cursor c = mHelper.getReadableDatabase().query(table(uri), projection,
                where(selection), selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Writes the record into the first free index; none when the card is full. The name comes as
     * "tag", as the SIM phonebook takes it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final String table = table(uri);
        long index = 1;
        final Cursor used = db.query(table, new String[] { "_id" }, null, null, null, null, "_id");
        try {
            while (used.moveToNext() && used.getLong(0) == index) {
                index++;
            }
        } finally {
            used.close();
        }
        if (index > CAPACITY) {
            return null;
        }
        final ContentValues row = new ContentValues();
        row.put("_id", index);
        row.put("name", values.getAsString("tag"));
        row.put("number", values.getAsString("number"));
        db.insert(table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, index);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update always throws here, while the platform's IccProvider rewrites a record, replacing
        // its old tag and number with new ones.
        throw new UnsupportedOperationException("The phonebook does not update SIM records");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().delete(table(uri), where(selection),
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sim-contact";
    }
}
