package com.obdarel.filemanager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;
import android.app.NotificationManager;
import android.os.Handler;

import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.DownloadCache;
import com.obdarel.filemanager.db.DataBaseManager;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.image.ImageWorker;
import com.obdarel.filemanager.manager.FileInfoManager;
import com.obdarel.filemanager.singleton.ResultTaskHandler;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.DataContentObserver;
import com.obdarel.filemanager.utils.FileCache;
import com.ralsalia.gallery3d.util.ThreadPool;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileManagerApplication extends Application implements GalleryApp {
    private static FileManagerApplication sInstance;

    // File-task state shared by the screens and the task engine.
    public ResultTaskHandler mResultTaskHandler;
    public FileInfoManager mFileInfoManager;
    public NotificationManager mNotiManager;
    public ProgressPopupWindow mProgressDialog;
    /** 1 popup only, 2 notification only, 3 popup and notification. */
    public int mCurrentProgressMode = 1;
    public long cancelTaskTime;
    public FileCache mCache = new FileCache();
    public String mCurrentPath;
    public int mCurrentStatus = CommonUtils.STATUS_NORMAL;
    public String mViewMode = "listMode";
    public int mSortType;
    /** The file operation last started: 10001 delete, 10006 move in, 10007 move out. */
    public int currentOperation;
    /** Watches file changes for the file screens; none by default. */
    public DataContentObserver mDataContentObserver;
    /** 1 while a file screen is in front. */
    public int mCurrentLocation;
    private Handler mAppHandler;

    public static FileManagerApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        probeMediaColumns(this);
    }

    /** The handler that task threads post their TaskInfo results to. */
    public void setAppHandler(Handler handler) {
        mAppHandler = handler;
    }

    public Handler getAppHandler() {
        return mAppHandler;
    }

    // Gallery: the media store's vendor columns, and the services of GalleryApp.
    /** The media store has the vendor columns gapp_media_type, gapp_burst_id, gapp_burst_index. */
    public static boolean sHasNewColumn;
    /** The media store has the vendor column tct_is_private. */
    public static boolean sHasPrivateColumn;

    private DataManager mDataManager;
    private ThreadPool mThreadPool;
    private ImageWorker mImageWorker;
    private DownloadCache mDownloadCache;
    private DataBaseManager mDataBaseManager;
    private volatile boolean mLoadState;
    private WeakReference<Activity> mFilterSelectionModeActivity;

    /** Looks for the vendor columns among the columns of the media store's files table. */
    public static void probeMediaColumns(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    null, MediaStore.Files.FileColumns._ID + " = ?", new String[] {"-1"}, null);
            if (cursor != null) {
                sHasNewColumn = cursor.getColumnIndex("gapp_media_type") >= 0
                        && cursor.getColumnIndex("gapp_burst_id") >= 0
                        && cursor.getColumnIndex("gapp_burst_index") >= 0;
                sHasPrivateColumn = cursor.getColumnIndex("tct_is_private") >= 0;
            }
        } catch (RuntimeException e) {
            sHasNewColumn = false;
            sHasPrivateColumn = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            probeMediaColumns(this);
            mDataManager = new DataManager(this);
            // While the media scanner runs the store keeps changing, so the grids load again.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addDataScheme("file");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setLoadState(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction()));
                }
            }, filter);
        }
        return mDataManager;
    }

    @Override
    public synchronized DownloadCache getDownloadCache() {
        if (mDownloadCache == null) {
            mDownloadCache = new DownloadCache(new File(getCacheDir(), "download"));
        }
        return mDownloadCache;
    }

    @Override
    public synchronized ImageWorker getImageWorker() {
        if (mImageWorker == null) {
            mImageWorker = new ImageWorker(this, getThreadPool());
        }
        return mImageWorker;
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized DataBaseManager getDataBaseManager() {
        if (mDataBaseManager == null) {
            mDataBaseManager = new DataBaseManager(this);
        }
        return mDataBaseManager;
    }

    /** True while a file task changes the media store: the gallery's grids then load again. */
    public boolean getLoadState() {
        return mLoadState;
    }

    public void setLoadState(boolean loading) {
        mLoadState = loading;
    }

    /** The picker (FilterSelectionModeActivity) shown now. */
    public void setFilterSelectionModeActivity(Activity activity) {
        mFilterSelectionModeActivity = new WeakReference<Activity>(activity);
    }

    public Activity getFilterSelectionModeActivity() {
        return mFilterSelectionModeActivity == null ? null : mFilterSelectionModeActivity.get();
    }
}
