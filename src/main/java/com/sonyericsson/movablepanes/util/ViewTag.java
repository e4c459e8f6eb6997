package com.sonyericsson.movablepanes.util;

/**
 * The Tag system to use when setting tags on Android View instances. This is used
 * to set tags that for instance can be used in the TransferView when hinting targets.
 */
public class ViewTag {

    /**
     * Each call returns the next consecutive value. TRANSFER_TARGET_TAG takes one when
     * TransferView is loaded.
     */
    private static int TAG_COUNTER = 0xFFAEAA00;

    /**
     * Creates a new, unique tag using a counter, any of the counters can only
     * be used once, and only hereby.
     *
     * @return The next available tag
     */
    public static int createNextTag() {
        // Post-increment: the current value is returned, then the counter advances.
        return TAG_COUNTER++;
    }
}
