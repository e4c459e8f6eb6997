/*
 * Round-trips raw contacts through EntitySet and the provider from ContactsProviderStub. Rows are
 * inserted through the resolver, and fromQuery reads one raw contact with its data into
 * EntityDelta entries. Edits on those entries become operations through buildDiff, and applyBatch
 * writes them. A second fromQuery then shows the result. Another raw contact with its own phone
 * row checks that neither the selection nor the batch touches it.
 */
package com.sonyericsson.android.socialphonebook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.host.ContactsProviderStub;
import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EntitySetTest {

    /**
     * Each data row carries only the raw contact id, the mime type and DATA1.
     */
    private static void insertData(ContentResolver resolver, long rawContactId,
            String mimeType, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        resolver.insert(Data.CONTENT_URI, values);
    }

    @Test
    public void readsRawContactsWithTheirRowsAndWritesBackTheirDiffs() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.sonyericsson.localcontacts");
        // other is inserted first so that the two raw contacts get separate ids; both use the same
        // account type.
        long other = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, "123");
        insertData(resolver, id, Email.CONTENT_ITEM_TYPE, "a@b.c");
        insertData(resolver, other, Phone.CONTENT_ITEM_TYPE, "999");

        // The selection concatenates the id and must return only that raw contact, so other is
        // absent.
        EntitySet set = EntitySet.fromQuery(resolver, RawContacts._ID + "=" + id, null, null);
        assertEquals(1, set.size());
        assertNull(set.getByRawContactId(other));
        EntityDelta entity = set.getByRawContactId(id);
        ValuesDelta phone = entity.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0);
        phone.put(Phone.NUMBER, "456");
        // Three operations follow in order: an update of the phone number, a delete of the one
        // email, and an insert of a new email row built from after values only.
        entity.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0).markDeleted();
        ContentValues note = new ContentValues();
        note.put(Data.RAW_CONTACT_ID, id);
        note.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        note.put(Email.DATA, "d@e.f");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(phone.buildDiff(Data.CONTENT_URI).build());
        ops.add(entity.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0)
                .buildDiff(Data.CONTENT_URI).build());
        ops.add(ValuesDelta.fromAfter(note).buildDiff(Data.CONTENT_URI).build());
        // All three go in one batch on the contacts authority.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        EntityDelta after = EntitySet.fromQuery(resolver, RawContacts._ID + "=" + id, null, null)
                .getByRawContactId(id);
        assertEquals("456", after.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0)
                .getAsString(Phone.NUMBER));
        // The old email is gone and only the inserted one remains.
        ArrayList<ValuesDelta> emails = after.getMimeEntries(Email.CONTENT_ITEM_TYPE);
        assertEquals(1, emails.size());
        assertEquals("d@e.f", emails.get(0).getAsString(Email.DATA));
        // other's phone keeps 999, which shows the batch touched only rows of id.
        assertEquals("999", EntitySet.fromQuery(resolver, RawContacts._ID + "=" + other, null,
                null).get(0).getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0)
                .getAsString(Phone.NUMBER));
    }
}
