/*
 * Checks how ValuesDelta turns a row's before and after values into one ContentProviderOperation,
 * or into none. entity() builds raw contact 7 with three data rows, each marked primary, and wraps
 * it with fromBefore so that every row starts unchanged.
 */
package com.sonyericsson.android.socialphonebook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityDeltaTest {
    private static final Uri DATA = Data.CONTENT_URI;

    /**
     * IS_PRIMARY is 1 on every row, so the test can write that same value back and see no change.
     */
    private static ContentValues row(long id, String mimeType, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data._ID, id);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.IS_PRIMARY, 1);
        return values;
    }

    private static EntityDelta entity() {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts._ID, 7L);
        Entity entity = new Entity(raw);
        entity.addSubValue(DATA, row(1, Phone.CONTENT_ITEM_TYPE, "123"));
        entity.addSubValue(DATA, row(2, Email.CONTENT_ITEM_TYPE, "a@b.c"));
        entity.addSubValue(DATA, row(3, Email.CONTENT_ITEM_TYPE, "d@e.f"));
        return EntityDelta.fromBefore(entity);
    }

    @Test
    public void diffsEachRowIntoTheOperationThatBringsTheProviderInLine() {
        EntityDelta entity = entity();
        assertEquals(Long.valueOf(7), entity.getValues().getId());
        assertEquals(2, entity.getMimeEntries(Email.CONTENT_ITEM_TYPE).size());

        ValuesDelta phone = entity.getEntry(1L);
        // An unchanged row gives null, meaning no operation, and writing back the value it already
        // holds keeps it that way.
        assertNull(phone.buildDiff(DATA));
        phone.put(Data.IS_PRIMARY, 1);
        assertFalse(phone.isUpdate());
        assertNull(phone.buildDiff(DATA));
        phone.put(Phone.NUMBER, "456");
        assertEquals("456", phone.getAsString(Phone.NUMBER));
        // Only the changed NUMBER column goes into the update, so its values have size 1.
        ContentProviderOperation update = phone.buildDiff(DATA).build();
        assertTrue(update.isUpdate());
        assertEquals(1, update.resolveValueBackReferences(null, 0).size());

        ValuesDelta email = entity.getEntry(2L);
        // A row that existed before and is marked deleted becomes a delete.
        email.markDeleted();
        assertTrue(email.buildDiff(DATA).build().isDelete());

        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        // A row built only from after values becomes an insert; deleting it again leaves nothing
        // to send, so buildDiff gives null.
        ValuesDelta added = ValuesDelta.fromAfter(values);
        assertTrue(added.buildDiff(DATA).build().isInsert());
        added.markDeleted();
        assertNull(added.buildDiff(DATA));
    }
}
