/*
 * Keeps one process-wide LRU cache of bitmaps keyed by string. Null keys and null bitmaps are
 * ignored.
 */
package com.obdarel.filemanager.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The thumbnails in memory, up to an eighth of the heap, least recently used dropped first.
 */
public class ImageCache {
    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    public static synchronized ImageCache getInstance(Context context) {
        if (sInstance == null) {
            // The first call fixes the budget in bytes for the life of the process; for example, a
            // 256 MB heap limit gives 32 MB.
            sInstance = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return sInstance;
    }

    private ImageCache(int maxBytes) {
        mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are measured in bytes to match the byte budget, so eviction begins once
                // the summed byte counts exceed it.
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }
}
