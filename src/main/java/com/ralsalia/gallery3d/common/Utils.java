package com.ralsalia.gallery3d.common;

/**
 * Small helpers shared by the gallery.
 */
public class Utils {
    private Utils() {
    }

    /**
     * Masks a name (an album or file name) for the logs: its first and last characters are kept
     * and the ones between become '*', so "Camera" is logged as "C****a".
     */
    public static String maskDebugInfo(String info) {
        if (info == null || info.length() <= 2) {
            return info;
        }
        StringBuilder sb = new StringBuilder(info.length());
        sb.append(info.charAt(0));
        for (int i = 1; i < info.length() - 1; i++) {
            sb.append('*');
        }
        sb.append(info.charAt(info.length() - 1));
        return sb.toString();
    }
}
