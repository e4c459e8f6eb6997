/*
 * Drives ContactsBackupAgent through full and incremental backups and restores into emptied
 * providers. Each backup builds a fresh agent, passes the previous state file (or none) and a new
 * one, and records the keys it wrote or deleted; a restore replays only the entities that carry
 * data. The tests check which keys each backup sends and the number the agent stores at the start
 * of its state file. They also check that contact fields and the call log survive the round trip.
 * Contacts the phone already holds with the same name and numbers must be skipped, and contacts
 * deleted after a backup must be left out.
 */
package com.sonyericsson.android.socialphonebook.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.host.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Backs up the phone's contacts and call log through the agent and restores them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupAgentTest {

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // The id list is a process-wide singleton; the restore runs on the test thread.
        CurrentContactsIdListManager.getInstance(mApp).clearList();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Inserts a raw contact of the given account type with a structured name and one mobile
     * number, and returns its id; the account name is always the local one, so only the type tells
     * SIM from local contacts.
     */
    private long contact(String account, String given, String family, String number) {
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_TYPE, account);
        v.put(RawContacts.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        long raw = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, v));
        data(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given,
                StructuredName.FAMILY_NAME, family);
        data(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number,
                Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        return raw;
    }

    /**
     * Takes column names and values in pairs, so keyValues must have an even length; every value
     * is put as a string, so type numbers are passed as text.
     */
    private void data(long raw, String mimetype, String... keyValues) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < keyValues.length; i += 2) {
            v.put(keyValues[i], keyValues[i + 1]);
        }
        mResolver.insert(Data.CONTENT_URI, v);
    }

    /**
     * Inserts one call log row with a fixed date of 1000 ms and a 60 second duration; only the
     * number, type and cached name vary.
     */
    private void call(String number, int type, String name) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.DATE, 1000L);
        v.put(Calls.DURATION, 60);
        v.put(Calls.TYPE, type);
        v.put(Calls.CACHED_NAME, name);
        mResolver.insert(Calls.CONTENT_URI, v);
    }

    /**
     * Opens a state file in the app's files directory with the given mode, always adding
     * MODE_CREATE so a missing file is made.
     */
    private ParcelFileDescriptor state(String name, int mode) throws IOException {
        return ParcelFileDescriptor.open(new File(mApp.getFilesDir(), name),
                mode | ParcelFileDescriptor.MODE_CREATE);
    }

    /**
     * Reads the first four bytes of a state file as a big-endian int; the checks below expect 1
     * while only KEY_CONTACTS1 exists and 2 once KEY_CONTACTS2 has been written.
     */
    private int readState(String name) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new FileInputStream(new File(mApp.getFilesDir(), name)))) {
            return in.readInt();
        }
    }

    /**
     * Runs one backup; adds the keys written to keys (deleted ones as "-KEY") and applies the
     * entities to server, if given. Returns the entities.
     */
    private List<BackupDataEntity> backup(String oldState, String newState, List<String> keys,
            Map<String, BackupDataEntity> server) throws IOException {
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        ContactsBackupAgent agent = Robolectric.buildBackupAgent(ContactsBackupAgent.class)
                .create().get();
        // A null old state makes this a first backup; otherwise the previous run's new state file
        // is read.
        agent.onBackup(oldState == null ? null
                : state(oldState, ParcelFileDescriptor.MODE_READ_ONLY), out,
                state(newState, ParcelFileDescriptor.MODE_READ_WRITE));
        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        for (BackupDataEntity e : entities) {
            // A negative data size marks an entity that deletes its key, recorded with a leading
            // minus and removed from the server map.
            keys.add(e.dataSize() < 0 ? "-" + e.key() : e.key());
            if (server != null && e.dataSize() < 0) {
                server.remove(e.key());
            } else if (server != null) {
                server.put(e.key(), e);
            }
        }
        return entities;
    }

    /** Restores the entities on a phone with no contacts state of its own. */
    private void restore(List<BackupDataEntity> entities) throws IOException {
        // Deleting the contacts state file makes the restoring phone look as if it had never taken
        // a backup.
        new File(mApp.getFilesDir(), BackupRestoreConstants.CONTACTS_STATE_FILE_NAME).delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity e : entities) {
            // Deletions carry no data, so only entities with a size of zero or more go into the
            // restore input.
            if (e.dataSize() >= 0) {
                input.addEntity(e);
            }
        }
        ContactsBackupAgent agent = Robolectric.buildBackupAgent(ContactsBackupAgent.class)
                .create().get();
        // The 1 is the app version code the restore receives.
        agent.onRestore(input.build(), 1, state("restored", ParcelFileDescriptor.MODE_READ_WRITE));
        // Idles the main looper so work the restore posts there finishes before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns one column of all matching rows as strings, ordered by _ID, so insertion order
     * decides the order of the list.
     */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor c = mResolver.query(uri, new String[] {column}, selection, args, Data._ID);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private List<String> data(String mimetype, String column) {
        return column(Data.CONTENT_URI, column, Data.MIMETYPE + "=?", mimetype);
    }

    @Test
    public void backupThenRestoreIntoEmptyProvidersBringsBackContactsAndCalls()
            throws IOException {
        long anna = contact(Platform.LOCAL_ACCOUNT_TYPE, "Anna", "Berg", "+46 70 111");
        data(anna, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "anna@berg.se", Email.TYPE, "1");
        // The ampersand and angle brackets in the company and the newline in the note must come
        // back unchanged after the restore.
        data(anna, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Berg & <Son>",
                Organization.TITLE, "Chef", Organization.TYPE, "1");
        data(anna, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "Storgatan 1",
                StructuredPostal.CITY, "Lund", StructuredPostal.TYPE, "1");
        data(anna, Note.CONTENT_ITEM_TYPE, Note.NOTE, "Two\nlines");
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Carl", null, "555 12");
        // A SIM account contact; after the restore only Anna and Carl return, both under the local
        // account type.
        contact(Platform.SIM_ACCOUNT_TYPE, "Sim", null, "999");
        call("555 12", Calls.INCOMING_TYPE, "Carl");
        call("0800", Calls.MISSED_TYPE, null);
        // The backup escapes the apostrophe, so the label is parsed back in several pieces.
        ContentValues label = new ContentValues();
        label.put(Calls.CACHED_NUMBER_LABEL, "Mum's");
        mResolver.update(Calls.CONTENT_URI, label, Calls.NUMBER + "=?", new String[] {"555 12"});

        List<String> keys = new ArrayList<String>();
        List<BackupDataEntity> entities = backup(null, "state", keys, null);
        // The first backup, with no old state, deletes KEY_CALL_LOGS and writes it anew, writes
        // every contact under KEY_CONTACTS1, and ends with VERSION_KEY.
        assertEquals("[-KEY_CALL_LOGS, KEY_CALL_LOGS, KEY_CONTACTS1, VERSION_KEY]",
                keys.toString());
        assertEquals(1, readState("state"));

        // A new phone: empty providers, and a call log of its own that the restore replaces.
        Platform.install();
        // The phone's own log is emptied and one outgoing call added; afterwards only the two
        // backed-up calls remain, so the restore replaces the log rather than adding to it.
        mResolver.delete(Calls.CONTENT_URI, null, null);
        call("112", Calls.OUTGOING_TYPE, null);
        restore(entities);

        assertEquals("[Anna, Carl]", data(StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME).toString());
        assertEquals(Arrays.asList(Platform.LOCAL_ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE),
                column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE, null));
        assertEquals("[+46 70 111, 555 12]", data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER)
                .toString());
        assertEquals("[anna@berg.se]", data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS).toString());
        assertEquals("[Berg & <Son>]", data(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY)
                .toString());
        assertEquals("[Chef]", data(Organization.CONTENT_ITEM_TYPE, Organization.TITLE)
                .toString());
        assertEquals("[Lund]", data(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY)
                .toString());
        assertEquals("[Two\nlines]", data(Note.CONTENT_ITEM_TYPE, Note.NOTE).toString());
        // Calls come back in their backed-up order, and the phone's own 112 call is gone.
        assertEquals("[555 12, 0800]", column(Calls.CONTENT_URI, Calls.NUMBER, null)
                .toString());
        assertEquals("[Carl, null]", column(Calls.CONTENT_URI, Calls.CACHED_NAME, null)
                .toString());
        // The escaped apostrophe is joined back, so the label reads Mum's again.
        assertEquals("[Mum's, null]", column(Calls.CONTENT_URI, Calls.CACHED_NUMBER_LABEL,
                null).toString());
    }

    @Test
    public void restoreSkipsContactsThePhoneHoldsWithTheSameNameAndNumbers() throws IOException {
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Anna", "Berg", "+46 70 111");
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Carl", null, "555 12");
        List<BackupDataEntity> entities = backup(null, "state", new ArrayList<String>(), null);

        Platform.install();
        // Anna is already on the phone with the same name and her number padded with spaces, and
        // still counts as the same contact; Carl has the same name but another number, so he
        // counts as different.
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Anna", "Berg", " +46 70 111 ");
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Carl", null, "555 99");
        restore(entities);

        // Anna is not added a second time, while the backed-up Carl is added after the phone's own
        // Carl, as the number order 555 99 then 555 12 shows.
        assertEquals("[Anna, Carl, Carl]", data(StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME).toString());
        assertEquals("[ +46 70 111 , 555 99, 555 12]", data(Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER).toString());
    }

    @Test
    public void laterBackupsSendOnlyChangesAndRestoreLeavesOutContactsDeletedSince()
            throws IOException {
        contact(Platform.LOCAL_ACCOUNT_TYPE, "Anna", "Berg", "+46 70 111");
        long carl = contact(Platform.LOCAL_ACCOUNT_TYPE, "Carl", null, "555 12");
        // What the backup server holds: the last entity under each key.
        Map<String, BackupDataEntity> server = new LinkedHashMap<String, BackupDataEntity>();
        List<String> keys = new ArrayList<String>();
        // The first backup fills the server map with the contact, call log and version entities.
        backup(null, "state1", keys, server);

        keys.clear();
        backup("state1", "state2", keys, server);
        // Nothing changed since state1, so only VERSION_KEY is written and the state number stays
        // 1.
        assertEquals("[VERSION_KEY]", keys.toString());
        assertEquals(1, readState("state2"));

        // Adding an email changes Carl, so the next backup sends him under the new key
        // KEY_CONTACTS2, without Anna, and the state number rises to 2.
        data(carl, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "carl@example.com");
        keys.clear();
        backup("state2", "state3", keys, server);
        assertEquals("[KEY_CONTACTS2, VERSION_KEY]", keys.toString());
        assertEquals(2, readState("state3"));
        String sent = new String(server.get("KEY_CONTACTS2").data(), "UTF-8");
        assertEquals(false, sent.contains("Anna"));
        assertEquals(true, sent.contains("carl@example.com"));

        // Deleting Carl writes only VERSION_KEY, and KEY_CONTACTS2 stays on the server; yet a
        // restore from the server's entities brings back only Anna.
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, carl), null, null);
        keys.clear();
        backup("state3", "state4", keys, server);
        assertEquals("[VERSION_KEY]", keys.toString());
        Platform.install();
        restore(new ArrayList<BackupDataEntity>(server.values()));
        assertEquals("[Anna]", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME)
                .toString());

        // With every raw contact deleted, the next backup deletes both contact keys, newest first,
        // and writes nothing else, not even VERSION_KEY.
        mResolver.delete(RawContacts.CONTENT_URI, null, null);
        keys.clear();
        backup("state4", "state5", keys, server);
        assertEquals("[-KEY_CONTACTS2, -KEY_CONTACTS1]", keys.toString());
    }
}
