/*
 * Supplies a LoaderManager with a cursor over external-storage images and videos, newest first,
 * and hands the result to a recycler adapter and the gallery fragment. onCreateLoader builds a
 * FilterSelectionLoader from the given loader id and keeps it so destroy can release it.
 * onLoadFinished swaps the cursor into the adapter, shows or hides the fragment's empty view and
 * then tells the fragment loading is done. onLoaderReset clears the adapter. The constructor also
 * registers a listener with the shared ExifInfoFilter, which sets its isDirty flag when the filter
 * source changes.
 */
package com.obdarel.filemanager.app.section;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.obdarel.filemanager.app.adapter.CursorRecyclerAdapter;
import com.obdarel.filemanager.app.data.FilterSelectionLoader;
import com.obdarel.filemanager.app.data.MomentsLoader;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.picturegrouping.ExifInfoFilter;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

public class FilterSelectionCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = FilterSelectionCallbacks.class.getSimpleName();
    public static final int VIDEO_STORY_MODE = 1;
    public static final int PRIVATE_MODEL_MODE = 2;
    public static final int FACE_SHOW_MODE = 3;
    public static final int COLLAGE_MODE = 4;
    private MomentsLoader mMomentsLoader;
    private GalleryFragment mContext;
    private CursorRecyclerAdapter mAdapter;
    private StringBuffer mFaceShowBuffer = new StringBuffer();

    public FilterSelectionCallbacks(GalleryFragment gallery, CursorRecyclerAdapter adapter) {
        mContext = gallery;
        mAdapter = adapter;
        FaceShowListener listener = new FaceShowListener();
        ExifInfoFilter exifFilter = ExifInfoFilter.getInstance(mContext.getContext());
        exifFilter.registerFilterSourceListener(listener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Uri uri = MediaStore.Files.getContentUri("external");
        // MediaStore media_type 1 is image and 3 is video, so audio and other files are left out.
        String selection = "( media_type=1 OR media_type=3 )";
        String[] selectionArgs = null;
        // _id breaks ties between items with the same datetaken, so the order stays fixed between
        // loads.
        String orderBy = "datetaken DESC, _id DESC";
        mMomentsLoader = new FilterSelectionLoader(mContext, uri,
                GalleryUtils.getProjection(), selection,
                selectionArgs, orderBy, id);
        return mMomentsLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished");
        if(cursor != null) {
            mAdapter.swapCursor(cursor);
        } else {
            // A null cursor leaves the adapter's data and the empty view as they were, and
            // onLoadFinished is not forwarded to the fragment.
            return;
        }
        if (cursor == null || cursor.getCount() == 0) {
            mContext.showEmptyView(true);
        } else {
            mContext.showEmptyView(false);
        }
        mContext.onLoadFinished();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        // Clears the adapter's cursor, so it stops reading data the loader no longer provides.
        mAdapter.swapCursor(null);
    }

    public void destroy() {
        // Releases the loader kept by onCreateLoader, so onCreateLoader must have run before this
        // is called.
        mMomentsLoader.release();
    }

    public class FaceShowListener implements ExifInfoFilter.FilterSourceListener {

        public boolean isDirty = false;

        @Override
        public void onSourceChanged() {
            isDirty = true;
        }
    }
}
