/*
 * Defines the base type for a browsable set of media items: subclasses supply names, paging and
 * sub sets, and the shared code here builds totals, covers, index searches and depth-first
 * enumeration from those calls. Item access is always through getMediaItem in batches of up to
 * MEDIAITEM_BATCH_FETCH_COUNT, so search and enumeration cost a number of calls that grows with
 * set size. Sync requests either complete at once or fan out to several child sets through a
 * counting future that reports once all children finish. Collapsed albums are stored in the
 * "CollapseAlbumData" shared preferences, keyed by a path string. The static helpers read that
 * store to split, list and resolve albums.
 */
package com.obdarel.filemanager.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.drm.gallery.DrmManager;
import com.obdarel.filemanager.utils.gallery.AlbumSortUtils;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.ralsalia.gallery3d.common.Utils;
import com.ralsalia.gallery3d.util.Future;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Subclasses must implement getName and reload; the defaults describe an empty set with no sub
 * sets, so the recursive helpers work unchanged on a set that overrides only some of them.
 */
public abstract class MediaSet extends MediaObject {
    // Sync finished successfully
    public static final int SYNC_RESULT_SUCCESS = 0;

    // Sync was cancelled
    public static final int SYNC_RESULT_CANCELLED = 1;

    // Sync failed
    public static final int SYNC_RESULT_ERROR = 2;

    /** Number of media items fetched per batch. */
    public static final int MEDIAITEM_BATCH_FETCH_COUNT = 28;

    /** Future returned by a sync that completes immediately. */
    private static final Future<Integer> FUTURE_STUB = new Future<Integer>() {
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Integer get() {
            // One stub instance is shared by every set, so cancel and waitDone do nothing and get
            // always reports success.
            return SYNC_RESULT_SUCCESS;
        }

        @Override
        public void waitDone() {
        }
    };

    protected static final String VOLUME_NAME = "external";

    /**
     * Column order matters to cursor readers: the first five columns are the same in all four
     * projections, but the DRM column is at index 5 here in PROJECTION_DRM and at index 8 in
     * NEW_PROJECTION_DRM.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "datetaken"};

    private static final String[] PROJECTION_DRM = {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "datetaken", DrmManager.TCT_IS_DRM};

    // Projection including burst / media type columns
    private static final String[] NEW_PROJECTION = {MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "datetaken",
            "gapp_media_type",
            "gapp_burst_id",
            "gapp_burst_index"};

    private static final String[] NEW_PROJECTION_DRM = {MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "datetaken",
            "gapp_media_type",
            "gapp_burst_id",
            "gapp_burst_index",
            DrmManager.TCT_IS_DRM
    };

    private static final String TAG = "MediaSet";

    // A pseudo index representing an invalid item.
    protected static final int INVALID_INDEX = -1;
    /**
     * Has the same value as INVALID_INDEX; every lookup method below returns it when nothing
     * matches.
     */
    public static final int INDEX_NOT_FOUND = -1;

    /** Media set types used to identify the content of a set. */
    public static final int MEDIASET_TYPE_UNKNOWN = 0;
    public static final int MEDIASET_TYPE_IMAGE = 2;
    public static final int MEDIASET_TYPE_VIDEO = 4;
    public static final int MEDIASET_TYPE_GIF = 8;
    /**
     * Type values are bit flags, and ALL is IMAGE | VIDEO | GIF (2 + 4 + 8 = 14).
     */
    public static final int MEDIASET_TYPE_ALL = 14;

    /**
     * The constructor sets this to MEDIASET_TYPE_UNKNOWN; subclasses assign a combination of the
     * type bit flags.
     */
    protected int mMediaSetType; /* folder belongs to image, gif or video */

    protected int mAlbumType;

    /**
     * The collapse helpers read this folder path; when it names an existing directory, they switch
     * to the key built under /local/all.
     */
    protected String mAlbumFilePath;

