/*
 * Specializes the contacts cursor sorter by also recording which column holds the phone number.
 * Both constructors pass the context, contact-id, display-name and traditional-Chinese
 * display-name columns to the matching superclass constructor and keep the phone column index in
 * mPhoneColumn.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;

public class PhonesCursorSorter extends ContactsCursorSorter {

    private static final String TAG = "PhonesCursorSorter";

    private final int mPhoneColumn;

    public PhonesCursorSorter(Context aContext, int aContactsIdColumn, int aDisplayNameColumn,
            boolean aSortedByPhonetic, int aPhoneColumn, int aTraditionalChineseDisplayNameColumn) {
        super(aContext, aContactsIdColumn, aDisplayNameColumn, aSortedByPhonetic,
                aTraditionalChineseDisplayNameColumn);
        mPhoneColumn = aPhoneColumn;
    }

    /**
     * Differs from the other constructor only in taking a phonetic-name column index instead of a
     * flag for sorting by phonetic name.
     */
    public PhonesCursorSorter(Context aContext, int aContactsIdColumn, int aDisplayNameColumn,
            int aPhoneticNameColumn, int aPhoneColumn, int aTraditionalChineseDisplayNameColumn) {
        super(aContext, aContactsIdColumn, aDisplayNameColumn, aPhoneticNameColumn,
                aTraditionalChineseDisplayNameColumn);
        mPhoneColumn = aPhoneColumn;
    }
}
