package com.obdarel.filemanager.filtershow.tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving of edited media.
 */
public class SaveImage {
    private static final String TAG = SaveImage.class.getSimpleName();

    /**
     * Copies src into the folder dstDirPath (created if needed) as newName, or under its own name
     * when newName is null; returns the copy's path, or null on failure.
     */
    public static String copyFile(File src, String dstDirPath, String newName) {
        File dir = new File(dstDirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File dst = new File(dir, newName != null ? newName : src.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return dst.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copyFile: " + e);
            dst.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
