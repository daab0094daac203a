/*
 * Serves the pictures or the videos of one media store bucket, chosen by bucket_id and media_type.
 * The item count is queried once and cached until reload or notifyContentChanged clears it, while
 * items are queried afresh on each call. The album's folder and type come from its newest item,
 * worked out at construction and again on each reload. The static query and createItem helpers are
 * also called by DataManager, and query by LocalAlbumSet, so every reader gets rows from the same
 * URI in ORDER_BY order.
 */
package com.obdarel.filemanager.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The pictures or the videos of one folder (media store bucket), newest first.
 */
public class LocalAlbum extends MediaSet {
    /** A folder the user made: it may be renamed. */
    public static final int ALBUM_TYPE_FOLDER = 11;
    /** The private folder itself or its camera folder: never renamed. */
    public static final int ALBUM_TYPE_FIXED = 1;

    /**
     * Every query uses this order, so a start index in queryItems counts from the newest item; the
     * _id tie-break keeps rows with equal dates in a fixed order from page to page.
     */
    static final String ORDER_BY = "datetaken DESC, _id DESC";

    private final GalleryApp mApplication;
    private final int mBucketId;
    private final boolean mIsImage;
    private final String mName;
    /**
     * INVALID_INDEX marks the count as not yet queried.
     */
    private int mCachedCount = INVALID_INDEX;

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage,
            String name) {
        super(path, nextVersionNumber());
        mApplication = application;
        mBucketId = bucketId;
        mIsImage = isImage;
        mName = name;
        mMediaSetType = isImage ? MEDIASET_TYPE_IMAGE : MEDIASET_TYPE_VIDEO;
        // The constructor already runs a media store query to read the newest item.
        updateFolder();
    }

    private String getWhere() {
        return "bucket_id = ? AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
    }

    private String[] getWhereArgs() {
        // 1 and 3 are the media store's MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO values.
        return new String[] {String.valueOf(mBucketId), mIsImage ? "1" : "3"};
    }

    /** Works out the folder of the album from its newest item. */
    private void updateFolder() {
        // The first row in ORDER_BY order is the newest item; when there is none or it has no file
        // path, mAlbumFilePath keeps whatever it held before.
        ArrayList<MediaItem> items = getMediaItem(0, 1);
        if (items.size() > 0 && items.get(0).getFilePath() != null) {
            File parent = new File(items.get(0).getFilePath()).getParentFile();
            if (parent != null) {
                mAlbumFilePath = parent.getAbsolutePath();
            }
        }
        mAlbumType = albumTypeOf(mAlbumFilePath);
    }

    static int albumTypeOf(String folder) {
        if (folder == null) {
            return ALBUM_TYPE_FOLDER;
        }
        // A slash is appended before comparing, so a folder matches only BucketNames paths written
        // with a trailing slash; e.g. folder /a/b is compared as /a/b/.
        String f = folder + "/";
        if (f.equals(BucketNames.PRIVATE_FOLDER_PATH)
                || f.equals(BucketNames.PRIVATE_CAMERA_FOLDER_PATH)) {
            return ALBUM_TYPE_FIXED;
        }
        return ALBUM_TYPE_FOLDER;
    }

    public int getBucketId() {
        return mBucketId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public boolean isCameraRoll() {
        return mAlbumFilePath != null
                && (mAlbumFilePath + "/").equals(BucketNames.PRIVATE_CAMERA_FOLDER_PATH);
    }

    @Override
    public synchronized int getMediaItemCount() {
        // Queried on first use only; reload and notifyContentChanged reset it to INVALID_INDEX so
        // the next call asks the media store again.
        if (mCachedCount == INVALID_INDEX) {
            mCachedCount = queryCount(mApplication, getWhere(), getWhereArgs());
        }
        return mCachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Not cached: every call runs a fresh query, so a page reflects the store at call time
        // even while the cached count is older.
        return queryItems(mApplication, getWhere(), getWhereArgs(), start, count);
    }

    @Override
    public synchronized long reload() {
        mCachedCount = INVALID_INDEX;
        updateFolder();
        // A new version number lets observers that compare versions see that the album changed.
        mDataVersion = nextVersionNumber();
        return mDataVersion;
    }

    @Override
    public void notifyContentChanged() {
        synchronized (this) {
            // The count is cleared before super notifies, so a listener reading the count during
            // the callback triggers a fresh query.
            mCachedCount = INVALID_INDEX;
        }
        super.notifyContentChanged();
    }

    @Override
    public int getSupportedOperations() {
        return SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_INFO;
    }

    /** The number of media store rows matching where. */
    static int queryCount(GalleryApp app, String where, String[] args) {
        Cursor cursor = query(app, new String[] {MediaStore.Files.FileColumns._ID}, where, args);
        if (cursor == null) {
            return 0;
        }
        try {
            // Only _id is projected since just the row count is needed; a failed query counts as
            // 0.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Items start to start + count - 1 of the rows matching where, newest first, each a LocalImage
     * or a LocalVideo by its media_type.
     */
    static ArrayList<MediaItem> queryItems(GalleryApp app, String where, String[] args,
            int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor cursor = query(app, GalleryUtils.getProjection(), where, args);
        if (cursor == null) {
            return list;
        }
        try {
            // A negative start, or one past the last row, gives an empty list. Example: 12 rows,
            // start 10, count 5 returns rows 10 and 11.
            if (start < 0 || !cursor.moveToPosition(start)) {
                return list;
            }
            // The first row is added before count is checked, so a count of 0 or less still
            // returns the row at start.
            do {
                list.add(createItem(app, cursor));
            } while (list.size() < count && cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The item of the row the cursor is on, in GalleryUtils.getProjection() order. */
    static MediaItem createItem(GalleryApp app, Cursor cursor) {
        long id = cursor.getLong(LocalMediaItem.INDEX_ID);
        // Only media_type video becomes a LocalVideo; any other value becomes a LocalImage.
        if (cursor.getInt(LocalMediaItem.INDEX_MEDIA_TYPE)
                == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return new LocalVideo(LocalVideo.ITEM_PATH.getChild(id), app, cursor, true);
        }
        return new LocalImage(LocalImage.ITEM_PATH.getChild(id), app, cursor, true);
    }

    static Cursor query(GalleryApp app, String[] projection, String where, String[] args) {
        ContentResolver resolver = app.getContentResolver();
        try {
            return resolver.query(EXTERNAL_URI, projection, where, args, ORDER_BY);
        } catch (RuntimeException e) {
            Log.e("LocalAlbum", "query failed: " + e);
            return null;
        }
    }
}
