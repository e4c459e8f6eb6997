/*
 * Drives the Dialer tab through the launcher activity and checks the intents that its taps and
 * long presses start. Call log rows and contacts are inserted through the resolver first. dialer()
 * builds the launcher and switches to the tab. waitFor() then pumps the main looper while
 * background queries finish, and shown() and texts() read the list as it is drawn. setUp resets
 * the platform and the shared preferences before each test, so a choice such as a hidden call log
 * does not carry into the next test. Started activities are taken one at a time from the
 * application's queue, so each tap is checked before the next one.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.QuickContact;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.smartsearch.DialerPreferencesActivity;
import com.sonyericsson.android.socialphonebook.smartsearch.ResultListManager;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;
import com.sonyericsson.android.socialphonebook.util.Constants;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Dialer tab of the launcher: dialing, smart search, speed dial and the call log shown below
 * the dialpad, on data inserted through the platform's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class DialerTest {

    /**
     * The test application's resolver, fetched in setUp. The inserts below and the final call log
     * query go through it.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Platform.install runs before the caching service is bound and before any resolver call
        // or activity start.
        Platform.install();
        Platform.bindSmartSearchCachingService();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Clears the app's preferences, including the show-call-log flag that the options menu
        // test turns off. commit writes at once, so the next activity reads the cleared values.
        SharedPrefsUtil.getSPBSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .clear().commit();
    }

    /** Starts the launcher, taps its Dialer tab and returns the tab's activity. */
    public static SmartSearchActivity dialer(Intent intent) {
        // setup() takes the launcher through create, start and resume, so its tab host exists
        // before the tab is changed.
        final SocialPhonebookActivity launcher =
                Robolectric.buildActivity(SocialPhonebookActivity.class, intent).setup().get();
        launcher.getTabHost().setCurrentTab(Constants.TAB_IND_DIALER);
        // Even a condition that is always true idles the looper seven turns, because waitFor
        // checks it only once i passes 5. This lets the tab's activity start and its first queries
        // answer.
        waitFor(() -> true);
        // The tab's content is an activity held by the launcher's LocalActivityManager, so the
        // current one is cast to SmartSearchActivity.
        return (SmartSearchActivity) launcher.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Runs the main looper while worker threads answer, until the condition holds (10 s real
     * time); the clock moves 100 ms a turn, so delayed work on the worker threads comes due.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 500 turns with a 20 ms sleep each give the roughly 10 s real-time bound. Each turn
            // also moves the clock 100 ms, so a full run moves it 50 s.
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // Turns 0 to 5 never check the condition, so no caller returns before the clock
                // has moved at least 700 ms.
                if (i > 5 && condition.call()) {
                    return;
                }
                // The real sleep gives worker threads time to post their answers to the main
                // looper before the next idle runs them.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupted sleep, is rethrown as an
            // assertion error, so the test fails with that cause.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Clicks each key id in order, as a finger taps the dialpad buttons.
     */
    static void type(SmartSearchActivity dialer, int... keys) {
        for (int key : keys) {
            dialer.findViewById(key).performClick();
        }
    }

    /**
     * Returns the field's text as the dialer formats it, which may hold spaces and dashes; callers
     * strip them before comparing.
     */
    static String digits(SmartSearchActivity dialer) {
        return dialer.getDialpadEditText();
    }

    /** The visible texts of a view tree. */
    public static List<String> texts(View view) {
        return ContactsListActivityTest.texts(view);
    }

    static List<String> shown(SmartSearchActivity dialer) {
        // populateItems makes the shadow build rows from the list's current adapter, so the texts
        // read match what is shown.
        shadowOf(dialer.getListView()).populateItems();
        return ContactsListActivityTest.texts(dialer.getListView());
    }

    /**
     * Every call gets a 65-second duration and is marked new; only the number, type and date
     * differ between calls.
     */
    private void insertCall(String number, int type, long date) {
        final ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, 65);
        values.put(Calls.NEW, 1);
        mResolver.insert(Calls.CONTENT_URI, values);
    }

    @Test
    public void typedDigitsFillTheFieldAndTheCallButtonCallsTheNumber() {
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_MAIN));
        final View callButton = dialer.getParent().findViewById(R.id.call_button);
        // With an empty field the call button is not shown.
        assertFalse(callButton.isShown());

        type(dialer, R.id.zero, R.id.four, R.id.six, R.id.two, R.id.star, R.id.pound);
        // Spaces and dashes are dropped because the field may format the number; the star and
        // pound keys type their own symbols.
        assertEquals("0462*#", digits(dialer).replace(" ", "").replace("-", ""));
        dialer.findViewById(R.id.deleteButton).performClick();
        assertEquals("0462*", digits(dialer).replace(" ", "").replace("-", ""));
        type(dialer, R.id.nine);
        // The button's visibility changes only after the looper runs, so the test idles before
        // checking it.
        waitFor(() -> true);
        assertTrue(callButton.getVisibility() == View.VISIBLE);

        callButton.performClick();
        final Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.intent.action.CALL_PRIVILEGED", call.getAction());
        assertEquals("0462*9", call.getData().getSchemeSpecificPart().replace(" ", "")
                .replace("-", ""));
        // After the call intent is sent, the field is empty.
        assertEquals("", digits(dialer));

        // A long press on delete clears the field.
        type(dialer, R.id.one, R.id.two);
        dialer.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits(dialer));
    }

    @Test
    public void smartSearchFindsAContactByTheKeypadDigitsOfItsNameAndByItsNumber() {
        final long anna = ContactsListActivityTest.contactId(
                ContactsListActivityTest.insert(mResolver, "Anna", "Berg", "0701234567"));
        ContactsListActivityTest.insert(mResolver, "Bob", "Stone", "0462223333");
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_MAIN));

        // A, N, N, A on the keypad.
        type(dialer, R.id.two, R.id.six, R.id.six, R.id.two);
        // Results come from a background search, so the test polls until the expected name
        // appears.
        waitFor(() -> shown(dialer).contains("Anna Berg"));
        assertFalse(shown(dialer).contains("Bob Stone"));
        // The result's photo opens the contact's quick contact.
        dialer.getListView().getChildAt(0).findViewById(R.id.quickContact).performClick();
        Intent quick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        // The quick contact intent carries the contact id, not the raw contact id that insert
        // returned, hence the contactId lookup above.
        assertEquals(anna, ContentUris.parseId(quick.getData()));

        // The long press clears the field. The digits 2,2,2,3 then match a run inside 0462223333.
        // They match neither the other contact's name digits 2,6,6,2 nor its number, so only one
        // result shows.
        dialer.findViewById(R.id.deleteButton).performLongClick();
        type(dialer, R.id.two, R.id.two, R.id.two, R.id.three);
        waitFor(() -> shown(dialer).contains("Bob Stone"));
        assertFalse(shown(dialer).contains("Anna Berg"));
    }

    @Test
    public void smartSearchFindsUnsavedCallersAndActsOnTheTypedNumber() {
        // Dated one minute ago, with a number no contact holds, so only the call log can supply
        // this result.
        insertCall("0859999", Calls.MISSED_TYPE, System.currentTimeMillis() - 60000);
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_DIAL));
        type(dialer, R.id.zero, R.id.eight, R.id.five);
        waitFor(() -> shown(dialer).contains("0859999"));

        final ListView list = dialer.getListView();
        // The footer row comes after the results; it offers to save the typed digits as a contact.
        final int footer = list.getCount() - 1;
        assertEquals("Add to contacts", texts(list.getChildAt(footer)).get(0));
        list.performItemClick(list.getChildAt(footer), footer, list.getItemIdAtPosition(footer));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, started.getAction());
        // The insert-or-edit intent carries only the typed digits 085, not the caller's full
        // number.
        assertEquals("085", started.getStringExtra(
                android.provider.ContactsContract.Intents.Insert.PHONE));

        // The found caller's row calls its number.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Row 0 is the found caller, and a tap on it calls its full number.
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:0859999"), started.getData());
    }

    @Test
    public void searchRowReusedAfterTheVoicemailResultCallsItsShownNumber() {
        final Application app = RuntimeEnvironment.getApplication();
        // The voicemail number is set to the newest call's number, so that row shows as Voicemail
        // instead of a number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setVoiceMailNumber("0851111");
        final long now = System.currentTimeMillis();
        insertCall("0851111", Calls.INCOMING_TYPE, now - 60000);
        insertCall("0852222", Calls.INCOMING_TYPE, now - 120000);
        insertCall("0853333", Calls.INCOMING_TYPE, now - 180000);
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_DIAL));
        type(dialer, R.id.zero, R.id.eight, R.id.five);
        // All three numbers match the typed prefix 085. The newest call, one minute old, is first.
        waitFor(() -> shown(dialer).containsAll(List.of("Voicemail", "0852222", "0853333")));
        final ListView list = dialer.getListView();
        // The test keeps a reference to the first child view, which the list recycles as it
        // scrolls.
        final View row = list.getChildAt(0);
        assertEquals("Voicemail", texts(row).get(0));

        // On a list one row high, scrolling down two rows reuses the voicemail's row view.
        list.layout(0, 0, list.getWidth(), row.getHeight());
        // Each scroll is one pixel short of a row height h, so two scrolls move 2h-2. The list,
        // one row high, then shows the third result, and the first view is rebound to it, as the
        // next assertion checks.
        list.scrollListBy(row.getHeight() - 1);
        list.scrollListBy(row.getHeight() - 1);
        assertEquals(List.of("0853333"), texts(row));
        // Clicking the reused view at position 2 must call the number it now shows, not the
        // voicemail it was first bound to.
        list.performItemClick(row, 2, list.getItemIdAtPosition(2));
        final Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("tel:0853333"), call.getData());
    }

    @Test
    public void speedDialKeyCallsItsNumberOrOpensTheSpeedDialList() {
        // Speed dial numbers are kept per key in the speeddial preferences; here key 2 has one,
        // under number2.
        RuntimeEnvironment.getApplication().getSharedPreferences("speeddial", 0).edit()
                .putString("number2", "555123").commit();
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_DIAL));

        // performLongClick returns true when the press is handled. Key 2 has a number and the
        // field is empty, so it calls.
        assertTrue(dialer.findViewById(R.id.two).performLongClick());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:555123"), started.getData());

        // A key with no number opens the list to choose one; with digits typed it only types.
        assertTrue(dialer.findViewById(R.id.three).performLongClick());
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SpeedDialNumberlistActivity.class.getName(),
                started.getComponent().getClassName());
        // With a digit in the field, the long press on 2 is not handled: it returns false and
        // starts nothing.
        type(dialer, R.id.four);
        assertFalse(dialer.findViewById(R.id.two).performLongClick());

        // A long press on 1 with an empty field calls the voicemail.
        dialer.findViewById(R.id.deleteButton).performLongClick();
        assertTrue(dialer.findViewById(R.id.one).performLongClick());
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With the field cleared, the long press on 1 sends the voicemail URI and leaves the field
        // empty.
        assertEquals(Uri.parse("voicemail:x"), started.getData());
        assertEquals("", digits(dialer));
    }

    @Test
    public void dialIntentFromOutsideFillsTheDigitsOfTheDialerTab() {
        final SmartSearchActivity dialer =
                dialer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0462223333")));
        // Every non-digit is stripped because the field formats the number taken from the tel URI.
        // A number in the field shows the call button.
        assertEquals("0462223333", digits(dialer).replaceAll("[^0-9]", ""));
        assertEquals(View.VISIBLE,
                dialer.getParent().findViewById(R.id.call_button).getVisibility());
    }

    @Test
    public void callLogBelowTheDialpadCallsBackDeletesAndOpensDetails() {
        final long now = System.currentTimeMillis();
        insertCall("0701234567", Calls.MISSED_TYPE, now - 60000);
        insertCall("0462223333", Calls.OUTGOING_TYPE, now - 120000);
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_DIAL));
        // Both call rows load in the background, so the test waits for two items before reading
        // the list.
        waitFor(() -> dialer.getListView().getCount() == 2);
        final ListView list = dialer.getListView();
        shadowOf(list).populateItems();
        final String first = ContactsListActivityTest.texts(list.getChildAt(0)).get(0);
        // The newer missed call, one minute old, is listed ahead of the two-minute-old outgoing
        // call.
        assertEquals("0701234567", first.replaceAll("[^0-9]", ""));

        // Call back.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:0462223333"), started.getData());

        // Details of the first call.
        list.getChildAt(0).findViewById(R.id.detail_icon).performClick();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.sonyericsson.android.socialphonebook.calllog.CallLogDetailActivity",
                started.getComponent().getClassName());
        assertEquals("0701234567", started.getStringExtra("number"));

        // The first call's context menu, as a long press shows it, sends a text message.
        list.showContextMenuForChild(list.getChildAt(0));
        // The window keeps the menu it built for showContextMenuForChild in its private
        // mContextMenu field, read here by reflection so items can be found by title.
        final MenuBuilder menu = ReflectionHelpers.getField(dialer.getWindow(), "mContextMenu");
        final int sms = ContactsListActivityTest.titles(menu).indexOf("Send text message");
        // performItemAction runs the item as a tap would, so the dialer starts the text message
        // intent for that row's number.
        menu.performItemAction(menu.getItem(sms), 0);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sms:0701234567", started.getDataString());

        // Delete the second call from the context menu.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // getMenuInfo is overridden so the selected item refers to the second row at position 1,
        // as a long press on that row would supply. Handling the item returns true.
        assertTrue(dialer.onContextItemSelected(new RoboMenuItem(5) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        // Deletion runs in the background. The list shrinks to one row, and the provider keeps
        // only the missed call.
        waitFor(() -> dialer.getListView().getCount() == 1);
        final Cursor left = mResolver.query(Calls.CONTENT_URI, new String[] {Calls.NUMBER},
                null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("0701234567", left.getString(0));
        left.close();
    }

    @Test
    public void optionsMenuAndDialerSettingsHideAndShowTheCallLog() {
        insertCall("0701234567", Calls.INCOMING_TYPE, System.currentTimeMillis());
        final SmartSearchActivity dialer = dialer(new Intent(Intent.ACTION_DIAL));
        waitFor(() -> dialer.getListView().getCount() == 1);
        final RoboMenu menu = new RoboMenu(dialer);
        // The prepared menu offers Hide or Show depending on whether the call log is visible, so
        // the menu is cleared and prepared again before the second choice.
        dialer.onPrepareOptionsMenu(menu);
        dialer.onOptionsItemSelected(item(menu, "Hide call log"));
        assertEquals(View.GONE, dialer.getListView().getVisibility());
        menu.clear();
        dialer.onPrepareOptionsMenu(menu);
        dialer.onOptionsItemSelected(item(menu, "Show call log"));
        assertEquals(View.VISIBLE, dialer.getListView().getVisibility());

        // The dialer settings store the choice and report it changed.
        final DialerPreferencesActivity settings =
                Robolectric.buildActivity(DialerPreferencesActivity.class).setup().get();
        // Tapping the first preference row turns the show-call-log flag off and sets result code
        // 1, as the two assertions that follow check.
        final ListView prefs = settings.getListView();
        shadowOf(prefs).populateItems();
        prefs.performItemClick(prefs.getChildAt(0), 0, prefs.getItemIdAtPosition(0));
        assertEquals(1, shadowOf(settings).getResultCode());
        assertFalse(SharedPrefsUtil.getSPBSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(ResultListManager.PREFS_KEY_SHOW_CALL_LOG, true));

        // The Dialer tab reads them again when the settings screen it started answers.
        dialer.getListMgrForTest().startPrefActivity();
        // startPrefActivity starts the settings screen for a result. Feeding result code 1 back
        // makes the dialer read the stored flag again and hide its list.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        assertEquals(DialerPreferencesActivity.class.getName(),
                started.getComponent().getClassName());
        shadowOf(dialer).receiveResult(started, 1, null);
        assertEquals(View.GONE, dialer.getListView().getVisibility());
    }

    /**
     * Finds a menu item by its title text, and throws an assertion error naming the title when
     * none matches.
     */
    private static MenuItem item(RoboMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }
}
