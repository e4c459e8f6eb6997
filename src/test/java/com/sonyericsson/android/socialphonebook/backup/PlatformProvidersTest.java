package com.sonyericsson.android.socialphonebook.backup;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.sonyericsson.android.socialphonebook.backup.model.CallLog;
import com.sonyericsson.android.socialphonebook.host.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlatformProvidersTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void call(String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, date);
        values.put(Calls.TYPE, type);
        mResolver.insert(type == Calls.VOICEMAIL_TYPE ? Calls.CONTENT_URI_WITH_VOICEMAIL
                : Calls.CONTENT_URI, values);
    }

    @Test
    public void backupReadsTheCallLogNewestFirstWithoutVoicemails() {
        call("555-1", 1000, Calls.INCOMING_TYPE);
        call("555-2", 3000, Calls.MISSED_TYPE);
        call("555-3", 2000, Calls.VOICEMAIL_TYPE);

        ArrayList<CallLog> logs = new CallLogReader(mResolver).getCallLogList();

        assertEquals(2, logs.size());
        assertEquals("555-2", logs.get(0).getNumber());
        assertEquals("555-1", logs.get(1).getNumber());
        Cursor all = mResolver.query(Calls.CONTENT_URI_WITH_VOICEMAIL, null, null, null, null);
        assertEquals(3, all.getCount());
        all.close();
    }

    @Test
    public void simRecordsAreWrittenToFreeIndexesAndDeletedByIndex() {
        Uri adn = Uri.parse("content://icc/adn");
        ContentValues values = new ContentValues();
        values.put("tag", "Ann");
        values.put("number", "+4612345");
        assertEquals(1, Long.parseLong(mResolver.insert(adn, values).getLastPathSegment()));
        values.put("tag", "Bob");
        assertEquals(2, Long.parseLong(mResolver.insert(adn, values).getLastPathSegment()));

        assertEquals(1, mResolver.delete(adn, " index=1", null));
        values.put("tag", "Cid");
        assertEquals(1, Long.parseLong(mResolver.insert(adn, values).getLastPathSegment()));
        Cursor c = mResolver.query(adn, null, null, null, null);
        c.moveToFirst();
        assertEquals("Cid", c.getString(c.getColumnIndex("name")));
        c.close();

        assertEquals(2, mResolver.delete(adn, "", null));
    }
}
