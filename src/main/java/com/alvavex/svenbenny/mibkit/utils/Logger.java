/*
 * Static wrappers that pass the tag, the message and, for errors, the throwable straight to
 * android.util.Log at error, debug and info level.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
