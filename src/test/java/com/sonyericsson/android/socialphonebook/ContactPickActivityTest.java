/*
 * Exercises ContactPickActivity, and the tabs of ContactPickMainActivity, for each kind of pick an
 * intent can ask for: contacts, phones, legacy people, phone and address types, e-mail and message
 * recipients, group members, and home-screen shortcuts. Each test fills the provider with insert
 * and addData and opens the picker with a built intent. It compares the visible rows, which
 * include section letters and the trailing empty row of multi-select lists, then clicks or taps
 * rows and reads the result the activity sets. Queries go through RealAsyncQueryHandlerShadow, and
 * the tests idle after every step that starts one before reading rows.
 */
package com.sonyericsson.android.socialphonebook;

import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.contactId;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.idle;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.insert;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class ContactPickActivityTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Runs before every test; RecipientStoreFactory is reached statically, so it is reset here
        // so each test starts from a fresh factory.
        ContactPickActivity.RecipientStoreFactory.reset();
    }

    private static ContactPickActivity open(Intent aIntent) {
        // setup runs the activity through create, start and resume, and the idle afterwards lets
        // the list's first query finish before rows are read.
        ContactPickActivity pick = Robolectric.buildActivity(ContactPickActivity.class, aIntent)
                .setup().get();
        idle();
        return pick;
    }

    private static void click(ContactPickActivity aPick, int aPosition) {
        ListView lv = aPick.getListView();
        // The row view comes from the adapter with no convert view rather than from the screen, so
        // this works for rows that are not laid out; the id passed is the adapter's own.
        lv.performItemClick(lv.getAdapter().getView(aPosition, null, lv), aPosition,
                lv.getAdapter().getItemId(aPosition));
    }

    @Test
    public void pickingAContactReturnsItsUri() {
        insert(mResolver, "Anna", "Berg");
        // The fourth argument to insert adds a number. Anna has none and is still listed, because
        // a contact pick shows every contact.
        long bo = contactId(insert(mResolver, "Bo", "Ek", "0701"));
        ContactPickActivity pick = open(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI));
        // Section letters appear as rows of their own, ahead of each group of names.
        assertEquals(Arrays.asList("A", "Anna Berg", "B", "Bo Ek"), rows(pick));
        // The filtered rows stay readable after the filter's result wrapper is collected.
        ((SearchBox) pick.findViewById(R.id.search_box)).setText("ek");
        idle();
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        // The filter matches on the last name, and in the filtered list Bo is row 0 with no letter
        // above him.
        assertEquals(Arrays.asList("Bo Ek"), rows(pick));
        click(pick, 0);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The returned URI is resolved back through the resolver, and its _ID must be Bo's contact
        // id.
        assertEquals(bo, single(shadowOf(pick).getResultIntent().getData(), Contacts._ID));
    }

    /** The one value of aColumn in the row aUri names. */
    private long single(Uri aUri, String aColumn) {
        Cursor c = mResolver.query(aUri, new String[] {aColumn}, null, null, null);
        // The cursor is closed in finally, so it is released even when the count check fails.
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private long addData(long aRawId, String aMimeType, String aData) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, aRawId);
        values.put(Data.MIMETYPE, aMimeType);
        values.put(Data.DATA1, aData);
        // DATA2 is the type column for phone, e-mail and postal rows, and 1 is the home type in
        // each, which is why the rows read Home.
        values.put(Data.DATA2, 1);
        // Returns the new data row's id; callers pass the value returned by insert as the raw
        // contact id it needs.
        return ContentUris.parseId(mResolver.insert(Data.CONTENT_URI, values));
    }

    @Test
    public void pickingAPhoneReturnsItsDataRow() {
        insert(mResolver, "Anna", "Berg");
        long bo = insert(mResolver, "Bo", "Ek");
        long home = addData(bo, Phone.CONTENT_ITEM_TYPE, "0702");
        ContactPickActivity pick = open(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI));
        // Anna has no number, so only Bo appears; row 0 is his letter, hence the click on row 1.
        assertEquals(Arrays.asList("B", "Bo Ek / Home / 0702"), rows(pick));
        click(pick, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(ContentUris.withAppendedId(Data.CONTENT_URI, home),
                shadowOf(pick).getResultIntent().getData());
    }

    @Test
    public void oldApiPickersReturnPeoplePhonesAndAddresses() {
        long anna = insert(mResolver, "Anna", "Berg");
        long annas = addData(anna, Phone.CONTENT_ITEM_TYPE, "0701");
        long bo = insert(mResolver, "Bo", "Ek");
        addData(bo, Phone.CONTENT_ITEM_TYPE, "0702");
        long address = addData(bo, StructuredPostal.CONTENT_ITEM_TYPE, "Storgatan 1");
        addData(bo, Email.CONTENT_ITEM_TYPE, "bo@example.com");
        addData(insert(mResolver, "Cai", "Lund"), Phone.CONTENT_ITEM_TYPE, "0703");
        ContactPickActivity pick = open(new Intent(Intent.ACTION_PICK).setType(
                "vnd.android.cursor.dir/person"));
        // The person pick lists contacts by their phone rows, and Bo's e-mail and address do not
        // appear.
        assertEquals(Arrays.asList("A", "Anna Berg / Home / 0701", "B", "Bo Ek / Home / 0702",
                "C", "Cai Lund / Home / 0703"), rows(pick));
        ((SearchBox) pick.findViewById(R.id.search_box)).setText("ek");
        idle();
        assertEquals(Arrays.asList("Bo Ek / Home / 0702"), rows(pick));
        click(pick, 0);
        // The legacy people URI carries the value that insert returned for Bo, not the contactId
        // of it.
        assertEquals(Uri.parse("content://contacts/people/" + bo),
                shadowOf(pick).getResultIntent().getData());

        pick = open(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone"));
        assertEquals(Arrays.asList("A", "Anna Berg / Home / 0701", "B", "Bo Ek / Home / 0702",
                "C", "Cai Lund / Home / 0703"), rows(pick));
        click(pick, 1);
        // Row 1 is Anna's number, returned as a legacy phones URI with the data row id.
        assertEquals(Uri.parse("content://contacts/phones/" + annas),
                shadowOf(pick).getResultIntent().getData());

        pick = open(new Intent(Intent.ACTION_PICK).setType(
                "vnd.android.cursor.dir/postal-address"));
        // (no e-mail address, no number)
        assertEquals(Arrays.asList("B", "Bo Ek / Home / Storgatan 1"), rows(pick));
        // Only Bo has an address, so row 1 is that address, returned as a contact_methods URI
        // holding the data row id.
        click(pick, 1);
        assertEquals(Uri.parse("content://contacts/contact_methods/" + address),
                shadowOf(pick).getResultIntent().getData());
    }

    /** Clicks row aPosition as shown on screen (the list's own child view). */
    private static void tap(ContactPickActivity aPick, int aPosition) {
        ListView lv = aPick.getListView();
        idle();
        // getChildAt counts from the first visible row, so the position is shifted by it. The idle
        // before lets queued work settle, and the idle after lets the click's own work finish.
        View row = lv.getChildAt(aPosition - lv.getFirstVisiblePosition());
        lv.performItemClick(row, aPosition, lv.getAdapter().getItemId(aPosition));
        idle();
    }

    @Test
    public void pickingEmailRecipientsInTheTabsReturnsTheirDataRows() {
        long anna = insert(mResolver, "Anna", "Berg");
        long mail = addData(anna, Email.CONTENT_ITEM_TYPE, "anna@example.com");
        insert(mResolver, "Bo", "Ek", "0701");
        ContactPickMainActivity main = Robolectric.buildActivity(ContactPickMainActivity.class,
                new Intent(Intent.ACTION_PICK).setType(Email.CONTENT_TYPE)).setup().get();
        idle();
        // An e-mail pick in the tab host shows three tabs, and the current tab's activity is the
        // picker checked below.
        assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
        ContactPickActivity pick = (ContactPickActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        // (the last row is the space under the buttons)
        assertEquals(Arrays.asList("A", "Anna Berg / Home / anna@example.com", ""), rows(pick));
        // Bo has only a number and is not offered, so row 1 is Anna's address.
        tap(pick, 1);
        pick.findViewById(R.id.btn_done).performClick();
        // The tab finishes (on a phone that finishes its tab host); the result is the host's.
        assertTrue(pick.isFinishing());
        ShadowActivity result = Shadow.extract(main);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The chosen addresses come back under email_uris as data row URIs.
        assertEquals(Arrays.asList(ContentUris.withAppendedId(Data.CONTENT_URI, mail)),
                result.getResultIntent().getParcelableArrayListExtra("email_uris"));
    }

    @Test
    public void messageRecipientsAreChosenNumbersAndTypedOnes() {
        long bo = insert(mResolver, "Bo", "Ek");
        long mobile = addData(bo, Phone.CONTENT_ITEM_TYPE, "0701");
        addData(bo, Email.CONTENT_ITEM_TYPE, "bo@example.com");
        ContactPickActivity pick = open(new Intent(
                "com.sonyericsson.android.socialphonebook.action.PICK_CONVERSATIONS_TARGET")
                .putExtra("mmsEnabled", false));
        // Without MMS only numbers are offered.
        assertEquals(Arrays.asList("B", "Bo Ek / Home / 0701", ""), rows(pick));
        tap(pick, 1);
        SearchBox search = (SearchBox) pick.findViewById(R.id.search_box);
        Button add = (Button) pick.findViewById(R.id.btn_add);
        // A typed e-mail address leaves Add disabled, while a number enables it.
        search.setText("bo@example.com");
        assertFalse(add.isEnabled());
        search.setText("+46 8 123");
        assertTrue(add.isEnabled());
        add.performClick();
        // The idle lets the work queued by Add finish before Done is pressed.
        idle();
        pick.findViewById(R.id.btn_done).performClick();
        assertTrue(pick.isFinishing());
        // msg_uris mixes kinds: a data row URI for the chosen number and the typed text as a plain
        // string, in the order they were added.
        assertEquals(Arrays.asList(ContentUris.withAppendedId(Data.CONTENT_URI, mobile),
                "+46 8 123"), shadowOf(pick).getResultIntent()
                .getParcelableArrayListExtra("msg_uris"));
    }

    @Test
    public void groupMemberPickOffersTheAccountsOtherContacts() {
        // group_member_ids takes contact ids, so Anna's raw contact id is mapped with contactId
        // first.
        long anna = contactId(insert(mResolver, "Anna", "Berg"));
        long bo = contactId(insert(mResolver, "Bo", "Ek"));
        ContentValues sim = new ContentValues();
        sim.put(RawContacts.ACCOUNT_TYPE, Platform.SIM_ACCOUNT_TYPE);
        sim.put(RawContacts.ACCOUNT_NAME, Platform.SIM_ACCOUNT_NAME);
        // A raw contact in the SIM account with only a name row, of the
        // vnd.android.cursor.item/name type.
        addData(ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, sim)),
                "vnd.android.cursor.item/name", "Cai");
        ContactPickActivity pick = open(new Intent(
                "com.sonyericsson.android.socialphonebook.action.PICK")
                .setType("vnd.android.cursor.item/group_membership")
                .putExtra("group_account_type", Platform.LOCAL_ACCOUNT_TYPE)
                .putExtra("group_account_name", Platform.LOCAL_ACCOUNT_NAME)
                .putExtra("group_member_ids", new long[] {anna}));
        // Anna is a member already and Cai is on the SIM.
        assertEquals(Arrays.asList("B", "Bo Ek", ""), rows(pick));
        tap(pick, 1);
        pick.findViewById(R.id.btn_done).performClick();
        // The members to add come back under the URIS extra as contact URIs built from contact
        // ids.
        assertEquals(Arrays.asList(ContentUris.withAppendedId(Contacts.CONTENT_URI, bo)),
                shadowOf(pick).getResultIntent().getParcelableArrayListExtra(
                        "com.sonyericsson.android.socialphonebook.intent.extra.URIS"));
    }

    @Test
    public void directDialShortcutCallsTheChosenNumber() {
        long bo = insert(mResolver, "Bo", "Ek");
        addData(bo, Phone.CONTENT_ITEM_TYPE, "0701");
        // The alias class name picks the direct dial mode, which shows in the title checked below.
        ContactPickActivity pick = open(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName(RuntimeEnvironment.getApplication(), "alias.DialShortcut"));
        assertEquals("Direct dial", pick.getTitle());
        // Row 1 is Bo's number, under his letter.
        click(pick, 1);
        Intent result = shadowOf(pick).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_CALL, shortcut.getAction());
        // The shortcut calls the number from the data row as a tel URI, is named after the
        // contact, and has a Bitmap icon.
        assertEquals(Uri.parse("tel:0701"), shortcut.getData());
        assertEquals("Bo Ek", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
    }

    @Test
    public void contactShortcutOpensTheContactWithItsFramedPhoto() {
        long bo = contactId(insert(mResolver, "Bo", "Ek"));
        ContactPickActivity pick = open(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClass(RuntimeEnvironment.getApplication(), ContactPickActivity.class));
        // Without the alias, a shortcut pick lists an Add contact row before the letters, so Bo is
        // row 2.
        assertEquals(Arrays.asList("Add contact", "B", "Bo Ek"), rows(pick));
        click(pick, 2);
        Intent result = shadowOf(pick).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.android.contacts.action.QUICK_CONTACT", shortcut.getAction());
        // The shortcut's data must resolve through the resolver to Bo's contact id.
        assertEquals(bo, single(shortcut.getData(), Contacts._ID));
        assertEquals("Bo Ek", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
    }

    @Test
    public void recipientsBeyondTheCallersLimitAreRefused() {
        long anna = insert(mResolver, "Anna", "Berg");
        long annas = addData(anna, Phone.CONTENT_ITEM_TYPE, "0701");
        addData(insert(mResolver, "Bo", "Ek"), Phone.CONTENT_ITEM_TYPE, "0702");
        // This action string differs from the socialphonebook one used above. With max_recipient
        // 1, the second tap, on row 3 (Bo's number), must be refused.
        ContactPickActivity pick = open(new Intent(
                "com.sonyericsson.contacts.PICK_CONVERSATIONS_TARGET")
                .putExtra("max_recipient", 1));
        tap(pick, 1);
        tap(pick, 3);
        assertEquals("No more recipients can be added.", ShadowToast.getTextOfLatestToast());
        // A refused row is left unchecked, and only Anna's number reaches msg_uris.
        assertFalse(pick.getListView().isItemChecked(3));
        pick.findViewById(R.id.btn_done).performClick();
        assertEquals(Arrays.asList(ContentUris.withAppendedId(Data.CONTENT_URI, annas)),
                shadowOf(pick).getResultIntent().getParcelableArrayListExtra("msg_uris"));
    }

    @Test
    public void aPickOfAnUnknownKindFinishesAtOnce() {
        // (a phone starts no finished activity, so only onCreate runs)
        assertTrue(Robolectric.buildActivity(ContactPickActivity.class, new Intent(
                Intent.ACTION_PICK).setType("vnd.android.cursor.dir/calls")).create().get()
                .isFinishing());
    }

    @Test
    public void groupRecipientsAreTheMembersNumbersAllChosenAtFirst() {
        long anna = insert(mResolver, "Anna", "Berg");
        addData(anna, Phone.CONTENT_ITEM_TYPE, "0701");
        long bo = insert(mResolver, "Bo", "Ek");
        addData(bo, Phone.CONTENT_ITEM_TYPE, "0702");
        addData(insert(mResolver, "Cai", "Lund"), Phone.CONTENT_ITEM_TYPE, "0703");
        // With group members given, only their numbers are listed, and Cai, who is not a member,
        // is left out.
        ContactPickActivity pick = open(new Intent(
                "com.sonyericsson.android.socialphonebook.action.PICK_CONVERSATIONS_TARGET")
                .putExtra("group_account_type", Platform.LOCAL_ACCOUNT_TYPE)
                .putExtra("group_account_name", Platform.LOCAL_ACCOUNT_NAME)
                .putExtra("group_member_ids", new long[] {contactId(anna), contactId(bo)}));
        assertEquals(Arrays.asList("A", "Anna Berg / Home / 0701", "B", "Bo Ek / Home / 0702",
                ""), rows(pick));
        // Done is pressed with no tap, so the members' rows start out chosen, and they come back
        // as plain number strings, not data URIs.
        pick.findViewById(R.id.btn_done).performClick();
        assertEquals(Arrays.asList("0701", "0702"), shadowOf(pick).getResultIntent()
                .getParcelableArrayListExtra("msg_uris"));
    }
}
