/*
 * Static wrappers that pass the tag and message straight to android.util.Log at debug, info, warn
 * or error level and return its result.
 */
package com.obdarel.filemanager.app;

/**
 * The app's log wrapper: delegates to android.util.Log.
 */
public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
