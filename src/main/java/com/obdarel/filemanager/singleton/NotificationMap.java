/*
 * A static map, guarded by the class lock, from a task's creation time to its notification
 * builder, so later progress for a task can update the same notification.
 */
package com.obdarel.filemanager.singleton;

import android.app.Notification;

import java.util.HashMap;
import java.util.Map;

/**
 * Progress notification builders, keyed by task creation time.
 */
public class NotificationMap {
    private static final Map<Long, Notification.Builder> sMap = new HashMap<Long, Notification.Builder>();

    public static synchronized Notification.Builder getNotification(long createTime) {
        // Null when no builder was added for that time or it has been removed.
        return sMap.get(createTime);
    }

    public static synchronized void addNotification(long createTime, Notification.Builder builder) {
        sMap.put(createTime, builder);
    }

    public static synchronized void removeNotification(long createTime) {
        sMap.remove(createTime);
    }

    public static synchronized void clearAllNotification() {
        sMap.clear();
    }
}
