/*
 * Thin static pass-throughs to Log.d and Log.w, so each caller only picks a level and, when it
 * wants one, its own tag.
 */
package com.dorroren.waterplant;

import android.util.Log;

/**
 * Debug and warning logging for the whole game, on android.util.Log. Calls without a tag use
 * TAG.
 */
public class Logger {

    static final String TAG = "WaterPlant";

    public static void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logWarningWithTag(String tag, String msg) {
        Log.w(tag, msg);
    }
}
