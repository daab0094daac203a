package com.obdarel.filemanager.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The phone's storage and whether it is mounted.
 */
public class MountManager {
    public static final String SEPARATOR = "/";
    /** The internal storage root the app's fixed paths live under. */
    public static final String PHONE_PATH = "/storage/emulated/0";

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

    public String getPhonePath() {
        return PHONE_PATH;
    }

    /** True while the external storage is mounted read-write. */
    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the path lies on the phone storage and that storage is mounted. */
    public boolean isMountPoint(String path) {
        return path != null && isMounted()
                && (path.equals(PHONE_PATH) || path.startsWith(PHONE_PATH + SEPARATOR));
    }

    public long getAvailableSpace() {
        return new File(PHONE_PATH).getUsableSpace();
    }
}
