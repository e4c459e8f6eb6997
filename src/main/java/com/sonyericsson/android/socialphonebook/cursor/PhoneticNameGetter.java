/*
 * Fills in phonetic names for a list of contact entries using a single query on the contacts Data
 * table. The query returns structured-name rows from each contact's name raw contact that have at
 * least one non-empty phonetic part, sorted by contact id. PhoneticNameMap wraps that cursor and,
 * for each entry id, binary-searches it and joins the family, middle and given parts with spaces.
 * getPhoneticName owns the cursor and closes it in its finally block, so the cursor is released
 * even when a lookup throws.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.List;

/* package */class PhoneticNameGetter {

    private static final String TAG = "PhoneticNameGetter";

    private static final String[] PHONETIC_NAME_PROJECTION = new String[] {
            StructuredName.CONTACT_ID,
            StructuredName.PHONETIC_GIVEN_NAME,
            StructuredName.PHONETIC_MIDDLE_NAME,
            StructuredName.PHONETIC_FAMILY_NAME
    };

    private static final int CONTACT_ID_COLUMN_INDEX = 0;

    private static final int PHONETIC_GIVEN_NAME_COLUMN_INDEX = 1;

    private static final int PHONETIC_MIDDLE_NAME_COLUMN_INDEX = 2;

    private static final int PHONETIC_FAMILY_NAME_COLUMN_INDEX = 3;

    /**
     * The name_raw_contact_id match keeps only rows from the raw contact that the contact takes
     * its name from; the LENGTH tests drop rows whose phonetic parts are all null or empty.
     */
    private static final String PHONETIC_NAME_SELECTION = Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE
            + "' AND "
            + "name_raw_contact_id" + "=" + Data.RAW_CONTACT_ID + " AND "
            + "(LENGTH(" + StructuredName.PHONETIC_GIVEN_NAME + ") > 0 OR "
            + "LENGTH(" + StructuredName.PHONETIC_MIDDLE_NAME + ") > 0 OR "
            + "LENGTH(" + StructuredName.PHONETIC_FAMILY_NAME + ") > 0)";

    /**
     * Ascending contact-id order is a precondition of binarySearch below; without it, lookups
     * could miss rows that exist.
     */
    private static final String PHONETIC_NAME_ORDER = StructuredName.CONTACT_ID + " ASC ";

    private final Context mContext;

    public PhoneticNameGetter(Context aContext) {
        mContext = aContext;
    }

    public final void getPhoneticName(List<ContactEntry> aList) {
        PhoneticNameMap map = null;
        try {
            map = getPhoneticNameMap();
            if (map != null) {
                for (ContactEntry e : aList) {
                    final String phoneticName = map.getPhoneticName(e.getId());
                    // Entries without a match, or whose parts are all blank, keep whatever
                    // phonetic name they already had.
                    if (phoneticName != null) {
                        e.setPhoneticName(phoneticName);
                    }
                }
            }
        } finally {
            if (map != null && map.mCursor != null) {
                map.mCursor.close();
            }
        }
    }

    private PhoneticNameMap getPhoneticNameMap() {
        final Cursor cursor = mContext.getContentResolver().query(
                Data.CONTENT_URI, PHONETIC_NAME_PROJECTION,
                PHONETIC_NAME_SELECTION, null, PHONETIC_NAME_ORDER);
        // A null cursor gives a null map, and the caller then leaves the list untouched.
        return (cursor != null) ? new PhoneticNameMap(cursor) : null;
    }

    private static class PhoneticNameMap {

        private final Cursor mCursor;

        private final int mCount;

        private final StringBuilder mSb = new StringBuilder();

        public PhoneticNameMap(Cursor aCursor) {
            mCursor = aCursor;
            // The count is read once, and it bounds every later search to rows 0 through mCount -
            // 1.
            mCount = aCursor.getCount();
        }

        public String getPhoneticName(long aId) {
            final String name;
            final int position = binarySearch(mCursor, 0, mCount, aId);
            if (position >= 0) {
                // The builder is reused across lookups, so it must be cleared before each name is
                // assembled.
                mSb.setLength(0);
                // Parts are joined family first. For example, family " ab ", middle "" and given
                // "cd" give "ab cd".
                add(PHONETIC_FAMILY_NAME_COLUMN_INDEX);
                add(PHONETIC_MIDDLE_NAME_COLUMN_INDEX);
                add(PHONETIC_GIVEN_NAME_COLUMN_INDEX);
                // Parts made only of spaces pass the SQL length test but trim to empty, so the
                // name can still come out empty; it is then reported as null.
                name = (mSb.length() == 0) ? null : mSb.toString();
            } else {
                name = null;
            }
            return name;
        }

        /**
         * Reads from the cursor's current row, which binarySearch has just left on the matching
         * record. A single space is added only between two non-empty parts.
         */
        private void add(int aColumnIndex) {
            String s = mCursor.getString(aColumnIndex);
            if (s != null) {
                s = s.trim();
                if (s.length() > 0) {
                    if (mSb.length() > 0) {
                        mSb.append(' ');
                    }
                    mSb.append(s);
                }
            }
        }

        /**
         * Moves the cursor as a side effect; on a hit the cursor stays on the matching row, and
         * getPhoneticName relies on that. Returns -1 when there is no match. Example: ids [3, 7,
         * 9] with key 7 give low 0, high 2, mid 1, which matches at once.
         */
        private int binarySearch(Cursor aCursor, int start, int len, long key) {
            int low = start;
            int high = start + len - 1;
            int mid;

            while (low <= high) {
                // Written this way rather than (low + high) / 2 so the sum cannot overflow int.
                mid = low + (high - low) / 2;
                aCursor.moveToPosition(mid);
                final long midId = aCursor.getLong(CONTACT_ID_COLUMN_INDEX);
                if (key > midId) {
                    low = mid + 1;
                } else if (key == midId) {
                    return mid;
                } else {
                    high = mid - 1;
                }
            }
            return -1;
        }
    }
}
