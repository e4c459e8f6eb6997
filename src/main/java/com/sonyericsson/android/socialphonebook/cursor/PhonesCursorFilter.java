package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * Filter phone numbers by display name, phonetic name and number
 */
/* package */class PhonesCursorFilter extends ContactsCursorFilter {
    private static final String TAG = "PhoneNumbersCursorFilter";
    /**
     * Stored stripped and reversed. Null for rows with id <= 0 or no number; these match by name
     * only.
     */
    private final String[] mPhoneKeys;

    /**
     * Constructor of this class
     * 
     * @param aCursor original cursor object
     * @param aContactsList contact entries, one per cursor row
     * @param aSortedByPhonetic if phonetic names are also used, is true
     * @param aPhoneColumnIndex column index of the phone number
     */
    PhonesCursorFilter(final Cursor aCursor, ArrayList<ContactEntry> aContactsList,
            boolean aSortedByPhonetic, int aPhoneColumnIndex) {

        super(aCursor, aContactsList, aSortedByPhonetic);

        int size = aContactsList.size();
        // Create phone keys array
        mPhoneKeys = new String[size];

        for (int i = 0; i < size; ++i) {
            CursorRow row = aContactsList.get(i);
            if (row instanceof ContactEntry) {
                ContactEntry entry = (ContactEntry)row;
                if (entry.getId() > 0) {
                    aCursor.moveToPosition(i);
                    // Set data
                    String dataText = aCursor.getString(aPhoneColumnIndex);
                    dataText = trim(dataText);
                    if (dataText != null) {
                        mPhoneKeys[i] = PhoneNumberUtils.getStrippedReversed(dataText);
                    }

                }
            }
        }
    }

    @Override
    protected String getStringKey(String aFilterText) {
        SpbLog.begin(TAG);
        String filterKey = null;
        if (isPhoneNumber(aFilterText)) {
            filterKey = PhoneNumberUtils.getStrippedReversed(aFilterText);
        }

        if (filterKey != null) {
            filterKey = trim(filterKey);
        }
        SpbLog.end(TAG);

        return filterKey;
    }

    @Override
    protected boolean accept(int aPos, byte[] aKeyArray, int aBufferSize, String aStringKey) {
        // Check the name and phonetic name
        if (super.accept(aPos, aKeyArray, aBufferSize, aStringKey)) {
            return true;
        }

        // Check the phone data
        String phone_key = mPhoneKeys[aPos];

        if (phone_key == null || aStringKey == null || aStringKey.length() <= 0
                || phone_key.length() < aStringKey.length()) {
            return false;
        } else {
            int filterSize = aStringKey.length();
            // Both keys are reversed, so comparing the stored key's tail is a prefix match on the
            // number. Example: "0701234" is stored as "4321070", and the filter "0701" becomes
            // "1070", which is its last four chars.
            return phone_key.regionMatches(phone_key.length() - filterSize, aStringKey, 0,
                    filterSize);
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
