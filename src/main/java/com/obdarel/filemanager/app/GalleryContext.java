/*
 * Declares six of GalleryApp's getters, leaving out the download cache, content resolver and
 * database manager. It does not extend GalleryApp, so the two are separate types.
 */
package com.obdarel.filemanager.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.image.ImageWorker;
import com.ralsalia.gallery3d.util.ThreadPool;

public interface GalleryContext {
    public DataManager getDataManager();

    public Looper getMainLooper();

    public ImageWorker getImageWorker();

    public Context getAndroidContext();

    public Resources getResources();

    public ThreadPool getThreadPool();
}
