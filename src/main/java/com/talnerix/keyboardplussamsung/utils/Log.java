package com.talnerix.keyboardplussamsung.utils;

import java.util.Locale;

/**
 * The app's logging calls, handed to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    // The message is built with String.format from the format and its arguments.
    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(Locale.US, format, args));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable e) {
        android.util.Log.w(tag, msg, e);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
