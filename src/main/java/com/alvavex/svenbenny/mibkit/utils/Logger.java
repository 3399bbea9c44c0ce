package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class Logger {
    public static void a(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
