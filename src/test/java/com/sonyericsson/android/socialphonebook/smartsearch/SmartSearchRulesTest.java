/*
 * Feeds SearchKey, UnsavedCallLogCursor and SearchResultCursor small hand-built inputs, with
 * MatrixCursor rows in place of queries. The tests check the exact keys, SQL text, row order and
 * source type that come back.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.SparseArray;

import com.sonyericsson.android.socialphonebook.cursor.UnsavedCallLogCursor;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchEngine.SearchKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules smart search rests on: the search key and its number match, the order of the unsaved
 * call log results, and which source a merged result row comes from.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchRulesTest {

    @Test
    public void keyWithACountryCodeMatchesTheFullNumberOrTheNumberWithout() {
        // Spaces and dashes are dropped, giving the key +4670123; the number part after the
        // country code is 70123.
        final SearchKey key = new SearchKey("+46 70-123");
        assertEquals("+4670123", key.getKey());
        assertTrue(key.hasCountryCode());
        assertEquals("70123", key.getNumber());
        // Without reversal, the clause matches the full key anywhere or the number part at the
        // start. With reversal, both strings are written backwards and the number part becomes a
        // suffix match.
        assertEquals("(number LIKE '%+4670123%' OR number LIKE '70123%')",
                key.getSearchNumberSQLStatement("number", false));
        assertEquals("(number LIKE '%3210764+%' OR number LIKE '%32107')",
                key.getSearchNumberSQLStatement("number", true));

        final SearchKey local = new SearchKey("0701");
        assertFalse(local.hasCountryCode());
        assertEquals("0701", local.getNumber());
        // Without a country code, one contains clause is enough.
        assertEquals("(n LIKE '%0701%')", local.getSearchNumberSQLStatement("n", false));
        // A lone plus keeps + as its number.
        assertEquals("+", new SearchKey("+").getNumber());

        // Separators alone make no key, which matches no row.
        final SearchKey empty = new SearchKey("-- ");
        assertTrue(empty.isInvalid());
        assertEquals("0", empty.getSearchNumberSQLStatement("number", false));
    }

    @Test
    public void unsavedCallsStartingWithTheKeyComeFirstInTheirOrder() {
        final MatrixCursor calls = new MatrixCursor(new String[] {"_id", "number"});
        calls.addRow(new Object[] {1, "1230901"});
        calls.addRow(new Object[] {2, "0901"});
        calls.addRow(new Object[] {3, "4409"});
        calls.addRow(new Object[] {4, "0902"});
        // With key 09, rows 2 (0901) and 4 (0902) start with the key and come first in cursor
        // order. Rows 1 and 3 only contain the key and follow in their own order, giving 2413.
        final Cursor sorted = new UnsavedCallLogCursor(calls, new SearchKey("09"));
        final StringBuilder order = new StringBuilder();
        while (sorted.moveToNext()) {
            order.append(sorted.getInt(0));
        }
        assertEquals("2413", order.toString());
        sorted.close();

        // With a country code, a number starting with the number part also comes first.
        final MatrixCursor abroad = new MatrixCursor(new String[] {"_id", "number"});
        abroad.addRow(new Object[] {1, "0046701"});
        abroad.addRow(new Object[] {2, "701555"});
        // 0046701 starts with neither +46701 nor 701, while 701555 starts with 701, the part after
        // +46, so row 2 is first.
        final Cursor sortedAbroad = new UnsavedCallLogCursor(abroad, new SearchKey("+46701"));
        sortedAbroad.moveToFirst();
        assertEquals(2, sortedAbroad.getInt(0));
        sortedAbroad.close();
    }

    @Test
    public void mergedRowsTellTheirSourceByNameNumberAndCallLog() {
        final MatrixCursor names = new MatrixCursor(new String[] {"_id"});
        names.addRow(new Object[] {1});
        names.addRow(new Object[] {2});
        final MatrixCursor calls = new MatrixCursor(new String[] {"_id"});
        calls.addRow(new Object[] {3});
        // Each cursor's slot in the array is its result type: names at 0, a null number source at
        // 1 that adds no rows, and the call log at 2. Rows run through the cursors in order, so
        // positions 0 and 1 come from names and position 2 from calls.
        final SearchResultCursor result = new SearchResultCursor(
                new Cursor[] {names, null, calls}, new SearchKey("1"),
                new SparseArray<MatchState>());
        final int[] expected = {0, 0, 2};
        for (int i = 0; i < expected.length; i++) {
            result.moveToPosition(i);
            assertEquals(expected[i], result.getInt(SmartSearchContants.RESULT_TYPE_COLUMN_INDEX));
        }
        // Position 3 is past the last row, where the type column reads -1.
        result.moveToPosition(3);
        assertEquals(-1, result.getInt(SmartSearchContants.RESULT_TYPE_COLUMN_INDEX));
        result.close();
    }
}
