/*
 * Application-wide services that gallery code reaches through one object: data manager, download
 * cache, image worker, thread pool and database manager, together with the Android context, main
 * looper, resources and content resolver. getMainLooper, getResources and getContentResolver match
 * Context's own signatures, so an Application subclass already provides them.
 */
package com.obdarel.filemanager.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.DownloadCache;
import com.obdarel.filemanager.db.DataBaseManager;
import com.obdarel.filemanager.image.ImageWorker;
import com.ralsalia.gallery3d.util.ThreadPool;

public interface GalleryApp {
    public DataManager getDataManager();

    public DownloadCache getDownloadCache();

    public Looper getMainLooper();

    public ImageWorker getImageWorker();

    public Context getAndroidContext();

    public Resources getResources();

    public ThreadPool getThreadPool();

    public ContentResolver getContentResolver();

    public DataBaseManager getDataBaseManager();
}
