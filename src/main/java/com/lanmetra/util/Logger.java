/*
 * Writes each app log message to the Android log at debug priority, under the caller's tag.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * App log output.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
