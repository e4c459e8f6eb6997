package com.sonyericsson.android.socialphonebook.util;

/**
 * Class to hold Contact details for use by the panes.
 */
public class PaneData {

    /**
     * A unique integer value that will be incremented every time a new PaneData object
     * is created.
     */
    private static int sUniqueIdCounter = 0;

    /** The object's Id. */
    private final long mUniqueId;

    /** The Id of the Contact. */
    private final Long mContactId;

    /** The name of the Contact. */
    private final String mContactName;

    /** The Id of the Contact's photo. */
    private final long mPhotoId;

    /** The lookup key of the contact. */
    private final String mLookupKey;

    /**
     * Initializes this PaneData object
     * @param contactId Id of the Contact.
     * @param contactName Name of the Contact.
     * @param photoId Id of the Contact's photo
     * @param lookupkey The lookup key of the contact.
     */
    public PaneData(Long contactId, String contactName, long photoId, String lookupkey) {
        // The contact id is a boxed Long and is stored without a null check, while the photo id is
        // primitive.
        mContactId = contactId;
        mContactName = contactName;
        mPhotoId = photoId;
        mLookupKey = lookupkey;
        // Ids are handed out in creation order from a shared static counter.
        mUniqueId = sUniqueIdCounter;
        sUniqueIdCounter++;
    }

    /**
     * Returns the Id of the Contact this PaneData represents.
     * @return The Contact's Id.
     */
    public Long getContactId() {
        return mContactId;
    }

    /**
     * Returns the name of the Contact this PaneData represents.
     * @return The Contact's name.
     */
    public String getContactName() {
        return mContactName;
    }

    /**
     * Returns the Id of the Contact's photo.
     * @return The Id of the Contact's photo.
     */
    public long getPhotoId() {
        return mPhotoId;
    }

    /**
     * Returns the lookup key of the Contact.
     * @return The lookup key of the Contact.
     */
    public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * Returns the the unique Id of this object.
     * @return The unique Id.
     */
    public long getId() {
        return mUniqueId;
    }

    /**
     * Resets the sUniqueIdCounter.
     */
    public static void recycleId() {
        // After a reset, new objects get ids starting at 0 again, so an id is unique only among
        // objects created since the last reset.
        sUniqueIdCounter = 0;
    }
}
