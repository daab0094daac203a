/*
 * Builds and caches the list of albums a gallery page shows. Loading is lazy: the first
 * getSubMediaSetCount or getSubMediaSet call, or the first one after notifyContentChanged, runs
 * reload under the set's lock. For private and picker sets, reload asks the media store for the
 * buckets in scope, gets each album through DataManager so the same object is reused, keeps the
 * non-empty ones and sorts them. Collapsed sets instead take the albums of their base set and pass
 * them through checkCollapse.
 */
package com.obdarel.filemanager.data;

import android.database.Cursor;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.utils.gallery.AlbumSortUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A set of albums: one album per media store folder of its scope, sorted by the chosen sort type.
 * The picker's sets ("/local/select/all", "/local/image", "/local/video") start with an album of
 * type 0 holding all their items; the collapsed sets hold the albums the user collapsed.
 */
public class LocalAlbumSet extends MediaSet {
    /**
     * KIND_PRIVATE limits rows to the private folder, KIND_PUBLIC to everything outside the
     * private zone, and KIND_COLLAPSED takes the albums of another set.
     */
    static final int KIND_PRIVATE = 0;
    static final int KIND_PUBLIC = 1;
    static final int KIND_COLLAPSED = 2;

    private final GalleryApp mApplication;
    private final DataManager mDataManager;
    private final int mKind;
    /** 1 pictures and videos, 2 pictures, 3 videos (the picker's media-id). */
    private final int mMediaId;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private boolean mLoaded;

    LocalAlbumSet(Path path, GalleryApp application, DataManager manager, int kind, int mediaId) {
        super(path, nextVersionNumber());
        mApplication = application;
        mDataManager = manager;
        mKind = kind;
        mMediaId = mediaId;
        // Media-id 2 maps to an image set, 3 to a video set, and any other value to both.
        mMediaSetType = mediaId == 2 ? MEDIASET_TYPE_IMAGE
                : mediaId == 3 ? MEDIASET_TYPE_VIDEO : MEDIASET_TYPE_ALL;
    }

    public boolean isCollapsed() {
        return mKind == KIND_COLLAPSED;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public synchronized int getSubMediaSetCount() {
        // Any read loads the list first if it is marked unloaded; readers and reload all hold the
        // set's lock.
        if (!mLoaded) {
            reload();
        }
        return mAlbums.size();
    }

    @Override
    public synchronized MediaSet getSubMediaSet(int index) {
        if (!mLoaded) {
            reload();
        }
        return mAlbums.get(index);
    }

    @Override
    public synchronized long reload() {
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        if (mKind == KIND_COLLAPSED) {
            // The base set is reloaded first so the collapsed list reflects current albums, and
            // type 0 albums, the picker's all-items album, are kept from checkCollapse.
            MediaSet base = mDataManager.getMediaSet(basePath());
            base.reload();
            ArrayList<MediaSet> all = new ArrayList<MediaSet>();
            for (int i = 0, n = base.getSubMediaSetCount(); i < n; i++) {
                MediaSet set = base.getSubMediaSet(i);
                if (set.getAlbumType() != 0) {
                    all.add(set);
                }
            }
            albums = checkCollapse(mApplication.getAndroidContext(), all, true);
        } else {
            // Buckets arrive in newest-item order; each album is reloaded so its count is current
            // before empty albums are dropped.
            for (int bucketId : queryBuckets()) {
                MediaSet album = mDataManager.getMediaSet(albumPath(bucketId));
                album.reload();
                if (album.getMediaItemCount() > 0) {
                    albums.add(album);
                }
            }
            // Sorting runs before the all-items album is inserted at index 0, so in picker sets
            // that album leads the list and the sort never moves it.
            AlbumSortUtils.getAlbumSort().sort(albums, mApplication.getAndroidContext());
            if (mKind == KIND_PUBLIC) {
                // The media-id goes into the path, e.g. 2 gives /local/moments/public/2, which
                // DataManager maps to an album of media type 1.
                MediaSet all = mDataManager.getMediaSet("/local/moments/public/" + mMediaId);
                all.reload();
                albums.add(0, all);
            }
        }
        // The old list is swapped out only once the new one is fully built.
        mAlbums = albums;
        mLoaded = true;
        mDataVersion = nextVersionNumber();
        return mDataVersion;
    }

    private String basePath() {
        String suffix = mPath.getSuffix();
        if ("collapsed_image".equals(suffix)) {
            return "/local/image";
        } else if ("collapsed_video".equals(suffix)) {
            return "/local/video";
        }
        // Plain collapsed sets follow the picker's albums while DataManager.mNeedUpdateAlbums is
        // set, and the private albums otherwise.
        return mDataManager.mNeedUpdateAlbums ? "/local/select/all" : "/local/all";
    }

    /**
     * Media-id 1 uses /local/all/BUCKET, which DataManager builds by merging the bucket's picture
     * and video albums.
     */
    private String albumPath(int bucketId) {
        if (mMediaId == 2) {
            return "/local/image/" + bucketId;
        } else if (mMediaId == 3) {
            return "/local/video/" + bucketId;
        }
        return "/local/all/" + bucketId;
    }

    /** The folders of the scope holding items of the set's media, newest first. */
    private ArrayList<Integer> queryBuckets() {
        ArrayList<Integer> buckets = new ArrayList<Integer>();
        String where = mediaClause() + " AND " + DataManager.scopeClause(mKind == KIND_PRIVATE);
        String[] args = new String[] {DataManager.scopeArg(mKind == KIND_PRIVATE)};
        Cursor cursor = LocalAlbum.query(mApplication, new String[] {"bucket_id"}, where, args);
        if (cursor == null) {
            return buckets;
        }
        try {
            // A LinkedHashMap drops repeated buckets yet keeps first-seen order; rows come newest
            // first, so rows of buckets 7, 3, 7, 5 give [7, 3, 5].
            LinkedHashMap<Integer, Boolean> seen = new LinkedHashMap<Integer, Boolean>();
            while (cursor.moveToNext()) {
                seen.put(cursor.getInt(0), Boolean.TRUE);
            }
            buckets.addAll(seen.keySet());
        } finally {
            cursor.close();
        }
        return buckets;
    }

    private String mediaClause() {
        String column = MediaStore.Files.FileColumns.MEDIA_TYPE;
        if (mMediaId == 2) {
            return column + "=1";
        } else if (mMediaId == 3) {
            return column + "=3";
        }
        // Media-id 1 accepts pictures (1) and videos (3); the parentheses keep the OR from binding
        // with the scope clause joined after it.
        return "(" + column + "=1 OR " + column + "=3)";
    }

    @Override
    public void notifyContentChanged() {
        synchronized (this) {
            // Only marks the list stale; the reload happens on the next read, not here.
            mLoaded = false;
        }
        super.notifyContentChanged();
    }
}
