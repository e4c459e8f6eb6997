package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * Filter Data by display name, phonetic name and data value
 */
/* package */class DataCursorFilter extends ContactsCursorFilter {
    private static final String TAG = "DataCursorFilter";
    /**
     * One entry per row. Both fields default to "", so mMimeType.equals never sees null, and rows
     * with id <= 0 never match by data.
     */
    private final DataKey[] mDataKeys;

    /**
     * Constructor of this class
     * 
     * @param aCursor original cursor object
     * @param aContactsList contact entries, one per cursor row
     * @param aSortedByPhonetic if phonetic names are also used, is true
     * @param aPhoneColumnIndex column index of the data value
     * @param aMimeTypeColumnIndex column index of the mime type
     */
    DataCursorFilter(final Cursor aCursor, ArrayList<ContactEntry> aContactsList,
            boolean aSortedByPhonetic, int aPhoneColumnIndex, int aMimeTypeColumnIndex) {

        super(aCursor, aContactsList, aSortedByPhonetic);

        int size = aContactsList.size();
        // Create data keys array
        mDataKeys = new DataKey[size];

        for (int i = 0; i < size; ++i) {
            mDataKeys[i] = new DataKey();

            ContactEntry entry = aContactsList.get(i);
            if (entry.getId() > 0) {
                // Moves the shared cursor, which is left on the last row read.
                aCursor.moveToPosition(i);

                // Set mime type
                String mime_type = aCursor.getString(aMimeTypeColumnIndex);
                if (mime_type != null) {
                    mDataKeys[i].mMimeType = mime_type;
                }

                // Set data
                String dataText = aCursor.getString(aPhoneColumnIndex);
                dataText = trim(dataText);
                if (dataText != null) {
                    // Phone numbers are stored stripped of separators and reversed, matching how
                    // accept prepares the filter.
                    if (mDataKeys[i].mMimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                        mDataKeys[i].mDataKey = PhoneNumberUtils.getStrippedReversed(dataText);
                    } else {
                        mDataKeys[i].mDataKey = dataText;
                    }
                }

            }
        }
    }

    @Override
    protected String getStringKey(String aFilterText) {
        SpbLog.begin(TAG);
        String filterKey;
        filterKey = aFilterText;
        SpbLog.end(TAG);

        return filterKey;
    }

    @Override
    protected boolean accept(int aPos, byte[] aKeyArray, int aBufferSize, String aStringKey) {
        // Check the name and phonetic name
        if (super.accept(aPos, aKeyArray, aBufferSize, aStringKey)) {
            return true;
        } else {
            // Check the data value
            String phone_key = mDataKeys[aPos].mDataKey;
            String filterKey;
            // Example: a stored "12345" is kept as "54321", and the filter "12" becomes "21",
            // equal to the key's last two chars. So a phone row matches when its number starts
            // with the filter digits. Text that is not phone-like is compared as typed.
            if (mDataKeys[aPos].mMimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                if (isPhoneNumber(aStringKey)) {
                    filterKey = PhoneNumberUtils.getStrippedReversed(aStringKey);

                } else {
                    filterKey = aStringKey;
                }
            } else {
                filterKey = aStringKey;
            }

            if (filterKey != null) {
                filterKey = trim(filterKey);
            }

            // A filter longer than the stored key cannot match and is rejected before
            // regionMatches.
            if (phone_key == null || filterKey == null || filterKey.length() <= 0
                    || phone_key.length() < filterKey.length()) {
                return false;

            } else {
                if (mDataKeys[aPos].mMimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    int filterSize = filterKey.length();
                    return phone_key.regionMatches(phone_key.length() - filterSize, filterKey, 0,
                            filterSize);
                } else {
                    // Other data matches only when it starts with the filter text, case-sensitive.
                    return phone_key.indexOf(filterKey) == 0 ? true : false;
                }
            }
        }
    }

    static class DataKey {
        /**
         * Data key of Searchable data
         */
        public String mDataKey;

        /**
         * Mime type of Searchable data
         */
        public String mMimeType;

        public DataKey() {
            mDataKey = "";
            mMimeType = "";
        }
    }

    /**
     * check string is phone number
     * 
     * @param aString target string
     * @return return aString is phone number or not
     */
    private boolean isPhoneNumber(String aString) {
        // An empty string counts as a phone number.
        int size = aString.length();
        char c;
        for (int i = 0; i < size; ++i) {
            c = aString.charAt(i);

            // Only digits and the separators ' ', '-', '(', ')', '.', '+',
            // '#' and '*' count as a phone number.
            if ((c < '0' || c > '9') && c != ' ' && c != '-' && c != '(' && c != ')' && c != '.'
                    && c != '+' && c != '#' && c != '*') {
                return false;
            }

        }
        return true;
    }

}
