/*
 * A static map from a task's creation time to its info, with every method synchronized on the
 * class so worker threads and the UI can share it. Adding again under the same time replaces the
 * entry.
 */
package com.obdarel.filemanager.singleton;

import com.obdarel.filemanager.utils.RunningTaskInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Tasks shown with a horizontal progress bar, kept until their completion hides the popup.
 */
public class ExecuteTaskMap {
    private static final Map<Long, RunningTaskInfo> sMap = new HashMap<Long, RunningTaskInfo>();

    /**
     * Uses containsKey, so a key stored with a null info still counts as present.
     */
    public static synchronized boolean isExist(long createTime) {
        return sMap.containsKey(createTime);
    }

    public static synchronized void addFinishTask(long createTime, RunningTaskInfo info) {
        sMap.put(createTime, info);
    }

    public static synchronized RunningTaskInfo getFinishTask(long createTime) {
        return sMap.get(createTime);
    }

    /**
     * Counts every entry added and not yet removed.
     */
    public static synchronized int getFinishTaskSize() {
        return sMap.size();
    }

    public static synchronized void removeFinishTask(long createTime) {
        sMap.remove(createTime);
    }

    public static synchronized void clearFinishTask() {
        sMap.clear();
    }
}
