package com.sonyericsson.android.socialphonebook.smartsearch;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartSearchMergeCursorTest {

    @Test
    public void readsEachRowFromItsOwnSourceSkippingNullSources() {
        MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "type", "label", "number"});
        contacts.addRow(new Object[] {1, 2, null, "111"});
        contacts.addRow(new Object[] {2, 1, null, "222"});
        MatrixCursor calls = new MatrixCursor(new String[] {"_id", "number"});
        calls.addRow(new Object[] {7, "333"});
        Cursor merged = new SmartSearchMergeCursor(new Cursor[] {contacts, null, calls});
        assertEquals(3, merged.getCount());
        merged.moveToPosition(1);
        assertEquals("222", merged.getString(3));
        merged.moveToPosition(2);
        assertEquals("333", merged.getString(1));
        assertEquals(7, merged.getInt(0));
        merged.close();
    }
}
