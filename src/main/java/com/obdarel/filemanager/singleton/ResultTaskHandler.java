package com.obdarel.filemanager.singleton;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdarel.filemanager.IActivityListener;
import com.obdarel.filemanager.utils.TaskInfo;

/**
 * The one handler that file tasks send their messages to. It runs on the main thread and hands
 * each TaskInfo to the listener bound last.
 */
public class ResultTaskHandler extends Handler {
    private static ResultTaskHandler sInstance;
    private IActivityListener mListener;

    private ResultTaskHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized ResultTaskHandler getInstance(IActivityListener listener) {
        if (sInstance == null || sInstance.getLooper() != Looper.getMainLooper()) {
            sInstance = new ResultTaskHandler();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    public void sendTaskInfo(TaskInfo info) {
        sendMessage(obtainMessage(0, info));
    }

    @Override
    public void handleMessage(Message msg) {
        if (mListener != null && msg.obj instanceof TaskInfo) {
            mListener.managerTaskResult((TaskInfo) msg.obj);
        }
    }
}
