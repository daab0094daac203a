package com.obdarel.filemanager.data;

import android.net.Uri;

/**
 * Base of every media item and media set: its Path, the version of its data and the operations
 * it supports.
 */
public abstract class MediaObject {
    public static final long INVALID_DATA_VERSION = -1;

    public static final int SUPPORT_DELETE = 1 << 0;
    public static final int SUPPORT_ROTATE = 1 << 1;
    public static final int SUPPORT_SHARE = 1 << 2;
    public static final int SUPPORT_CROP = 1 << 3;
    public static final int SUPPORT_SHOW_ON_MAP = 1 << 4;
    public static final int SUPPORT_SETAS = 1 << 5;
    public static final int SUPPORT_PLAY = 1 << 7;
    public static final int SUPPORT_EDIT = 1 << 9;
    public static final int SUPPORT_INFO = 1 << 10;
    public static final int SUPPORT_TRIM = 1 << 11;
    public static final int SUPPORT_COPY = 1 << 12;
    public static final int SUPPORT_MOVE = 1 << 13;

    /** Media types of items; MomentsAdapter takes 2 for a video. */
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private static long sVersionSerial = 0;

    protected long mDataVersion;

    protected final Path mPath;

    public MediaObject(Path path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    public Path getPath() {
        return mPath;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    /** The file behind this object, or null when it has none. */
    public String getFilePath() {
        return null;
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    public Uri getContentUri() {
        return null;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public static synchronized long nextVersionNumber() {
        return ++MediaObject.sVersionSerial;
    }
}