    // Whether collapsed albums are shown
    protected boolean mShowCollapseAlbum = false;

    /**
     * Content URI of the MediaStore files table on the "external" volume.
     */
    protected static final Uri EXTERNAL_URI = MediaStore.Files.getContentUri(VOLUME_NAME);

    public MediaSet(Path path, long version) {
        super(path, version);
        mMediaSetType = MEDIASET_TYPE_UNKNOWN;
    }

    public int getAlbumType() {
        return mAlbumType;
    }

    /**
     * Path of the folder backing this album.
     *
     * @return String
     */
    public String getAlbumFilePath() {
        return mAlbumFilePath;
    }

    /**
     * Get media item count in a media set
     *
     * @return int
     */
    public int getMediaItemCount() {
        // Default for a set with no direct items; getTotalMediaItemCount adds sub set counts on
        // top of this.
        return 0;
    }

    public abstract String getName();

    public boolean getShowCollapseAlbum() {
        return mShowCollapseAlbum;
    }

    /**
     * add for judge the MediaSet type.
     */
    public int getMediaSetType() {
        // Logs on every call, so frequent callers add a log line each time.
        Log.d(TAG, "MediaSetType = " + mMediaSetType);
        return mMediaSetType;
    }

    // distinguish the leaf album and local category album
    public boolean isLeafAlbum() {
        return false;
    }

    public boolean isCameraRoll() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    // Reload content (if necessary) and returns the new version.
    public abstract long reload();

    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    // Returns the number of media items under this set, including sub sets.
    public int getTotalMediaItemCount() {
        // Counts recursively, depth first: a set with 3 direct items and two sub sets holding 2
        // and 5 items returns 3 + 2 + 5 = 10.
        int result = getMediaItemCount();
        int n = getSubMediaSetCount();
        for (int i = 0; i < n; i++) {
            result += getSubMediaSet(i).getTotalMediaItemCount();
        }
        return result;
    }

    public List<MediaItem> getCoverMediaItem() {
        // Uses up to the first 12 direct items. When there are none, it returns the result of the
        // first sub set, in index order, that yields non-null. It returns null when no descendant
        // has items.
        List<MediaItem> items = getMediaItem(0, 12);
        if (items.size() > 0) {
            return items;
        } else {
            int n = getSubMediaSetCount();
            for (int i = 0; i < n; i++) {
                items = getSubMediaSet(i).getCoverMediaItem();
                if (items != null) {
                    return items;
                }
            }
        }
        return null;
    }

