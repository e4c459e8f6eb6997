package com.sonyericsson.android.socialphonebook.cursor;

import android.text.TextUtils;

/**
 * A single row in the cursor for {@link ContactsCursorSorter}.
 * 
 */
public class ContactEntry extends CursorRow {

    private long mId;

    private String mDisplayName;

    private String mPhoneticName;

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getId() {
        return mId;
    }

    /**
     * Gets display name.
     * 
     * @return Display name
     */
    public final String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Gets phonetic name.
     * 
     * @return Phonetic name
     */
    public final String getPhoneticName() {
        return mPhoneticName;
    }

    /**
     * Returns phonetic name if exists, otherwise returns display name.
     * 
     * @return sort string
     */
    @Override
    public final String getSortString() {
        // The setters store empty names as null, so an empty phonetic name never hides the display
        // name; with both unset this returns null.
        return mPhoneticName == null ? mDisplayName : mPhoneticName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setId(long aId) {
        mId = aId;
    }

    /**
     * Always sets given {@code aSortString} as {@link #getDisplayName()} and {@code null} as phonetic name. It is not
     * recommended to use this method in {@link ContactEntry}.
     * 
     * @param aSortString The sort string. This is always used as display name.
     */
    @Override
    public final void setSortString(String aSortString) {
        // Unlike setDisplayName, an empty string is kept as is here, and clearing the phonetic
        // name makes getSortString return exactly this value.
        mDisplayName = aSortString;
        mPhoneticName = null;
    }

    /**
     * Sets given {@code aDisplayName} as display name. If {@code aDisplayName} is empty, {@code null} will be set.
     * 
     * @param aDisplayName The name
     */
    public final void setDisplayName(String aDisplayName) {
        // Normalising empty to null keeps getSortString's null check the only fallback rule.
        if (TextUtils.isEmpty(aDisplayName)) {
            mDisplayName = null;
        } else {
            mDisplayName = aDisplayName;
        }
    }

    /**
     * Sets given {@code aPhoneticName} as phonetic name. If {@code aPhoneticName} is empty, {@code null} will be set.
     * 
     * @param aPhoneticName the name
     */
    public final void setPhoneticName(String aPhoneticName) {
        if (TextUtils.isEmpty(aPhoneticName)) {
            mPhoneticName = null;
        } else {
            mPhoneticName = aPhoneticName;
        }
    }
}
