/*
 * A thin wrapper over android.util.Log. The level methods pass the tag and message straight
 * through, while begin, end and method log at verbose level with the caller's method name, taken
 * from a stack trace.
 */
package com.sonyericsson.android.socialphonebook.util;

import android.util.Log;

/**
 * Logging for the phonebook: messages with a tag, and the start and end of methods.
 */
public class SpbLog {

    /**
     * Logs that the calling method begins.
     * @param tag The tag of the calling class.
     */
    public static void begin(String tag) {
        // A stack trace is built on every call, even when verbose output is filtered out.
        Log.v(tag, caller() + " begin");
    }

    /**
     * Logs that the calling method ends.
     * @param tag The tag of the calling class.
     */
    public static void end(String tag) {
        Log.v(tag, caller() + " end");
    }

    /**
     * Logs that the calling method runs.
     * @param tag The tag of the calling class.
     */
    public static void method(String tag) {
        Log.v(tag, caller());
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * @return The name of the method that called begin, end or method.
     */
    private static String caller() {
        // Index 0 is caller itself, 1 is begin, end or method, and 2 is their caller, so the name
        // is right only when caller is invoked directly from those three.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // A shorter stack yields an empty name instead of an index error.
        return stack.length > 2 ? stack[2].getMethodName() : "";
    }
}
