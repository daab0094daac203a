/*
 * Groups permission name strings as constants in a nested class, so code can refer to each by
 * field name instead of repeating the literal text.
 */
package com.obdarel.filemanager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdarel.privatezone.permission.C2D_MESSAGE";
        public static final String GALLERY_PROVIDER = "com.obdarel.filemanager.permission.GALLERY_PROVIDER";
        public static final String READ = "com.obdarel.filemanager.filtershow.permission.READ";
        public static final String WRITE = "com.obdarel.filemanager.filtershow.permission.WRITE";
    }
}