    public int getDrmCount() {
        int drmCount = 0;
        // Only the first batch of up to 28 items is checked, so items past that are never counted;
        // an item counts when its isDrm field equals 1.
        ArrayList<MediaItem> list = getMediaItem(0, MEDIAITEM_BATCH_FETCH_COUNT);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isDrm == 1) {
                drmCount++;
            }
        }
        return drmCount;
    }

    public int getSubMediaSetCount() {
        return 0;
    }

    public MediaSet getSubMediaSet(int index) {
        // Because the default count is 0, any index is out of range; callers must keep indexes
        // below getSubMediaSetCount().
        throw new IndexOutOfBoundsException();
    }

    public boolean hasDrm() {
        return false;
    }

    // Get the index of the corresponding media item
    public int getIndexOfItem(Path path, int hint) {
        // Fast path: check if the item is already there
        int start = Math.max(0, hint - MEDIAITEM_BATCH_FETCH_COUNT / 2);

        // The first window is centred on the hint: hint 40 gives start 26 and covers items 26 to
        // 53, while any hint up to 14 clamps start to 0.
        ArrayList<MediaItem> list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);

        int index = getIndexOf(path, list);
        if (index != INDEX_NOT_FOUND) {
            return start + index;
        }

        // "Slow" path: traverse all items
        start = (start == 0) ? MEDIAITEM_BATCH_FETCH_COUNT : 0;
        // If the first window began at 0, the scan resumes at 28 so that batch is not read again;
        // otherwise it restarts from item 0 and walks forward.
        list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);

        while ((index = getIndexOf(path, list)) == INDEX_NOT_FOUND) {
            // A batch shorter than 28 means the end of the set has been reached. With 60 items,
            // the batches start at 0, 28 and 56, and the last one holds 4 items, so the search
            // stops there.
            if (list.size() < MEDIAITEM_BATCH_FETCH_COUNT) {
                return INDEX_NOT_FOUND;
            }

            start = start + MEDIAITEM_BATCH_FETCH_COUNT;
            list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);
        }
        // Adds the batch start to the position in the batch, so the caller gets an index into the
        // whole set.
        return start + index;
    }

    protected int getIndexOf(Path path, ArrayList<MediaItem> list) {
        // Null entries in the batch are skipped rather than treated as a match.
        for (int i = 0, n = list.size(); i < n; i++) {
            MediaObject object = list.get(i);
            // Paths are compared by identity, so only the same Path instance matches, not an equal
            // one.
            if (object != null && object.mPath == path) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    // Get the index of the media item with the given file path
    public int getIndexByFilePath(String filePath, int hint) {
        // Fast path: check if the item is already there
        int start = Math.max(0, hint - MEDIAITEM_BATCH_FETCH_COUNT / 2);

        // Uses the same windowed search as getIndexOfItem, but matches items by their file path
        // string instead of by Path identity.
        ArrayList<MediaItem> list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);

        int index = getIndexOfFilePath(filePath, list);
        if (index != INDEX_NOT_FOUND) {
            return start + index;
        }

        // "Slow" path: traverse all items
        start = (start == 0) ? MEDIAITEM_BATCH_FETCH_COUNT : 0;
        list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);

        while ((index = getIndexOfFilePath(filePath, list)) == INDEX_NOT_FOUND) {
            if (list.size() < MEDIAITEM_BATCH_FETCH_COUNT) {
                return INDEX_NOT_FOUND;
            }

            start = start + MEDIAITEM_BATCH_FETCH_COUNT;
            list = getMediaItem(start, MEDIAITEM_BATCH_FETCH_COUNT);

        }
        return start + index;
    }

    protected int getIndexOfFilePath(String filePath, ArrayList<MediaItem> list) {
        for (int i = 0, n = list.size(); i < n; i++) {
            MediaObject object = list.get(i);
            // Uses String.equals on the item's getFilePath(), so only an exact, case-sensitive
            // path matches.
            if (object != null && object.getFilePath().equals(filePath)) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * Acts as a weak set: values are always null, so a listener with no other strong reference can
     * be garbage-collected and silently stop receiving calls. Adding the same listener twice keeps
     * one entry.
     */
    private WeakHashMap<ContentListener, Object> mListeners =
            new WeakHashMap<ContentListener, Object>();

    public void addContentListener(ContentListener listener) {
        mListeners.put(listener, null);
    }

    public void removeContentListener(ContentListener listener) {
        mListeners.remove(listener);
    }

    public void notifyContentChanged() {
        // Listeners are called on the calling thread, in no defined order.
        for (ContentListener listener : mListeners.keySet()) {
            listener.onContentDirty();
        }
    }

    @Override
    public MediaDetails getDetails() {
        // Adds this set's name to the details built by MediaObject.
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_NAME, getName());
        return details;
    }

    public static interface SyncListener {
        // Called when the sync task completed completely.
        public void onSyncDone(MediaSet mediaSet, int resultCode);
    }

    public static interface ItemConsumer {
        // Consume the item at the given position.
        public void consume(int index, MediaItem item);
    }

    public void enumerateMediaItems(ItemConsumer consumer) {
        // Numbers only this set's direct items, starting from 0.
        enumerateMediaItems(consumer, 0);
    }

    public void enumerateTotalMediaItems(ItemConsumer consumer) {
        // Numbers this set's items first, then each sub set's items, depth first, starting from 0.
        enumerateTotalMediaItems(consumer, 0);
    }

    protected int enumerateMediaItems(ItemConsumer consumer, int startIndex) {
        int start = 0;
        int total = getMediaItemCount();
        while (start < total) {
            // Fetches batches of min(28, remaining); with 60 items, the counts are 28, 28 and 4,
            // and each item gets the index startIndex + start + i.
            int count = Math.min(MEDIAITEM_BATCH_FETCH_COUNT, total - start);
            ArrayList<MediaItem> items = getMediaItem(start, count);
            for (int i = 0, n = items.size(); i < n; ++i) {
                MediaItem item = items.get(i);
                consumer.consume(startIndex + start + i, item);
            }
            start += count;
        }
        // Returns the count read before the loop, which callers use as the offset for the next
        // set, even if a batch returned fewer items.
        return total;
    }

    protected int enumerateTotalMediaItems(ItemConsumer consumer, int startIndex) {
        int start = 0;
        // Own items take the first indexes: with 3 own items and sub sets A holding 2 and B
        // holding 4, items get indexes 0-2, A gets 3-4 and B gets 5-8, and the method returns 9.
        start = start + enumerateMediaItems(consumer, startIndex);
        int m = getSubMediaSetCount();
        for (int i = 0; i < m; i++) {
            // A NullPointerException from a null sub set, or from inside its enumeration, is
            // logged, and that sub set adds nothing to the running offset.
            try {
                MediaSet set = getSubMediaSet(i);
                start = start + set.enumerateTotalMediaItems(consumer, startIndex + start);
            } catch (NullPointerException e) {
                Log.e(TAG, "getSubMediaSet(i) is null!");
            }

        }
        return start;
    }

    public Future<Integer> requestSync(SyncListener listener) {
        // The listener is called at once on the calling thread, before the future is returned, so
        // it must be non-null.
        listener.onSyncDone(this, SYNC_RESULT_SUCCESS);
        return FUTURE_STUB;
    }

    protected Future<Integer> requestSyncOnMultipleSets(MediaSet[] mediaSets,
            SyncListener listener) {
        // The returned future finishes only after every set in the array has reported through
        // onSyncDone.
        return new MultiSetSyncFuture(mediaSets, listener);
    }

    /**
     * Serves both as the combined future and as the SyncListener passed to each child, counting
     * down the children that have not yet reported.
     */
    private class MultiSetSyncFuture
    implements Future<Integer>, SyncListener {
        private static final String TAG = "Gallery.MultiSetSync";

        private final Future<Integer>[] mFutures;
        private final SyncListener mListener;
        private int mPendingCount;
        private boolean mIsCancelled = false;
        /**
         * Starts at -1; only a reported error or a cancel() call changes it.
         */
        private int mResult = -1;

       MultiSetSyncFuture(MediaSet[] mediaSets, SyncListener listener) {
            mListener = listener;
            // The pending count must be set before any child request, because a child may call
            // onSyncDone synchronously, as the default requestSync does.
            mPendingCount = mediaSets.length;
            mFutures = new Future[mediaSets.length];
            // Holding the monitor while filling mFutures makes a concurrent cancel() wait until
            // every child future exists. When the children report synchronously, the final
            // listener call happens before this constructor returns.
            synchronized (this) {

                // mFutures must be 100% initialized because another
                // thread might call cancel()
                for (int i = 0, n = mediaSets.length; i < n; ++i) {
                    mFutures[i] = mediaSets[i].requestSync(this);
                    Log.d(TAG, "  request sync: " + Utils.maskDebugInfo(mediaSets[i].getName()));
                }

            }
        }

        @Override
        public synchronized void cancel() {
            // Repeated calls do nothing, so each child future is cancelled at most once.
            if (mIsCancelled) {
                return;
            }
            mIsCancelled = true;

            for (Future<Integer> future : mFutures) {
                future.cancel();
            }

            // An error already recorded is kept, and cancellation is recorded only if no result
            // exists yet.
            if (mResult < 0) {
                mResult = SYNC_RESULT_CANCELLED;
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            // Cancelling does not make the future done; only the last child report brings the
            // count to zero.
            return mPendingCount == 0;
        }

        @Override
        public synchronized Integer get() {
            waitDone();
            return mResult;
        }

        @Override
        public synchronized void waitDone() {
            try {
                // The loop re-checks after each wake-up. If the thread is interrupted, it logs and
                // returns early, so get() may return before all children have reported.
                while (!isDone()) {
                    wait();
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "waitDone() interrupted");
            }
        }

        @Override
        public void onSyncDone(MediaSet mediaSet, int result) {
            // The final listener is captured under the lock but called after the lock is released,
            // so the callback never runs while holding this monitor.
            SyncListener listener = null;
            synchronized (this) {

                // if any one of the merged syncs indicates an error, we would like
               // to report it.
                if (result == SYNC_RESULT_ERROR) {
                    mResult = SYNC_RESULT_ERROR;
                }

                // Each child is expected to report once, and only the report that brings the count
                // to zero notifies waiters and the final listener.
                mPendingCount--;
                if (mPendingCount == 0) {
                    listener = mListener;
                    notifyAll();
                }
                Log.d(TAG, "onSyncDone: " + Utils.maskDebugInfo(mediaSet.getName())
                        + " #pending=" + mPendingCount);
            }

            if (listener != null) {
                listener.onSyncDone(MediaSet.this, mResult);
            }
        }
    }

    protected String[] getProjection() {
        // Picks the eight-column projection when sHasNewColumn is set, and the five-column one
        // otherwise.
        return FileManagerApplication.sHasNewColumn ? NEW_PROJECTION : PROJECTION;
    }

    protected String[] getDRMProjection() {
        // sHasNewColumn together with mCurrentDrm being 10 or 20 selects NEW_PROJECTION_DRM.
        // sHasNewColumn alone selects NEW_PROJECTION, the DRM values alone select PROJECTION_DRM,
        // and neither leaves PROJECTION.
        String[] projection = PROJECTION;
        if (FileManagerApplication.sHasNewColumn) {
            if (DrmManager.mCurrentDrm == 10
                    || DrmManager.mCurrentDrm == 20) {
                projection = NEW_PROJECTION_DRM;
            } else {
                projection = NEW_PROJECTION;
            }
        } else {
            if (DrmManager.mCurrentDrm == 10
                    || DrmManager.mCurrentDrm == 20) {
                projection = PROJECTION_DRM;
            }
        }
        return projection;
    }

    /**
     * Returns the collapsed albums when isShowCollapse is true and the others when it is false;
     * for example, true plus a collapsed album (isRelease false) makes the XOR true, so the album
     * is kept. It also sorts a full copy and stores it with AlbumSetManager.setAll. Null or empty
     * input returns an empty list without that side effect.
     */
    public static synchronized ArrayList<MediaSet> checkCollapse(Context context,
            ArrayList<MediaSet> arrAlbums, boolean isShowCollapse) {
        ArrayList<MediaSet> albumsNoCollapse = new ArrayList<MediaSet>();
        if (arrAlbums == null || arrAlbums.size() == 0) {
            return albumsNoCollapse;
        }
        SharedPreferences preferences = context.getSharedPreferences("CollapseAlbumData",
                Context.MODE_PRIVATE);
        int count = preferences.getAll().size();
        // A shallow copy, so the sorting below does not reorder the caller's list.
        final ArrayList<MediaSet> arrAlbumsTemp =
                new ArrayList<MediaSet>(Collections.synchronizedList((ArrayList<MediaSet>) arrAlbums
                        .clone()));
        if (count > 0) {
            for (MediaSet mediaSet : arrAlbumsTemp) {
                final boolean isRelease = !mediaSet.isArchive(context);
                if (isShowCollapse ^ isRelease) {
                    albumsNoCollapse.add(mediaSet);
                }
            }
        } else if (!isShowCollapse) {

            albumsNoCollapse.addAll(arrAlbumsTemp);

        }
        AlbumSortUtils.getAlbumSort().sort(albumsNoCollapse, context);
        AlbumSortUtils.getAlbumSort().sort(arrAlbumsTemp, context);
        AlbumSetManager.getInstance().setAll(arrAlbumsTemp);
        return albumsNoCollapse;
    }

    /** Check whether some albums are collapsed. */
    public boolean checkHasCollapse(ArrayList<MediaSet> albumsNoCollapse,
            ArrayList<MediaSet> allAlbums) {
        if (albumsNoCollapse == null || allAlbums == null) {
            return false;
        }
        // More albums in total than shown means at least one was filtered out; null for either
        // list counts as none.
        return allAlbums.size() > albumsNoCollapse.size();
    }

    /**
     * Collapse or restore this folder in the shared preferences.
     * 
     * @param context
     * @param isCollapse
     */
    public void collapseMediaSet(Context context, boolean isCollapse) {
        Path path = getPath();
        String key = path.toString();

        String filePath = getAlbumFilePath();

        android.util.Log.e("4675663MediaSet", "key:" + key + "value:" + filePath
                + "time:" + System.currentTimeMillis());

        if (!TextUtils.isEmpty(filePath)) {
            File dst = new File(filePath);
            if (dst.exists() && dst.isDirectory()) {
                // For a set whose folder exists on disk, the key becomes the /local/all child with
                // this set's suffix, so isArchive must derive the same key.
                key = Path.fromString("/local/all").getChild(path.getSuffix()).toString();
            }
        }

        collapseMediaSet(context, isCollapse, key, filePath);
    }

    /**
     * Collapsing stores the folder path, or "" when there is none, and getCollapsePath lists only
     * entries with a non-empty value. Restoring removes the key, and apply() writes
     * asynchronously.
     */
    public void collapseMediaSet(Context context, boolean isCollapse, String key, String filePath) {
        SharedPreferences preferences = null;

        preferences = context.getSharedPreferences("CollapseAlbumData",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = null;
        ed = preferences.edit();
        if (isCollapse) {
            if (TextUtils.isEmpty(filePath)) {
                ed.putString(key, "");
            } else {
                ed.putString(key, filePath);
            }
        } else {
            ed.remove(key);
        }
        ed.apply();
    }

    /**
     * Rename the collapsed album in the preferences.
     * 
     * @param context
     * @param newName
     */
    public void renameMediaSet(Context context, String newName) {
        String key = getPath().toString();
        String key1 = "";
        SharedPreferences preferences = null;

        // A non-empty newName selects the /local/all key form for the lookup; an empty one keeps
        // the raw path string.
        if (!TextUtils.isEmpty(newName)) {
            key1 = Path.fromString("/local/all").getChild(getPath().getSuffix()).toString();
            key = key1;
        }

        preferences =
                context.getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = null;

        ed = preferences.edit();


        // Nothing is written unless the old key is present; if it is, the entry moves to a key
        // built from the new name's bucket id and stores newName as its value.
        if (preferences.contains(key)) {
            ed.remove(key);

            key1 = Path.fromString("/local/all").getChild(GalleryUtils.getBucketId(newName))
                    .toString();

            ed.putString(key1, newName);
            ed.apply();
        }

    }

    /**
     * Delete the collapsed album from the preferences.
     * 
     * @param context
     * @param newName
     */
    public void deleteMediaSet(Context context, String newName) {
        String key = getPath().toString();
        String key1 = "";
        SharedPreferences preferences = null;

        // newName only chooses which key form to look up and is never stored; a missing key leaves
        // the preferences untouched.
        if (!TextUtils.isEmpty(newName)) {
            key1 = Path.fromString("/local/all").getChild(getPath().getSuffix()).toString();
            key = key1;
        }

        preferences =
                context.getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = null;

        ed = preferences.edit();


        if (preferences.contains(key)) {
            ed.remove(key);
            ed.apply();
        }

    }

    /**
     * Whether this album is collapsed.
     * 
     * @param context
     * @return true if the album is stored in the collapse preferences
     */
    public boolean isArchive(Context context) {
        Path path = getPath();
        String key = path.toString();

        String filePath = getAlbumFilePath();

        if (!TextUtils.isEmpty(filePath)) {
            File dst = new File(filePath);
            if (dst.exists() && dst.isDirectory()) {
                // Uses the same key derivation as collapseMediaSet(Context, boolean), so the two
                // must change together, or a collapsed album will read as not collapsed.
                key = Path.fromString("/local/all").getChild(path.getSuffix()).toString();
            }
        }

        SharedPreferences preferences = null;
        preferences =
                context.getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE);

        return preferences.contains(key);
    }

    /**
     * Get the suffixes of all collapsed albums that have a folder path, separated by commas.
     * 
     * @param context
     * @return comma separated suffixes
     */
    public static String getCollapsePath(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE);
        Map<String, ?> values = preferences.getAll();
        StringBuilder sb = new StringBuilder();
        if (!values.isEmpty()) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object v = entry.getValue();
                // Skips entries that are not strings or have an empty value, and takes only the
                // suffix of each key. Two entries with suffixes A and B give "A,B", in the map's
                // unspecified order, and no entries give "".
                if (String.class.isInstance(v)) {
                    String value = v.toString();
                    String key;
                    if (!TextUtils.isEmpty(value)) {
                        key = entry.getKey();
                        key = Path.fromString(key).getSuffix();
                        sb.append(key);
                        sb.append(",");
                    }
                }
            }
        }
        int length = sb.length();
        if (length > 0) {
            // Removes the trailing comma left by the last appended suffix.
            sb.deleteCharAt(length - 1);
        }

        return sb.toString();

    }

    public static List<MediaSet> getCollapseMediaSet(Context context) {
        final ArrayList<MediaSet> mediaSetList = new ArrayList<MediaSet>();
        SharedPreferences preferences =
                context.getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE);
        Map<String, ?> values = preferences.getAll();
        if (!values.isEmpty()) {
            File f;
            String keyOrValue;
            Path path;
            Path basePath = Path.fromString("/local/all");
            Object obj;
            DataManager manager = FileManagerApplication.getInstance().getDataManager();
            for (String key : values.keySet()) {
                obj = values.get(key);
                if (String.class.isInstance(obj)) {
                    keyOrValue = (String) obj;
                    f = new File(keyOrValue);
                    path = Path.fromString(key);
                    // When the stored value names an existing directory, the key is moved under
                    // /local/all with the same suffix before it is resolved, as collapseMediaSet
                    // does.
                    if (!TextUtils.isEmpty(keyOrValue) && f.exists() && f.isDirectory()) {
                        path = basePath.getChild(path.getSuffix());
                    }
                    obj = manager.getMediaObject(path);
                    if (MediaSet.class.isInstance(obj)) {
                        MediaSet mediaSet = (MediaSet) obj;
                        int count = mediaSet.getMediaItemCount();
                        // Keeps only objects that resolve to a MediaSet with at least one direct
                        // item, so empty or unknown albums are left out of the result.
                        if (count > 0) {
                            mediaSetList.add(mediaSet);
                        }
                    }
                }
            }
        }
        AlbumSortUtils.getAlbumSort().sort(mediaSetList, context);
        return mediaSetList;
    }

}
