package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;

/**
 * Sorter for contact's data.
 */
public class DataCursorSorter extends ContactsCursorSorter {
    @SuppressWarnings("unused")
    private static final String TAG = "DataCursorSorter";

    private final int mPhoneColumn;

    private final int mMimeTypeColumn;

    /**
     * Constructor. Sort order is based on {@code ContactsPreferences#getSortOrder()}.
     * 
     * @param aContext Application context
     * @param aContactsIdColumn Column index for contacts._ID
     * @param aDisplayNameColumn Column index for display name
     * @param aSortedByPhonetic True for phonetic name, False for display name.
     * @param aPhoneColumn Column index for data1
     * @param aMimeTypeColumn Column index for mimetype
     * @param atraditionalChineseDisplayNameColumn ColumnIndex for traditionalChineseDisplayName.
     */
    public DataCursorSorter(Context aContext,
            int aContactsIdColumn,
            int aDisplayNameColumn,
            boolean aSortedByPhonetic,
            int aPhoneColumn,
            int aMimeTypeColumn,
            int atraditionalChineseDisplayNameColumn) {
        // With aSortedByPhonetic true, phonetic names are computed, since no phonetic column is
        // given. When config_alternative_sort_enabled is set, the alternative name column is used
        // instead of the sort order preference.
        super(aContext,
                aContactsIdColumn,
                aDisplayNameColumn,
                aSortedByPhonetic,
                atraditionalChineseDisplayNameColumn);
        mPhoneColumn = aPhoneColumn;
        mMimeTypeColumn = aMimeTypeColumn;
    }

    /**
     * Constructor. Sort order is based on {@code ContactsPreferences#getSortOrder()}.
     * 
     * @param aContext Application context
     * @param aContactsIdColumn Column index for contacts._ID
     * @param aDisplayNameColumn Column index for display name
     * @param aPhoneticNameColumn Column index for phonetic name
     * @param aPhoneColumn Column index for data1
     * @param aMimeTypeColumn Column index for mimetype
     * @param atraditionalChineseDisplayNameColumn ColumnIndex for traditionalChineseDisplayName.
     */
    public DataCursorSorter(Context aContext,
            int aContactsIdColumn,
            int aDisplayNameColumn,
            int aPhoneticNameColumn,
            int aPhoneColumn,
            int aMimeTypeColumn,
            int atraditionalChineseDisplayNameColumn) {
        // This form always sorts by phonetic name, read from the given column.
        super(aContext,
                aContactsIdColumn,
                aDisplayNameColumn,
                aPhoneticNameColumn,
                atraditionalChineseDisplayNameColumn);
        mPhoneColumn = aPhoneColumn;
        mMimeTypeColumn = aMimeTypeColumn;
    }
}
