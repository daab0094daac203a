package com.obdarel.filemanager.task;

import java.io.Serializable;

/**
 * One progress step of a running task: done and total amount (bytes when the unit style is 1,
 * else a file count) and the name of the file being worked on.
 */
public class ProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mUpdateInfo;
    private final int mProgress;
    private final long mTotal;
    private final int mUnitStyle;
    private final int mProgressTaskType;
    private final long mCreateTime;

    public ProgressInfo(String updateInfo, int progress, long total, int unitStyle,
                        int progressTaskType, long createTime) {
        mUpdateInfo = updateInfo;
        mProgress = progress;
        mTotal = total;
        mUnitStyle = unitStyle;
        mProgressTaskType = progressTaskType;
        mCreateTime = createTime;
    }

    public String getUpdateInfo() {
        return mUpdateInfo;
    }

    public int getProgress() {
        return mProgress;
    }

    public long getTotal() {
        return mTotal;
    }

    public int getUnitStyle() {
        return mUnitStyle;
    }

    public int getProgressTaskType() {
        return mProgressTaskType;
    }

    public long getCreateTime() {
        return mCreateTime;
    }
}
