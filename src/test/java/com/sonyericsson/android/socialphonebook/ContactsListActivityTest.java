/*
 * Tests the contacts list screen under Robolectric: list modes, search filtering, context and
 * options menus, calling, linking, directory copies, deletion and lifecycle. Each test seeds rows
 * through the content resolver with insert or insertRaw and opens the screen with open or
 * buildActivity. It then runs idle so that worker-thread queries deliver their results before
 * anything is read. rows turns every adapter position into the visible texts of its row joined by
 * " / ", so an expected entry such as "Bo Ek / At lunch" checks a name and its status in one
 * string. contextMenu and select build a row's menu and fire an item with the same
 * AdapterContextMenuInfo the list would pass, and setUp resets static state so the tests stay
 * independent.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.StatusUpdates;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sonyericsson.android.socialphonebook.model.AdnAccountType;
import com.sonyericsson.android.socialphonebook.ui.DisplayGroupsActivity;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.host.ExchangeDirectoryStub;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every test swaps in RealAsyncQueryHandlerShadow for the async query handler, so loads finish off
 * the main thread and each assertion must follow an idle call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class ContactsListActivityTest {

    /**
     * The application's resolver, fetched again in each setUp after Platform.install(); all
     * seeding and checking queries go through it.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // LocalProfile and SharedPrefsUtil keep the first application's state in statics.
        ReflectionHelpers.setStaticField(LocalProfile.class, "sLocalProfile", null);
        // commit writes synchronously, unlike apply, so the preferences are already empty when the
        // activity under test first reads them.
        SharedPrefsUtil.getSPBSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .clear().commit();
    }

    /**
     * Creates one raw contact in the local account with a structured name and one mobile Phone row
     * per number, and returns the raw contact id, not the aggregated contact id (contactId maps
     * one to the other). With no numbers the loop does nothing and the contact has no phone, which
     * LIST_CONTACTS_WITH_PHONES_ACTION and the phone filter tests depend on.
     */
    static long insert(ContentResolver resolver, String given, String family, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE);
        values.put(RawContacts.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        // The raw contact must exist first because every data row below carries its id; parseId
        // reads that id from the end of the returned row URI.
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        // A fresh ContentValues for each data row keeps the account columns and earlier numbers
        // out of the next insert.
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, given);
        values.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            // Every number is stored as TYPE_MOBILE, whatever its digits.
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return rawId;
    }

    /**
     * Returns the non-empty texts of all visible TextViews under view in depth-first order, a
     * parent before its children, so a row's label order follows its layout order.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped with its whole subtree, so hidden labels never show
        // up in rows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped, so a blank field adds no stray " / " separator when rows
            // joins the list.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Each of the twenty rounds sleeps 20 ms so worker threads can post their results, then
     * advances the main looper 10 ms and runs what is due. In all it waits about 400 ms of real
     * time and moves the looper 200 ms, so delays longer than that still need an explicit
     * idleMainLooper call.
     */
    static void idle() {
        // Queries and tasks run on real worker threads; their results come back to the main
        // looper.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // A swallowed interrupt would let the test go on with results not yet delivered;
                // turning it into an AssertionError fails the test instead.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Seeds Bo with a number and a status, Anna with no number, and a number on the local profile,
     * then starts the list through SocialPhonebookActivity rather than directly.
     */
    @Test
    public void launcherContactsTabListsTheContactsUnderTheirLettersBelowMe() {
        long bo = insert(mResolver, "Bo", "Ek", "0701");
        insert(mResolver, "Anna", "Berg");
        // Status updates are keyed on a data row, so the id of Bo's Phone row is read first and
        // used as DATA_ID.
        Cursor number = mResolver.query(Data.CONTENT_URI, new String[] {Data._ID},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(bo), Phone.CONTENT_ITEM_TYPE}, null);
        number.moveToFirst();
        ContentValues status = new ContentValues();
        status.put(StatusUpdates.DATA_ID, number.getLong(0));
        status.put(StatusUpdates.STATUS, "At lunch");
        status.put(StatusUpdates.STATUS_RES_PACKAGE, "com.example.sns");
        status.put(StatusUpdates.STATUS_TIMESTAMP, 1000L);
        mResolver.insert(StatusUpdates.CONTENT_URI, status);
        number.close();
        // getInstance is called before getContactId, whose value the insert below uses to address
        // the profile's raw contact.
        LocalProfile.getInstance(RuntimeEnvironment.getApplication());
        ContentValues phone = new ContentValues();
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "0709");
        // Builds the profile's raw contact data URI from that id, so the row needs no
        // RAW_CONTACT_ID; the number then shows as "0709 / Me" in the first row.
        mResolver.insert(Profile.CONTENT_RAW_CONTACTS_URI.buildUpon().appendPath(
                String.valueOf(LocalProfile.getContactId()))
                .appendPath(RawContacts.Data.CONTENT_DIRECTORY).build(), phone);
        SocialPhonebookActivity launcher = Robolectric.buildActivity(SocialPhonebookActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The first idle finishes the list load; the second runs the status query that the
        // one-second advance starts.
        idle();
        // Statuses are read a second after the list starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        // The list runs inside the launcher's LocalActivityManager, so it is fetched from there
        // and its parent must be the launcher.
        ContactsListActivity list = (ContactsListActivity) launcher.getLocalActivityManager()
                .getCurrentActivity();
        assertEquals(launcher, list.getParent());
        // The Me row comes first, then each letter header before its contacts; Anna has no status
        // and is one text, while Bo's name and status join into "Bo Ek / At lunch".
        assertEquals(Arrays.asList("0709 / Me", "A", "Anna Berg", "B", "Bo Ek / At lunch"),
                rows(list));
        // A tap on a contact's photo opens its quick contact.
        ListView lv = list.getListView();
        // Position 4 is Bo's row; getView with a null convertView builds a fresh view whose photo
        // click listener is then fired, and the started intent is read from the application
        // shadow.
        lv.getAdapter().getView(4, null, lv).findViewById(R.id.list_item_photo).performClick();
        Intent quick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        // The quick contact URI carries the aggregated contact id, so the raw id is mapped through
        // contactId before comparing.
        assertEquals(contactId(bo), ContentUris.parseId(quick.getData()));
    }

    /**
     * Gives one string per adapter position, letter headers and the Me row included, built from
     * fresh views so the result does not depend on scrolling; a row with no visible text gives "".
     */
    static List<String> rows(ListActivity aList) {
        ListView lv = aList.getListView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(TextUtils.join(" / ", texts(lv.getAdapter().getView(i, null, lv))));
        }
        return out;
    }

    /**
     * setup takes the activity through create, start, resume and visible, and idle then lets its
     * first asynchronous load land, so rows can be read right after.
     */
    static ContactsListActivity open(Intent aIntent) {
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, aIntent)
                .setup().get();
        idle();
        return list;
    }

    /**
     * Reads the raw contact's CONTACT_ID; the result of moveToFirst is not checked, so an unknown
     * raw id throws at getLong, and finally still closes the cursor.
     */
    static long contactId(long aRawId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, aRawId),
                new String[] {RawContacts.CONTACT_ID}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** Builds the context menu of list row aPosition. */
    static ContextMenuBuilder contextMenu(ContactsListActivity aList, int aPosition) {
        // The menu info has a null target view and the adapter's own id at that position, matching
        // what onCreateContextMenu gets from a long press.
        ListView lv = aList.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(aList);
        aList.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(null, aPosition,
                lv.getItemIdAtPosition(aPosition)));
        return menu;
    }

    /**
     * A plain RoboMenuItem has no menu info, so this anonymous subclass returns a freshly built
     * AdapterContextMenuInfo for aPosition, letting onContextItemSelected find the row the item
     * belongs to.
     */
    static void select(ContactsListActivity aList, ContextMenuBuilder aMenu, int aPosition,
            final int aItemId) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                null, aPosition, aList.getListView().getItemIdAtPosition(aPosition));
        aList.onContextItemSelected(new RoboMenuItem(aItemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Returns titles in menu order; an item with a null title throws here.
     */
    static List<String> titles(Menu aMenu) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < aMenu.size(); i++) {
            out.add(aMenu.getItem(i).getTitle().toString());
        }
        return out;
    }

    @Test
    public void listModesChooseTheirContacts() {
        // anna holds the aggregated contact id because the starring update goes through
        // Contacts.CONTENT_URI.
        long anna = contactId(insert(mResolver, "Anna", "Berg"));
        insert(mResolver, "Bo", "Ek", "0701");
        ContentValues starred = new ContentValues();
        starred.put(Contacts.STARRED, 1);
        mResolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, anna), starred, null,
                null);
        // Each case is an action followed by the contact names its list must show, in order.
        String[][] cases = {
            {"com.android.contacts.action.LIST_STARRED", "Anna Berg"},
            {ContactsListActivity.LIST_STREQUENT_ACTION, "Anna Berg"},
            {ContactsListActivity.LIST_CONTACTS_WITH_PHONES_ACTION, "Bo Ek"},
            {"com.android.contacts.action.LIST_ALL_CONTACTS", "Anna Berg", "Bo Ek"},
        };
        for (String[] c : cases) {
            List<String> names = new ArrayList<String>(rows(open(new Intent(c[0]))));
            // removeAll strips every "Me" row and letter header, so only contact names are
            // compared whether or not a mode shows them.
            names.removeAll(Arrays.asList("Me", "A", "B"));
            // c[0] is the failure message, naming the action whose list was wrong.
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), names);
        }
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ek");
        // Only Bo Ek matches "ek"; this list is not stripped, so it also checks that search
        // results have no Me row and do show the letter header "B".
        assertEquals(Arrays.asList("B", "Bo Ek"), rows(open(search)));
    }

    @Test
    public void typingInTheSearchBoxFiltersTheList() {
        insert(mResolver, "Anna", "Berg");
        insert(mResolver, "Bo", "Ek");
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        SearchBox searchBox = (SearchBox) list.findViewById(R.id.search_box);
        // setText starts the filter; its query runs on a worker thread, hence idle before reading
        // rows.
        searchBox.setText("ber");
        idle();
        // The filtered rows stay readable after the filter's result wrapper is collected.
        for (int i = 0; i < 3; i++) {
            // Several rounds are made because one System.gc call need not collect every
            // unreachable object.
            System.gc();
            System.runFinalization();
        }
        // Filtered results show neither the Me row nor letter headers.
        assertEquals(Arrays.asList("Anna Berg"), rows(list));
        searchBox.setText("");
        idle();
        // Clearing the text restores the full list, Me row and headers included.
        assertEquals(Arrays.asList("Me", "A", "Anna Berg", "B", "Bo Ek"), rows(list));
    }

    @Test
    public void contextMenuStarsEditsAndDeletesAContact() {
        // boRaw is needed for the edit URI, bo for the Contacts query that checks starring.
        long boRaw = insert(mResolver, "Bo", "Ek", "0701");
        long bo = contactId(boRaw);
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        // Position 2 is Bo Ek: the Me row is at 0 and the "B" header at 1.
        ContextMenuBuilder menu = contextMenu(list, 2);
        assertEquals(Arrays.asList("Edit number before call", "Add to favourites", "Link contact",
                "Edit contact", "Delete contact"), titles(menu));
        // The activity starts the edit itself, for the contact and for the Me row.
        assertTrue(list.onContextItemSelected(menu.getItem(3)));
        // The edit targets the raw contact's URI, not the aggregated contact.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(RawContacts.CONTENT_URI, boRaw), edit.getData());
        // Position 0 is the Me row; its first item edits the profile, so the started intent
        // carries Profile.CONTENT_URI.
        assertTrue(list.onContextItemSelected(contextMenu(list, 0).getItem(0)));
        assertEquals(Profile.CONTENT_URI, shadowOf(list).getNextStartedActivity().getData());

        // Fires item id 8 on Bo's row; the query after reads STARRED of his aggregated contact and
        // expects 1.
        select(list, menu, 2, 8);
        Cursor c = mResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, bo),
                new String[] {Contacts.STARRED}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();

        // Item id 7 only shows a confirmation dialog; the delete runs after its positive button,
        // and idle waits for it before all contacts are counted.
        select(list, menu, 2, 7);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A null projection with no selection counts every row under Contacts.CONTENT_URI, which
        // must be none after the delete.
        c = mResolver.query(Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void callsAContactsNumberOrLetsTheUserChooseOne() {
        // Rows become Me, A, Anna Berg, B, Bo Ek, so Anna is at position 2 and Bo at 4.
        insert(mResolver, "Anna", "Berg", "0701", "0702");
        insert(mResolver, "Bo", "Ek", "0703");
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        ShadowActivity shadow = shadowOf(list);
        // Bo has one number, so item id 3 starts ACTION_DIAL for "tel:0703" with no chooser.
        select(list, contextMenu(list, 4), 4, 3);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0703", dial.getData().toString());

        ListView lv = list.getListView();
        // The list is focused and position 4 selected so the call key acts on Bo; that key starts
        // CALL_PRIVILEGED rather than DIAL.
        lv.requestFocus();
        lv.setSelection(4);
        list.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CALL));
        Intent call = shadow.getNextStartedActivity();
        assertEquals("android.intent.action.CALL_PRIVILEGED", call.getAction());
        assertEquals("tel:0703", call.getData().toString());

        // Anna has two numbers, so the same item opens a chooser with two entries; entry 1 is her
        // second inserted number, giving "tel:0702".
        select(list, contextMenu(list, 2), 2, 3);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        assertEquals("tel:0702", shadow.getNextStartedActivity().getDataString());

        // A tap on a row (with a null view) starts ACTION_VIEW.
        lv.performItemClick(null, 4, lv.getItemIdAtPosition(4));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The new contact button starts ACTION_INSERT on Contacts.CONTENT_URI.
        list.findViewById(R.id.new_contact_button).performClick();
        Intent add = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(Contacts.CONTENT_URI, add.getData());
    }

    @Test
    public void optionsMenuStartsEachScreen() {
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        ShadowActivity shadow = shadowOf(list);
        // Each case pairs a menu id with the class name expected for an explicit intent, or the
        // action expected for an implicit one.
        Object[][] cases = {
            {R.id.menu_filter, DisplayGroupsActivity.class.getName()},
            {R.id.menu_delete, DeleteContactsActivity.class.getName()},
            {R.id.menu_settings, SpbPreferenceActivity.class.getName()},
            {R.id.menu_send, "com.sonyericsson.android.contactsimport.action.SEND_VCARD_LIST"},
            {R.id.menu_import, "com.sonyericsson.android.contactsimport.action.BACKUP"},
            {R.id.menu_export, "com.sonyericsson.android.contactsimport.action.BACKUP"},
        };
        for (Object[] c : cases) {
            // clickMenuItem must report the item handled before the started intent is inspected.
            assertTrue(shadow.clickMenuItem((Integer) c[0]));
            Intent started = shadow.getNextStartedActivity();
            // Explicit intents are compared by component class, the rest by action, matching the
            // two kinds of expectation in cases.
            String what = started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction();
            assertEquals(c[1], what);
        }
    }

    @Test
    public void linksAContactWithOneChosenInTheJoinScreen() {
        // Anna Berg, the only contact with a number, becomes the row being linked; Anna Lind
        // shares her given name and is the expected suggestion.
        insert(mResolver, "Anna", "Berg", "0701");
        long lind = contactId(insert(mResolver, "Anna", "Lind"));
        insert(mResolver, "Bo", "Ek");
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        // Item id 9 on Anna Berg's row starts the join screen for a result.
        select(list, contextMenu(list, 2), 2, 9);
        ShadowActivity.IntentForResult join = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(JoinContactActivity.JOIN_AGGREGATE, join.intent.getAction());

        // A copy of the recorded intent gets the class set, leaving join.intent as recorded so
        // receiveResult below can match it to its request.
        JoinContactActivity picker = Robolectric.buildActivity(JoinContactActivity.class,
                new Intent(join.intent).setClass(list, JoinContactActivity.class)).setup().get();
        // As on the list, the first idle loads rows and the second runs the account query started
        // after the one-second advance.
        idle();
        // The accounts under the names are read a second after the screen starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        assertEquals("Select the contact to link with Anna Berg.",
                ((TextView) picker.findViewById(R.id.join_contact_blurb)).getText().toString());
        // Anna Lind is suggested with her account label "Phone" under "Suggestions"; Anna Berg
        // herself is not offered, and an "All contacts" header and a "Show all contacts" row
        // follow.
        assertEquals(Arrays.asList("Suggestions", "Anna Lind / Phone", "All contacts",
                "Show all contacts"), rows(picker));
        SearchBox searchBox = (SearchBox) picker.findViewById(R.id.search_box);
        // Searching "ek" replaces the sections with the single match, without headers.
        searchBox.setText("ek");
        idle();
        assertEquals(Arrays.asList("Bo Ek / Phone"), rows(picker));
        searchBox.setText("");
        idle();
        ListView lv = picker.getListView();
        // After the search is cleared, position 1 is Anna Lind again, so the result intent's data
        // ends with her contact id.
        lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(lind, ContentUris.parseId(picked.getData()));

        // Once the result is handled the two Annas show as one row, Anna Berg, and a dialog titled
        // with the link string appears.
        shadowOf(list).receiveResult(join.intent, Activity.RESULT_OK, picked);
        idle();
        assertEquals(Arrays.asList("Me", "A", "Anna Berg", "B", "Bo Ek"), rows(list));
        assertEquals(list.getString(R.string.spb_strings_gen_link_contact_txt),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void searchesTheDirectoryAndCopiesAContactFromIt() {
        // The three directory entries match "an" twice (Anders, Annika) and miss once (Bertil),
        // which fixes the count in the result header below.
        Platform.installExchangeDirectory();
        for (String[] entry : new String[][] {{"Anders", "Gal", "08000"}, {"Annika", "Gal",
                "08001"}, {"Bertil", "Gal", "08002"}}) {
            ContentValues values = new ContentValues();
            values.put(ExchangeDirectoryStub.GIVEN_NAME, entry[0]);
            values.put(ExchangeDirectoryStub.FAMILY_NAME, entry[1]);
            values.put(ExchangeDirectoryStub.PHONE, entry[2]);
            mResolver.insert(ExchangeDirectoryStub.CONTENT_URI, values);
        }
        insert(mResolver, "Anna", "Berg");

        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        SearchBox searchBox = (SearchBox) list.findViewById(R.id.search_box);
        // With "a" only the local match shows; with "an" a directory row is appended after it.
        searchBox.setText("a");
        idle();
        assertEquals(Arrays.asList("Anna Berg"), rows(list));
        searchBox.setText("an");
        idle();
        assertEquals(Arrays.asList("Anna Berg", "Search the directory / work@example.com"),
                rows(list));

        ListView lv = list.getListView();
        // Position 1 is the directory row; clicking it runs the directory search, adding a "2
        // results" header and the two matching entries.
        lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
        idle();
        assertEquals(Arrays.asList("Anna Berg", "2 results from work@example.com", "Anders Gal",
                "Annika Gal"), rows(list));

        // Position 3 is Annika Gal; her menu starts with "Save to contacts", and item id 11 copies
        // her and starts InsertGalContactActivity with the copy's contact URI.
        ContextMenuBuilder menu = contextMenu(list, 3);
        assertEquals("Save to contacts", menu.getItem(0).getTitle().toString());
        select(list, menu, 3, 11);
        idle();
        Intent save = shadowOf(list).getNextStartedActivity();
        assertEquals(InsertGalContactActivity.class.getName(), save.getComponent().getClassName());
        // The copy's phone is looked up by the contact id in that URI and must be Annika's number,
        // 08001.
        Cursor copy = mResolver.query(Data.CONTENT_URI, new String[] {Phone.NUMBER},
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {
                String.valueOf(ContentUris.parseId(save.getData())), Phone.CONTENT_ITEM_TYPE},
                null);
        assertTrue(copy.moveToFirst());
        assertEquals("08001", copy.getString(0));
        copy.close();
        // The copy is kept out of the contact list until saved into an account.
        searchBox.setText("");
        idle();
        // The unsaved copy is not listed yet.
        assertEquals(Arrays.asList("Me", "A", "Anna Berg"), rows(list));

        // The insert screen offers two accounts; after the first is picked a toast confirms,
        // Annika is listed, and the local account then holds two raw contacts, Anna and Annika.
        Robolectric.buildActivity(InsertGalContactActivity.class, save).setup();
        idle();
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = accounts.getListView();
        assertEquals(2, choices.getCount());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();
        assertEquals(list.getString(R.string.gal_contactAddedToast),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Me", "A", "Anna Berg", "Annika Gal"), rows(list));
        Cursor phone = mResolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE
                + "=?", new String[] {Platform.LOCAL_ACCOUNT_TYPE}, null);
        assertEquals(2, phone.getCount());
        phone.close();
    }

    /**
     * Like insert, but for any account type (also used as the account name) with an optional
     * source id, and without phone rows.
     */
    private long insertRaw(String aType, String aSourceId, String aGiven, String aFamily) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, aType);
        values.put(RawContacts.ACCOUNT_NAME, aType);
        values.put(RawContacts.SOURCE_ID, aSourceId);
        long rawId = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, aGiven);
        values.put(StructuredName.FAMILY_NAME, aFamily);
        mResolver.insert(Data.CONTENT_URI, values);
        return rawId;
    }

    @Test
    public void deletesKeepReadOnlyPartsAndRemoveSimContactsFromTheSim() {
        // Registers a sync adapter for com.example.feed that is user-visible but does not support
        // uploading, so raw contacts of that type count as read-only.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.feed", true, false)});
        long feed = insertRaw("com.example.feed", null, "Anna", "Feed");
        long berg = insertRaw(Platform.LOCAL_ACCOUNT_TYPE, null, "Anna", "Berg");
        // KEEP_TOGETHER merges the feed and local raw contacts into one contact whose shown name
        // may come from either, hence the indexOf fallback below.
        ContentValues together = new ContentValues();
        together.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        together.put(AggregationExceptions.RAW_CONTACT_ID1, feed);
        together.put(AggregationExceptions.RAW_CONTACT_ID2, berg);
        mResolver.update(AggregationExceptions.CONTENT_URI, together, null, null);
        // The SIM record is stored at ADN_URI and the raw contact's source id is set to the
        // record's last path segment, tying the two together.
        ContentValues record = new ContentValues();
        record.put("tag", "Sim Card");
        record.put("number", "0709");
        Uri simRecord = mResolver.insert(AdnAccountType.ADN_URI, record);
        insertRaw(AdnAccountType.ACCOUNT_TYPE, simRecord.getLastPathSegment(), "Sim", "Card");

        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        List<String> rows = rows(list);
        int anna = rows.indexOf("Anna Berg") >= 0 ? rows.indexOf("Anna Berg")
                : rows.indexOf("Anna Feed");
        // Deleting the merged contact asks with the read-only confirmation; after confirming only
        // the feed part stays, listed as "Anna Feed".
        select(list, contextMenu(list, anna), anna, 7);
        assertEquals(list.getString(R.string.readOnlyContactDeleteConfirmation),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Me", "A", "Anna Feed", "S", "Sim Card"), rows(list));

        // Position 4 is Sim Card, whose menu offers only edit and delete; deleting it also empties
        // the SIM records.
        ContextMenuBuilder menu = contextMenu(list, 4);
        assertEquals(Arrays.asList("Edit contact", "Delete contact"), titles(menu));
        select(list, menu, 4, 7);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Cursor sim = mResolver.query(AdnAccountType.ADN_URI, null, null, null, null);
        assertEquals(0, sim.getCount());
        sim.close();
        assertEquals(Arrays.asList("Me", "A", "Anna Feed"), rows(list));
    }

    @Test
    public void displayFilterScreenLimitsTheListToContactsWithPhones() {
        insert(mResolver, "Anna", "Berg");
        insert(mResolver, "Bo", "Ek", "0701");
        // The controller is kept so the result can be delivered between pause and resume, as when
        // returning from another screen.
        ActivityController<ContactsListActivity> controller = Robolectric.buildActivity(
                ContactsListActivity.class, new Intent(ContactsListActivity.LIST_DEFAULT)).setup();
        idle();
        ContactsListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.menu_filter);
        ShadowActivity.IntentForResult filter = shadowOf(list).getNextStartedActivityForResult();
        DisplayGroupsActivity groups = Robolectric.buildActivity(DisplayGroupsActivity.class,
                filter.intent).setup().get();
        // Clicking the phones header must end the filter screen with RESULT_OK; its data is not
        // passed on, only a null intent.
        groups.findViewById(R.id.header_phones).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());

        controller.pause();
        shadowOf(list).receiveResult(filter.intent, Activity.RESULT_OK, null);
        controller.resume();
        idle();
        // After the filter only Bo, who has a number, is shown with his header and the Me row.
        assertEquals(Arrays.asList("Me", "B", "Bo Ek"), rows(list));
    }

    @Test
    public void backLeavesTheListAfterItWasLeftAndReturnedTo() {
        insert(mResolver, "Anna", "Berg");
        ActivityController<ContactsListActivity> controller = Robolectric.buildActivity(
                ContactsListActivity.class, new Intent(ContactsListActivity.LIST_DEFAULT)).setup();
        idle();
        // A full leave-and-return cycle with saved state, after which a back key down and up must
        // still finish the activity.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        idle();
        ContactsListActivity list = controller.get();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
    }

    @Test
    public void typingInTheSearchBoxFiltersAGroup() {
        // Anna and Bo join Friends while Anders Ek does not, so "an" matches Anna and Anders
        // overall but only Anna inside the group.
        long anna = insert(mResolver, "Anna", "Berg");
        long bo = insert(mResolver, "Bo", "Ek");
        insert(mResolver, "Anders", "Ek");
        ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE);
        values.put(Groups.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        values.put(Groups.TITLE, "Friends");
        long friends = ContentUris.parseId(mResolver.insert(Groups.CONTENT_URI, values));
        for (long rawId : new long[] {anna, bo}) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            values.put(GroupMembership.GROUP_ROW_ID, friends);
            mResolver.insert(Data.CONTENT_URI, values);
        }
        // The group is chosen by its title through the extra, not by its row id.
        ContactsListActivity list = open(new Intent("com.android.contacts.action.LIST_GROUP")
                .putExtra("com.android.contacts.extra.GROUP", "Friends"));
        ((SearchBox) list.findViewById(R.id.search_box)).setText("an");
        idle();
        assertEquals(Arrays.asList("Anna Berg"), rows(list));
    }

    @Test
    public void joinScreenOffersAllContactsAgainAfterASearchIsClearedAndItReturns() {
        // Two Annas make the join screen show a suggestion section as well as the full list.
        insert(mResolver, "Anna", "Berg");
        insert(mResolver, "Anna", "Lind");
        insert(mResolver, "Bo", "Ek");
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        select(list, contextMenu(list, 2), 2, 9);
        Intent join = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<JoinContactActivity> controller = Robolectric.buildActivity(
                JoinContactActivity.class, join.setClass(list, JoinContactActivity.class)).setup();
        idle();
        JoinContactActivity picker = controller.get();
        SearchBox searchBox = (SearchBox) picker.findViewById(R.id.search_box);
        searchBox.setText("ek");
        idle();
        searchBox.setText("");
        idle();
        // The screen is left and returned to after a search was typed and cleared.
        controller.pause().stop().restart().start().resume();
        idle();
        List<String> rows = rows(picker);
        // The last row must again be "Show all contacts" and must be enabled, so it can still be
        // tapped.
        assertEquals("Show all contacts", rows.get(rows.size() - 1));
        assertTrue(picker.getListView().getAdapter().isEnabled(rows.size() - 1));
    }

    @Test
    public void importGuideSetupButtonClosesTheGuideWhenNoBrowserIsThere() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which is the case for the guide's setup button here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ContactsListActivity list = open(new Intent(ContactsListActivity.LIST_DEFAULT));
        View guide = list.findViewById(R.id.importGuide_wrapper);
        assertTrue(guide.isShown());
        guide.findViewById(R.id.importGuide_setupButton).performClick();
        // One second on the main looper lets the guide's removal run; it then is gone from the
        // layout and the indexed list is visible.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(list.findViewById(R.id.importGuide_wrapper));
        assertEquals(View.VISIBLE, list.findViewById(R.id.alphabet_indexed_list).getVisibility());
    }
}
