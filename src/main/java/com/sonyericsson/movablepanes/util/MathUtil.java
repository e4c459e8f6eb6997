/*
 * Clamps ints and floats into a range with nested Math.min and Math.max.
 */
package com.sonyericsson.movablepanes.util;

/**
 * Small math helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Keeps a value within a range.
     *
     * @param value The value.
     * @param min The smallest value returned.
     * @param max The largest value returned.
     * @return min when value is below it, max when value is above it, else value.
     */
    public static int clamp(int value, int min, int max) {
        // Math.min caps the value at max before Math.max lifts it to min, so clamp(5, 0, 3) gives
        // 3; when min exceeds max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps a value within a range.
     *
     * @param value The value.
     * @param min The smallest value returned.
     * @param max The largest value returned.
     * @return min when value is below it, max when value is above it, else value.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
