package com.obdarel.filemanager.utils.gallery;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the product customisation flags, kept as bool resources named after their keys.
 */
public class PLFUtils {

    /**
     * The bool resource named key, or false when there is none.
     */
    public static boolean getBoolean(Context context, String key) {
        Resources res = context.getResources();
        int id = res.getIdentifier(key, "bool", context.getPackageName());
        return id != 0 && res.getBoolean(id);
    }
}
