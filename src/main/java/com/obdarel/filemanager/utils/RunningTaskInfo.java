package com.obdarel.filemanager.utils;

/**
 * A task whose progress popup was shown, kept until the task finishes.
 */
public class RunningTaskInfo {
    private final long mCreateTaskTime;
    private String mDialogTitle;

    public RunningTaskInfo(long createTaskTime) {
        mCreateTaskTime = createTaskTime;
    }

    public long getCreateTaskTime() {
        return mCreateTaskTime;
    }

    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String title) {
        mDialogTitle = title;
    }
}
