package com.obdarel.filemanager.utils;

/**
 * Reads the device's build properties (android.os.SystemProperties, hidden from apps).
 */
public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }
}
