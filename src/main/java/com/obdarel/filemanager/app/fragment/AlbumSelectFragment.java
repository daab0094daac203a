/*
 * Shows albums in a two-column grid through AlbumSelectDataAdapter so the user can pick a
 * destination. The adapter is resumed on start, paused on stop and destroyed with the fragment.
 * Without a given media path the page uses "/local/all", and it is never shown as empty. An OK
 * result from either follow-up screen that carries a "path-return" extra is handed back unchanged
 * as the activity's result, and the activity then finishes.
 */
package com.obdarel.filemanager.app.fragment;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.adapter.AlbumSelectDataAdapter;

/**
 * The album picker of a copy or move: tapping an album returns its folder ("path-return"), the
 * new-album header makes a folder first (result 104), the collapsed entry lists the collapsed
 * albums (result 106); both hand their pick on to the caller.
 */
public class AlbumSelectFragment extends GalleryFragment {
    public static final String TAG = AlbumSelectFragment.class.getSimpleName();
    private static final int SPAN_COUNT = 2;
    /**
     * Request codes matched in onActionResult; they must equal the codes used to start the
     * new-album and collapsed screens.
     */
    private static final int REQUEST_NEW_ALBUM = 104;
    private static final int REQUEST_COLLAPSED = 106;

    private RecyclerView mRecyclerView;
    private AlbumSelectDataAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are created when missing so the default path can be stored; an existing
        // "media-path" is kept.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (!getArguments().containsKey("media-path")) {
            getArguments().putString("media-path", "/local/all");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.albumset_main_page, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Assigned here so the base showEmptyView can toggle this page's empty view.
        mNoContentView = (LinearLayout) view.findViewById(R.id.no_content_album_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, SPAN_COUNT);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new AlbumSelectDataAdapter(this, layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Cells change without item animations when the adapter updates.
        mRecyclerView.setItemAnimator(null);
        initActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdapter.resume();
    }

    @Override
    public void onStop() {
        // The adapter is paused before the base stop runs, the reverse of the order in onStart.
        mAdapter.pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is made in onViewCreated, so it is null when no view was ever created.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }

    /**
     * The list always has its new-album header, so the page is never empty.
     */
    @Override
    public void showEmptyView(boolean empty) {
        super.showEmptyView(false);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = mContext.getActionBar();
        if (actionBar != null) {
            // Shows the title with an up arrow, which onOptionsItemSelected handles by finishing.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(R.string.select_album);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setting a result.
            mContext.finish();
            return true;
        }
        // Other items are left to other handlers.
        return false;
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that has data with "path-return", coming from the new-album or
        // collapsed screen, ends the picker. A cancel or any other result leaves it open.
        if ((requestCode == REQUEST_NEW_ALBUM || requestCode == REQUEST_COLLAPSED)
                && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("path-return")) {
            // The whole intent is passed on, so the caller reads "path-return" just as if the
            // album had been picked here.
            mContext.setResult(Activity.RESULT_OK, data);
            mContext.finish();
        }
    }
}
