/*
 * Hands out a Renderer per pane for the standard, move and add cases, one pane-less delete
 * Renderer, and takes renderers back.
 */
package com.sonyericsson.movablepanes.paneview;

import com.sonyericsson.movablepanes.animation.Renderer;

public interface RendererFactory {
    public Renderer getStandardRenderer(int pane);

    public Renderer getMoveRenderer(int pane);

    public Renderer getAddRenderer(int pane);

    public Renderer getDeleteRenderer();

    public void recycle(Renderer renderer);
}
