/*
 * Runs in the background and polls on its own thread every cycleTime milliseconds for the package
 * that owns the top task, then sets the lock state of the private zone package from it. onCreate
 * registers for screen on and off broadcasts, sets itself as the LockServiceData callback and
 * starts the loop. Screen off stops the loop, and screen on starts a new one. Each poll publishes
 * the top package to LockServiceData. It leaves the lock state alone for a few exempt cases, and
 * for other packages it sets the state to 1 once a password is stored. onDestroy undoes the
 * registration and writes a flag to preferences saying the service has ended.
 */
package com.obdarel.filemanager.applicationlock.ui.settings;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obdarel.filemanager.data.LockServiceData;
import com.obdarel.filemanager.utils.SpUtil;

import java.util.List;

public class LockService extends Service implements LockServiceData.LockServiceCallBack {
    private final String TAG = "LockService";
    private static final String CAMERA = "com.blackberry.camera";//相机的包名
    /**
     * Delay in milliseconds between polls; each poll queues the next one only after it runs, so
     * 2000 gives one check every two seconds plus the time the check takes.
     */
    private static long cycleTime = 2000;//轮询的周期
    private String packageName;
    private boolean isCamera;//相机是否免密
    private boolean isFiles;
    private Context context;
    /**
     * The only message code the loop handler acts on.
     */
    private static final int LOOPHANDLER = 0;
    private PackageManager localPackageManager;
    private Handler mHandler = null;
    private HandlerThread handlerThread = null;
    /**
     * Set through the LockServiceData callback; while it is false, the fixed package tested before
     * the camera counts as exempt.
     */
    private boolean isCurrentAppChanged = false;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnOffReceiver, intentFilter);
        LockServiceData.getInstance().setLockServiceCallBack(this);
        run();
    }

    private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Screen on calls run, which builds a new thread and handler, because a
                // HandlerThread that has quit cannot be started again.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    run();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Removing the pending poll and quitting the thread stops all checks while the
                    // screen is off.
                    if (null != handlerThread && null != mHandler) {
                        mHandler.removeMessages(LOOPHANDLER);
                        handlerThread.quit();
                    }
                }
            }
        }
    };

    /**
     * Returns true for the exempt cases and false for every other case, including a failed task
     * lookup. The loop ignores the result and depends only on the lock state writes made here.
     */
    private boolean isLockName() {
        boolean isLockName = false;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn;
        try {
            // getRunningTasks(1) gives at most the newest task. An empty list makes get(0) throw,
            // and the catch then returns false without touching the lock state.
            cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
            packageName = cn.getPackageName();
            LockServiceData.getInstance().setPackageName(packageName);
            Log.d(TAG, "packageName:" + packageName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception=" + e.toString());
            return isLockName;
        } // 应该是最顶层的程序的包名

        // && binds tighter than ||, so the package "android" is exempt on its own, while the
        // private zone package is exempt only when isForegroundApp also returns true.
        if (packageName.equals("com.obdarel.privatezone") && isForegroundApp() || packageName.equals("android")) {
            isLockName = true;
        } else {
            // Read again on every poll, so a change to this setting takes effect within one cycle.
            isCamera = SpUtil.getBoolean(getApplicationContext(),
                    "private_zone_camera_no_lock", false);
            if (!isCurrentAppChanged && packageName.equals("com.google.android.music")) {
                isLockName = true;
            } else if (packageName.equals(CAMERA)) {
                if (isCamera) {
                    isLockName = true;
                } else {
                    String psd = SpUtil.getString(
                            getApplicationContext(), "private_zone_psd", "");
                    // An empty stored password means none is set, so the state is left as it is.
                    // Otherwise the state is set to 1 only when it differs, which avoids a write
                    // on every poll.
                    if (!TextUtils.isEmpty(psd)) {
                        int state = ApplicationLockState
                                .getApplicationLockState(localPackageManager, "com.obdarel.privatezone");
                        if (state != 1) {
                            ApplicationLockState
                                    .setApplicationLockState(localPackageManager, 
                                            "com.obdarel.privatezone", 1);
                            Log.d(TAG, "--set lock state success--");
                        }
                    }
                }
            } else {
                String psd = SpUtil.getString(getApplicationContext(),
                        "private_zone_psd", "");
                // Same rule as in the camera branch, applied to every package that is not exempt.
                if (!TextUtils.isEmpty(psd)) {
                    int state = ApplicationLockState
                            .getApplicationLockState(localPackageManager, "com.obdarel.privatezone");
                    if (state != 1) {
                        ApplicationLockState.setApplicationLockState(localPackageManager, 
                                "com.obdarel.privatezone", 1);
                        Log.d(TAG, "--set lock state success--");
                    }
                }
            }
        }
        return isLockName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only starting the service works; a bind request that reaches this method throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper here stops the loop even while the screen is on. The preference
        // written last records that the service has ended, under private_zone_lockservice_dead.
        unregisterReceiver(mScreenOnOffReceiver);
        LockServiceData.getInstance().setLockServiceCallBack(null);
        Log.i(TAG, "handlerThread:" + handlerThread + "mHandler:" + mHandler);
        if (null != handlerThread && null != mHandler) {
            mHandler.removeMessages(LOOPHANDLER);
            handlerThread.quit();
        }

        SpUtil.putBoolean(getApplicationContext(),
                "private_zone_lockservice_dead", true);
    }

    /**
     * Each call creates a new thread and handler and overwrites the fields, so the stop code
     * reaches only the newest pair. The package manager is fetched here, before the first poll
     * uses it.
     */
    private void run() {
        handlerThread = new HandlerThread("lock_thread");
        handlerThread.start();
        localPackageManager = getPackageManager();

        mHandler = new Handler(handlerThread.getLooper()) {
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case LOOPHANDLER:
                        isLockName();
                        break;
                    default:
                        break;
                }
                // The next poll is queued after every message, whatever its code, so the loop
                // keeps running until removeMessages and quit.
                mHandler.sendEmptyMessageDelayed(LOOPHANDLER, cycleTime);
            }
        };
        // The first poll runs at once; the later ones follow the cycleTime delay.
        mHandler.sendEmptyMessage(LOOPHANDLER);
    }

    @Override
    public void isCurrentAppChanged(boolean state) {
        isCurrentAppChanged = state;
    }

    /**
     * True when a running process named after this app's package has foreground or visible
     * importance.
     */
    private synchronized boolean isForegroundApp() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runnings = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo running : runnings) {
            if (running.processName.equals(getPackageName())) {
                if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }
}
