/*
 * Each level checks the flag on every call, so a change takes effect at once; the one-argument
 * forms pass the shared tag on.
 */
package com.wellatix.recordcall.pro.util;

import android.util.Log;

import com.wellatix.recordcall.pro.MyApplication;

/**
 * Writes to android.util.Log only while MyApplication.ENABLE_LOGGING is on.
 */
public class Logger {

    private static final String TAG = "RecordCall";

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null", which Log would otherwise
        // refuse.
        if (MyApplication.ENABLE_LOGGING) Log.d(tag, String.valueOf(message));
    }

    public static void info(String message) {
        if (MyApplication.ENABLE_LOGGING) Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        if (MyApplication.ENABLE_LOGGING) Log.e(tag, String.valueOf(message));
    }
}
