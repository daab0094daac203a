/*
 * Loads an album set's sub-albums, with each album's item count and first cover item, in a
 * thread-pool job, then publishes the three parallel results on the main thread for the
 * index-based getters. resume() registers for content changes and starts a load. Each change
 * notice is posted to the main thread and reloads only while active, and pause() unregisters and
 * cancels the running job. Each reload cancels the previous job, which checks for cancellation per
 * album and again before publishing.
 */
package com.obdarel.filemanager.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.LoadingListener;
import com.obdarel.filemanager.data.ContentListener;
import com.obdarel.filemanager.data.LocalAlbumSet;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the albums of an album set in the background: each album with its item count and cover,
 * the collapsed albums left out (they are reached through the collapse entry). Listeners hear of
 * the result on the main thread. While resumed it loads again whenever the set's content changes.
 */
public class AlbumSetDataLoader implements ContentListener {
    /**
     * Receives load results; of its methods the loader calls only onCollapseChanged, with the
     * shown album count and whether a collapse entry should appear.
     */
    public interface DataListener {
        void onContentChanged(int index);

        void onSizeChanged(int size);

        void onCollapseChanged(int size, boolean showCollapse);
    }

    private final Context mContext;
    private final MediaSet mSource;
    /**
     * Change notices and finished results are both posted here, so reloads from content changes
     * and the swap of results run on the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPool mThreadPool;
    private DataListener mDataListener;
    private LoadingListener mLoadingListener;

    /**
     * mSets, mCounts and mCovers line up by index and are replaced together after each load. They
     * start empty, so the getters return null or 0 before the first load.
     */
    private List<MediaSet> mSets = new ArrayList<MediaSet>();
    private int[] mCounts = new int[0];
    private MediaItem[] mCovers = new MediaItem[0];
    private boolean mActive;
    /**
     * The load job now running; reload() cancels it before starting another, and pause() cancels
     * and clears it.
     */
    private Future<Void> mTask;

    public AlbumSetDataLoader(AbstractGalleryActivity activity, MediaSet source, int cacheSize) {
        // Keeps the application context rather than the activity; the load job passes it to
        // MediaSet.checkCollapse.
        mContext = activity.getApplicationContext();
        mSource = source;
        mThreadPool = FileManagerApplication.getInstance().getThreadPool();
    }

    public void setModelListener(DataListener listener) {
        mDataListener = listener;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void resume() {
        mActive = true;
        // Registering before the first load means a change that arrives during that load triggers
        // one more reload.
        mSource.addContentListener(this);
        reload();
    }

    public void pause() {
        // Clearing mActive makes change notices that are already posted do nothing when they run.
        mActive = false;
        mSource.removeContentListener(this);
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    @Override
    public void onContentDirty() {
        // Posted so that reload() and mTask are handled on the main thread; mActive is read when
        // the runnable runs, so notices that arrive after pause() are dropped.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActive) {
                    reload();
                }
            }
        });
    }

    private void reload() {
        // Only the newest job may publish; the cancelled job sees the request through
        // jc.isCancelled().
        if (mTask != null) {
            mTask.cancel();
        }
        if (mLoadingListener != null) {
            mLoadingListener.onLoadingStarted();
        }
        mTask = mThreadPool.submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                load(jc);
                return null;
            }
        });
    }

    private void load(final ThreadPool.JobContext jc) {
        // Refreshes the source on the worker thread before reading its sub-set count and entries.
        mSource.reload();
        ArrayList<MediaSet> all = new ArrayList<MediaSet>();
        for (int i = 0, n = mSource.getSubMediaSetCount(); i < n; i++) {
            all.add(mSource.getSubMediaSet(i));
        }
        final ArrayList<MediaSet> shown;
        final boolean showCollapse;
        // A LocalAlbumSet that reports isCollapsed() shows all its albums with no collapse entry.
        // Any other source is filtered by checkCollapse, and checkHasCollapse compares the
        // filtered list with the full one to decide whether the entry appears.
        if (mSource instanceof LocalAlbumSet && ((LocalAlbumSet) mSource).isCollapsed()) {
            shown = all;
            showCollapse = false;
        } else {
            shown = MediaSet.checkCollapse(mContext, all, false);
            showCollapse = mSource.checkHasCollapse(shown, all);
        }
        // Sized to shown, so counts and covers line up with shown by index.
        final int[] counts = new int[shown.size()];
        final MediaItem[] covers = new MediaItem[shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            // Checked before each album so that a cancelled load stops early without publishing
            // anything.
            if (jc.isCancelled()) {
                return;
            }
            MediaSet set = shown.get(i);
            counts[i] = set.getTotalMediaItemCount();
            List<MediaItem> cover = set.getCoverMediaItem();
            // An album whose cover list is null or empty gets a null cover; otherwise it gets the
            // first item of that list.
            covers[i] = (cover == null || cover.isEmpty()) ? null : cover.get(0);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because the job can finish its loop before it
                // is cancelled; this keeps a superseded result from replacing a newer one.
                if (jc.isCancelled()) {
                    return;
                }
                // Swapped under the same lock the getters take, so a getter never mixes a list
                // from one load with arrays from another.
                synchronized (AlbumSetDataLoader.this) {
                    mSets = shown;
                    mCounts = counts;
                    mCovers = covers;
                }
                if (mDataListener != null) {
                    mDataListener.onCollapseChanged(shown.size(), showCollapse);
                }
                if (mLoadingListener != null) {
                    mLoadingListener.onLoadingFinished(false);
                }
            }
        });
    }

    /**
     * An index out of range, including any index before the first load, gives null here, 0 from
     * getTotalCount and null from getCoverItem, rather than throwing.
     */
    public synchronized MediaSet getMediaSet(int index) {
        return (index < 0 || index >= mSets.size()) ? null : mSets.get(index);
    }

    public synchronized int getTotalCount(int index) {
        return (index < 0 || index >= mCounts.length) ? 0 : mCounts[index];
    }

    public synchronized MediaItem getCoverItem(int index) {
        return (index < 0 || index >= mCovers.length) ? null : mCovers[index];
    }

    public synchronized int size() {
        return mSets.size();
    }

    /** The albums shown now. Every album's count and cover are kept, so nothing is to load. */
    public void setActiveWindow(int start, int end) {
    }
}
