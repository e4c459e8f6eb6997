package com.sonyericsson.android.socialphonebook.util;

/**
 * LongArrayMap maps long keys to Objects, kept in sorted key order.
 * Unlike a normal array of Objects, there can be gaps in the indices.
 * @param <E> Generic parameter.
 */
public class LongArrayMap<E> {

    /**
     * Create a new LongArrayMap with a given initial capacity.
     *
     * @param initialCapacity The initial capacity of the map.
     */
    public LongArrayMap(int initialCapacity) {
        // A capacity of 0 is allowed; the first put then grows the arrays to MIN_INCREMENT_SIZE.
        mKeys = new long[initialCapacity];
        mValues = new Object[initialCapacity];
    }

    private static final int MIN_INCREMENT_SIZE = 12;

    private long[] mKeys;
    private Object[] mValues;
    private int mSize = 0;

    /**
     * Gets the Object mapped from the specified key, or null if no such mapping has been made.
     * @param key The key of the mapping.
     * @return The mapped value.
     */
    @SuppressWarnings("unchecked")
    public final E get(long key) {
        // Only the first mSize slots are searched; the slots beyond them hold no live entries.
        int i = binarySearch(mKeys, 0, mSize, key);
        return i >= 0 ? (E) mValues[i] : null;
    }

    /**
     * Gets the key from the index specified.
     * @param index The index to get the key from.
     * @return The key at specified index.
     */
    public final long getKey(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return mKeys[index];
    }

    /**
     * Gets the object value at the given index.
     * @param index Index of the object.
     * @return The object.
     */
    @SuppressWarnings("unchecked")
    public final E getValue(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return (E) mValues[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing the previous
     * mapping from the specified key if there was one.
     * @param key The key of the mapping.
     * @param value The value of the mapping.
     */
    public final void put(long key, E value) {
        int index;

        // Keys greater than the current last key are appended without a search, which keeps the
        // keys sorted.
        if (mSize > 0 && key <= mKeys[mSize - 1]) {
            index = binarySearch(mKeys, 0, mSize, key);

            if (index < 0) {
                // The arrays are grown before the shift so there is room for the element moved
                // past the end.
                if (mSize == mKeys.length) {
                    expandArray();
                }

                // This decodes the insertion point, e.g. a result of -3 means insert at index 2.
                index = -index - 1;

                System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
                System.arraycopy(mValues, index, mValues, index + 1, mSize - index);

                mSize++;
            }
        } else {
            index = mSize;
            if (index >= mKeys.length) {
                expandArray();
            }

            mSize++;
        }

        // An existing key is overwritten in place and mSize stays the same.
        mKeys[index] = key;
        mValues[index] = value;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     * @param key The key of the mapping to remove.
     */
    public final void remove(long key) {
        int i = binarySearch(mKeys, 0, mSize, key);

        if (i >= 0) {
            // The tail is shifted left over the removed entry, which keeps the keys contiguous and
            // sorted.
            System.arraycopy(mKeys, i + 1, mKeys, i, mSize - (i + 1));
            System.arraycopy(mValues, i + 1, mValues, i, mSize - (i + 1));

            mSize--;
        }
    }

    /**
     * Returns the number of key-value mappings that this map currently stores.
     * @return The number of key-value mappings.
     */
    public final int size() {
        return mSize;
    }

    /**
     * Binary search to find the given key.
     * @param keys Array to search in.
     * @param start Starting index.
     * @param len Nr of indices to search.
     * @param key The key to find.
     * @return Index of the found object, or a negative value encoding the
     *         insertion point if no such object found.
     */
    private static int binarySearch(long[] keys, int start, int len, long key) {
        int high = start + len - 1, low = start;
        int guess = -1;

        while (low <= high) {
            guess = low + ((high - low) / 2);
            if (key > keys[guess]) {
                low = guess + 1;
            } else if (key == keys[guess]) {
                return guess;
            } else {
                high = guess - 1;
            }
        }

        if (guess >= 0) {
            // If the loop ends without a match, the last probe gives the insertion point: guess
            // when the key is smaller, guess + 1 otherwise, encoded as -(point) - 1. For keys {10,
            // 20, 30} and key 25 the result is -3. An empty range returns -1, meaning insert at 0.
            guess = (key < keys[guess]) ? -guess - 1 : -guess - 2;
        }

        return guess;
    }

    /**
     * Call this method when internal array runs out of...well..space.
     */
    private void expandArray() {
        // The arrays grow by half the current size, but at least by 12; a size of 40 grows to 60,
        // a size of 4 grows to 16.
        int n = mSize / 2;

        if (n < MIN_INCREMENT_SIZE) {
            n = MIN_INCREMENT_SIZE;
        }

        long[] newKeys = new long[mSize + n];
        Object[] newValues = new Object[mSize + n];

        System.arraycopy(mKeys, 0, newKeys, 0, mSize);
        System.arraycopy(mValues, 0, newValues, 0, mSize);

        mKeys = newKeys;
        mValues = newValues;
    }
}
