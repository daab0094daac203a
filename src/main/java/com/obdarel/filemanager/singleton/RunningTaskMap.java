/*
 * A static map, locked on the class, of running tasks by creation time; LinkedHashMap keeps them
 * in the order they were added.
 */
package com.obdarel.filemanager.singleton;

import com.obdarel.filemanager.utils.TaskInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tasks running now, keyed by their creation time.
 */
public class RunningTaskMap {
    private static final Map<Long, TaskInfo> sMap = new LinkedHashMap<Long, TaskInfo>();

    public static synchronized void addRunningTask(long createTime, TaskInfo info) {
        sMap.put(createTime, info);
    }

    public static synchronized TaskInfo getRunningTask(long createTime) {
        return sMap.get(createTime);
    }

    public static synchronized int getRunningTaskSize() {
        // FileTask.start queues a new task whenever this is above zero instead of running it.
        return sMap.size();
    }

    public static synchronized void removeRunningTask(long createTime) {
        sMap.remove(createTime);
    }
}
