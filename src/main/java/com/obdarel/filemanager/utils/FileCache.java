/*
 * Thread-safe map from a folder path or a category key to the listing read for it; every method
 * locks on the cache object.
 */
package com.obdarel.filemanager.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listings already read, keyed by folder path or by category number as a string.
 */
public class FileCache {
    private final Map<String, List<FileInfo>> mMap = new HashMap<String, List<FileInfo>>();

    public synchronized boolean hasCachedPath(String key) {
        // Uses containsKey, so a key stored with a null list still counts as cached, while a null
        // key never does.
        return key != null && mMap.containsKey(key);
    }

    public synchronized List<FileInfo> get(String key) {
        // Returns the stored list itself, so changes a caller makes to it show up in the cache.
        return mMap.get(key);
    }

    public synchronized void put(String key, List<FileInfo> list) {
        mMap.put(key, list);
    }

    public synchronized void removeCache(String key) {
        mMap.remove(key);
    }

    public synchronized void clearCache() {
        mMap.clear();
    }
}
