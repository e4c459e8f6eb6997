/*
 * Checks that ContactsUtils maps a raw contact id to its contact id and back, and counts contacts,
 * against the provider that ContactsProviderStub registers; an id that matches no row gives -1.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.host.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsUtilsTest {

    @Test
    public void findsRawContactAndContactOfEachOtherOrMinusOne() {
        // The stub is registered under the contacts authority before the resolver is fetched, so
        // every ContactsContract URI below reaches it. The count of 0 shows the store starts
        // empty.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(0, ContactsUtils.queryForContactCount(resolver));
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "Phone contacts");
        values.put(RawContacts.ACCOUNT_TYPE, "com.sonyericsson.localcontacts");
        // Inserting a raw contact must also create its contact row. Otherwise queryForContactId
        // finds nothing and the round trip below fails.
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        long contactId = ContactsUtils.queryForContactId(resolver, rawId);
        assertEquals(rawId, ContactsUtils.queryForRawContactId(resolver, contactId));
        assertEquals(1, ContactsUtils.queryForContactCount(resolver));
        // The store holds a single row, so ids 100 past it match nothing and both lookups return
        // -1.
        assertEquals(-1, ContactsUtils.queryForRawContactId(resolver, contactId + 100));
        assertEquals(-1, ContactsUtils.queryForContactId(resolver, rawId + 100));
    }
}
