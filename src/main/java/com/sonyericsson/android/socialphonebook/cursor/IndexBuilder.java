/*
 * Sorts contact rows by locale collation, groups them into lettered sections, inserts a separator
 * row before each section and returns an Indexer that maps list positions to section labels and
 * index-box jump targets. A single shared instance is built from resources: separator strings
 * become SectionTable entries, range strings become sorted CollationKeyIndex start keys, and
 * getSeparatorIndex binary-searches those keys to place each row. build wraps rows in CollateEntry
 * objects, sorts them, refills the caller's list, and records separator positions in mSepPosList,
 * which getAllSeparatorPositions reads under the same lock. setSectionPositions then derives the
 * IndexerImpl lookup arrays from those positions.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public final class IndexBuilder {
    private static final String TAG = "IndexBuilder";
    /**
     * Cached instance plus the locale and orientation it was built for; getInstance rebuilds it
     * when either changes.
     */
    private static IndexBuilder sIndexBuilder = null;
    private static Locale sLocale = null;
    private static int sScreenOrientation = -1;

    /**
     * Set to primary strength while the section start keys are built in the constructor, then
     * tertiary for every key made afterwards.
     */
    private final Collator mCollator;
    private final boolean mSortedByPhonetic;
    /**
     * Guards replacement of mSepPosList between build and getAllSeparatorPositions.
     */
    private final Object mSepPosListLock = new Object();
    /**
     * One label per index-box section; setSectionPositions sizes the move-position arrays by this
     * length, so every section index in mTables must be below it.
     */
    private final String[] mIndexBoxLabels;
    /**
     * Null when no separator characters are configured, which makes build fall back to simple mode
     * 2.
     */
    private SectionTable[] mTables;
    /**
     * Index of the last table entry, the catch-all section for rows with an empty sort string or a
     * key that matches no section.
     */
    private int mElseSeparatorIndex;
    /**
     * Separator position per table entry from the latest sectioned build, or -1 where the section
     * had no rows.
     */
    private int[] mSepPosList;
    /**
     * Start keys for every table entry except the catch-all, sorted by key so getSeparatorIndex
     * can binary-search them.
     */
    private CollationKeyIndex[] mKeyIndexes;
    /**
     * Lets Arrays.binarySearch compare stored CollationKeyIndex entries against a plain wrapper
     * holding a row's key.
     */
    private static final Comparator<CollationKeyWrapper> KEY_COMPARATOR =
            new Comparator<CollationKeyWrapper>() {
                @Override
                public int compare(CollationKeyWrapper aObject1, CollationKeyWrapper aObject2) {
                    return aObject1.getCollationKey().compareTo(aObject2.getCollationKey());
                }
            };

    /**
     * Sorts aList in place and, unless in simple list mode (2), inserts a separator row
     * before each section.
     */
    public <E extends CursorRow> Indexer build(ArrayList<E> aList, int aMode,
                                               int aInitialPosition) {
        SpbLog.begin(TAG);
        int size = aList.size();
        // One wrapper is reused for every row's section lookup; newCollateEntry overwrites its key
        // each time.
        CollationKeyWrapperImpl wrapper = new CollationKeyWrapperImpl();
        @SuppressWarnings("unchecked")
        final CollateEntry<E>[] list = new CollateEntry[size];
        for (int i = 0; i < size; i++) {
            list[i] = newCollateEntry(aList.get(i), wrapper);
        }
        // CollateEntry.compareTo orders by separator index first, so rows come out grouped by
        // section in table order.
        Arrays.sort(list);

        final IndexerImpl indexer = new IndexerImpl();
        indexer.mEntryCount = size;
        indexer.mInitialPosition = aInitialPosition;

        // Simple mode: no separator rows are added, so the item count equals the entry count.
        if (mTables == null || aMode == 2) {
            indexer.mMode = 2;
            indexer.mItemCount = size;

            aList.clear();
            for (int i = 0; i < size; i++) {
                aList.add(list[i].mEntry);
            }
            SpbLog.end(TAG);
            return indexer;
        }
        indexer.mMode = aMode;

        aList.clear();
        SectionTable[] tables = mTables;
        int[] sepPosList;
        synchronized (mSepPosListLock) {
            // A fresh array is published under the lock so a concurrent getAllSeparatorPositions
            // never indexes into a half-replaced field.
            sepPosList = mSepPosList = new int[tables.length];
        }
        // -1 marks table entries that receive no rows; setSectionPositions and
        // getAllSeparatorPositions skip them.
        Arrays.fill(sepPosList, -1);
        int preIdx = -1;
        CollateEntry<E> ce;
        E entry;
        int idx;
        for (int i = 0; i < size; i++) {
            idx = list[i].mSeparatorIndex;
            // Because the rows are sorted by separator index, a change in index marks the first
            // row of a new section. Example with initial position 0 and indexes 0,0,2: separator 0
            // at 0, rows at 1 and 2, separator 2 at 3, row at 4.
            if (preIdx != idx) {
                preIdx = idx;
                // Positions are absolute, offset by aInitialPosition for any rows shown above the
                // list.
                sepPosList[idx] = aList.size() + aInitialPosition;
                // The separator row is created from the runtime class of the first sorted entry
                // through its no-argument constructor.
                ce = list[0];
                try {
                    @SuppressWarnings("unchecked")
                    E created = (E) ce.mEntry.getClass().newInstance();
                    entry = created;
                } catch (Exception ex) {
                    // normally, this exception will not be occured.
                    throw new RuntimeException("You must define the default constructor to class "
                            + ce.mEntry.getClass().getName());
                }
                // id marking a separator row
                entry.setId(-10000L);
                // The section label becomes the separator row's sort string, and the fixed id
                // above tells it apart from data rows.
                entry.setSortString(tables[idx].mSeparatorLabel);
                aList.add(entry);
            }

            aList.add(list[i].mEntry);
        }
        // Counts separator rows as well as entries.
        indexer.mItemCount = aList.size();

        setSectionPositions(indexer, sepPosList, aInitialPosition);

        SpbLog.end(TAG);
        return indexer;
    }

    /**
     * Result of one build. Mode 0 answers every query; mode 2 returns nothing for separators and
     * sections; any other mode answers only getSectionIndexes and the label accessors.
     */
    private static final class IndexerImpl implements Indexer {
        private int mItemCount = 0;
        private int mEntryCount = 0;
        private int mMode = 0;
        private int mInitialPosition = 0;
        private int[] mSeparatorPositions;
        private String[] mLabels;
        private String[] mBoxLabels;
        private int[] mSectionFirstPositions;
        private int[] mSectionIndexes;
        private int[] mMoveUpPositions;
        private int[] mMoveDownPositions;

        @Override
        public int getCurrentMode() {
            return mMode;
        }

        @Override
        public int getInitialPosition() {
            return mInitialPosition;
        }

        @Override
        public int getSeparatorCount() {
            if (mMode != 0) {
                return 0;
            }
            return mSeparatorPositions.length;
        }

        @Override
        public String[] getAllSeparatorTexts() {
            return mLabels;
        }


        @Override
        public String getSeparatorText(int aPosition) {
            if (mMode != 0) {
                return null;
            }
            if (aPosition < mInitialPosition || aPosition >= mItemCount + mInitialPosition) {
                throw new IllegalArgumentException();
            }
            int idx = Arrays.binarySearch(mSeparatorPositions, aPosition);
            if (idx < 0) {
                // A miss gives the insertion point minus one, the nearest separator above.
                // Example: separators {0,5}, position 3: binarySearch returns -2, so idx becomes
                // 0.
                idx = -idx - 1 - 1;
            }
            return mLabels[idx];
        }

        @Override
        public String getIndexBoxText(int aSectionIndex) {
            if (mMode != 0) {
                return null;
            }
            if (aSectionIndex < 0 || aSectionIndex >= mBoxLabels.length) {
                throw new IllegalArgumentException();
            }
            return mBoxLabels[aSectionIndex];
        }

        @Override
        public int getIndexBoxTextMaxLength() {
            int length = 0;
            if (mBoxLabels != null) {
                for (int i = 0; i < mBoxLabels.length; i++) {
                    if (mBoxLabels[i] == null) {
                        continue;
                    }
                    if (length < mBoxLabels[i].length()) {
                        length = mBoxLabels[i].length();
                    }
                }
            }
            return length;
        }

        /**
         * Writes into aArea the section index of every section whose first position lies in the
         * visible window, and returns how many were written; aArea must be able to hold all of
         * them.
         */
        @Override
        public int getSectionIndexes(int aFirstPosition, int aCount, int[] aArea) {
            if (mMode == 2 || aCount <= 0) {
                return 0;
            }

            int firstPosition = aFirstPosition;
            int count = aCount;
            // Clips the window so it starts at the initial position. Example: initial 2, first 0,
            // count 5 becomes first 2, count 3; a count of 2 or less lies fully above the list.
            if (aFirstPosition < mInitialPosition) {
                if (aCount <= mInitialPosition - aFirstPosition) {
                    return 0;
                }
                firstPosition = mInitialPosition;
                count -= mInitialPosition - aFirstPosition;
            }
            int idx;
            int[] positions = mSectionFirstPositions;
            // Starts at the section containing firstPosition, so a section that began above the
            // window but is still visible is included.
            idx = Arrays.binarySearch(positions, firstPosition);
            if (idx < 0) {
                idx = -idx - 1 - 1;
                if (idx < 0) {
                    return 0;
                }
            }

            int cnt = 0;
            // Inclusive last visible position.
            int lastPosition = firstPosition + count - 1;
            for (int i = idx, size = positions.length; i < size; i++) {
                if (positions[i] > lastPosition) {
                    break;
                }
                aArea[cnt++] = mSectionIndexes[i];
            }
            return cnt;
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }

        @Override
        public int getEntryCount() {
            return mEntryCount;
        }

        @Override
        public int getMovePosition(int aSectionIndex, int aFirstVisiblePosition) {
            if (mMode != 0) {
                throw new IllegalStateException();
            }
            if (aSectionIndex < 0 || aSectionIndex >= mMoveUpPositions.length) {
                throw new IllegalArgumentException();
            }
            return aFirstVisiblePosition <= mMoveUpPositions[aSectionIndex]
                    ? mMoveDownPositions[aSectionIndex]
                    : mMoveUpPositions[aSectionIndex];
        }

        @Override
        public int getMovePosition(int aSectionIndex, boolean aScrollUp) {
            if (mMode != 0) {
                throw new IllegalStateException();
            }
            if (aSectionIndex < 0 || aSectionIndex >= mMoveUpPositions.length) {
                throw new IllegalArgumentException();
            }
            return aScrollUp
                    ? mMoveUpPositions[aSectionIndex]
                    : mMoveDownPositions[aSectionIndex];
        }
    }

    /**
     * Inner class so compareTo can read mElseSeparatorIndex. Order is separator index, then rows
     * without a key last, then collation key, then raw sort string, then id, so no two distinct
     * rows compare equal unless their ids match.
     */
    private final class CollateEntry<E extends CursorRow> implements Comparable<CollateEntry<E>> {
        private final E mEntry;
        private final int mSeparatorIndex;
        private final CollationKey mKey;

        private CollateEntry(E aEntry, int aSeparatorIndex, CollationKey aKey) {
            mEntry = aEntry;
            mSeparatorIndex = aSeparatorIndex;
            mKey = aKey;
        }
        @Override
        public int compareTo(CollateEntry<E> aAnother) {
            int result;
            // Separator indexes are small table indexes, so the subtraction cannot overflow.
            result = mSeparatorIndex - aAnother.mSeparatorIndex;
            if (result != 0) {
                return result;
            }

            if (mKey == null) {
                if (aAnother.mKey == null) {
                    return compare(mEntry.getId(), aAnother.mEntry.getId());
                }
                return 1;
            }
            if (aAnother.mKey == null) {
                return -1;
            }

            // Rows in the catch-all section skip collation and sort by plain String order of their
            // sort strings.
            if (mSeparatorIndex != mElseSeparatorIndex) {
                result = mKey.compareTo(aAnother.mKey);
                if (result != 0) {
                    return result;
                }
            }

            result = mKey.getSourceString().compareTo(aAnother.mKey.getSourceString());
            if (result != 0) {
                return result;
            }
            return compare(mEntry.getId(), aAnother.mEntry.getId());
        }

        @Override
        public boolean equals(Object anObject) {
            if (this == anObject) {
                return true;
            }
            if (!(anObject instanceof CollateEntry<?>)) {
                return false;
            }

            @SuppressWarnings("unchecked")
            CollateEntry<E> o = (CollateEntry<E>) anObject;
            // Equality follows compareTo; entries equal under it have the same sort string, so
            // their keys and hash codes agree.
            return compareTo(o) == 0;
        }

        @Override
        public int hashCode() {
            return mKey == null ? 0 : mKey.hashCode();
        }
    }

    /**
     * Mutable key holder reused across lookups in build and filled in createKey.
     */
    private static final class CollationKeyWrapperImpl implements CollationKeyWrapper {
        private CollationKey mCollationKey;

        @Override
        public CollationKey getCollationKey() {
            return mCollationKey;
        }
    }

    private IndexBuilder(Context aContext) {
        SpbLog.begin(TAG);
        Resources rs = aContext.getResources();
        // The extra collation rule comes from resources and is appended to the default locale's
        // rules by getCollator.
        mCollator = getCollator(rs.getString(R.string.additional_collate_rule));
        // Section start keys are generated at primary strength; the TERTIARY call below restores
        // the finer levels for keys made later.
        mCollator.setStrength(Collator.PRIMARY);
        mCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

        mSortedByPhonetic = rs.getBoolean(R.bool.sorted_by_phonetic_name);

        String[] sections = rs.getStringArray(
                R.array.spb_arrays_contacts_list_separator_characters_txt);
        mIndexBoxLabels = rs.getStringArray(
                R.array.spb_arrays_contacts_list_index_box_characters_txt);
        String[] ranges = rs.getStringArray(R.array.section_range_list);

        // init needs the collator configured above, since createKeyIndices builds its start keys
        // with it.
        init(sections, ranges);
        mCollator.setStrength(Collator.TERTIARY);
        SpbLog.end(TAG);
    }

    /**
     * Returns the shared builder, creating a new one from the application context when the default
     * locale or the screen orientation differs from the cached ones.
     */
    public static synchronized IndexBuilder getInstance(Context aContext) {
        SpbLog.begin(TAG);
        int orient = aContext.getResources().getConfiguration().orientation;
        if (sLocale == null || sIndexBuilder == null || !sLocale.equals(Locale.getDefault())
                || orient != sScreenOrientation) {
            SpbLog.v(TAG, "new IndexBuilder()");
            sLocale = Locale.getDefault();
            sScreenOrientation = orient;
            sIndexBuilder = new IndexBuilder(aContext.getApplicationContext());
        }
        SpbLog.end(TAG);
        return sIndexBuilder;
    }

    /**
     * A section's start key plus at most one extra check: the start key's bytes for prefix
     * matching, an end key for a range, or the bytes of several keys for a list. An entry with
     * none of these accepts every key up to the next entry's start.
     */
    static final class CollationKeyIndex implements Comparable<CollationKeyIndex>,
            CollationKeyWrapper {
        private final int mSeparatorIndex;
        private final CollationKey mCollationKey;
        private final byte[] mKeyByteArray;
        private final byte[][] mKeyByteArrays;
        private CollationKey mToCollationKey = null;
        private CollationKeyIndex(int aSectionIndex, CollationKey aKey) {
            mSeparatorIndex = aSectionIndex;
            mCollationKey = aKey;
            mKeyByteArray = aKey.toByteArray();
            mKeyByteArrays = null;
        }

        private CollationKeyIndex(int aSectionIndex, CollationKey aKey, CollationKey aToKey) {
            mSeparatorIndex = aSectionIndex;
            mCollationKey = aKey;
            mToCollationKey = aToKey;
            mKeyByteArray = null;
            mKeyByteArrays = null;
        }

        private CollationKeyIndex(int aSectionIndex, CollationKey[] aKeys) {
            mSeparatorIndex = aSectionIndex;
            mCollationKey = aKeys[0];
            byte[][] keyByteArrays = new byte[aKeys.length][];
            for (int i = 0; i < aKeys.length; i++) {
                keyByteArrays[i] = aKeys[i].toByteArray();
            }
            mKeyByteArrays = keyByteArrays;
            mKeyByteArray = null;
        }

        /**
         * Sorts by start key, then walks backwards and keeps a range's end key only if it lies
         * strictly between its own start key and the next entry's start key and does not simply
         * begin with the start key's bytes; otherwise the end key is dropped and the range ends at
         * the next start. The last entry's end key is never examined.
         */
        private static void sort(CollationKeyIndex[] aArray) {
            Arrays.sort(aArray);
            for (int i = aArray.length - 2; i >= 0; i--) {
                if (aArray[i].mToCollationKey == null) {
                    continue;
                }
                CollationKey now = aArray[i].mToCollationKey;
                if (now.compareTo(aArray[i + 1].mCollationKey) < 0
                        && now.compareTo(aArray[i].mCollationKey) > 0) {
                    byte[] c1 = aArray[i].mCollationKey.toByteArray();
                    byte[] c2 = now.toByteArray();
                    if (c1 == null || c1.length <= 0 || c2 == null) {
                        continue;
                    }

                    int size = c1.length;
                    // don't compare terminator.
                    if (c1[size - 1] == (byte) 0) {
                        size--;
                    }
                    boolean ret = true;
                    // Tests whether the start key, without its terminator, is a prefix of the end
                    // key; a shorter end key that matches as far as it goes also counts.
                    for (int j = 0; j < size; j++) {
                        if (c2.length == j) {
                            break;
                        } else if (c1[j] != c2[j]) {
                            ret = false;
                            break;
                        }
                    }
                    if (ret) {
                        aArray[i].mToCollationKey = null;
                    }
                } else {
                    aArray[i].mToCollationKey = null;
                }
            }
        }

        @Override
        public int compareTo(CollationKeyIndex anObject) {
            return mCollationKey.compareTo(anObject.mCollationKey);
        }

        @Override
        public boolean equals(Object anObject) {
            if (this == anObject) {
                return true;
            }
            if (!(anObject instanceof CollationKeyIndex)) {
                return false;
            }
            CollationKeyIndex o = (CollationKeyIndex) anObject;

            return mCollationKey.equals(o.mCollationKey);
        }

        @Override
        public int hashCode() {
            return mCollationKey.hashCode();
        }

        @Override
        public CollationKey getCollationKey() {
            return mCollationKey;
        }
    }

    static final class SectionTable {
        final int mSectionIndex;
        final int mSeparatorIndex;
        final String mSeparatorLabel;

        private SectionTable(int aSectionIndex, int aSeparatorIndex, String aSeparatorLabel) {
            mSectionIndex = aSectionIndex;
            mSeparatorIndex = aSeparatorIndex;
            mSeparatorLabel = aSeparatorLabel;
        }
    }

    interface CollationKeyWrapper {
        public CollationKey getCollationKey();
    }

    /**
     * With no separator strings both tables and key indexes are null, so build always returns
     * simple mode.
     */
    private void init(String[] aSeparatorCharactersList, String[] aRangeList) {
        if (aSeparatorCharactersList == null || aSeparatorCharactersList.length == 0) {
            mTables = null;
            mElseSeparatorIndex = 1;
            mKeyIndexes = null;
            SpbLog.end(TAG);
            return;
        }
        mTables = createSectionTables(aSeparatorCharactersList);
        // The last table entry is the catch-all and gets no start key.
        mElseSeparatorIndex = mTables.length - 1;

        mKeyIndexes = createKeyIndices(mTables, aRangeList);
    }

    /**
     * Each resource string may hold comma-separated labels; labels from string i share section
     * index i and get consecutive separator indexes. Example {"A","B,C"} gives (0,0,A), (1,1,B),
     * (1,2,C).
     */
    SectionTable[] createSectionTables(String[] aSeparatorCharactersList) {
        ArrayList<SectionTable> list = new ArrayList<SectionTable>();
        int index = 0;
        for (int i = 0, l = aSeparatorCharactersList.length; i < l; i++) {
            String[] array = aSeparatorCharactersList[i].split(",");
            for (int j = 0, k = array.length; j < k; j++) {
                list.add(new SectionTable(i, index++, array[j].trim()));
            }
        }
        return list.toArray(new SectionTable[list.size()]);
    }

    /**
     * Range entries have the form label:spec, where spec is from-to for a range, a comma list for
     * several start keys, or a single start key; entries without a colon are ignored, and labels
     * with no range use their own label as the start key.
     */
    CollationKeyIndex[] createKeyIndices(SectionTable[] aTables, String[] aRangeList) {
        HashMap<String, String> map = new HashMap<String, String>();
        int index;
        if (aRangeList != null) {
            for (int i = 0; i < aRangeList.length; i++) {
                if (aRangeList[i] == null) {
                    continue;
                }
                if ((index = aRangeList[i].indexOf(':')) < 0) {
                    continue;
                }
                map.put(aRangeList[i].substring(0, index), aRangeList[i].substring(index + 1));
            }
        }
        // One entry per table except the catch-all last one.
        CollationKeyIndex[] indices = new CollationKeyIndex[aTables.length - 1];
        for (int i = 0, l = indices.length; i < l; i++) {
            String sectionStr = aTables[i].mSeparatorLabel;
            CollationKey startKey = null;
            String range = map.get(sectionStr);
            if (range == null) {
                startKey = mCollator.getCollationKey(sectionStr);
                indices[i] = new CollationKeyIndex(i, startKey);
                continue;
            }
            if (range.indexOf('-') >= 0) {
                // Only the first two pieces of the split are used.
                String[] array = range.split("-");
                startKey = mCollator.getCollationKey(array[0]);
                CollationKey toKey = mCollator.getCollationKey(array[1]);
                indices[i] = new CollationKeyIndex(i, startKey, toKey);
                continue;
            }

            String[] array = range.split(",");
            if (array.length == 1) {
                startKey = mCollator.getCollationKey(array[0]);
                indices[i] = new CollationKeyIndex(i, startKey);
            } else {
                CollationKey[] keys = new CollationKey[array.length];
                for (int j = 0; j < array.length; j++) {
                    keys[j] = mCollator.getCollationKey(array[j]);
                }
                indices[i] = new CollationKeyIndex(i, keys);
            }
        }
        CollationKeyIndex.sort(indices);
        return indices;
    }

    /**
     * Builds a simple-mode indexer for a count of rows without sorting or separators.
     */
    public static Indexer build(int aCount) {
        IndexerImpl indexer = new IndexerImpl();
        indexer.mMode = 2;
        indexer.mEntryCount = aCount;
        indexer.mItemCount = aCount;
        return indexer;
    }

    public boolean isSortedByPhonetic() {
        return mSortedByPhonetic;
    }

    /**
     * Appends aAddRule to the default locale's rules; if the collator is not rule-based or the
     * rules fail to parse, the default collator is used unchanged.
     */
    private Collator getCollator(String aAddRule) {
        SpbLog.begin(TAG);
        Collator collator = Collator.getInstance();
        if (aAddRule != null && aAddRule.length() > 0) {
            if (collator instanceof RuleBasedCollator) {
                try {
                    collator = new RuleBasedCollator(((RuleBasedCollator) collator).getRules()
                                                                + aAddRule);
                } catch (ParseException e) {
                    // ignored. don't customize collation rule.
                    SpbLog.e(TAG, "cannot create RuleBasedCollator", e);
                }
            } else {
                SpbLog.e(TAG, "Collator is not an instance of RuleBasedCollator");
            }
        }
        SpbLog.end(TAG);
        return collator;
    }

    private <E extends CursorRow> CollateEntry<E> newCollateEntry(
            E aEntry, CollationKeyWrapperImpl aWrapper) {
        CollationKey key;
        int index;
        String sortString = aEntry.getSortString();
        // Empty or null sort strings have no key and go to the catch-all section, where compareTo
        // orders them by id.
        if (sortString == null || sortString.length() == 0) {
            key = null;
            index = mElseSeparatorIndex;
        } else {
            key = mCollator.getCollationKey(sortString);
            // Without tables every keyed row shares separator index 0.
            if (mTables == null) {
                index = 0;
            } else {
                aWrapper.mCollationKey = key;
                index = getSeparatorIndex(aWrapper);
            }
        }
        return new CollateEntry<E>(aEntry, index, key);
    }

    private static int compare(long aVal1, long aVal2) {
        return (aVal1 < aVal2) ? -1 : ((aVal1 == aVal2) ? 0 : 1);
    }

    /**
     * Finds the entry with the greatest start key not above the row key, then checks that entry's
     * extra condition; any failure returns the catch-all index.
     */
    int getSeparatorIndex(CollationKeyWrapper aKeyWrapper) {
        int pos = Arrays.binarySearch(mKeyIndexes, aKeyWrapper, KEY_COMPARATOR);
        if (pos >= 0) {
            return mKeyIndexes[pos].mSeparatorIndex;
        }
        // Converts the insertion point to the entry just below it. Example: insertion point 3
        // gives -4 from binarySearch, so pos becomes 2; a key before every start key gives -1.
        pos = -pos - 2;
        if (pos < 0 || pos >= mKeyIndexes.length) {
            return mElseSeparatorIndex;
        }
        CollationKey key = aKeyWrapper.getCollationKey();
        if (mKeyIndexes[pos].mKeyByteArray != null) {
            byte[] keyByte = key.toByteArray();
            // A single start key accepts only keys that begin with its bytes.
            if (!match(mKeyIndexes[pos].mKeyByteArray, keyByte)) {
                return mElseSeparatorIndex;
            }
        } else if (mKeyIndexes[pos].mToCollationKey != null) {
            // A range accepts keys up to and including its end key.
            if (key.compareTo(mKeyIndexes[pos].mToCollationKey) > 0) {
                return mElseSeparatorIndex;
            }
        } else if (mKeyIndexes[pos].mKeyByteArrays != null) {
            byte[] keyByte = key.toByteArray();
            byte[][] sectionKeyBytes = mKeyIndexes[pos].mKeyByteArrays;
            boolean b = false;
            for (int i = 0; i < sectionKeyBytes.length; i++) {
                // A null key byte array in a list accepts any key.
                if (sectionKeyBytes[i] == null) {
                    b = true;
                    break;
                }
                if (match(sectionKeyBytes[i], keyByte)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                return mElseSeparatorIndex;
            }
        }
        return mKeyIndexes[pos].mSeparatorIndex;
    }

    /**
     * Returns true when array1, minus its trailing zero bytes (the terminator, and the empty level
     * separators some collators write after a primary-strength key), is a prefix of array2. A
     * section key therefore matches any longer key that starts with the same bytes. An empty
     * array1 matches anything.
     */
    private boolean match(byte[] array1, byte[] array2) {
        int length = array1.length;
        while (length > 0 && array1[length - 1] == (byte) 0) {
            length--;
        }
        boolean b = true;
        for (int i = 0; i < length; i++) {
            if (i >= array2.length || array1[i] != array2[i]) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Fills the indexer's lookup arrays from the separator positions. Positions are taken in table
     * order, which is ascending because build visits sections in that order, so the binary
     * searches in IndexerImpl hold.
     */
    private void setSectionPositions(IndexerImpl aIndexer, int[] aSepPosList, int aInitialPosition) {
        SectionTable[] tables = mTables;
        int cnt = 0;
        for (int i = 0; i < aSepPosList.length; i++) {
            if (aSepPosList[i] >= 0) {
                cnt++;
            }
        }
        int[] positions = new int[cnt];
        String[] labels = new String[cnt];
        int j = 0;
        for (int i = 0; i < tables.length; i++) {
            if (aSepPosList[i] < 0) {
                continue;
            }
            positions[j] = aSepPosList[i];
            labels[j] = tables[i].mSeparatorLabel;
            j++;
        }
        aIndexer.mSeparatorPositions = positions;
        aIndexer.mLabels = labels;

        ArrayList<SectionTable> list = new ArrayList<SectionTable>(cnt);
        // indexed by first position.
        int lastSectionIndex = -1;
        for (int i = 0; i < aSepPosList.length; i++) {
            if (aSepPosList[i] < 0) {
                continue;
            }
            if (tables[i].mSectionIndex != lastSectionIndex) {
                list.add(tables[i]);
                lastSectionIndex = tables[i].mSectionIndex;
            }
        }
        int size = list.size();
        int[] sectionFirstPositions = new int[size];
        int[] sectionIndexes = new int[size];
        for (int i = 0; i < size; i++) {
            SectionTable tbl = list.get(i);
            sectionFirstPositions[i] = aSepPosList[tbl.mSeparatorIndex];
            sectionIndexes[i] = tbl.mSectionIndex;
        }
        aIndexer.mSectionFirstPositions = sectionFirstPositions;
        aIndexer.mSectionIndexes = sectionIndexes;

        int sectionCnt = mIndexBoxLabels.length;
        int[] moveUpPositions = new int[sectionCnt];
        Arrays.fill(moveUpPositions, -1);
        for (int i = 0; i < size; i++) {
            SectionTable tbl = list.get(i);
            moveUpPositions[tbl.mSectionIndex] = aSepPosList[tbl.mSeparatorIndex];
        }
        // An empty section jumps up to the previous section's target, or to the initial position
        // for section 0. Example: four sections with only 0 at 0 and 2 at 10 give up targets
        // [0,0,10,10].
        for (int i = 0; i < sectionCnt; i++) {
            if (moveUpPositions[i] < 0) {
                if (i == 0) {
                    moveUpPositions[i] = aInitialPosition;
                } else {
                    moveUpPositions[i] = moveUpPositions[i - 1];
                }
            }
        }
        int[] moveDownPositions = new int[sectionCnt];
        Arrays.fill(moveDownPositions, -1);
        for (int i = 0; i < size; i++) {
            SectionTable tbl = list.get(i);
            moveDownPositions[tbl.mSectionIndex] = aSepPosList[tbl.mSeparatorIndex];
        }
        int pos = aInitialPosition;
        // An empty section jumps down to the next filled section, or to the last filled one when
        // none follows. The same example gives down targets [0,10,10,10].
        for (int i = 0; i < sectionCnt; i++) {
            if (moveDownPositions[i] < 0) {
                for (j = i + 1; j < sectionCnt; j++) {
                    if (moveDownPositions[j] >= 0) {
                        moveDownPositions[i] = moveDownPositions[j];
                        break;
                    }
                }
                if (moveDownPositions[i] < 0) {
                    moveDownPositions[i] = pos;
                }
            } else {
                pos = moveDownPositions[i];
            }
        }
        aIndexer.mBoxLabels = mIndexBoxLabels;
        aIndexer.mMoveUpPositions = moveUpPositions;
        aIndexer.mMoveDownPositions = moveDownPositions;
    }

    /**
     * Rebuilds the section tables and key indexes from given arrays, replacing those loaded from
     * resources.
     */
    void injectSections(String[] aSeparatorCharactersList, String[] aRangeList) {
        init(aSeparatorCharactersList, aRangeList);
    }

    /**
     * Wraps a string's key so it can be passed to getSeparatorIndex.
     */
    CollationKeyWrapper createKey(String aStr) {
        CollationKeyWrapperImpl key = new CollationKeyWrapperImpl();
        key.mCollationKey = mCollator.getCollationKey(aStr);
        return key;
    }

    /**
     * Returns the separator positions of non-empty sections from the latest sectioned build in
     * table order, or an empty array if none has run.
     */
    public int[] getAllSeparatorPositions() {
        synchronized (mSepPosListLock) {
            int[] separators = mSepPosList;
            int count = separators != null ? separators.length : 0;
            int validCount = 0;
            for (int i = 0; i < count; i++) {
                if (separators[i] != -1) {
                    validCount++;
                }
            }
            int[] validSep = new int[validCount];
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (separators[i] != -1) {
                    validSep[n++] = separators[i];
                }
            }
            return validSep;
        }
    }
}
