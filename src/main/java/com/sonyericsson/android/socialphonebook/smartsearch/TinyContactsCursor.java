/*
 * Copies a contact phone cursor into parallel arrays and serves those rows back through the Cursor
 * interface as a fixed snapshot. Per-row values (data id, number, type, label, contact id, lookup
 * key) are stored for every row. The display name, photo id and account type are stored once for
 * each run of consecutive rows with the same contact id, and mIndices maps each row to its run.
 * getString and getLong choose an array by the column indices in SmartSearchContants and read it
 * at mPos or mIndices[mPos]. Observer registration is ignored, so the contents never change after
 * construction.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * TinyContactsCursor is an extension or AbstractCursor. It wraps a cursor of
 * contacts matching a given filter value and provides access to a simpler list
 * of unique contacts for easier handling in the TinyContactsCursor list.
 */
public class TinyContactsCursor extends AbstractCursor {

    private static final String TAG = "TinyContactsCursor";

    private int mCount;
    /**
     * Maps a row position to its contact slot; for contact ids 7, 7, 9 the slots are [0, 0, 1] and
     * there are two contact entries.
     */
    private int[] mIndices;

    /**
     * Arrays indexed by row have mCount entries, while mDisplayName, mPhotoId and mAccountType
     * have one entry per contact run and are read through mIndices.
     */
    public long[] mId;
    public String[] mNumber;
    public int[] mNumberType;
    public String[] mNumberLabel;
    public String[] mDisplayName;
    public long[] mContactId;
    public int[] mPhotoId;
    private int[] mAccountType;
    private String[] mLookupKey;

    /**
     * A null or empty source cursor leaves every array null with mCount 0; the getters then return
     * null or -1 only while mPos is negative.
     */
    public TinyContactsCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            mCount = cursor.getCount();
            // This counts runs of equal consecutive contact ids, not distinct ids, which is the
            // same rule realIndex follows below; ids 7, 9, 7 count as 3.
            int contactCount = getContactsIdCount(cursor);
            mIndices = new int[mCount];
            mId = new long[mCount];
            mNumber = new String[mCount];
            mNumberType = new int[mCount];
            mNumberLabel = new String[mCount];
            mDisplayName = new String[contactCount];
            mContactId = new long[mCount];
            mPhotoId = new int[contactCount];
            mAccountType = new int[contactCount];
            mLookupKey = new String[mCount];

            SpbLog.d(TAG, "smartsearch.TinyContactsCursor():" + "Number items = "
                + mCount + " Contacts items=" + contactCount);

            // Fill arrays
            int realIndex = -1;
            // tempContactId starts at -1, so the first row always opens slot 0 unless its contact
            // id is itself -1.
            int tempId = -1;
            int tempContactId = -1;
            // getContactsIdCount left the cursor on the first row, so it is rewound before
            // filling.
            cursor.moveToPosition(-1);
            for (int i = 0; cursor.moveToNext() && i < mCount; i++) {
                mId[i] = cursor.getInt(SmartSearchContants.CONTACT_DATA_ID_COLUMN_INDEX);
                // Numbers are stored with separators stripped, the same form SearchKey compares
                // against.
                mNumber[i] = PhoneNumberUtils.stripSeparators(cursor
                        .getString(SmartSearchContants.CONTACT_DATA_PHONE_NUMBER_COLUMN_INDEX));
                mNumberType[i] = cursor
                        .getInt(SmartSearchContants.CONTACT_DATA_PHONE_TYPE_COLUMN_INDEX);

                // A label is kept only for Phone.TYPE_CUSTOM numbers; other types get null and are
                // described by their type code.
                if (mNumberType[i] == Phone.TYPE_CUSTOM) {
                    mNumberLabel[i] = cursor
                            .getString(SmartSearchContants.CONTACT_DATA_PHONE_LABEL_COLUMN_INDEX);
                } else {
                    mNumberLabel[i] = null;
                }

                tempId = cursor.getInt(SmartSearchContants.CONTACT_DATA_CONTACT_ID_COLUMN_INDEX);
                mContactId[i] = tempId;
                // A new contact id starts the next contact slot; rows that repeat the previous id
                // share the name, photo and account already stored.
                if (tempContactId != tempId) {
                    realIndex++;
                    // In a Japanese locale the name comes from LocaleUtil, which reads the source
                    // cursor, instead of from the display name column.
                    if (LocaleUtil.isJapanLocale()) {
                        mDisplayName[realIndex] = LocaleUtil.getAvailableNameForJP(cursor);
                    } else {
                        mDisplayName[realIndex] = cursor
                                .getString(SmartSearchContants.CONTACT_DATA_DISPLAY_NAME_COLUMN_INDEX);
                    }

                    mPhotoId[realIndex] = cursor
                            .getInt(SmartSearchContants.CONTACT_DATA_PHOTO_ID_COLUMN_INDEX);
                    mAccountType[realIndex] = getAccountType(cursor
                            .getString(SmartSearchContants.CONTACT_DATA_ACCOUNT_TYPE_COLUMN_INDEX));
                }
                // The clamp matters only when leading rows have contact id -1 and no slot has
                // opened yet; those rows then point at slot 0.
                mIndices[i] = realIndex < 0 ? 0 : realIndex;

                mLookupKey[i] = cursor.getString(
                        SmartSearchContants.CONTACT_DATA_LOOKUP_KEY_CONLUMN_INDEX);
                tempContactId = tempId;
            }

