package com.obdarel.filemanager.data;

import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All pictures and videos of a scope of the media store (the private folder, the whole store, or
 * what lies outside the private zone), newest first: the set behind the moments grids. Its
 * ContentChangeListeners are told on the main thread when the media store changes.
 */
public class MomentsNewAlbum extends MediaSet {
    public interface ContentChangeListener {
        void onContentChange();
    }

    private static final String MEDIA_CLAUSE = "( " + MediaStore.Files.FileColumns.MEDIA_TYPE
            + "=1 OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=3 )";

    private final GalleryApp mApplication;
    private final String mWhere;
    private final String[] mWhereArgs;
    private final String mName;
    private int mCachedCount = INVALID_INDEX;
    private final CopyOnWriteArrayList<ContentChangeListener> mChangeListeners =
            new CopyOnWriteArrayList<ContentChangeListener>();
    private final Handler mMainHandler;

    /**
     * scope and scopeArgs restrict the rows (null for the whole store); mediaType 1 keeps
     * pictures only, 3 videos only, anything else both.
     */
    public MomentsNewAlbum(Path path, GalleryApp application, String scope, String[] scopeArgs,
            int mediaType, String name, int albumType) {
        super(path, nextVersionNumber());
        mApplication = application;
        String media = (mediaType == 1 || mediaType == 3)
                ? MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + mediaType : MEDIA_CLAUSE;
        mWhere = scope == null ? media : media + " AND " + scope;
        mWhereArgs = scopeArgs;
        mName = name;
        mAlbumType = albumType;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /** The selection of this set's rows, for a loader over the same items. */
    public String getWhereClause() {
        return mWhere;
    }

    public String[] getWhereArgs() {
        return mWhereArgs == null ? null : mWhereArgs.clone();
    }

    public void addContentChangeListener(ContentChangeListener listener) {
        mChangeListeners.addIfAbsent(listener);
    }

    public void removeContentChangeListener(ContentChangeListener listener) {
        mChangeListeners.remove(listener);
    }

    @Override
    public void notifyContentChanged() {
        synchronized (this) {
            mCachedCount = INVALID_INDEX;
        }
        super.notifyContentChanged();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContentChangeListener listener : mChangeListeners) {
                    listener.onContentChange();
                }
            }
        });
    }

    @Override
    public String getName() {
        return mName;
    }

    /** 2 when the set holds pictures only, 4 videos only, 6 both, 0 nothing. */
    @Override
    public int getMediaSetType() {
        getMediaItemCount();
        return mMediaSetType;
    }

    @Override
    public synchronized int getMediaItemCount() {
        if (mCachedCount == INVALID_INDEX) {
            mCachedCount = LocalAlbum.queryCount(mApplication, mWhere, mWhereArgs);
            int type = MEDIASET_TYPE_UNKNOWN;
            if (LocalAlbum.queryCount(mApplication, mWhere + " AND "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=1", mWhereArgs) > 0) {
                type |= MEDIASET_TYPE_IMAGE;
            }
            if (LocalAlbum.queryCount(mApplication, mWhere + " AND "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=3", mWhereArgs) > 0) {
                type |= MEDIASET_TYPE_VIDEO;
            }
            mMediaSetType = type;
        }
        return mCachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return LocalAlbum.queryItems(mApplication, mWhere, mWhereArgs, start, count);
    }

    @Override
    public synchronized long reload() {
        mCachedCount = INVALID_INDEX;
        mDataVersion = nextVersionNumber();
        return mDataVersion;
    }
}
