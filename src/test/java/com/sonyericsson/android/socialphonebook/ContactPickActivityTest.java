package com.sonyericsson.android.socialphonebook;

import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.idle;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.insert;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class ContactPickActivityTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactPickActivity.RecipientStoreFactory.reset();
    }

    private long contactId(long aRawId) {
        Cursor c = mResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, aRawId),
                new String[] {RawContacts.CONTACT_ID}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private static ContactPickActivity open(Intent aIntent) {
        ContactPickActivity pick = Robolectric.buildActivity(ContactPickActivity.class, aIntent)
                .setup().get();
        idle();
        return pick;
    }

    private static void click(ContactPickActivity aPick, int aPosition) {
        ListView lv = aPick.getListView();
        lv.performItemClick(lv.getAdapter().getView(aPosition, null, lv), aPosition,
                lv.getAdapter().getItemId(aPosition));
    }

    @Test
    public void pickingAContactReturnsItsUri() {
        insert(mResolver, "Anna", "Berg");
        long bo = contactId(insert(mResolver, "Bo", "Ek", "0701"));
        ContactPickActivity pick = open(new Intent(Intent.ACTION_PICK)
                .setType(Contacts.CONTENT_TYPE));
        assertEquals(Arrays.asList("A", "Anna Berg", "B", "Bo Ek"), rows(pick));
        click(pick, 3);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(bo, single(shadowOf(pick).getResultIntent().getData(), Contacts._ID));
    }

    /** The one value of aColumn in the row aUri names. */
    private long single(Uri aUri, String aColumn) {
        Cursor c = mResolver.query(aUri, new String[] {aColumn}, null, null, null);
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
        values.put(Data.DATA2, 1);
        return ContentUris.parseId(mResolver.insert(Data.CONTENT_URI, values));
    }

    @Test
    public void pickingAPhoneReturnsItsDataRow() {
        insert(mResolver, "Anna", "Berg");
        long bo = insert(mResolver, "Bo", "Ek");
        long home = addData(bo, Phone.CONTENT_ITEM_TYPE, "0702");
        ContactPickActivity pick = open(new Intent(Intent.ACTION_GET_CONTENT)
                .setType(Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("B", "Bo Ek / Home / 0702"), rows(pick));
        click(pick, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(ContentUris.withAppendedId(Data.CONTENT_URI, home),
                shadowOf(pick).getResultIntent().getData());
    }

    /** Clicks row aPosition as shown on screen (the list's own child view). */
    private static void tap(ContactPickActivity aPick, int aPosition) {
        ListView lv = aPick.getListView();
        idle();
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
        assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
        ContactPickActivity pick = (ContactPickActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        // (the last row is the space under the buttons)
        assertEquals(Arrays.asList("A", "Anna Berg / Home / anna@example.com", ""), rows(pick));
        tap(pick, 1);
        pick.findViewById(R.id.btn_done).performClick();
        // The tab finishes (on a phone that finishes its tab host); the result is the host's.
        assertTrue(pick.isFinishing());
        ShadowActivity result = Shadow.extract(main);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(Arrays.asList(ContentUris.withAppendedId(Data.CONTENT_URI, mail)),
                result.getResultIntent().getParcelableArrayListExtra("email_uris"));
    }
}
