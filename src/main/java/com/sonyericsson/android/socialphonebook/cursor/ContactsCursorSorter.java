package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.ui.ContactsPreferences;

import java.util.ArrayList;

/**
 * Sorter for contacts.
 * 
 */
public class ContactsCursorSorter implements CursorSorter {
    private static final String TAG = ContactsCursorSorter.class.getSimpleName();

    private final Context mContext;

    private final int mContactsIdColumn;

    private final int mDisplayNameColumn;

    private final boolean mSortedByPhonetic;

    private final int mPhoneticNameColumn;

    private final int mAlternativeDisplayNameColumn;

    private IndexBuilder mIndexBilder = null;

    /**
     * Create sorter using language specific sort. Parameters are cursor's column indexes. Column existence is not
     * checked here.
     * 
     * @param aContext Current context
     * @param aDisplayNameColumn Display name column index
     * @param aPhoneticNameColumn Phonetic name column index
     * @param aAlternativeDisplayNameColumn traditional Chinese display Name column index
     */
    public ContactsCursorSorter(Context aContext, int aDisplayNameColumn, int aPhoneticNameColumn,
            int aAlternativeDisplayNameColumn) {
        mContext = aContext;
        // -1 makes sort look up the "_id" column on each cursor.
        mContactsIdColumn = -1;
        mDisplayNameColumn = aDisplayNameColumn;
        mSortedByPhonetic = true;
        mPhoneticNameColumn = aPhoneticNameColumn;
        mAlternativeDisplayNameColumn = aAlternativeDisplayNameColumn;
    }

    /**
     * Create sorter using language specific sort. Parameters are cursor's column indexes. Column existence is not
     * checked here.
     * 
     * @param aContext Current context
     * @param aContactsIdColumn Contact's IDs column index, -1 is "_id"
     * @param aDisplayNameColumn Display name column index
     * @param aPhoneticNameColumn Phonetic name column index
     * @param aAlternativeDisplayNameColumn traditional Chinese display Name column index
     */
    public ContactsCursorSorter(Context aContext, int aContactsIdColumn, int aDisplayNameColumn,
            int aPhoneticNameColumn, int aAlternativeDisplayNameColumn) {
        mContext = aContext;
        mContactsIdColumn = aContactsIdColumn;
        mDisplayNameColumn = aDisplayNameColumn;
        mSortedByPhonetic = true;
        mPhoneticNameColumn = aPhoneticNameColumn;
        mAlternativeDisplayNameColumn = aAlternativeDisplayNameColumn;
    }

    /**
     * Create sorter. Parameters are cursor's column indexes. Column existence is not checked here.
     * 
     * @param aContext Current context
     * @param aContactsIdColumn Contact's IDs column index, -1 is "_id"
     * @param aDisplayNameColumn Display name column index
     * @param aSortedByPhonetic True for phonetic name, False for display name.
     * @param aAlternativeDisplayNameColumn traditional Chinese display Name column index
     */
    public ContactsCursorSorter(Context aContext, int aContactsIdColumn, int aDisplayNameColumn,
            boolean aSortedByPhonetic, int aAlternativeDisplayNameColumn) {
        mContext = aContext;
        mContactsIdColumn = aContactsIdColumn;
        mDisplayNameColumn = aDisplayNameColumn;
        mSortedByPhonetic = aSortedByPhonetic;
        // With no phonetic column, sort fills phonetic names in bulk through PhoneticNameGetter
        // when phonetic sorting is on.
        mPhoneticNameColumn = -1;
        mAlternativeDisplayNameColumn = aAlternativeDisplayNameColumn;
    }

