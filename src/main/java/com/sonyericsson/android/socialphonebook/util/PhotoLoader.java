package com.sonyericsson.android.socialphonebook.util;

import android.widget.ImageView;

/**
 * Photo Loader interface. The PhotoLoader abstracts how we retrieve images from the contact
 * database. Using an interface helps making it possible to create different design implementations
 * depending on activity.
 */
public abstract interface PhotoLoader {

    /**
     * Gets a cached image and sets to target ImageView. If no image is cached it will register for
     * a fetch and use a default image.
     * @param aImageView the target image view.
     * @param aPhotoId the photo id of the image.
     * @return true if there was a cached photo.
     */
    boolean getCachedPhoto(ImageView aImageView, long aPhotoId);

    /**
     * Sends a message to fetch the target images from database.
     * @param aImageView the target image view.
     */
    void sendFetchImageMessage(ImageView aImageView);

    /**
     * Send fetch for all images that are missing in target image list.
     */
    void processMissingImageItems();

    /**
     * Clears cached images. Should be called when images might be updated in the contact database.
     */
    void clearImageCache();

    /**
     * Clear pending fetches.
     */
    void clearImageFetching();

    /**
     * Force refresh photos when Activity resume.
     */
    void setUpForceRefreshPhotos();
}
