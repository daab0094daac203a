package com.obdarel.filemanager.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Storage places of the collages: the removable volume's root and the "my creations" folder
 * the collages are saved in.
 */
public class FileUtil {
    private static final String ANDROID_DIR = File.separator + "Android" + File.separator;

    /**
     * The root of the secondary (removable) storage volume, or null when there is none.
     */
    public static String getSecondStoragePath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int index = path.indexOf(ANDROID_DIR);
                return index > 0 ? path.substring(0, index) : path;
            }
        }
        return null;
    }

    /**
     * Pictures/MyCreations on the primary storage, where the Create page finds the creations.
     */
    public static File getCreationsDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Pictures" + File.separator + "MyCreations");
    }

    /**
     * Writes bitmap as a new JPEG file in dir and returns the file.
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String prefix) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("cannot encode " + file);
            }
        } finally {
            out.close();
        }
        return file;
    }
}
