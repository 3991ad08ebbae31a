/*
 * Writes SDK messages to the Android log under the fixed tag ACM, at debug or error level;
 * exceptions are logged with their stack trace.
 */
package acm.welvolia.vn.sdk.utils;

import android.util.Log;

public class LogMe {
    private static final String TAG = "ACM";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void ex(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
