/*
 * Thin wrappers over android.util.Log. Calls that take a tag use it, while the one-argument error,
 * warn and trace use the fixed tag "Sdk". trace logs at verbose level.
 */
package c5;

import android.util.Log;

/**
 * The library's log output, written through android.util.Log.
 */
public class Logger {

    private static final String TAG = "Sdk";

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }
}