            // The source cursor is left on its first row after copying.
            cursor.moveToFirst();
        } else {
            mCount = 0;
        }
    }

    /**
     * Only the ADN account string gives ACCOUNT_TYPE_ADN; any other value, including null, gives
     * ACCOUNT_TYPE_OTHERS.
     */
    private int getAccountType(String accountTypeString) {
        int accountType = SmartSearchContants.ACCOUNT_TYPE_OTHERS;
        if ("com.sonyericsson.adncontacts".equals(accountTypeString)) {
            accountType = SmartSearchContants.ACCOUNT_TYPE_ADN;
        }
        return accountType;
    }

    /**
     * Do not support ContentObserver for TinyContactsCursor.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        SpbLog.d(TAG, "registerContentObserver, ignored");
    }

    /**
     * Do not support ContentObserver for TinyContactsCursor.
     */
    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        SpbLog.d(TAG, "unregisterContentObserver, ignored");
    }

    /**
     * Do not support DataSetObserver for TinyContactsCursor.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        SpbLog.d(TAG, "registerDataSetObserver, ignored");
    }

    /**
     * Do not support DataSetObserver for TinyContactsCursor.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        SpbLog.d(TAG, "unregisterDataSetObserver, ignored");
    }

    /**
     * Returns the number of contacts (unique) in the given cursor.
     *
     * @param cursor
     * @return The number of contacts.
     */
    private int getContactsIdCount(Cursor cursor) {
        // Walks the whole cursor once; tempId starting at -1 makes the first row count unless its
        // id is -1, which matches the fill loop.
        int count = 0;
        int tempId = -1;
        int contactId;
        // Count number of contacts
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            contactId = cursor.getInt(SmartSearchContants.CONTACT_DATA_CONTACT_ID_COLUMN_INDEX);
            if (contactId != tempId) {
                count++;
            }
            tempId = contactId;
        }
        cursor.moveToFirst();
        return count;
    }

    /**
     *
     * @see android.database.Cursor#getCount()
     */
    @Override
    public int getCount() {
        return mCount;
    }

    /**
     *
     * @see android.database.Cursor#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        // Reports the standard projection's names, so a name lookup resolves to the same positions
        // that getString and getLong switch on.
        return SmartSearchContants.CONTACT_DATA_PROJECTION;
    }

    /**
     *
     * @see android.database.Cursor#getString(int) The
     *      SmartSearchContants.CONTACT_DATA_PROJECTION is passed as a
     *      parameter to the query which specifies which columns should be
     *      returned.
     */
    @Override
    public String getString(int column) {
        // Returns null before the first row and for any column not stored as a string, such as the
        // id or photo columns.
        String value = null;
        if (mPos >= 0) {
            // Row-level columns read at mPos, and per-contact columns read at this slot index.
            final int index = mIndices[mPos];
            switch (column) {
                case SmartSearchContants.CONTACT_DATA_PHONE_NUMBER_COLUMN_INDEX:
                    value = mNumber[mPos];
                    break;
                case SmartSearchContants.CONTACT_DATA_DISPLAY_NAME_COLUMN_INDEX:
                    value = mDisplayName[index];
                    break;
                case SmartSearchContants.CONTACT_DATA_PHONE_LABEL_COLUMN_INDEX:
                    value = mNumberLabel[mPos];
                    break;
                case SmartSearchContants.CONTACT_DATA_LOOKUP_KEY_CONLUMN_INDEX:
                    value = mLookupKey[mPos];
                    break;
                default:
                    value = null;
                    break;
            }
        }
        return value;
    }

    /**
     *
     * @see android.database.Cursor#getInt(int) The
     *      SmartSearchContants.CONTACT_DATA_PROJECTION is passed as a
     *      parameter to the query which specifies which columns should be
     *      returned.
     */
    @Override
    public int getInt(int column) {
        // Narrows getLong's value, so an unsupported column or a position before the first row
        // yields -1.
        return (int)getLong(column);
    }

    /**
     *
     * @see android.database.Cursor#getLong(int)
     */
    @Override
    public long getLong(int column) {
        long value = -1;
        if (mPos >= 0) {
            final int index = mIndices[mPos];
            switch (column) {
                case SmartSearchContants.CONTACT_DATA_ID_COLUMN_INDEX:
                    value = mId[mPos];
                    break;
                case SmartSearchContants.CONTACT_DATA_PHONE_TYPE_COLUMN_INDEX:
                    value = mNumberType[mPos];
                    break;
                case SmartSearchContants.CONTACT_DATA_CONTACT_ID_COLUMN_INDEX:
                    value = mContactId[mPos];
                    break;
                case SmartSearchContants.CONTACT_DATA_PHOTO_ID_COLUMN_INDEX:
                    // Photo id and account type are per-contact values, so they are read through
                    // the slot index rather than the row.
                    value = mPhotoId[index];
                    break;
                case SmartSearchContants.CONTACT_DATA_ACCOUNT_TYPE_COLUMN_INDEX:
                    value = mAccountType[index];
                    break;
                default:
                    value = -1;
                    break;
            }
        }
        return value;
    }

    /**
     *
     * @see android.database.AbstractCursor#isNull(int) Every column is null
     *      only before the first row.
     */
    @Override
    public boolean isNull(int column) {
        // Reports null only before the first row; a stored null label or name still reports not
        // null here, and getString returns null for it.
        return mPos < 0;
    }

    @Override
    public short getShort(int columnIndex) {
        // Only string, int and long reads are served; the other numeric getters always throw.
        throw new UnsupportedOperationException("getShort is not supported");
    }

    @Override
    public float getFloat(int columnIndex) {
        throw new UnsupportedOperationException("getFloat is not supported");
    }

    @Override
    public double getDouble(int columnIndex) {
        throw new UnsupportedOperationException("getDouble is not supported");
    }
}
