/*
 * Fixed switch: shouldUseVersions always returns true.
 */
package com.ralsalia.gallery3d.util;

public class FilterShowHelper {
    public static final boolean shouldUseVersions() {
        return true;
    }
}
