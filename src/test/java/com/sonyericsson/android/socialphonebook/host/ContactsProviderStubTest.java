package com.sonyericsson.android.socialphonebook.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderStubTest {

    @Test
    public void aContactWrittenThroughContactsContractIsFoundByNameAndByNumber() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, "com.sonyericsson.localcontacts");
        values.put(RawContacts.ACCOUNT_NAME, "Phone contacts");
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, "Anna");
        values.put(StructuredName.FAMILY_NAME, "Berg");
        resolver.insert(Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "+46 70-123 45 67");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, values);

        Cursor byName = resolver.query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, "ber"),
                new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER},
                Contacts.IN_VISIBLE_GROUP + "=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        assertTrue(byName.moveToFirst());
        assertEquals(1, byName.getCount());
        assertEquals("Anna Berg", byName.getString(1));
        assertEquals(1, byName.getInt(2));
        long contactId = byName.getLong(0);
        byName.close();

        Cursor byNumber = resolver.query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("0701234567")),
                new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE}, null,
                null, null);
        assertTrue(byNumber.moveToFirst());
        assertEquals(contactId, byNumber.getLong(0));
        assertEquals("Anna Berg", byNumber.getString(1));
        assertEquals(Phone.TYPE_MOBILE, byNumber.getInt(2));
        byNumber.close();
    }
}
