/*
 * Writes an error-level line to the Android log under the given tag.
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {
    public static void error(String tag, String message) {
        // Log refuses a null message, and an exception's message can be null.
        Log.e(tag, String.valueOf(message));
    }
}
