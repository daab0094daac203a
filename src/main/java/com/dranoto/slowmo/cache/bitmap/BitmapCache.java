/*
 * Caches bitmaps by key and size at two levels: an in-memory LRU of up to 64 entries, and PNG
 * files named by a hash of the full key. A lookup tries memory first, then decodes the file and
 * puts the result back into memory; store writes both levels.
 */
package com.dranoto.slowmo.cache.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thumbnails kept in memory and as PNG files in one folder, by key and size.
 */
public class BitmapCache {
    private static final String TAG = BitmapCache.class.getSimpleName();
    private final File dir;
    /**
     * LruCache counts one per entry by default, so this holds 64 bitmaps.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(64);

    public BitmapCache(String dirPath) {
        dir = new File(dirPath);
        // A folder that cannot be made is only logged; later reads then miss, and writes fail and
        // are logged.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dirPath);
        }
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Calls back at once with a cached bitmap and returns true, or returns false.
     */
    public boolean tryGetCached(String key, int width, int height, BitmapCallback callback) {
        String fullKey = fullKey(key, width, height);
        Bitmap bitmap = memory.get(fullKey);
        if (bitmap == null) {
            File file = file(fullKey);
            // A file that exists but fails to decode counts as a miss.
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    memory.put(fullKey, bitmap);
                }
            }
        }
        if (bitmap == null) {
            return false;
        }
        // The callback runs synchronously on the caller's thread before true is returned.
        callback.onBitmap(bitmap);
        return true;
    }

    public void store(String key, int width, int height, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String fullKey = fullKey(key, width, height);
        // The memory copy is kept even if the file write below fails.
        memory.put(fullKey, bitmap);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file(fullKey));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "store: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String fullKey(String key, int width, int height) {
        // Example: key "v.mp4@0" at 160x90 becomes "v.mp4@0_160x90".
        return key + "_" + width + "x" + height;
    }

    private File file(String fullKey) {
        StringBuilder name = new StringBuilder();
        try {
            // MD5 of the full key as 32 lowercase hex digits, so any key gives a usable file name;
            // the bytes use the platform's default charset.
            for (byte b : MessageDigest.getInstance("MD5").digest(fullKey.getBytes())) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the hex of the string's hash code becomes the name instead.
            name.append(Integer.toHexString(fullKey.hashCode()));
        }
        return new File(dir, name + ".png");
    }
}
