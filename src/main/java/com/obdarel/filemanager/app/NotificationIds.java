/*
 * Integer ids for the scanning and importing ingest notifications.
 */
package com.obdarel.filemanager.app;

public class NotificationIds {
    public static final int INGEST_NOTIFICATION_SCANNING = 10;
    public static final int INGEST_NOTIFICATION_IMPORTING = 11;
}
