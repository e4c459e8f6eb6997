/*
 * Loads one contact through ContactLoader against ContactsProviderStub, registered under the
 * contacts authority. The test builds a raw contact with a name and a phone and looks up the
 * contact it belongs to. It checks that a result delivered through the loader's listener carries
 * the name and phone. It also checks that a direct loadInBackground for an unknown contact reports
 * not loaded.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.host.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactLoaderTest {
    private ContactLoader.Result mResult;

    /**
     * Adds one data row of the given kind to a raw contact, with its value in DATA1.
     */
    private static void insertData(ContentResolver resolver, long rawContactId, String mimeType,
            String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        resolver.insert(Data.CONTENT_URI, values);
    }

    @Test
    public void loadsAContactForTheListenerRegisteredLast() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI,
                new ContentValues()));
        insertData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, "Ann Smith");
        insertData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, "0701112222");
        // The provider assigns the contact, so its id is read back from the raw contact and the
        // loader is given a contact URI, not a raw one.
        Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        c.moveToFirst();
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
        c.close();

        ContactLoader loader = new ContactLoader(RuntimeEnvironment.getApplication(),
                contactUri);
        // This listener fails the test if it is ever called, so it proves that resetListener
        // detached it before the second one is registered.
        loader.registerListener(0, new Loader.OnLoadCompleteListener<ContactLoader.Result>() {
            public void onLoadComplete(Loader<ContactLoader.Result> l, ContactLoader.Result r) {
                throw new AssertionError("the reset listener was called");
            }
        });
        loader.resetListener();
        loader.registerListener(0, new Loader.OnLoadCompleteListener<ContactLoader.Result>() {
            public void onLoadComplete(Loader<ContactLoader.Result> l, ContactLoader.Result r) {
                mResult = r;
            }
        });
        loader.startLoading();
        // Polls for up to 5000 ms of uptime, idling the main looper each pass so that the delivery
        // posted there runs. If nothing arrives, mResult stays null and the next assertion throws.
        long end = SystemClock.uptimeMillis() + 5000;
        while (mResult == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mResult.isLoaded());
        assertEquals("Ann Smith", mResult.getDisplayName());
        // Phones are looked up per raw contact id, and an id with no raw contact yields an empty
        // list.
        assertEquals("0701112222", mResult.getPhone(rawId).get(0));
        assertTrue(mResult.getPhone(rawId + 1).isEmpty());

        // Called directly, without startLoading or a listener; contact 999 was never inserted.
        assertFalse(new ContactLoader(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, 999)).loadInBackground()
                .isLoaded());
    }
}
