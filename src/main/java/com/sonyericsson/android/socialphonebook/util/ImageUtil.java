/*
 * Bitmap helpers for contact images. drawToBitmap renders any drawable at a given pixel size into
 * a new ARGB_8888 bitmap and backs both drawable scalers. createRoundBitmap masks a photo into a
 * rounded rectangle on a canvas and paint the caller owns. Sizes below 1 are raised to 1 when
 * bitmaps are created, since Bitmap.createBitmap rejects zero sizes.
 */
package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scales drawables to bitmaps of a given size and rounds the corners of bitmaps.
 */
public final class ImageUtil {

    private static final String TAG = "ImageUtil";

    private ImageUtil() {
    }

    /**
     * @param aContext a context
     * @return the logical density of the display (1.0 at 160 dpi)
     */
    public static float getDensity(Context aContext) {
        // Multiply dp values by this to get pixels. Example: 48 dp at density 1.5 is 72 px.
        return aContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws a drawable resource into a new bitmap of the given size in pixels.
     * @param aContext a context
     * @param aResId the drawable resource
     * @param aWidth width in pixels
     * @param aHeight height in pixels
     * @return the bitmap, or null if the resource can not be loaded
     */
    public static Bitmap getScaledBitmapDrwable(Context aContext, int aResId, int aWidth,
            int aHeight) {
        Drawable drawable = null;
        // A missing resource makes getDrawable throw Resources.NotFoundException, a
        // RuntimeException. It is logged and the method returns null instead of failing.
        try {
            drawable = aContext.getResources().getDrawable(aResId);
        } catch (RuntimeException e) {
            SpbLog.e(TAG, "No drawable " + aResId, e);
        }
        return drawable == null ? null : drawToBitmap(drawable, aWidth, aHeight);
    }

    /**
     * Makes a copy of a drawable scaled to the given size in pixels. The given drawable is not
     * changed.
     * @param aContext a context
     * @param aDrawable the drawable
     * @param aWidth width in pixels
     * @param aHeight height in pixels
     * @return the scaled copy, or null for a null drawable
     */
    public static Drawable getScaledDrwable(Context aContext, Drawable aDrawable, int aWidth,
            int aHeight) {
        if (aDrawable == null) {
            return null;
        }
        // The copy wraps a new bitmap, so later changes to aDrawable's bounds do not reach it.
        BitmapDrawable scaled = new BitmapDrawable(aContext.getResources(),
                drawToBitmap(aDrawable, aWidth, aHeight));
        // Bounds are set here so the copy draws at the scaled size without the caller setting
        // them.
        scaled.setBounds(0, 0, aWidth, aHeight);
        return scaled;
    }

    /**
     * Draws a bitmap scaled into a new ARGB_8888 bitmap of the size of aRect, with its corners
     * rounded.
     * @see #createRoundBitmap(Bitmap, Canvas, Paint, RectF, float, Bitmap.Config)
     */
    public static Bitmap createRoundBitmap(Bitmap aSource, Canvas aCanvas, Paint aPaint,
            RectF aRect, float aRound) {
        return createRoundBitmap(aSource, aCanvas, aPaint, aRect, aRound,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws a bitmap scaled into a new bitmap of the size of aRect, with its corners rounded.
     * The canvas and paint are the caller's, reused between calls; both are left as found.
     * @param aSource the bitmap to draw, not changed
     * @param aCanvas the canvas to draw with
     * @param aPaint the paint to draw with
     * @param aRect the size of the new bitmap, from (0, 0)
     * @param aRound the radius of the corners in pixels
     * @param aConfig the format of the new bitmap
     * @return the rounded bitmap
     */
    public static Bitmap createRoundBitmap(Bitmap aSource, Canvas aCanvas, Paint aPaint,
            RectF aRect, float aRound, Bitmap.Config aConfig) {
        // Fractional sizes are truncated. Example: a rect 40.7 wide gives a 40 pixel bitmap, and
        // an empty rect still gives 1 by 1.
        Bitmap output = Bitmap.createBitmap(Math.max(1, (int) aRect.width()),
                Math.max(1, (int) aRect.height()), aConfig);
        // The canvas draws into output until it is detached below, so the caller's canvas keeps no
        // reference to the result.
        aCanvas.setBitmap(output);
        // The rounded shape is drawn first; SRC_IN then keeps the photo only inside it.
        aCanvas.drawRoundRect(aRect, aRound, aRound, aPaint);
        // Under SRC_IN the result's alpha is the shape's alpha times the photo's, so pixels
        // outside the rounded corners stay transparent.
        aPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect scales the whole photo into aRect, without keeping its aspect ratio.
        aCanvas.drawBitmap(aSource, null, aRect, aPaint);
        // The xfermode is reset so the next drawRoundRect with this paint draws normally.
        aPaint.setXfermode(null);
        aCanvas.setBitmap(null);
        return output;
    }

    /**
     * Draws a drawable into a new bitmap of the given size, restoring its bounds afterwards.
     */
    private static Bitmap drawToBitmap(Drawable aDrawable, int aWidth, int aHeight) {
        // Only the bitmap size is clamped; the bounds use the raw sizes, so a size of 0 leaves a
        // blank 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, aWidth), Math.max(1, aHeight),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are copied first, since getBounds hands back the drawable's own rect, which
        // setBounds overwrites.
        Rect oldBounds = new Rect(aDrawable.getBounds());
        aDrawable.setBounds(0, 0, aWidth, aHeight);
        aDrawable.draw(canvas);
        aDrawable.setBounds(oldBounds);
        return bitmap;
    }
}
