/*
 * Writes errors to the Android error log and prints a stack trace, while event reporting does
 * nothing.
 */
package com.sonyericsson.movablepanes.util;

import android.util.Log;

import java.util.Map;

public class LogUtil {

    public static final boolean LOG_EVENTS = false;

    public static void reportEvent(String event, Map<String, String> parameters) {
    }

    public static void reportError(String tag, String msg) {
        // A new exception supplies the caller's stack trace when none is given.
        reportError(tag, msg, (new Exception()).fillInStackTrace());
    }

    public static void reportError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg);
        tr.printStackTrace();
    }
}
