/*
 * Sets Glide's memory cache and bitmap pool to whichever is larger: Glide's own calculated size,
 * or a fixed share of the heap limit from Runtime.maxMemory. That share is 10% for the cache and
 * 20% for the pool. With a 256 MB limit, the cache is at least about 25.6 MB and the pool at least
 * about 51.2 MB. registerComponents keeps Glide at the normal memory category.
 */
package com.obdarel.filemanager.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class DecodeFormatModule implements GlideModule {
    private static final float ORIGINAL_MEMORY_CACHE_PARAMS = 0.1f;
    private static final float ORIGINAL_MEMORY_POOL_CACHE_PARAMS = 0.2f;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        long size = Runtime.getRuntime().maxMemory();
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        // The heap share is cast to int before comparison, because Glide's LRU classes take int
        // sizes.
        int memoryCacheSize = Math.max(calculator.getMemoryCacheSize(),
                (int) (size * ORIGINAL_MEMORY_CACHE_PARAMS));
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));

        int bitmapPoolCacheSize = Math.max(calculator.getBitmapPoolSize(),
                (int) (size * ORIGINAL_MEMORY_POOL_CACHE_PARAMS));
        builder.setBitmapPool(new LruBitmapPool(bitmapPoolCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.setMemoryCategory(MemoryCategory.NORMAL);
    }
}
