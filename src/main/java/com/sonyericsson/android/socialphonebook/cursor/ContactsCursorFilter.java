package com.sonyericsson.android.socialphonebook.cursor;

import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Filters a contacts cursor by display name and phonetic name and returns the
 * matching positions.
 * <p>
 * If you want to add way of sorting and order, please extend this class.
 */
/* package */class ContactsCursorFilter implements CursorFilter {
    private static final String TAG = "ContactsCursorFilter";

    /**
     * Syllables run from HANGUL_FIRST_UNICODE to HANGUL_LAST_UNICODE, and each run of
     * HANGUL_BASE_UNIT consecutive syllables shares one initial sound. getInitialSound divides by
     * it to index mInitialSound.
     */
    private static final char HANGUL_FIRST_UNICODE = 0xAC00;
    private static final char HANGUL_BASE_UNIT = 588;
    private static final char HANGUL_LAST_UNICODE = 0xD7A3;
    /**
     * Parallel to mInitialSoundComp: updateCompatableSound maps entry i of that table to entry i
     * here, so both need the same order and length. The last syllable gives index (0xD7A3 -
     * 0xAC00) / 588 = 18, which is the last entry.
     */
    private final char[] mInitialSound = {
            0x1100, 0x1101, 0x1102, 0x1103, 0x1104, 0x1105, 0x1106, 0x1107, 0x1108, 0x1109, 0x110A,
            0x110B, 0x110C, 0x110D, 0x110E, 0x110F, 0x1110, 0x1111, 0x1112
    };

    private final char[] mInitialSoundComp = {
            0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
            0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
    };
    private final Collator mCollator;
    private final Pattern mPattern;
    private boolean mKeysComputed;
    private final String[] mDiplayNames;
    /**
     * Filled lazily by computeKey or copyKeysFrom. A null entry means no name or no key yet. Each
     * entry holds the full-name key followed by the keys of the later words.
     */
    private final byte[][][] mDiplayNameKeys;
    private final String[] mPhoneticNames;
    private final byte[][][] mPhoneticNameKeys;
    /**
     * Scratch buffer with room for every row, so no match count can overflow it. filter copies out
     * only the used part.
     */
    private final int[] mPositions;
    private final CursorWrapper mWrapper;
    private final Cursor mCursor;

    /**
     * Constructor of this class
     * 
     * @param aCursor original cursor object
     * @param aContactsList contact entries, one per cursor row
     * @param aSortedByPhonetic if phonetic names are also used, is true
     */
    public ContactsCursorFilter(final Cursor aCursor, ArrayList<ContactEntry> aContactsList,
            boolean aSortedByPhonetic) {

        mCollator = Collator.getInstance();
        // Only primary differences count, so case and accent differences do not stop a match.
        mCollator.setStrength(Collator.PRIMARY);
        mPattern = Pattern.compile(" ");
        mKeysComputed = false;
        mCursor = aCursor;

        if (aCursor instanceof IndexedCursor) {
            mWrapper = new IndexedCursorWrapper((IndexedCursor)aCursor);
        } else {
            mWrapper = new CursorWrapper(aCursor);
        }

        int size = aContactsList.size();
        // Create display name & key list
        mDiplayNames = new String[size];
        mDiplayNameKeys = new byte[size][][];

        for (int i = 0; i < size; ++i) {
            ContactEntry entry = aContactsList.get(i);
            // Rows with id <= 0 keep a null name and never match by name.
            if (entry.getId() > 0) {
                mDiplayNames[i] = trim(entry.getDisplayName());
            }
        }

        // Create Phonetic name & key list
        if (aSortedByPhonetic) {
            mPhoneticNames = new String[size];
            mPhoneticNameKeys = new byte[size][][];

            for (int i = 0; i < size; ++i) {
                ContactEntry entry = aContactsList.get(i);
                if (entry.getId() > 0) {
                    mPhoneticNames[i] = trim(entry.getPhoneticName());
                }
            }
        } else {
            mPhoneticNames = null;
            mPhoneticNameKeys = null;
        }

        mPositions = new int[size];
    }

    @Override
    public synchronized void copyKeysFrom(CursorFilter aFilter) {
        SpbLog.begin(TAG);
        // Check condition of copy
        if (aFilter == null || !(aFilter instanceof ContactsCursorFilter)) {
            SpbLog.v(TAG, "aFilter is not ContactsCursorFilter");
            SpbLog.end(TAG);
            return;
        }

        ContactsCursorFilter filter = (ContactsCursorFilter)aFilter;

        HashMap<String, byte[][]> keyMaps = new HashMap<String, byte[][]>();

        // Copy for display names to key
        for (int i = 0; i < filter.mDiplayNames.length; ++i) {
            if (filter.mDiplayNameKeys[i] != null) {
                keyMaps.put(filter.mDiplayNames[i], filter.mDiplayNameKeys[i]);
            }
        }

        for (int i = 0; i < mDiplayNames.length; ++i) {
            if (!TextUtils.isEmpty(mDiplayNames[i])) {
                mDiplayNameKeys[i] = keyMaps.get(mDiplayNames[i]);
            }
        }

        // Check condition of copy
        if (mPhoneticNames == null || filter.mPhoneticNameKeys == null) {
            SpbLog.v(TAG, "mPhoneticNames == null");
            SpbLog.end(TAG);
            return;
        }

        keyMaps.clear();

        // Copy for phonetic names to key
        for (int i = 0; i < filter.mDiplayNames.length; ++i) {
            if (filter.mPhoneticNameKeys[i] != null) {
                keyMaps.put(filter.mPhoneticNames[i], filter.mPhoneticNameKeys[i]);
            }
        }

        for (int i = 0; i < mPhoneticNames.length; ++i) {
            if (!TextUtils.isEmpty(mPhoneticNames[i])) {
                mPhoneticNameKeys[i] = keyMaps.get(mPhoneticNames[i]);
            }
        }

        SpbLog.end(TAG);
    }

    private static class IndexedCursorWrapper extends CursorWrapper implements IndexedCursor {

        public IndexedCursorWrapper(IndexedCursor aCursor) {
            super(aCursor);
        }

        @Override
        public Indexer getIndexer() {
            return ((IndexedCursor)mCursor).getIndexer();
        }
    }

    @Override
    public synchronized CursorWrapper filter(CharSequence aConstraint) {
        SpbLog.begin(TAG);

        // Check search key is null or empty
        if (!TextUtils.isEmpty(aConstraint)) {

            CharSequence filterString;

            filterString = aConstraint.toString().trim();
            int resultCount = 0;
            // Only an exact ko_KR default takes this path. It matches display names by text with
            // initial-sound wildcards and uses no phonetic names, collation keys or subclass keys.
            if (Locale.getDefault().equals(Locale.KOREA)) {
                filterString = updateFilterString(filterString.toString());

                int nameCountKr = mDiplayNames.length;
                for (int i = 0; i < nameCountKr; ++i) {
                    if (getMatchedState(mDiplayNames[i], filterString.toString())) {
                        mPositions[resultCount++] = i;
                    }
                }
            } else {
                // If display name key is not yet computed keys of display name
                // and phonetic name
                if (!mKeysComputed) {
                    computeKey();
                }

                byte[] keyArray = mCollator.getCollationKey(filterString.toString())
                        .toByteArray();

                int bufferSize = keyArray.length;

                // Dropping a trailing zero byte lets the search key match as a prefix of a longer
                // name key. Without this, that final zero would also have to match.
                if (bufferSize > 0 && keyArray[bufferSize - 1] == 0x00) {
                    --bufferSize;
                }

                // Subclasses turn the text into their own key. Null means only names are checked.
                String stringKey = getStringKey(filterString.toString());
                for (int i = 0; i < mDiplayNames.length; ++i) {
                    if (accept(i, keyArray, bufferSize, stringKey)) {
                        mPositions[resultCount++] = i;
                    }
                }
            }
            int[] positions = new int[resultCount];
            System.arraycopy(mPositions, 0, positions, 0, resultCount);
            SpbLog.end(TAG);

            return new SortedCursor(mCursor, positions, false);
        } else {
            SpbLog.v(TAG, "aConstraint == null");
            // Check all keys loaded on memory yet.
            if (aConstraint == null && !mKeysComputed) {
                computeKey();
            }
            SpbLog.end(TAG);

            return mWrapper;
        }
    }

    /**
     * Get String of filter key
     * 
     * @param aFilterText Text of filter
     * @return Converted String
     */
    protected String getStringKey(String aFilterText) {
        return null;
    }

    /**
     * Check name key and search key are matching
     * 
     * @param aPos position of list
     * @param aKeyArray array of key
     * @param aBufferSize size of buffer
     * @param aStringKey String of key
     * @return true an key is matching
     */
    protected boolean accept(int aPos, byte[] aKeyArray, int aBufferSize, String aStringKey) {
        // With no search key bytes nothing matches by name. Subclasses still check their own keys
        // after this returns false.
        if (aBufferSize <= 0) {
            return false;
        } else {
            // && binds tighter than ||: the row matches if the display name key or, when present,
            // the phonetic key starts with the search key.
            return mDiplayNameKeys[aPos] != null
                    && matches(mDiplayNameKeys[aPos], aKeyArray, aBufferSize)
                    || mPhoneticNameKeys != null
                    && mPhoneticNameKeys[aPos] != null
                    && matches(mPhoneticNameKeys[aPos], aKeyArray, aBufferSize);
        }
    }

    /**
     * compute display name and phonetic name key, occurs when you use type to
     * filter or You use on-the-fly sorting.
     * <p>
     * This function loads all display name and phonetic name keys and take
     * huge amount of CPU power and memory.
     */
    protected final synchronized void computeKey() {
        SpbLog.begin(TAG);

        for (int i = 0; i < mDiplayNames.length; ++i) {
            if (!TextUtils.isEmpty(mDiplayNames[i]) && mDiplayNameKeys[i] == null) {
                mDiplayNameKeys[i] = getCollationKey(mDiplayNames[i]);
            }
        }

        if (mPhoneticNames != null) {
            for (int i = 0; i < mPhoneticNames.length; ++i) {
                if (!TextUtils.isEmpty(mPhoneticNames[i]) && mPhoneticNameKeys[i] == null) {
                    mPhoneticNameKeys[i] = getCollationKey(mPhoneticNames[i]);
                }
            }
        }

        mKeysComputed = true;

        SpbLog.end(TAG);
    }

    /**
     * Trims a string and converts to null when it is empty
     * 
     * @param aSource A string
     * @return Converted string
     */
    protected final String trim(String aSource) {
        // Blank input becomes null, so callers can treat null as nothing to match.
        return aSource == null ? null : (aSource.trim()).length() == 0 ? null : aSource.trim();
    }

    /**
     * Create collation keys for the whole name and each of its later words
     * 
     * @param aName A string to make keys
     * @return Array of keys
     */
    private byte[][] getCollationKey(String aName) {

        if (TextUtils.isEmpty(aName)) {
            return null;
        }

        // Example: "Anna Maria Berg" gives keys for "Anna Maria Berg", "Maria" and "Berg". The
        // full-name key covers the first word, so a search can start at any word. Consecutive
        // spaces give empty parts, and these also get keys.
        String[] parts = mPattern.split(aName);
        parts[0] = aName;

        byte[][] keys = new byte[parts.length][];

        for (int i = 0; i < parts.length; ++i) {
            keys[i] = mCollator.getCollationKey(parts[i]).toByteArray();
        }

        return keys;
    }

    /**
     * Check matching of search key from all keys
     * 
     * @param aKeys Array of name keys
     * @param aDest byte array of search key
     * @param aSize length of search key
     */
    private boolean matches(byte[][] aKeys, byte[] aDest, int aSize) {

        for (int j = 0; j < aKeys.length; ++j) {
            // The length check keeps equals inside both arrays. aSize never exceeds aDest's length
            // because it is derived from it.
            if (aKeys[j] != null && aSize <= aKeys[j].length && equals(aKeys[j], aDest, 0, aSize)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compare of arrays and write the result as a boolean.
     * 
     * @param aArray1 Byte array 1
     * @param aArray2 Byte array 2
     * @param aStartIndex Start index of loop for compare
     * @param aEndIndex Size of loop for compare
     * @return matching result when it is true, arrays are identical each
     *         other.
     */
    private boolean equals(final byte[] aArray1, final byte[] aArray2, final int aStartIndex,
            final int aEndIndex) {
        for (int i = aStartIndex; i < aEndIndex; ++i) {
            if (aArray1[i] != aArray2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get initial word
     * 
     * @param aChar search char
     * @return initial word of hangul
     */
    private char getInitialSound(char aChar) {
        // The caller must have checked isHangul, or the index falls outside the table. Example:
        // 0xAC00 + 588 gives index 1.
        int hanBase = aChar - HANGUL_FIRST_UNICODE;
        int idx = hanBase / HANGUL_BASE_UNIT;
        return mInitialSound[idx];
    }

    /**
     * Check Hangul syllable
     * 
     * @param aChar search char
     * @return true when an char is hangul, other vise return false
     */
    private boolean isHangul(char aChar) {
        return (HANGUL_FIRST_UNICODE <= aChar && aChar <= HANGUL_LAST_UNICODE);
    }

    /**
     * Check Hangul Initial sound character
     * 
     * @param aChar search char
     * @return true when an char is hangul initial sound, other vise return
     *         false
     */
    private boolean isInitialSound(char aChar) {
        // Accepts both forms, although filters from updateFilterString already hold only the
        // conjoining form.
        for (char c : mInitialSound) {
            if (c == aChar) {
                return true;
            }
        }
        for (char c : mInitialSoundComp) {
            if (c == aChar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace compatibility initial sounds with the conjoining ones
     * 
     * @hide
     * @param aString search string
     * @return Update sound string
     */
    private String updateCompatableSound(String aString) {
        // Each compatibility initial is replaced by the conjoining one at the same index, so
        // filter and value compare char by char.
        String updatedString = aString;
        for (int i = 0; i < mInitialSoundComp.length; ++i) {
            updatedString = updatedString
                    .replace(String.valueOf(mInitialSoundComp[i]),
                            String.valueOf(mInitialSound[i]));
        }

        return updatedString;
    }

    /**
     * Check whether the value contains the filter, where an initial sound in
     * the filter matches any Hangul syllable starting with it
     * 
     * @hide
     * @return true when the value matches the filter
     */
    public boolean getMatchedState(String value, String update_filter) {
        // Looks for the filter as a contiguous run in the value, with spaces removed and letters
        // lower-cased. A filter char that is an initial sound matches any syllable starting with
        // that sound; every other char must be equal. The filter is expected to come from
        // updateFilterString. An empty filter matches any non-null value.
        if (value == null || update_filter == null) {
            return false;
        }

        // Normalize the value the same way as the filter
        String updateValue = updateCompatableSound(value.replace(" ", "").toLowerCase());
        int size = updateValue.length() - update_filter.length();
        int filterLen = update_filter.length();
        int index, filter_index;

        // return false if the value is shorter than the filter
        if (size < 0) {
            return false;
        }

        for (index = 0; index <= size; ++index) {
            for (filter_index = 0; filter_index < filterLen; ++filter_index) {
                // Example: mInitialSound[0] in the filter matches any syllable from 0xAC00 to
                // 0xAC00 + 587.
                if (isInitialSound(update_filter.charAt(filter_index))
                        && isHangul(updateValue.charAt(index + filter_index))) {
                    if (getInitialSound(updateValue.charAt(index + filter_index)) != update_filter
                            .charAt(filter_index)) {
                        break;
                    }
                } else {
                    if (updateValue.charAt(index + filter_index) != update_filter
                            .charAt(filter_index)) {
                        break;
                    }
                }
            }
            if (filter_index == filterLen) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check Filter string for HAN
     * 
     * @hide
     * @param filter A string of filter
     * @return set contain han in filter is true
     */
    public boolean hasHangulInFilterString(String filter) {
        // filter must not be null.
        int length = filter.length();
        char var;
        for (int index = 0; index < length; index++) {
            var = filter.charAt(index);
            if (isInitialSound(var) || isHangul(var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * make filter for Korean
     * 
     * @hide
     * @param filter A string of filter
     * @return update sound string
     */
    public String updateFilterString(String filter) {
        // Remove spaces, lower the case and normalize initial sounds
        return updateCompatableSound(filter.replace(" ", "").toLowerCase());
    }
}
