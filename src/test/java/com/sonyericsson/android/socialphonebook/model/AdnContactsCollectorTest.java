/*
 * Follows AdnContactsCollector over a contacts provider served by ContactsProviderStub. Raw
 * contacts go in through the resolver, and refreshContacts fills the collector's static lookups
 * and runs its callback. pause, resume and destroy decide whether provider changes reach it.
 * Change handling shows only after the main looper is idled, so each insert or delete is followed
 * by idle before any assertion.
 */
package com.sonyericsson.android.socialphonebook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.host.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdnContactsCollectorTest {
    private ContentResolver mResolver;
    /**
     * Counts runs of the collector's callback, one for each refresh the test expects.
     */
    private int mChanges;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Inserts a raw contact and returns the id of its contact. */
    private long insertRawContact(String accountType, String sourceId) {
        // The provider assigns the contact, so its id is read back by querying the new raw
        // contact's uri.
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "account");
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.SOURCE_ID, sourceId);
        Uri uri = mResolver.insert(RawContacts.CONTENT_URI, values);
        Cursor c = mResolver.query(uri, new String[] { RawContacts.CONTACT_ID }, null, null,
                null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void tellsSimContactsAndTheirSimIndexAndFollowsChangesOnceResumed() {
        // Both raw contacts store a source id, but only the SIM account's contact reports it.
        long simContact = insertRawContact(AdnAccountType.ACCOUNT_TYPE, "5");
        long phoneContact = insertRawContact("com.sonyericsson.localcontacts", "9");
        AdnContactsCollector collector = new AdnContactsCollector(
                RuntimeEnvironment.getApplication(), new Runnable() {
                    public void run() {
                        mChanges++;
                    }
                });
        collector.refreshContacts();
        assertEquals(1, mChanges);
        assertTrue(AdnContactsCollector.isSimAccountContact(simContact));
        assertEquals("5", AdnContactsCollector.getContactSourceId(simContact));
        assertFalse(AdnContactsCollector.isSimAccountContact(phoneContact));
        assertNull(AdnContactsCollector.getContactSourceId(phoneContact));

        // While paused, an insert is missed even after the looper runs; resume catches it up and
        // runs the callback once more, bringing the count to 2.
        collector.pause();
        long added = insertRawContact(AdnAccountType.ACCOUNT_TYPE, "6");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdnContactsCollector.isSimAccountContact(added));
        collector.resume();
        assertTrue(AdnContactsCollector.isSimAccountContact(added));
        assertEquals(2, mChanges);

        // A delete while resumed gives a third callback once the looper idles; destroy comes last,
        // after the final assertion.
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, simContact), null,
                null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mChanges);
        collector.destroy();
    }
}
