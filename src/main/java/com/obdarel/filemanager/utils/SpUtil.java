/*
 * Typed get and put wrappers over the "private_zone" preferences file. Each call opens it through
 * the application context. Each put commits at once on the calling thread, so the write is on disk
 * before the call returns.
 */
package com.obdarel.filemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one key/value store of the private zone (password, flags, counters).
 */
public class SpUtil {
    public static final String NAME = "private_zone";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // A missing key returns defValue; a key saved with another type throws ClassCastException.
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // A null value removes the key, as SharedPreferences.Editor.putString does.
        sp(context).edit().putString(key, value).commit();
    }
}
