package com.obdarel.filemanager.manager;

import android.content.Context;
import android.os.Environment;

/**
 * The phone's storage and whether it is mounted.
 */
public class MountManager {
    public static final String SEPARATOR = "/";

    private static MountManager sInstance;
    private Context mContext;

    private MountManager() {
    }

    public static synchronized MountManager getInstance() {
        if (sInstance == null) {
            sInstance = new MountManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    /** True while the external storage is mounted read-write. */
    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
