package com.obdarel.filemanager.singleton;

import com.obdarel.filemanager.utils.TaskInfo;

import java.util.LinkedList;

/**
 * Tasks queued while another runs, first in first out.
 */
public class WaitingTaskList {
    private static final LinkedList<TaskInfo> sList = new LinkedList<TaskInfo>();

    public static synchronized void addWaitingTask(TaskInfo info) {
        sList.add(info);
    }

    /** Takes the oldest waiting task off the list, or null. */
    public static synchronized TaskInfo pollWaitingTask() {
        return sList.poll();
    }

    public static synchronized TaskInfo peekWaitingTask() {
        return sList.peek();
    }

    /** Drops the waiting task created at createTime; false when there is none. */
    public static synchronized boolean removeWaitingTask(long createTime) {
        for (TaskInfo info : sList) {
            if (info.getCreateTaskTime() == createTime) {
                return sList.remove(info);
            }
        }
        return false;
    }

    public static synchronized int getWaitingTaskSize() {
        return sList.size();
    }

    public static synchronized void clearWaitingTask() {
        sList.clear();
    }
}
