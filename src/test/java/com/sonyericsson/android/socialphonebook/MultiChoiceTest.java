/*
 * Exercises the multi-choice contact screens end to end under Robolectric: deleting marked
 * contacts, sending them as one vCard file, importing a received vCard into a chosen account,
 * exporting to the SIM's adn table, and the intent filters that let other apps reach these
 * screens. Each test seeds the resolver, opens a screen with open or fromListMenu, marks rows with
 * markAndDone and answers dialogs with answer. Because Robolectric only records started
 * activities, each test then takes the recorded intent, opens the next screen itself, and finally
 * checks the resolver through names or simRecords. setUp runs before every test, and tearDown
 * clears the Configuration that the sending test installs so its folder does not carry over.
 */
package com.sonyericsson.android.socialphonebook;

import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.contactId;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.idle;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.insert;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.sonyericsson.android.socialphonebook.host.ContactsImportAppStub;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.legacy.ImportIntents;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shadow named in the config stands in for the async query handler in every activity these
 * tests open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class MultiChoiceTest {

    /**
     * Taken from the Robolectric application in setUp, so the helpers and tests read the same rows
     * they inserted.
     */
    private ContentResolver mResolver;

    /**
     * Holds the received .vcf and the export folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resets the configuration, so the contacts folder set by the vCard sending test is not
        // seen by later tests.
        Configuration.testSetConfiguration(null);
    }

    @Before
    public void setUp() {
        // Runs ahead of any insert or query on the resolver in every test.
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows lets
     * queued work finish before a test reads rows or dialogs.
     */
    private static <T extends Activity> T open(Class<T> aClass, Intent aIntent) {
        T activity = Robolectric.buildActivity(aClass, aIntent).setup().get();
        idle();
        return activity;
    }

    /** Marks the rows of the contacts aNames and presses Done. */
    private static void markAndDone(MultiChoiceContactsActivity aList, String... aNames) {
        // Looks up each name as the first row whose text starts with it, so "Bo Ek" in the rows
        // "A", "Anna Berg", "B", "Bo Ek" is position 3. A name with no row runs past the end of
        // the list and throws.
        ListView lv = aList.getListView();
        List<String> rows = rows(aList);
        for (String name : aNames) {
            int position = 0;
            while (!rows.get(position).startsWith(name)) {
                position++;
            }
            // ListView children cover only the visible rows, so the list position is shifted by
            // the first visible position to get the child index.
            View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
            lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
        }
        // Idling after Done lets the confirmation dialog or the next started intent appear before
        // the caller looks for it.
        aList.findViewById(R.id.mlt_contcts_done_btn).performClick();
        idle();
    }

    /**
     * Picks the enabled item aItem of the contact list's menu and follows its intent through the
     * contacts import app to the screen aScreen that the app hands on to.
     */
    private static <T extends Activity> T fromListMenu(int aItem, Class<T> aScreen) {
        // Builds the options menu itself and calls create and then prepare, as the framework
        // would; the item is asserted enabled only after prepare has had its say.
        ContactsListActivity contacts = ContactsListActivityTest.open(
                new Intent(ContactsListActivity.LIST_DEFAULT));
        Menu menu = new MenuBuilder(contacts);
        contacts.onCreateOptionsMenu(menu);
        contacts.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(aItem).isEnabled());
        contacts.onOptionsItemSelected(menu.findItem(aItem));
        Intent handed = shadowOf(contacts).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest routes the menu's intent
        // to the import app stub, not just that a component was named.
        assertEquals(ContactsImportAppStub.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(handed, 0).activityInfo.name);
        // The stub is only built, not idled; whatever activity it starts next is the intent
        // aScreen is opened with.
        Activity app = Robolectric.buildActivity(ContactsImportAppStub.class, handed).setup().get();
        return open(aScreen, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Clicks one of the DialogInterface buttons of the newest dialog, which must be an AlertDialog
     * or the cast fails; the idle lets the click's work finish.
     */
    private static void answer(int aButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(aButton).performClick();
        idle();
    }

    /**
     * Display names of all aggregated contacts, sorted by name, so assertions compare against
     * alphabetical lists; the cursor is closed even if reading throws.
     */
    private List<String> names() {
        List<String> out = new ArrayList<String>();
        Cursor c = mResolver.query(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME},
                null, null, Contacts.DISPLAY_NAME);
        try {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return out;
    }

    @Test
    public void deletingMarkedContactsRemovesThem() {
        insert(mResolver, "Anna", "Berg");
        insert(mResolver, "Bo", "Ek", "0701");
        DeleteContactsActivity list = open(DeleteContactsActivity.class, new Intent());
        markAndDone(list, "Bo Ek");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent process = shadowOf(list).getNextStartedActivity();
        assertEquals(DeleteContactsProcessActivity.class.getName(),
                process.getComponent().getClassName());
        open(DeleteContactsProcessActivity.class, process);
        assertEquals(Arrays.asList("Anna Berg"), names());
    }

    @Test
    public void sendingMarkedContactsFromTheListMenuWritesThemToOneVCardFile() throws Exception {
        // Bo is inserted before Anna, so the expected {anna, bo} in the extra follows the marked
        // rows, not insertion order.
        long bo = contactId(insert(mResolver, "Bo", "Ek", "0701"));
        long anna = contactId(insert(mResolver, "Anna", "Berg"));
        // Cai is never marked; the vCard check below asserts it is absent.
        insert(mResolver, "Cai", "Lund");
        MultiChoiceSendVCardActivity list = fromListMenu(R.id.menu_send,
                MultiChoiceSendVCardActivity.class);
        // The user's own contact comes first, as the contact list hands it over.
        assertEquals("Me", rows(list).get(0));
        markAndDone(list, "Anna Berg", "Bo Ek");
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals("com.sonyericsson.android.socialphonebook.action.SEND_VCARD",
                send.getAction());
        assertTrue(Arrays.equals(new long[] {anna, bo}, send.getLongArrayExtra("contacts_id")));

        File dir = mFolder.newFolder("contacts");
        // The configuration's "contacts" setting points at the temporary folder, which is where
        // the sender is expected to write send_contacts.vcf.
        Configuration.testSetConfiguration(new Configuration(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(("<settings><setting name=\"contacts\" value=\""
                        + dir + "\" /></settings>").getBytes("UTF-8"))));
        SendVcardActivity sender = open(SendVcardActivity.class, send);
        // Confirming the send leads to a chooser wrapping an ACTION_SEND of type text/x-vcard
        // whose stream is the written file.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(sender).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/x-vcard", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(dir, "send_contacts.vcf").getPath(), file.getPath());
        // The file text is also the assert message, so a failure shows what was written.
        String vcard = new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
        assertTrue(vcard, vcard.contains("FN:Bo Ek") && vcard.contains("N:Ek;Bo")
                && vcard.contains("TEL;TYPE=cell:0701") && vcard.contains("FN:Anna Berg")
                && !vcard.contains("Cai"));
    }

    @Test
    public void aReceivedVCardBecomesContactsOfTheChosenAccount() throws Exception {
        File vcf = mFolder.newFile("received.vcf");
        // Two cards in one file, one vCard 2.1 with the bare CELL parameter and one 3.0 with
        // TYPE=work, joined by CRLF line ends.
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lund;Cai\r\nFN:Cai Lund\r\n"
                + "TEL;CELL:0709\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:3.0\r\nN:Berg;Anna\r\n"
                + "FN:Anna Berg\r\nEMAIL;TYPE=work:anna@example.com\r\nEND:VCARD\r\n")
                .getBytes("UTF-8"));
        ReceiveVcardActivity receiver = open(ReceiveVcardActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard"));
        // The phone and the SIM both take contacts: the user chooses.
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two choices in the account dialog; item 0 is expected to be the phone account, which the
        // account type check below confirms.
        assertEquals(2, accounts.getListView().getCount());
        shadowOf(accounts).clickOnItem(0);
        // Import may need several rounds of queued work; idling at most five times keeps the loop
        // bounded, and the assert afterwards fails if the screen never finishes.
        for (int i = 0; i < 5 && !receiver.isFinishing(); i++) {
            idle();
        }
        assertTrue(receiver.isFinishing());
        assertEquals(Arrays.asList("Anna Berg", "Cai Lund"), names());
        Cursor c = mResolver.query(Data.CONTENT_URI, new String[] {RawContacts.ACCOUNT_TYPE,
                Data.DATA1, Data.DATA2}, Data.MIMETYPE + " IN (?,?)", new String[] {
                        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, Data.DATA1);
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(Platform.LOCAL_ACCOUNT_TYPE, c.getString(0));
            assertEquals("0709", c.getString(1));
            // CELL in the 2.1 card must map to Phone.TYPE_MOBILE, and TYPE=work in the 3.0 card to
            // Email.TYPE_WORK.
            assertEquals(Phone.TYPE_MOBILE, c.getInt(2));
            c.moveToNext();
            assertEquals("anna@example.com", c.getString(1));
            assertEquals(Email.TYPE_WORK, c.getInt(2));
        } finally {
            c.close();
        }
    }

    @Test
    public void exportingToTheSimAddsRecordsWithTheNumberTypeAfterTheName() {
        // An existing SIM record is written with the "tag" column and is expected back under
        // "name" in simRecords.
        Uri adn = Uri.parse("content://icc/adn");
        ContentValues old = new ContentValues();
        old.put("tag", "Old");
        old.put("number", "111");
        mResolver.insert(adn, old);
        // The separators in "070-1 23" are expected to be dropped, leaving "070123" on the SIM.
        insert(mResolver, "Bo", "Ek", "070-1 23");
        insert(mResolver, "Anna", "Berg", "0702");
        BackupMenuActivity target = fromListMenu(R.id.menu_export, BackupMenuActivity.class);
        // SIM_TARGET is the dialog item that makes the backup screen start the SIM export list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(
                BackupMenuActivity.SIM_TARGET);
        SimExportListActivity list = open(SimExportListActivity.class,
                shadowOf(target).getNextStartedActivity());
        // The list shows a letter header before each group of names.
        assertEquals(Arrays.asList("A", "Anna Berg", "B", "Bo Ek"), rows(list));
        markAndDone(list, "Bo Ek");
        Intent export = shadowOf(list).getNextStartedActivity();
        assertEquals(SimExportActivity.class.getName(), export.getComponent().getClassName());
        SimExportActivity exporter = open(SimExportActivity.class, export);
        // Add, not replace.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        for (int i = 0; i < 5 && !exporter.isFinishing(); i++) {
            idle();
        }
        assertTrue(exporter.isFinishing());
        assertEquals("Contact exported", ShadowToast.getTextOfLatestToast());
        // The old record stays and the new one is appended; the name gets "/M" after it, and Anna,
        // not marked, is not exported.
        assertEquals(Arrays.asList("Old 111", "Bo Ek/M 070123"), simRecords());
    }

    @Test
    public void replacingTheSimContactsTrimsLongNamesAndSkipsTooLongNumbers() {
        Uri adn = Uri.parse("content://icc/adn");
        ContentValues old = new ContentValues();
        old.put("tag", "Old");
        old.put("number", "111");
        mResolver.insert(adn, old);
        insert(mResolver, "Alexandra", "Johansson-Lindqvist", "0703");
        insert(mResolver, "Bo", "Ek", "0123456789 0123456789 0");
        // Opened directly with ACTION_VIEW rather than through the list menu; All marks every
        // contact before Done.
        SimExportListActivity list = open(SimExportListActivity.class,
                new Intent(Intent.ACTION_VIEW));
        list.findViewById(R.id.mlt_contcts_all_btn).performClick();
        list.findViewById(R.id.mlt_contcts_done_btn).performClick();
        SimExportActivity exporter = open(SimExportActivity.class,
                shadowOf(list).getNextStartedActivity());
        // Item 1 replaces rather than adds, which asks for a second confirmation, answered
        // positively.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 5 && !exporter.isFinishing(); i++) {
            idle();
        }
        // Bo's number has 21 digits once its spaces are removed, too long for the SIM, so he is
        // skipped and the partial-failure toast is shown.
        assertEquals("Some contacts could not be exported.", ShadowToast.getTextOfLatestToast());
        // 14 bytes for the name: 12 characters and the type.
        assertEquals(Arrays.asList("Alexandra Jo/M 0703"), simRecords());
    }

    /**
     * Every adn row as "name number", in the order the provider returns them.
     */
    private List<String> simRecords() {
        Cursor c = mResolver.query(Uri.parse("content://icc/adn"), new String[] {"name",
                "number"}, null, null, null);
        List<String> records = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                records.add(c.getString(0) + " " + c.getString(1));
            }
        } finally {
            c.close();
        }
        return records;
    }

    @Test
    public void vCardScreensSayWhatTheyCannotDo() {
        open(ReceiveVcardActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://example.com/a.vcf")));
        assertEquals("The contacts could not be imported.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        open(SendVcardActivity.class, new Intent(
                "com.sonyericsson.android.socialphonebook.action.SEND_VCARD"));
        assertEquals("Sending failed.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void otherAppsIntentsReachTheirScreens() {
        String[][] cases = {
            {Intent.ACTION_PICK, Contacts.CONTENT_TYPE, "ContactPickActivity"},
            {Intent.ACTION_GET_CONTENT, Phone.CONTENT_ITEM_TYPE, "ContactPickActivity"},
            {Intent.ACTION_PICK, Email.CONTENT_TYPE, "ContactPickMainActivity"},
            {"com.sonyericsson.contacts.PICK_CONVERSATIONS_TARGET", null,
                    "ContactPickMainActivity"},
            {Intent.ACTION_CREATE_SHORTCUT, null, "ContactPickActivity"},
            {ImportIntents.SEND_VCARD_ACTION, Contacts.CONTENT_ITEM_TYPE, "SendVcardActivity"},
            {Intent.ACTION_VIEW, "text/x-vcard", "ReceiveVcardActivity"},
        };
        for (String[] c : cases) {
            Intent intent = new Intent(c[0]).setType(c[1]);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            // When the match is an activity alias, targetActivity names the real screen, so it is
            // compared instead of the alias name; the action is the failure message.
            assertEquals(c[0], "com.sonyericsson.android.socialphonebook." + c[2],
                    info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity
                            : info.activityInfo.name);
        }
    }
}
