package com.sonyericsson.movablepanes.transfer;

import android.view.View;

import com.sonyericsson.movablepanes.animation.Renderer;

/**
 * A TransferTarget is the target of a transfer, receiving dropped items
 * and hints.
 */
public interface TransferTarget {
    /**
     * Hints the target of a drop with a Renderer that holds the current position and animation
     * state.
     *
     * @param data     The item in the view being hinted for
     * @param view     The view being hinted for
     * @param x        The X position
     * @param y        The Y position
     * @param renderer The renderer
     *
     * @return If the event can be accepted by the target, at the position x,y.
     */
    boolean hint(Object data, View view, int x, int y, Renderer renderer);

    /**
     * Cancels a hint previously given through hint().
     *
     * @param renderer The renderer to use
     */
    void cancelHint(Renderer renderer);

    /**
     * Dropping is the end phase of a transfer operation.
     *
     * @param data     The data that is being dropped
     * @param view     The view that is being dropped onto this target
     * @param renderer The renderer to use
     * @param listener A call back listener to notify the caller that the view has been dropped
     */
    void drop(Object data, View view, Renderer renderer, DropListener listener);

    /**
     * An interface for callbacks from a drop.
     */
    interface DropListener {

        /**
         * The listener will be notified of the transfer status when the drop has been
         * completed. If this is called with "true", the drop has been completed. If this is
         * called with "false", the drop failed and the transfer source is told that the
         * transfer was canceled.
         *
         * @param success If the item was dropped on a view that should be able to hold the item
         */
        void dropFinished(boolean success);
    }

}
