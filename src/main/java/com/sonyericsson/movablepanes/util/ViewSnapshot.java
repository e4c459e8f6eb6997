package com.sonyericsson.movablepanes.util;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;

/**
 * A class that handles all view snapshots. This will either grab the views drawingCache, or if
 * there is a ViewRenderer registered for this view, it will use that renderer.
 */
public class ViewSnapshot {

    /**
     * Static, so registrations apply to every view in the process.
     */
    private static HashMap<Class<?>, ViewRenderer> mSpecialRenderers =
            new HashMap<Class<?>, ViewRenderer>();

    /**
     * Gets the snapshot for a certain view.
     *
     * @param view The view to grab
     *
     * @return The Bitmap
     */
    public static Bitmap getSnapshot(View view) {
        // Matched by exact class, so subclasses of a registered class use the drawing cache.
        ViewRenderer viewRenderer = mSpecialRenderers.get(view.getClass());

        Bitmap result;
        if (viewRenderer != null) {
            // May be null if the custom renderer fails.
            result = viewRenderer.getSnapshot(view);
        } else {
            // The drawing cache is left enabled afterwards.
            if (!view.isDrawingCacheEnabled()) {
                view.setDrawingCacheEnabled(true);
            }
            result = view.getDrawingCache();
        }

        return result;
    }

    /**
     * Adds a custom rendered for a certain view, overriding the default view rendering.
     *
     * @param klass        The class of the view to render using the renderer
     * @param viewRenderer The renderer to use
     */
    public static void registerRenderer(Class<?> klass, ViewRenderer viewRenderer) {
        // Replaces any renderer already registered for the class.
        mSpecialRenderers.put(klass, viewRenderer);
    }

    /**
     * Clears the registered custom renderer for a certain class.
     *
     * @param klass The class to unregister the renderer for
     */
    public static void unregisterRenderer(Class<?> klass) {
        mSpecialRenderers.remove(klass);
    }

    /**
     * This is an interface to hold a renderer for custom rendering (for example widgets in the
     * home screen;
     */
    public interface ViewRenderer {

        /**
         * Grabs a snapshot for a certain View, using a custom renderer.
         *
         * @param view The view to render
         *
         * @return The rendered view, or <code>null</code> on failure
         */
        Bitmap getSnapshot(View view);
    }
}
