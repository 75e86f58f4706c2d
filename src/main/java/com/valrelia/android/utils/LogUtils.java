/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the fixed tag "ValreLia",
 * and the two-argument forms use the caller's tag.
 */
package com.valrelia.android.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "ValreLia";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printExceptionStackTrace(Exception e) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void printThrowableStackTrace(Throwable t) {
        printThrowableStackTrace(t, true);
    }

    /**
     * With withTrace false only the message is logged.
     */
    public static void printThrowableStackTrace(Throwable t, boolean withTrace) {
        if (withTrace) {
            Log.e(TAG, String.valueOf(t.getMessage()), t);
        } else {
            // String.valueOf(t) is the throwable's toString, its class name and message, with no
            // stack frames.
            Log.e(TAG, String.valueOf(t));
        }
    }
}
