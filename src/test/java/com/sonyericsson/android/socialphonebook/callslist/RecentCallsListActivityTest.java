/*
 * Runs the recent calls screen end to end. Two calls go into the call log provider, and a view
 * intent for the call log type must resolve to RecentCallsListActivity. The one test then calls
 * back, texts, opens details and deletes through that list. Each step reads the intent the
 * application started last, so the steps must keep this order. The resolver kept from setUp both
 * feeds the list and checks what the delete left.
 */
package com.sonyericsson.android.socialphonebook.callslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;

import com.sonyericsson.android.socialphonebook.DialerTest;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.calllog.CallLogDetailActivity;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The recent calls list that a view of the call log opens: its calls, call back, details and
 * delete, on calls inserted through the call log stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class RecentCallsListActivityTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Runs first in each test, ahead of any insert or activity start.
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every inserted call lasts 30 seconds; only the number, type and date vary, and the date
     * decides where the row lands in the list.
     */
    private void insertCall(String number, int type, long date) {
        final ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, 30);
        mResolver.insert(Calls.CONTENT_URI, values);
    }

    @Test
    public void viewOfTheCallLogListsCallsCallsBackOpensDetailsAndDeletes() {
        // Dates relative to now make the incoming call, one minute old, newer than the missed call
        // two minutes old; the list puts the newer one at position 0.
        final long now = System.currentTimeMillis();
        insertCall("0701234567", Calls.INCOMING_TYPE, now - 60000);
        insertCall("0462223333", Calls.MISSED_TYPE, now - 120000);
        final Intent intent = new Intent(Intent.ACTION_VIEW).setType(Calls.CONTENT_TYPE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertEquals(RecentCallsListActivity.class.getName(), info.activityInfo.name);

        final RecentCallsListActivity recents =
                Robolectric.buildActivity(RecentCallsListActivity.class, intent).setup().get();
        final ListView list = recents.getListView();
        // The list fills asynchronously, so the test waits for both rows before populateItems
        // creates the child views that getChildAt reads.
        DialerTest.waitFor(() -> list.getCount() == 2);
        shadowOf(list).populateItems();
        // Row text may be formatted, so non-digits are stripped before the number is compared.
        assertEquals("0701234567",
                DialerTest.texts(list.getChildAt(0)).get(0).replaceAll("[^0-9]", ""));

        // The row's call button calls back.
        list.getChildAt(1).findViewById(R.id.call_icon_area).performClick();
        // Row 1 is the older missed call, so its call button must start tel:0462223333.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:0462223333", started.getData().toString());

        // The row's context menu sends the number a text message.
        final ContextMenuBuilder menu = new ContextMenuBuilder(recents);
        recents.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
        // The menu is built for row 0, and its item at index 2 must start an sms: intent to that
        // row's number.
        assertTrue(recents.onContextItemSelected(menu.getItem(2)));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sms:0701234567", started.getDataString());

        // A tap on the row opens its details.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.sonyericsson.android.socialphonebook.calllog.CallLogDetailActivity",
                started.getComponent().getClassName());
        // Robolectric only records started intents, so the details screen is started by hand from
        // the captured one.
        final CallLogDetailActivity details =
                Robolectric.buildActivity(CallLogDetailActivity.class, started).setup().get();
        // The details list also loads asynchronously; the test waits for more than three entries
        // and requires the screen to stay open.
        DialerTest.waitFor(() -> details.getListView().getCount() > 3);
        assertFalse(details.isFinishing());
        shadowOf(details.getListView()).populateItems();
        assertTrue(DialerTest.texts(details.getListView()).contains("Call back"));

        // Remove the first call from the context menu.
        final ContextMenu.ContextMenuInfo menuInfo = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // RoboMenuItem is subclassed only to return row 0's menu info, which tells the activity
        // which call item id 1 removes.
        assertTrue(recents.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return menuInfo;
            }
        }));
        DialerTest.waitFor(() -> list.getCount() == 1);
        // The provider is queried directly so the delete is checked at its source: only the missed
        // call may remain.
        final Cursor left = mResolver.query(Calls.CONTENT_URI, new String[] {Calls.NUMBER},
                null, null, null);
        assertTrue(left.moveToFirst());
        assertEquals("0462223333", left.getString(0));
        assertEquals(1, left.getCount());
        left.close();
    }
}
