/*
 * Builds the ongoing notification that a file task uses to show its progress. On API 26 and up it
 * first makes sure the low-importance channel exists. It then returns a builder whose content is
 * the custom progress layout, and the caller fills in and posts that builder.
 */
package com.obdarel.filemanager.dialog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.obdarel.filemanager.R;

/**
 * The builder of a file task's progress notification, with its custom view
 * (title, noti_icon, noti_total_title, noti_progress_text, noti_total_progress).
 */
public class ProgressNotification {
    public static final String CHANNEL_ID = "file_tasks";

    public static Notification.Builder newInstance(Context context, long createTime) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once. On API 26 and up, the builder must be given the id
            // of a channel that already exists.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.task_channel), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        // setOnlyAlertOnce keeps later progress updates to the same notification from alerting
        // again. setWhen fixes the shown time to when the task was created, not to each update.
        builder.setSmallIcon(R.drawable.ic_task_move)
                .setContent(views)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(createTime);
        return builder;
    }
}
