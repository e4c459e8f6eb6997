package com.sonyericsson.android.socialphonebook.model;

import java.util.Collection;

/**
 * A special list that cannot be modified. Just implements size() and get() on a {@link Collection}.
 * Can be used in the model instead of a regular List that can be modified outside of the model
 * accidentally or not.
 *
 * @param <E> The type of element in the list.
 */
public final class UnmodifiableList<E> {
    private E[] mList;

    /**
     * Creates an UnmodifiableList from a Collection. A reference to the collection is not kept,
     * its members are copied to an ordinary array.
     * @param aCollection The collection to create the list from. Must not be null.
     */
    @SuppressWarnings("unchecked")
    public UnmodifiableList(final Collection<E> aCollection) {
        if (aCollection == null) {
            throw new NullPointerException();
        }
        // The array is really an Object[], so the unchecked cast holds only while mList is never
        // returned as E[]. Elements are read one at a time through get(). Because the members are
        // copied, later changes to the collection are not seen.
        mList = (E[])aCollection.toArray(new Object[aCollection.size()]);
    }

    /**
     * Returns the number of elements in the list.
     * @return The size of the list.
     */
    public int size() {
        return mList.length;
    }

    /**
     * Returns the element at a specific index in the list.
     * @param aLocation The index of the element to return.
     * @return The element at index {@code aLocation}.
     * @throws IndexOutOfBoundsException if location < 0 or location >= size().
     */
    public E get(final int aLocation) {
        // Valid indexes are 0 to size() - 1; an empty list rejects every index.
        if (aLocation < 0 || aLocation >= mList.length) {
            throw new IndexOutOfBoundsException();
        }
        return mList[aLocation];
    }
}