    /**
     * Create sorter. Parameters are cursor's column indexes. Column existence is not checked here.
     * 
     * @param aContext Current context
     * @param aDisplayNameColumn Display name column index
     * @param aSortedByPhonetic True for phonetic name, False for display name.
     * @param aAlternativeDisplayNameColumn traditional Chinese display Name column index
     */
    public ContactsCursorSorter(Context aContext, int aDisplayNameColumn, boolean aSortedByPhonetic,
            int aAlternativeDisplayNameColumn) {
        mContext = aContext;
        mContactsIdColumn = -1;
        mDisplayNameColumn = aDisplayNameColumn;
        mSortedByPhonetic = aSortedByPhonetic;
        mPhoneticNameColumn = -1;
        mAlternativeDisplayNameColumn = aAlternativeDisplayNameColumn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ContactsIndexedCursor getIndexedCursor(Cursor aCursor) {
        // The casts rely on sort building a ContactsIndexedCursor for mode 0 and a ContactsCursor
        // for any other mode.
        return (ContactsIndexedCursor)sort(aCursor, 0, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ContactsIndexedCursor getIndexedCursor(Cursor aCursor, int aInitialPosition) {
        return (ContactsIndexedCursor)sort(aCursor, 0, aInitialPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ContactsCursor getSortedCursor(Cursor aCursor) {
        return (ContactsCursor)sort(aCursor, 2, 0);
    }

    /**
     * Falls back to the display name column when the cursor has no "sort_key_alt" column.
     */
    public final int getAlterNameIndex(Cursor aCursor) {
        int alterNameIndex = aCursor.getColumnIndex("sort_key_alt");
        if (alterNameIndex == -1) {
            alterNameIndex = mDisplayNameColumn;
        }
        return alterNameIndex;
    }

    /**
     * Returns sorted cursor
     * 
     * @param aCursor Original cursor
     * @param aMode 0 to build an indexed cursor, 2 to create a plain sorted cursor
     * @param aInitialPosition Start position, passed to {@link IndexBuilder}
     * @return Sorted cursor
     */
    protected final Cursor sort(Cursor aCursor, int aMode, int aInitialPosition) {
        Cursor sortedCursor;

        // A null cursor gives a null result rather than an empty cursor.
        if (aCursor == null) {
            sortedCursor = null;
        } else {
            // getColumnIndexOrThrow throws if the cursor has no "_id" column.
            final int idColumn = mContactsIdColumn < 0 ? aCursor.getColumnIndexOrThrow("_id")
                    : mContactsIdColumn;
            int sortColunmIndex;

            // Make cursor entries list. We must load all cursors to the memory for index builder.
            ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
            // Rewinds so the loop reads from row 0 whatever the caller's position; the cursor is
            // left past the last row.
            aCursor.moveToPosition(-1);
            // This resource flag overrides the user's sort order preference.
            if (mContext.getResources().getBoolean(R.bool.config_alternative_sort_enabled)) {
                sortColunmIndex = mAlternativeDisplayNameColumn;
            } else {
                ContactsPreferences contactsPref = ContactsPreferences.getInstance(mContext);
                boolean sortFirstName;
                // Sort order 1 uses the display name column; any other value uses sort_key_alt.
                if (contactsPref.getSortOrder() == 1) {
                    sortFirstName = true;
                } else {
                    sortFirstName = false;
                }
                sortColunmIndex = sortFirstName ? mDisplayNameColumn : getAlterNameIndex(aCursor);
            }

            int index = 0;
            while (aCursor.moveToNext()) {
                ContactEntry entry = new ContactEntry();
                // Position records the row in the source cursor; the rebuilt list below maps back
                // through it.
                entry.setPosition(index);
                entry.setId(aCursor.getLong(idColumn));
                entry.setDisplayName(aCursor.getString(sortColunmIndex));
                // Phonetic names are read per row only when a column was given; otherwise they are
                // computed for the whole list after loading.
                if (mSortedByPhonetic && (mPhoneticNameColumn >= 0)) {
                    entry.setPhoneticName(aCursor.getString(mPhoneticNameColumn));
                }
                entries.add(entry);
                index++;
            }
            if (mSortedByPhonetic && mPhoneticNameColumn < 0) {
                PhoneticNameGetter getter = new PhoneticNameGetter(mContext);
                getter.getPhoneticName(entries);
            }
            // The builder is fetched once and reused for later sorts on this sorter.
            if (mIndexBilder == null) {
                mIndexBilder = IndexBuilder.getInstance(mContext);
            }
            Indexer indexer = mIndexBilder.build(entries, aMode, aInitialPosition);

            // Index map for new cursor.
            int[] indexToPosition = new int[entries.size()];

            // Strings for seperators.
            int seperatorCount = 0;
            ArrayList<String> updateString = new ArrayList<String>();

            // After build, entries is in sorted order with separator rows at position -1.
            // Separator n is encoded as -100000 + n, e.g. the third becomes -99998, matching its
            // text's index in updateString.
            for (int i = 0; i < indexToPosition.length; i++) {
                ContactEntry entry = entries.get(i);
                if (entry.getPosition() == -1) {
                    indexToPosition[i] = -100000 + seperatorCount;
                    seperatorCount++;
                    updateString.add(entry.getSortString());
                } else {
                    indexToPosition[i] = (int)entry.getPosition();
                }
            }

            // Make new cursor
            if (aMode == 0) {
                sortedCursor = new ContactsIndexedCursor(aCursor, indexToPosition,
                        updateString.toArray(new String[seperatorCount]), indexer);
            } else {
                sortedCursor = new ContactsCursor(aCursor, indexToPosition);
            }
        }
        return sortedCursor;
    }

    /**
     * Contacts cursor which support indexers.
     * 
     */
    public static class ContactsIndexedCursor extends IndexedCursorImpl {

        /**
         * Constructor.
         * 
         * @param aCursor The cursor.
         * @param aPositionMap
         * @param aSeparatorTexts
         * @param aIndexer
         */
        public ContactsIndexedCursor(Cursor aCursor, int[] aPositionMap, String[] aSeparatorTexts, Indexer aIndexer) {
            super(aCursor, aPositionMap, aSeparatorTexts, aIndexer);
        }
    }

    /**
     * Simple {@code SortedCursor} wrapper. Just to make instance type different.
     * 
     */
    public static class ContactsCursor extends SortedCursor {

        /**
         * Constructor.
         * 
         * @param aCursor
         * @param aPositionMap
         */
        ContactsCursor(Cursor aCursor, int[] aPositionMap) {
            super(aCursor, aPositionMap, true);
        }
    }
}
