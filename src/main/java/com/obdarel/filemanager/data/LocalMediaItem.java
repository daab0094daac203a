/*
 * Fills the fields shared by pictures and videos from one media store cursor row and serves them
 * through the MediaItem getters and the details page. A subclass calls loadFromCursor from its
 * constructor and then reads its own column the same way. With named columns, the getString,
 * getInt and getLong helpers let a row lack a column without failing and give null or 0 instead.
 * getDetails adds path, title, date, MIME type and size to what the superclass gives, plus the
 * pixel size when it is known.
 */
package com.obdarel.filemanager.data;

import android.database.Cursor;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;

/**
 * A picture or video of the media store, read from one row of its cursor. Rows come either in
 * GalleryUtils.getProjection() order or with named columns.
 */
public abstract class LocalMediaItem extends MediaItem {
    // Column indexes of GalleryUtils.getProjection().
    static final int INDEX_ID = 0;
    /**
     * These indexes must match the column order of GalleryUtils.getProjection(); if one side
     * changes without the other, every field is read from the wrong column.
     */
    static final int INDEX_DATA = 1;
    static final int INDEX_MIME_TYPE = 2;
    static final int INDEX_MEDIA_TYPE = 3;
    static final int INDEX_ORIENTATION = 4;
    static final int INDEX_DURATION = 5;
    static final int INDEX_SIZE = 6;
    static final int INDEX_BUCKET_ID = 7;
    static final int INDEX_DATE_MODIFIED = 8;
    static final int INDEX_DATE_TAKEN = 9;
    static final int INDEX_WIDTH = 10;
    static final int INDEX_HEIGHT = 11;
    static final int INDEX_TITLE = 12;

    protected final GalleryApp mApplication;

    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    public long dateTakenInMs;
    /**
     * Seconds, unlike dateTakenInMs, which is in milliseconds.
     */
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    public LocalMediaItem(Path path, GalleryApp application, long version) {
        super(path, version);
        mApplication = application;
    }

    /**
     * Reads the row the cursor is on; galleryProjection tells whether the columns are in
     * GalleryUtils.getProjection() order.
     */
    protected void loadFromCursor(Cursor cursor, boolean galleryProjection) {
        if (galleryProjection) {
            id = cursor.getInt(INDEX_ID);
            filePath = cursor.getString(INDEX_DATA);
            mimeType = cursor.getString(INDEX_MIME_TYPE);
            fileSize = cursor.getLong(INDEX_SIZE);
            bucketId = cursor.getInt(INDEX_BUCKET_ID);
            dateModifiedInSec = cursor.getLong(INDEX_DATE_MODIFIED);
            dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
            width = cursor.getInt(INDEX_WIDTH);
            height = cursor.getInt(INDEX_HEIGHT);
            caption = cursor.getString(INDEX_TITLE);
        } else {
            id = getInt(cursor, MediaStore.MediaColumns._ID);
            filePath = getString(cursor, MediaStore.MediaColumns.DATA);
            mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
            fileSize = getLong(cursor, MediaStore.MediaColumns.SIZE);
            // bucket_id and datetaken are given as literal column names; a row without them gives
            // a bucketId of 0 and a date taken that falls back below.
            bucketId = getInt(cursor, "bucket_id");
            dateModifiedInSec = getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED);
            dateTakenInMs = getLong(cursor, "datetaken");
            width = getInt(cursor, MediaStore.MediaColumns.WIDTH);
            height = getInt(cursor, MediaStore.MediaColumns.HEIGHT);
            caption = getString(cursor, MediaStore.MediaColumns.TITLE);
        }
        // A row with no date taken uses the modification time, converted from seconds to
        // milliseconds: 5 s becomes 5000 ms.
        if (dateTakenInMs == 0) {
            dateTakenInMs = dateModifiedInSec * 1000L;
        }
    }

    static String getString(Cursor c, String column) {
        // getColumnIndex returns -1 for a column the cursor lacks, so these helpers give null or 0
        // rather than reading an invalid index.
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    static int getInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getName() {
        return caption;
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_PATH, filePath);
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        details.addDetail(MediaDetails.INDEX_DATETIME, dateTakenInMs);
        details.addDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        // Width and height are added only as a pair and only when both are non-zero, so an item
        // whose row lacked them shows no pixel size.
        if (width != 0 && height != 0) {
            details.addDetail(MediaDetails.INDEX_WIDTH, width);
            details.addDetail(MediaDetails.INDEX_HEIGHT, height);
        }
        details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        return details;
    }
}
