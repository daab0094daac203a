package com.obdarel.filemanager.data;

import java.io.File;

/**
 * The folder the gallery keeps downloaded or generated files in, under the application's cache.
 */
public class DownloadCache {
    private final File mRoot;

    public DownloadCache(File root) {
        mRoot = root;
        if (!mRoot.isDirectory()) {
            mRoot.mkdirs();
        }
    }

    public File getRoot() {
        return mRoot;
    }
}
