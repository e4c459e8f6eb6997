/*
 * Supplies renderers for pane operations: add renderers come only from one-shot overrides keyed by
 * position, every move gets a spring move renderer, and deletes get a scale and alpha fade unless
 * a skip counter is pending. Renderers that implement Recyclable are sent back through recycle().
 */
package com.sonyericsson.movablepanes.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.movablepanes.animation.Renderer;
import com.sonyericsson.movablepanes.animation.ScaleAlphaRenderer;
import com.sonyericsson.movablepanes.animation.SpringMoveRenderer;
import com.sonyericsson.movablepanes.paneview.RendererFactory;

import java.util.HashMap;

/**
 * Basic implementation of a renderer factory providing the most commonly used transitions.
 */
public class BasicRendererFactory implements RendererFactory {

    /**
     * A bunch of renderers that will be used instead of the standard ones.
     */
    private HashMap<Integer, Renderer> mOverrideAddRenderers = new HashMap<Integer, Renderer>();

    private final Interpolator mAddInterpolator = new AccelerateInterpolator(1.5f);

    private int mIgnoreNextDeleteRendererRequest;

    /**
     * Registering again for the same position replaces the earlier renderer; the override is used
     * once, by the next getAddRenderer call for that position.
     */
    public void setNextAddRenderer(Renderer renderer, int pos) {
        mOverrideAddRenderers.put(pos, renderer);
    }

    public void ignoreNextGetDeleteRenderer(int count) {
        // Sets the counter rather than adding to it, so with count 2 the next two
        // getDeleteRenderer calls return null and the third returns a fade.
        mIgnoreNextDeleteRendererRequest = count;
    }

    @Override
    public Renderer getAddRenderer(final int position) {
        if (mOverrideAddRenderers.containsKey(position)) {
            // Removing the entry makes the override one-shot; without an override for this
            // position, null is returned.
            return mOverrideAddRenderers.remove(position);
        }

        return null;
    }

    @Override
    public Renderer getMoveRenderer(final int position) {
        return SpringMoveRenderer.obtain();
    }

    @Override
    public Renderer getDeleteRenderer() {
        Renderer renderer = null;

        if (mIgnoreNextDeleteRendererRequest > 0) {
            mIgnoreNextDeleteRendererRequest -= 1;
        } else {
            ScaleAlphaRenderer scaleAlphaRenderer = ScaleAlphaRenderer.obtain();
            // Reuses the accelerating add interpolator for the delete animation.
            scaleAlphaRenderer.setProperties(400, mAddInterpolator,
                    255, 0, 1.0f, 0.25f);
            renderer = scaleAlphaRenderer;
        }

        return renderer;
    }

    @Override
    public void recycle(Renderer renderer) {
        // Renderers that do not implement Recyclable are left untouched.
        if (renderer instanceof Recyclable) {
            ((Recyclable) renderer).recycle();
        }
    }

    /**
     * Get the standard add renderer.
     *
     * @param position {@inheritDoc}
     *
     * @return the requested renderer
     */
    @Override
    public Renderer getStandardRenderer(int position) {
        return null;
    }
}
