/*
 * Reads and writes the browser's settings in one private preferences file. Getters fall back to
 * defaults when a key is absent. Setters write through commit, which returns only once the file is
 * saved.
 */
package com.obdarel.filemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * File-browser preferences: status, view mode ("listMode"/"gridMode"), sort order (0 name, 1 time,
 * 2 size, 3 type), current tag and the "show hidden files" flag, in the file FilesReceiver resets.
 */
public class SharedPreferenceUtils {
    public static final String PREFS_NAME = "filemanager_sp";
    public static final String PREF_SORT_BY = "pref_sort_by";
    public static final String PREF_VIEW_BY = "pref_view_by";
    public static final String PREF_STATUS = "pref_status";
    public static final String PREF_CURR_TAG = "pref_curr_tag";
    public static final String PREF_SHOW_HIDDEN = "pref_show_hidden";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getPrefsStatus(Context context) {
        // Defaults to STATUS_NORMAL (1) before any status is saved.
        return prefs(context).getInt(PREF_STATUS, CommonUtils.STATUS_NORMAL);
    }

    public static void changePrefsStatus(Context context, int status) {
        prefs(context).edit().putInt(PREF_STATUS, status).commit();
    }

    public static String getPrefsViewBy(Context context) {
        // Defaults to "listMode" until a view mode is saved.
        return prefs(context).getString(PREF_VIEW_BY, "listMode");
    }

    public static String getCurrentViewMode(Context context) {
        // Returns the same value as getPrefsViewBy.
        return getPrefsViewBy(context);
    }

    public static void changePrefViewBy(Context context, String viewMode) {
        prefs(context).edit().putString(PREF_VIEW_BY, viewMode).commit();
    }

    public static int getPrefsSortBy(Context context) {
        // Defaults to 0, sort by name, until another order is saved.
        return prefs(context).getInt(PREF_SORT_BY, 0);
    }

    /**
     * Passing a null tag removes the key, as SharedPreferences.Editor.putString does.
     */
    public static void changePrefCurrTag(Context context, String tag) {
        prefs(context).edit().putString(PREF_CURR_TAG, tag).commit();
    }

    public static void removeShowHiddenPref(Context context) {
        // Removing the key makes later reads fall back to their own default again.
        prefs(context).edit().remove(PREF_SHOW_HIDDEN).commit();
    }
}
