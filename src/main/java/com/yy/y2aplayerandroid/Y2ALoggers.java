package com.yy.y2aplayerandroid;

import android.util.Log;

/**
 * Writes the player's log lines to Android's log, one method a level.
 */
public class Y2ALoggers {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
