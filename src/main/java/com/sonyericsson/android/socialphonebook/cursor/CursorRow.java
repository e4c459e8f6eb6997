package com.sonyericsson.android.socialphonebook.cursor;

/**
 * Class for row in the cursor.
 * 
 * Element for cursor sorting. Used to build sorted cursor and create index.
 * 
 */
public abstract class CursorRow {

    /** Separator's row id */
    public static final long SEPARATOR_ID = -1;

    /**
     * Rows left at -1 are treated by the sorters as separator rows, so real rows must always get a
     * position set.
     */
    private int mPosition = -1;

    private long mId;

    /**
     * Returns position of this row.
     * 
     * @return position
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Sets position of this row.
     * 
     * @param aPosition position
     */
    public void setPosition(int aPosition) {
        // The sorters set this to the row's index in the source cursor, which becomes the sorted
        // cursor's position map entry.
        this.mPosition = aPosition;
    }

    /**
     * Sets row id.
     * 
     * @param id id
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * Returns row id.
     * 
     * @return id
     */
    public long getId() {
        return mId;
    }

    /**
     * Sets string to be used for sorting and indexing.
     * 
     * @param aSortString The string, which can be {@code null}.
     */
    public abstract void setSortString(String aSortString);

    /**
     * Returns sort string.
     * 
     * @return sort string, {@code null} if empty
     */
    public abstract String getSortString();
}
