package com.sonyericsson.android.socialphonebook.util;

/**
 * Indicates that implementing class is able to destroy itself.
 *
 */
public interface Destroyable {

    /**
     * Destroys object.
     */
    public void destroy();

}
