/*
 * Keeps one static list of spare Rects shared by all threads. obtainRect takes the most recently
 * returned Rect or makes a new one, and recycleRect puts one back for later borrowers.
 */
package com.sonyericsson.movablepanes.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Pool of Rect objects, so that layout, drawing and touch code can borrow a Rect for a moment
 * without allocating one each frame.
 */
public final class RectPool {

    /** Rects handed back and free to be lent again. */
    private static final ArrayList<Rect> sPool = new ArrayList<Rect>();

    private RectPool() {
    }

    /**
     * Lends a Rect. It is empty, and goes back with {@link #recycleRect(Rect)}.
     *
     * @return A Rect from the pool, or a new one when the pool is empty.
     */
    public static Rect obtainRect() {
        synchronized (sPool) {
            final int size = sPool.size();
            if (size > 0) {
                // Taking from the end keeps the removal cheap, and setEmpty clears bounds left by
                // the previous borrower.
                final Rect rect = sPool.remove(size - 1);
                rect.setEmpty();
                return rect;
            }
        }
        return new Rect();
    }

    /**
     * Hands back a Rect lent by {@link #obtainRect()}. The caller must not use it afterwards.
     *
     * @param rect The Rect to give back.
     */
    public static void recycleRect(Rect rect) {
        // A null is ignored, and the list has no size limit, so every Rect handed back stays held.
        if (rect != null) {
            synchronized (sPool) {
                sPool.add(rect);
            }
        }
    }
}
