package com.sonyericsson.movablepanes.util;

/**
 * Recyclable interface for easily handling pools.
 */
public interface Recyclable {

    /**
     * Recycle the object.
     */
    void recycle();

}
