package com.sonyericsson.android.socialphonebook;

/**
 * Interface define listener on the long click.
 */
public interface OnLongPressListener {

    /**
     * Processes long click.
     */
    void onLongPressOne();
}
