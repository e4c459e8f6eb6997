package com.sonyericsson.movablepanes.transfer;

import android.view.View;

import com.sonyericsson.movablepanes.animation.Renderer;

/**
 * An interface used by TransferView to track transfers.
 */
public interface TransferHandler {

    /**
     * Transfers a view from the source to around.
     *
     * @param source     The source
     * @param data       The item in the view to transfer
     * @param view       The view to transfer
     * @param pickedFrom The view that <code>view</code> was picked from
     *
     * @return The Renderer to use for this animation
     */
    Renderer transferView(TransferSource source, Object data, View view, View pickedFrom);

    /**
     * Cancels the current transfer. Does nothing if there is no ongoing transfer.
     */
    void cancelTransfer();
}
