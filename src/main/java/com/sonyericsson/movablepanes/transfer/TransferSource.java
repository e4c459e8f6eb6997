package com.sonyericsson.movablepanes.transfer;

import android.view.View;

import com.sonyericsson.movablepanes.animation.Renderer;

/**
 * An interface to hold callbacks to the source when it comes to transfers.
 */
public interface TransferSource {

    /**
     * Called when a transfer has been completed.
     */
    void onTransferCompleted();

    /**
     * Called when the transfer has been canceled.
     *
     * @param data     The transfer data
     * @param view     The view to animate
     * @param renderer The renderer to use for the canceled transfer
     *
     * @return The renderer to use for the animation, or <code>null</code> for no animation.
     */
    Renderer onTransferCanceled(Object data, View view, Renderer renderer);
}
