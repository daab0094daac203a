/*
 * Shows a four-column grid of media from a loader and lets the user pick items, either to fill a
 * new album or to hand back to a get-content caller. onCreate settles the arguments and the
 * loader's source path, onViewCreated builds the grid and adapter, and onActivityCreated starts
 * the load. Each finished load swaps the cursor into the adapter, then rebuilds its span list and
 * reapplies the selection state. The title, the done action and Back all depend on whether a
 * target path was given.
 */
package com.obdarel.filemanager.app.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.DividerItemDecoration;
import com.obdarel.filemanager.app.adapter.NewAlbumAdapter;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;

/**
 * Picks items for a new album ("targetpath", the folder NewAlbumDialogActivity made: done moves
 * them in, Back offers to discard the album) or, for a get-content caller, from all its media
 * ("media-id" 1 all, 2 pictures, 3 videos).
 */
public class NewAlbumFragment extends GalleryFragment {
    public static final String TAG = NewAlbumFragment.class.getSimpleName();
    /**
     * Used by both initLoader and restartLoader, so a restart replaces this same load instead of
     * starting a second one.
     */
    private static final int LOADER_ID = 6;
    private static final int SPAN_COUNT = 4;

    private DragSelectRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private NewAlbumAdapter mAdapter;
    private String mTargetPath;

    /**
     * These callbacks touch mAdapter, so the loader must not start before onViewCreated has built
     * the adapter.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // getArguments() is not null here because onCreate creates the bundle when it is
            // missing and always sets media-path.
            return newMomentsLoader(getArguments().getString("media-path"));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor leaves the adapter's old contents and the empty view as they were.
            if (cursor == null) {
                return;
            }
            mAdapter.swapCursor(cursor);
            showEmptyView(cursor.getCount() == 0);
            // The qualified call reaches the fragment's own onLoadFinished(), not this callback of
            // the same name.
            NewAlbumFragment.this.onLoadFinished();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // The bundle is created when absent, so later reads such as the one in onCreateLoader
        // always have arguments to use.
        if (data == null) {
            data = new Bundle();
            setArguments(data);
        }
        mTargetPath = data.getString("targetpath");
        // A media-path the caller already supplied wins over both defaults below.
        if (!data.containsKey("media-path")) {
            // The new album is filled from the private gallery; a caller picks from its media.
            data.putString("media-path", data.getBoolean("get-content", false)
                    ? "/local/moments/public/" + data.getInt("media-id", 1) : "/local/moments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moments_page, container, false);
        mRecyclerView = (DragSelectRecyclerView) view.findViewById(R.id.recycler_view);
        mNoContentView = (LinearLayout) view.findViewById(R.id.no_content_moments);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new GridLayoutManager(mContext, SPAN_COUNT);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new NewAlbumAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLayoutManager(mLayoutManager);
        mAdapter.setState(mState);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext));
        initActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onViewCreated, so the callbacks find mAdapter already set.
        getLoaderManager().initLoader(LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdapter.resume();
    }

    @Override
    public void onStop() {
        mAdapter.pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdapter is only assigned in onViewCreated, so it is null if the view was never created.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }

    public NewAlbumAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void restartLoader(boolean pauseWork) {
        // Work paused here is resumed by onLoadFinished once the restarted load completes.
        if (pauseWork) {
            pauseWork();
        }
        // When the fragment is not attached, no load is restarted, and only the optional pause
        // happens.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onLoadFinished() {
        resumeWork();
        mAdapter.setSpanList();
        mAdapter.setState(mState);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = mContext.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            // A target path means an album is being made; without one the page is a plain item
            // picker.
            actionBar.setTitle(mTargetPath != null ? R.string.create_new_album
                    : R.string.select_item);
        }
    }

    /**
     * Done (the action mode's) moves the picked items into the new album and closes the page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done:
                // Without a target path there is no album to fill, so done is left to other
                // handlers.
                if (mTargetPath == null) {
                    return false;
                }
                // The destination is set on the data manager before move() is called, ahead of the
                // move.
                mContext.getDataManager().setObjectPath(mTargetPath);
                mAdapter.getActionModeHandler().move();
                mContext.setResult(android.app.Activity.RESULT_OK);
                mContext.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Back while making an album asks whether to discard it; otherwise the page closes.
     */
    @Override
    public boolean onBackPressed() {
        // mAdapter is checked because Back can arrive before the view, and with it the adapter,
        // exists.
        if (mTargetPath != null && mAdapter != null) {
            mAdapter.showExitDialog();
        } else {
            mContext.finish();
        }
        return true;
    }
}
