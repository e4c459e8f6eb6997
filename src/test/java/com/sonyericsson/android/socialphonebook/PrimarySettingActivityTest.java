/*
 * Checks that PrimarySettingActivity, opened for a contact with two numbers, lists a header and
 * both numbers with radio indicators, and that OK marks only the chosen number as both primary and
 * super-primary while clearing the other.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class PrimarySettingActivityTest {

    @Test
    public void okMakesTheChosenNumberTheDefault() {
        Platform.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // insert returns the raw contact id, used below to filter the two phone rows for "111" and
        // "222".
        long rawId = ContactsListActivityTest.insert(resolver, "Anna", "Berg", "111", "222");
        // Sorted by _ID, so moveToLast picks the row inserted last, "222"; its CONTACT_ID builds
        // the contact URI the screen opens.
        Cursor c = resolver.query(Data.CONTENT_URI,
                new String[] {Data._ID, Data.CONTACT_ID},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE}, Data._ID);
        c.moveToLast();
        long secondId = c.getLong(0);
        long contactId = c.getLong(1);
        c.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                PrimarySettingActivity.class)
                .setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
        PrimarySettingActivity activity =
                Robolectric.buildActivity(PrimarySettingActivity.class, intent).setup().get();
        ContactsListActivityTest.idle();
        ListView list = activity.getListView();
        // populateItems lays out the list's children so getChildAt works without a real layout
        // pass.
        shadowOf(list).populateItems();
        // The header row is child 0 and each number gets one row after it, so "222" sits at
        // position 2.
        assertEquals(3, list.getChildCount());
        assertEquals("Default number", ((TextView) list.getChildAt(0)
                .findViewById(R.id.item_small_header_content)).getText().toString());
        View second = list.getChildAt(2);
        assertEquals("222", ((TextView) second.findViewById(R.id.listitem_bodyfirst)).getText()
                .toString());
        RadioButton indicator = (RadioButton) second.findViewById(R.id.listitem_primary_indicator);
        assertFalse(indicator.isChecked());

        // Clicking the row checks its indicator at once, before anything is saved.
        list.performItemClick(second, 2, list.getItemIdAtPosition(2));
        assertTrue(indicator.isChecked());
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        // The idle after OK lets the update reach the resolver before it is queried again.
        ContactsListActivityTest.idle();

        c = resolver.query(Data.CONTENT_URI,
                new String[] {Data._ID, Data.IS_SUPER_PRIMARY, Data.IS_PRIMARY},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE}, Data._ID);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            // The chosen row expects 1 in both flags and the other row 0, so the default is moved
            // rather than added.
            int expected = c.getLong(0) == secondId ? 1 : 0;
            assertEquals(expected, c.getInt(1));
            assertEquals(expected, c.getInt(2));
        }
        c.close();
    }
}
