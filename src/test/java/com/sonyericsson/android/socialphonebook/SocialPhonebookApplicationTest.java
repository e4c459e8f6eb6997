/*
 * Checks that the profile loader, fetched from the application as a system service, keeps the
 * profile's phone number in step with the SIM line number, removes spare profile raw contacts, and
 * moves a legacy "myself" raw contact into the profile. Before each test, setUp installs Platform,
 * grants the phone permissions and clears the LocalProfile static, so each test builds its own
 * profile against a fresh application. After each test, tearDown clears the cached shared
 * preferences. The helpers insert local-account raw contacts, run the loader synchronously, set
 * the shadow SIM number and read the profile's phone entries back through EntitySet.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.model.EntityDelta;
import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;
import com.sonyericsson.android.socialphonebook.model.EntitySet;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocialPhonebookApplicationTest {
    private Application mApp;

    @Before
    public void setUp() {
        Platform.install();
        mApp = RuntimeEnvironment.getApplication();
        // Both phone permissions are granted so that reading the line number set by setSimNumber
        // is allowed.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        // The profile keeps one instance per process; each test has an application of its own.
        ReflectionHelpers.setStaticField(LocalProfile.class, "sLocalProfile", null);
    }

    @After
    public void tearDown() {
        // The preferences are kept once per process; later tests get their application's own.
        ReflectionHelpers.setStaticField(SharedPrefsUtil.class, "sSharedPrefs", null);
    }

    /**
     * Writes a raw contact under the local account name and type into the given table, which is
     * either the profile's or the ordinary one, and returns the new row id parsed from the
     * returned uri.
     */
    private long insertLocalRawContact(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        values.put(RawContacts.ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE);
        return ContentUris.parseId(mApp.getContentResolver().insert(uri, values));
    }

    /**
     * Runs the loader on the calling thread, so every provider change it makes is visible as soon
     * as this returns.
     */
    private void loadProfile() {
        ((ContactLoader) mApp.getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE))
                .loadInBackground();
    }

    private void setSimNumber(String number) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number(number);
    }

    /**
     * Queries the profile with no selection and picks the entity whose raw contact id is
     * LocalProfile.getContactId(), so a profile must already have been loaded.
     */
    private ArrayList<ValuesDelta> profilePhones() {
        EntitySet set = EntitySet.fromQueryProfile(mApp.getContentResolver(), null, null, null);
        EntityDelta profile = set.getByRawContactId(LocalProfile.getContactId());
        return profile.getMimeEntries(Phone.CONTENT_ITEM_TYPE);
    }

    @Test
    public void profileLoaderKeepsTheProfileNumberInLineWithTheSim() {
        // The application context and the application must both return the same loader instance.
        ContactLoader loader = (ContactLoader) mApp.getApplicationContext()
                .getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE);
        assertSame(loader, mApp.getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE));

        setSimNumber("0701234567");
        // A first load runs before the load whose result is checked, and both use the same SIM
        // number.
        loader.loadInBackground();
        ContactLoader.Result result = loader.loadInBackground();
        assertTrue(result.isLoaded());
        assertEquals("0701234567", result.getPhone(LocalProfile.getContactId()).get(0));
        // The stored phone entry carries LocalProfile.FLAG_PREFIX in LocalProfile.FLAG_COLUMN.
        assertEquals(LocalProfile.FLAG_PREFIX,
                profilePhones().get(0).getAsString(LocalProfile.FLAG_COLUMN));

        // When the SIM number changes, one reload replaces the number in place, leaving a single
        // phone entry rather than adding a second one.
        setSimNumber("0709999999");
        loader.loadInBackground();
        ArrayList<ValuesDelta> phones = profilePhones();
        assertEquals(1, phones.size());
        assertEquals("0709999999", phones.get(0).getAsString(Phone.NUMBER));
    }

    @Test
    public void profileKeepsOnlyTheRawContactItUses() {
        // The profile holds two local raw contacts before the first load, and only the one whose
        // id is LocalProfile.getContactId() may survive the load.
        insertLocalRawContact(Profile.CONTENT_RAW_CONTACTS_URI);
        insertLocalRawContact(Profile.CONTENT_RAW_CONTACTS_URI);

        loadProfile();
        // Rows flagged as deleted are excluded, so the count is of raw contacts still in use.
        Cursor c = mApp.getContentResolver().query(Profile.CONTENT_RAW_CONTACTS_URI,
                new String[] {RawContacts._ID}, RawContacts.DELETED + "=0", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(LocalProfile.getContactId(), c.getLong(0));
        c.close();
    }

    @Test
    public void legacyMyselfMovesToTheProfileWithItsThumbnail() {
        ContentResolver resolver = mApp.getContentResolver();
        long myself = insertLocalRawContact(RawContacts.CONTENT_URI);
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, myself);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Anna Berg");
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, myself);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, new byte[] {1, 2, 3});
        photo.put(Photo.PHOTO_FILE_ID, "7");
        resolver.insert(Data.CONTENT_URI, photo);
        // Storing the raw contact id under LEGACY_MYSELF_RAW_CONTACT_ID marks this ordinary
        // contact as the legacy myself entry. The commit writes it before the load reads it.
        SharedPrefsUtil.getSPBSharedPreferences(mApp).edit()
                .putLong(LocalProfile.LEGACY_MYSELF_RAW_CONTACT_ID, myself).commit();

        loadProfile();
        // The profile's data is sorted by MIMETYPE, so the structured name row comes before the
        // photo row, and the photo blob must arrive intact.
        Cursor c = resolver.query(Uri.withAppendedPath(Profile.CONTENT_URI, "data"),
                new String[] {Data.MIMETYPE, StructuredName.DISPLAY_NAME, Photo.PHOTO}, null,
                null, Data.MIMETYPE);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Anna Berg", c.getString(1));
        c.moveToNext();
        assertEquals(Photo.CONTENT_ITEM_TYPE, c.getString(0));
        assertArrayEquals(new byte[] {1, 2, 3}, c.getBlob(2));
        c.close();
    }

    @Test
    public void legacyMyselfOnTwoRawContactsMovesTheFirstAndKeepsTheOther() {
        ContentResolver resolver = mApp.getContentResolver();
        long first = insertLocalRawContact(RawContacts.CONTENT_URI);
        long second = insertLocalRawContact(RawContacts.CONTENT_URI);
        // Here both raw contacts carry the myself mimetype row, with no preference set. Only the
        // first is moved, so the second stays as the one remaining ordinary raw contact.
        for (long id : new long[] {first, second}) {
            ContentValues myself = new ContentValues();
            myself.put(Data.RAW_CONTACT_ID, id);
            myself.put(Data.MIMETYPE, "com.sonyericsson.android.socialphonebook.myself");
            resolver.insert(Data.CONTENT_URI, myself);
        }

        loadProfile();
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.DELETED + "=0", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(second, c.getLong(0));
        c.close();
    }
}
