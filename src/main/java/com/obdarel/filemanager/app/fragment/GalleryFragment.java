package com.obdarel.filemanager.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.app.data.MomentsLoader;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.MomentsNewAlbum;
import com.obdarel.filemanager.image.ImageWorker;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

/**
 * Base of the gallery pages: the hosting activity, the empty view, the scroll behaviour of the
 * toolbar, the menu item states and the thumbnail loading of the grids.
 */
public class GalleryFragment extends AbstractGalleryFragment {
    private static final int THUMBNAIL_SIZE = 256;
    private static final int MIDDLE_THUMBNAIL_SIZE = 512;
    protected AbstractGalleryActivity mContext;
    protected LinearLayout mNoContentView;
    protected State mState = State.DAY;
    private ActionBarMenuShowListener mActionBarMenuShowListener;
    private boolean mWorkPaused;

    /**
     * How a date grid groups its items: by day, by month, or by day in rows of mixed sizes.
     */
    public enum State {
        DAY, MONTH, STAGGERED
    }

    /**
     * Told whether the page has files, so the menu shows only what applies.
     */
    public interface ActionBarMenuShowListener {
        void updateBarviewNoFile(Boolean hasFile);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (AbstractGalleryActivity) context;
    }

    /** The grouping the date grid shows now. */
    public State getState() {
        return mState;
    }

    public Object getGalleryContext() {
        return mContext != null ? mContext : getActivity();
    }

    public void setActionBarMenuShowListener(ActionBarMenuShowListener listener) {
        mActionBarMenuShowListener = listener;
    }

    public void updateBarviewNoFile(Boolean hasFile) {
    }

    /**
     * Shows the empty view when the page has nothing, and tells the menu.
     */
    public void showEmptyView(boolean empty) {
        if (mNoContentView != null) {
            mNoContentView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (mActionBarMenuShowListener != null) {
            mActionBarMenuShowListener.updateBarviewNoFile(!empty);
        }
    }

    public Fragment getFragment(String tag) {
        if (mContext == null) {
            return null;
        }
        return mContext.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * While the list scrolls the toolbar follows it and thumbnail work pauses during a fling.
     */
    public void addOnScrollListener(RecyclerView recyclerView, GridLayoutManager layoutManager) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    pauseWork();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    resumeWork();
                    if (mContext != null) {
                        mContext.toolbarDisplay();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (mContext != null && dy != 0) {
                    mContext.onScrollPositionChanged(dy);
                }
            }
        });
    }

    public void clearOnScrollListeners(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    /**
     * show keeps an item shown whatever its state; enabled tells whether it applies now. An item
     * that does not apply stays shown but disabled, so each action stays where the user finds it.
     */
    public void setMenuItemState(Menu menu, int itemId, boolean show, boolean enabled) {
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        if (item != null) {
            item.setVisible(show || enabled);
            item.setEnabled(enabled);
        }
    }

    private ImageWorker getImageWorker() {
        return ((GalleryApp) mContext.getApplication()).getImageWorker();
    }

    /**
     * The thumbnail of a grid cell, the size of a cell of the grid the view lies in.
     */
    public void loadThumbnail(MediaItem item, ImageView view) {
        getImageWorker().loadImage(item, view, THUMBNAIL_SIZE);
    }

    /**
     * The larger thumbnail of a cell of the mixed-size rows.
     */
    public void loadThumbnailToMiddle(MediaItem item, ImageView view) {
        getImageWorker().loadImage(item, view, MIDDLE_THUMBNAIL_SIZE);
    }

    public void loadAlbumCover(MediaItem item, ImageView view) {
        getImageWorker().loadImage(item, view, MIDDLE_THUMBNAIL_SIZE);
    }

    protected void pauseWork() {
        mWorkPaused = true;
        if (mContext != null) {
            getImageWorker().setPauseWork(true);
        }
    }

    protected void resumeWork() {
        mWorkPaused = false;
        if (mContext != null) {
            getImageWorker().setPauseWork(false);
        }
    }

    protected boolean isWorkPaused() {
        return mWorkPaused;
    }

    /**
     * The toolbar lies over the list, so the list starts below it.
     */
    public int getPaddingTop() {
        if (mContext == null) {
            return 0;
        }
        if (mContext.getToolbar() != null && mContext.getToolbar().getHeight() > 0) {
            return mContext.getToolbar().getHeight();
        }
        TypedArray a = mContext.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return size;
    }

    public int getPaddingRight() {
        return 0;
    }

    public int getPaddingBottom(boolean withNavigationBar) {
        return 0;
    }

    public void checkAndResetPadding(View view, int left, int top, int right, int bottom) {
        if (view == null) {
            return;
        }
        if (view.getPaddingLeft() != left || view.getPaddingTop() != top
                || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
            view.setPadding(left, top, right, bottom);
        }
    }

    protected void initActionBar() {
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
    }

    public void refreshUI() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuOperations(menu);
    }

    protected void updateMenuOperations(Menu menu) {
    }

    protected boolean checkEnable() {
        return checkClickable(mContext);
    }

    public void initSystemUI() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void restartLoader(boolean pauseWork) {
    }

    public void onLoadFinished() {
    }

    @Override
    public void onResume() {
        super.onResume();
        initSystemUI();
        if (getUserVisibleHint()) {
            initActionBar();
        }
    }

    /**
     * A page of a pager sets up the toolbar when it becomes the page shown.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && isResumed()) {
            initActionBar();
            mContext.invalidateOptionsMenu();
        }
    }

    /** The moments loader over the set at mediaPath (its own rows for a new-album set), newest first. */
    protected MomentsLoader newMomentsLoader(String mediaPath) {
        MediaSet set = mContext.getDataManager().getMediaSet(mediaPath);
        String where = null;
        String[] whereArgs = null;
        if (set instanceof MomentsNewAlbum) {
            where = ((MomentsNewAlbum) set).getWhereClause();
            whereArgs = ((MomentsNewAlbum) set).getWhereArgs();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        MomentsLoader loader = new MomentsLoader(mContext, uri, GalleryUtils.getProjection(),
                where, whereArgs, "datetaken DESC, _id DESC");
        loader.setState(mState);
        return loader;
    }
}
