/*
 * Presents several source sets as one album by putting their items together and sorting them with
 * the comparator. It listens to every source, so a change in any of them drops the cached merged
 * list and is passed on to its own listeners. reload reloads every source, clears the cache and
 * takes a new data version. The merged list is built lazily, once per change, under the object's
 * lock.
 */
package com.obdarel.filemanager.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One folder seen as one album: the items of several source albums (its pictures and its videos)
 * merged in the order of the comparator.
 */
public class LocalMergeAlbum extends MediaSet implements ContentListener {
    private final Comparator<MediaItem> mComparator;
    private final MediaSet[] mSources;
    private final int mBucketId;
    private ArrayList<MediaItem> mMerged;

    public LocalMergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] mediaSets,
            int bucketId) {
        super(path, INVALID_DATA_VERSION);
        mComparator = comparator;
        mSources = mediaSets;
        mBucketId = bucketId;
        for (MediaSet set : mSources) {
            set.addContentListener(this);
        }
        updateData();
    }

    /**
     * The set type is the OR of the types of the non-empty sources; the file path and album type
     * come from the first non-empty source, so with every source empty the type is unknown and the
     * path null.
     */
    private void updateData() {
        int type = MEDIASET_TYPE_UNKNOWN;
        mAlbumFilePath = null;
        mAlbumType = 0;
        for (MediaSet set : mSources) {
            if (set.getMediaItemCount() > 0) {
                type |= set.getMediaSetType();
                if (mAlbumFilePath == null) {
                    mAlbumFilePath = set.getAlbumFilePath();
                    mAlbumType = set.getAlbumType();
                }
            }
        }
        mMediaSetType = type;
    }

    public int getBucketId() {
        return mBucketId;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public boolean isCameraRoll() {
        return mSources.length > 0 && mSources[0].isCameraRoll();
    }

    @Override
    public String getName() {
        for (MediaSet set : mSources) {
            if (set.getMediaItemCount() > 0) {
                return set.getName();
            }
        }
        // With every source empty, the first source's name is used, or an empty string when there
        // are no sources.
        return mSources.length == 0 ? "" : mSources[0].getName();
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        for (MediaSet set : mSources) {
            count += set.getMediaItemCount();
        }
        return count;
    }

    private synchronized ArrayList<MediaItem> getMerged() {
        if (mMerged == null) {
            ArrayList<MediaItem> all = new ArrayList<MediaItem>();
            for (MediaSet set : mSources) {
                // Each source is asked for all its items at once, so the whole folder stays in
                // memory until the next change.
                all.addAll(set.getMediaItem(0, set.getMediaItemCount()));
            }
            Collections.sort(all, mComparator);
            mMerged = all;
        }
        return mMerged;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> merged = getMerged();
        // The end is clamped to the merged size: with 10 items, start 8 and count 5 give items 8
        // and 9, while start 10 or a negative start gives an empty list. Each call returns a copy,
        // so callers cannot change the cache.
        int end = Math.min(merged.size(), start + count);
        if (start < 0 || start >= end) {
            return new ArrayList<MediaItem>();
        }
        return new ArrayList<MediaItem>(merged.subList(start, end));
    }

    @Override
    public synchronized long reload() {
        for (MediaSet set : mSources) {
            set.reload();
        }
        mMerged = null;
        updateData();
        mDataVersion = nextVersionNumber();
        return mDataVersion;
    }

    @Override
    public synchronized void onContentDirty() {
        mMerged = null;
        notifyContentChanged();
    }

    @Override
    public int getSupportedOperations() {
        return SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_INFO;
    }
}
