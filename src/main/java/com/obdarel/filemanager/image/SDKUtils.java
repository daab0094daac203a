/*
 * Static checks of whether the running platform's API level is at least Jelly Bean, M or N; the
 * private constructor keeps the class from being instantiated.
 */
package com.obdarel.filemanager.image;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class SDKUtils {
    private SDKUtils() {
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
