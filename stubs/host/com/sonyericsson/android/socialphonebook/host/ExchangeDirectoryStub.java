/*
 * Stands in for the Exchange app's directory provider (its global address list), which the
 * contacts provider hands a directory's filter and contact queries on to. Holds the entries
 * inserted into it and answers the contact list's name search (contacts/filter/<text>) and the
 * reading of one entry (contacts/lookup/<key>/<id>/entities). Platform.installExchangeDirectory()
 * registers it with the Exchange account and its directory row.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The directory's entries, each a name and a work phone number, inserted under
 * content://AUTHORITY/contacts with the keys GIVEN_NAME, FAMILY_NAME and PHONE.
 */
public class ExchangeDirectoryStub extends ContentProvider {

    /** The authority of the Exchange app's directory. */
    public static final String AUTHORITY = "com.android.exchange.directory.provider";

    /** Where entries are inserted. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

    /** The keys of an inserted entry. */
    public static final String GIVEN_NAME = "given_name";
    public static final String FAMILY_NAME = "family_name";
    public static final String PHONE = "phone";

    private static final String[] ENTITY_COLUMNS = { Contacts.Entity.RAW_CONTACT_ID,
        Contacts.Entity.DATA_ID, Contacts.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2,
        Data.DATA3 };

    private final List<ContentValues> mEntries = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The entries stay in memory and are numbered from 1 in insertion order, and that number
        // serves as both the _id and the lookup key. The Exchange app's own provider takes no
        // inserts and looks its entries up on the Exchange server.
        mEntries.add(new ContentValues(values));
        return ContentUris.withAppendedId(CONTENT_URI, mEntries.size());
    }

    private static String name(ContentValues entry) {
        return entry.getAsString(GIVEN_NAME) + " " + entry.getAsString(FAMILY_NAME);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final List<String> path = uri.getPathSegments();
        if ("filter".equals(path.get(1))) {
            return filter(path.size() > 2 ? path.get(2) : "", projection,
                    uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
        }
        // contacts/lookup/<key>/<id>/entities: the entry's name row and its phone row
        final long id = Long.parseLong(path.get(3));
        final ContentValues entry = mEntries.get((int) id - 1);
        final MatrixCursor c = new MatrixCursor(projection != null ? projection : ENTITY_COLUMNS);
        c.newRow().add(Contacts.Entity.RAW_CONTACT_ID, id).add(Contacts.Entity.DATA_ID, 1)
                .add(Contacts.DISPLAY_NAME, name(entry))
                .add(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .add(StructuredName.DISPLAY_NAME, name(entry))
                .add(StructuredName.GIVEN_NAME, entry.getAsString(GIVEN_NAME))
                .add(StructuredName.FAMILY_NAME, entry.getAsString(FAMILY_NAME));
        c.newRow().add(Contacts.Entity.RAW_CONTACT_ID, id).add(Contacts.Entity.DATA_ID, 2)
                .add(Contacts.DISPLAY_NAME, name(entry))
                .add(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .add(Phone.NUMBER, entry.getAsString(PHONE)).add(Phone.TYPE, Phone.TYPE_WORK);
        return c;
    }

    /**
     * The entries with a name that begins, or has a word that begins, with the text, ignoring
     * case, as a directory matches names; in name order, at most limit of them.
     */
    private Cursor filter(String text, String[] projection, String limit) {
        final String prefix = text.toLowerCase(Locale.ROOT);
        final List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < mEntries.size(); i++) {
            final String name = name(mEntries.get(i)).toLowerCase(Locale.ROOT);
            if (prefix.length() > 0 && (name.startsWith(prefix) || name.contains(" " + prefix))) {
                found.add(i);
            }
        }
        found.sort((a, b) -> name(mEntries.get(a)).compareToIgnoreCase(name(mEntries.get(b))));
        final MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < found.size() && (limit == null || i < Integer.parseInt(limit)); i++) {
            final ContentValues entry = mEntries.get(found.get(i));
            c.newRow().add(Contacts._ID, found.get(i) + 1).add(Contacts.LOOKUP_KEY,
                    String.valueOf(found.get(i) + 1)).add(Contacts.DISPLAY_NAME_PRIMARY,
                    name(entry)).add(Contacts.DISPLAY_NAME_ALTERNATIVE,
                    entry.getAsString(FAMILY_NAME) + ", " + entry.getAsString(GIVEN_NAME));
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phonebook deletes no directory entries");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phonebook updates no directory entries");
    }
}
