/*
 * Keeps one process-wide foreground package and callback, both guarded by the instance lock. Each
 * setPackageName call invokes any callback set.
 */
package com.obdarel.filemanager.data;

/**
 * The package in the foreground, as LockService last saw it; tells the service when it changes.
 */
public class LockServiceData {
    public interface LockServiceCallBack {
        void isCurrentAppChanged(boolean state);
    }

    private static final LockServiceData sInstance = new LockServiceData();

    private LockServiceCallBack mCallBack;
    private String mPackageName;

    public static LockServiceData getInstance() {
        return sInstance;
    }

    public synchronized void setLockServiceCallBack(LockServiceCallBack callBack) {
        mCallBack = callBack;
    }

    public synchronized void setPackageName(String packageName) {
        // True only when an earlier package was recorded and differs, so the first call always
        // passes false.
        boolean changed = mPackageName != null && !mPackageName.equals(packageName);
        mPackageName = packageName;
        if (mCallBack != null) {
            mCallBack.isCurrentAppChanged(changed);
        }
    }
}
