package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.sonyericsson.android.socialphonebook.Configuration;

/**
 * Contacts save utils for common use.
 */
public final class ContactSaveUtil {

    /**
     * Log tag used for begin and end tracing in this class.
     */
    public static final String TAG = "PhotoUtil";

    /**
     * Private constructor to disable instantiation of this class.
     */
    private ContactSaveUtil() {
    }

    /**
     * This function is used to create a thumb photo of a photo bitmap.
     *
     * @param aBitmap
     *            The origin bitmap of a photo.
     * @param aContext
     *            The context of the calling activity.
     * @return aBitmap The thumb bitmap of the photo.
     */
    public static Bitmap createThumbPhoto(Bitmap aBitmap,
            Context aContext) {
        SpbLog.begin(TAG);
        // Get the configuration and get the height and width of the thumb
        // photo.
        Configuration configuration = Configuration.getInstance(aContext);
        // The thumbnail size always comes from Configuration, never from the source bitmap.
        Bitmap thumbPhotoBitmap = createClipAndScaledBitmap(aBitmap,
                configuration.getSmallPhotoWidth(),
                configuration.getSmallPhotoHeight());
        SpbLog.end(TAG);
        return thumbPhotoBitmap;
    }

    /**
     * Makes a bitmap that is sized as given arguments from given original
     * bitmap. The resulting bitmap will be clipped so that it keeps it aspect
     * ratio but still fills entire area specified with given with and height
     * parameters.
     *
     * @param aBitmap
     *            original bitmap.
     * @param aWidth
     *            the width of result photo bitmap. after call.
     * @param aHeight
     *            the height of result photo bitmap. after call.
     * @return a clipped and scaled bitmap.
     */
    private static Bitmap createClipAndScaledBitmap(Bitmap aBitmap,
            int aWidth, int aHeight) {
        // Assertions are usually disabled at runtime; a null bitmap then fails with
        // NullPointerException at getWidth.
        assert aBitmap != null;
        Matrix m = new Matrix();
        int photoWidth = aBitmap.getWidth();
        int photoHeight = aBitmap.getHeight();
        // The source is cut to a centred square of the shorter side. For a 400x300 photo and a
        // 96x96 target, the crop starts at (50, 0), is 300x300, and is scaled by 0.32 on both
        // axes.
        int shortLength = Math.min(photoWidth, photoHeight);
        float sx = (float) aWidth / (float) shortLength;
        // A non-square target gives sx different from sy, so the square crop is scaled unevenly.
        float sy = (float) aHeight / (float) shortLength;
        // Set the matrix size with the short length.
        m.setScale(sx, sy);
        return Bitmap.createBitmap(aBitmap, (photoWidth - shortLength) / 2,
                (photoHeight - shortLength) / 2, shortLength, shortLength, m,
                true);
    }
}
