/*
 * A static map, guarded by the class lock, from creation time to a task's newest progress message;
 * adding under the same time overwrites the older one, so only the latest is kept.
 */
package com.obdarel.filemanager.singleton;

import com.obdarel.filemanager.utils.TaskInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest progress message of each task, keyed by creation time.
 */
public class TaskInfoMap {
    private static final Map<Long, TaskInfo> sMap = new HashMap<Long, TaskInfo>();

    public static synchronized void addTaskInfo(long createTime, TaskInfo info) {
        sMap.put(createTime, info);
    }

    public static synchronized void removeTaskInfo(long createTime) {
        sMap.remove(createTime);
    }

    public static synchronized void clearAllTaskInfo() {
        sMap.clear();
    }
}
