/*
 * Shows the moments of a media path, "/local/moments" by default, in a grid fed by the loader from
 * newMomentsLoader, which groups by the current mState. onTouch tracks two-finger gestures and
 * calls changeViewMode, which changes mState and restarts the loader with thumbnail work paused.
 * When the new cursor arrives, onLoadFinished resumes that work and applies the grouping and
 * column count. The adapter is resumed and paused with start and stop and also runs selection
 * mode, whose copy and move results return through onActionResult.
 */
package com.obdarel.filemanager.app.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.DividerItemDecoration;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.app.adapter.MomentsAdapter;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

/**
 * The moments page: every item of the private gallery by day under date headers, newest first.
 * Pinching switches to months, spreading to rows of mixed sizes, and back.
 */
public class MomentsFragment extends GalleryFragment implements View.OnTouchListener,
        GalleryFragment.ActionBarMenuShowListener {
    public static final String TAG = MomentsFragment.class.getSimpleName();
    /**
     * The single loader of this fragment; restartLoader uses the same id, so the old load is
     * replaced.
     */
    private static final int LOADER_ID = 0;
    /**
     * Pixels by which two fingers must move apart or together before the move counts as a gesture.
     */
    private static final int MIN_LENGTH = 100;
    private DragSelectRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private MomentsAdapter mAdapter;
    private MenuItem mMenuItemSelect;
    private boolean mHasFile;
    /**
     * Finger distance when the two-finger move was first seen; later moves are compared with it.
     */
    private float mStartLength;
    /**
     * Set once mStartLength is recorded, and cleared on down, up and cancel.
     */
    private boolean mPinchStarted;
    /**
     * Set when the distance passes MIN_LENGTH in a direction the current grouping allows; onTouch
     * returns it, so later moves are consumed.
     */
    private boolean mGesture;
    /**
     * Direction of the recognised gesture: true for a spread, false for a pinch.
     */
    private boolean mEnlarge;

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Runs on each init or restart, so the loader takes the value of mState at that
            // moment.
            return newMomentsLoader(getMediaPath());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor leaves the adapter's current data in place.
            if (cursor == null) {
                return;
            }
            mAdapter.swapCursor(cursor);
            // An empty cursor shows the empty view and, through the listener set in onCreate,
            // hides the select item.
            showEmptyView(cursor.getCount() == 0);
            // Qualified so that the fragment's onLoadFinished() runs, not this callback's.
            MomentsFragment.this.onLoadFinished();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Takes the cursor out of the adapter when the loader is reset.
            mAdapter.swapCursor(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment listens to its own empty-state changes to update its select item.
        setActionBarMenuShowListener(this);
        setHasOptionsMenu(true);
    }

    private String getMediaPath() {
        Bundle data = getArguments();
        return data == null ? "/local/moments" : data.getString("media-path", "/local/moments");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moments_page, container, false);
        mRecyclerView = (DragSelectRecyclerView) view.findViewById(R.id.recycler_view);
        mNoContentView = (LinearLayout) view.findViewById(R.id.no_content_moments);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, the path from getMediaPath(), the default, is stored as the
        // "media-path" argument.
        if (getArguments() == null) {
            Bundle data = new Bundle();
            data.putString("media-path", getMediaPath());
            setArguments(data);
        }
        // The column count comes from mState and the screen at this moment; onLoadFinished and
        // onConfigurationChanged set it again.
        mLayoutManager = new GridLayoutManager(mContext, getSpanCount());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MomentsAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLayoutManager(mLayoutManager);
        mAdapter.setState(mState);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext));
        // The touch listener gets events before the list handles them, which pinch detection
        // depends on.
        mRecyclerView.setOnTouchListener(this);
        // The base listener pauses thumbnail work during flings and moves the toolbar with the
        // scroll.
        addOnScrollListener(mRecyclerView, mLayoutManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already has this id, so a recreated view gets the
        // existing data back.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the scroll listener that refers to this fragment once its view is gone.
        clearOnScrollListeners(mRecyclerView);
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
     * Columns by grouping and screen: days 4 (6 in landscape, 3 split landscape), months 6 (10,
     * 5), mixed rows on a 6-column grid.
     */
    private int getSpanCount() {
        int screen = ScreenUtils.getScreenInfo(mContext);
        switch (mState) {
            case MONTH:
                return screen == ScreenUtils.FULL_LANDSCAPE ? 10
                        : screen == ScreenUtils.SPLIT_LANDSCAPE ? 5 : 6;
            case STAGGERED:
                return 6;
            default:
                return screen == ScreenUtils.FULL_LANDSCAPE ? 6
                        : screen == ScreenUtils.SPLIT_LANDSCAPE ? 3 : 4;
        }
    }

    /**
     * Loads again: the loader is made anew with the current grouping.
     */
    @Override
    public void restartLoader(boolean pauseWork) {
        // When asked, thumbnail work stays paused from here until onLoadFinished resumes it.
        if (pauseWork) {
            pauseWork();
        }
        // The restart is skipped when the fragment is not added to an activity.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onLoadFinished() {
        resumeWork();
        mAdapter.setSpanList();
        // Grouping and columns are applied only now, after the new cursor is in the adapter.
        mAdapter.setState(mState);
        mLayoutManager.setSpanCount(getSpanCount());
        // While the application reports this load state, every finished load starts another, and
        // thumbnail work is not paused.
        if (FileManagerApplication.getInstance().getLoadState()) {
            restartLoader(false);
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = mContext.getActionBar();
        if (actionBar != null) {
            // Shows the title with an up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(R.string.moments);
        }
    }

    @Override
    public void initSystemUI() {
        // Top padding keeps the first row below the toolbar, which lies over the list; the padding
        // is set only when a value differs.
        checkAndResetPadding(mRecyclerView, 0, getPaddingTop(), getPaddingRight(),
                getPaddingBottom(false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only this page's items remain.
        menu.clear();
        inflater.inflate(R.menu.moments, menu);
        mContext.setMenu(menu);
        mMenuItemSelect = menu.findItem(R.id.action_select);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void updateMenuOperations(Menu menu) {
        // With show false, the select item is visible and enabled only when mHasFile is true; with
        // no files, false || false hides it. Settings is always visible and enabled.
        setMenuItemState(menu, R.id.action_select, false, mHasFile);
        setMenuItemState(menu, R.id.action_settings, true, true);
    }

    @Override
    public void updateBarviewNoFile(Boolean hasFile) {
        mHasFile = hasFile;
        if (mMenuItemSelect != null) {
            // Updates the item at once, without waiting for the menu to be prepared again.
            mMenuItemSelect.setVisible(hasFile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are handled only while the moments page is current.
        if (mContext.getCurrentPage() != GalleryActivity.PAGE_MOMENTS) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_view_change:
                ((GalleryActivity) mContext).switchPage(GalleryActivity.PAGE_ALBUMS);
                return true;
            case R.id.action_select:
                mAdapter.enterSelectionMode(true);
                return true;
            case R.id.action_settings:
                // Settings is opened through an intent action, not an explicit class.
                startActivity(new Intent("com.ralsalia.gallery.SettingsAction"));
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without data, changes nothing.
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == ActionModeHandler.REQUEST_COPY || requestCode == ActionModeHandler.REQUEST_MOVE) {
            // The folder picked in the album picker is stored on the data manager first, and then
            // the action handler's copy or move starts.
            mContext.getDataManager().setObjectPath(data.getStringExtra("path-return"));
            if (requestCode == ActionModeHandler.REQUEST_COPY) {
                mAdapter.getActionModeHandler().copy();
            } else {
                mAdapter.getActionModeHandler().move();
            }
        }
    }

    @Override
    public void refreshUI() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves selection mode first; only outside that mode does it go on to the activity.
        if (mAdapter != null && mAdapter.isInActionMode()) {
            mAdapter.getActionModeHandler().finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen layout may have changed, so the columns are worked out again and the cells
        // are bound again.
        mLayoutManager.setSpanCount(getSpanCount());
        mAdapter.notifyDataSetChanged();
    }

    public boolean initLocation(int slotIndex, int innerIndex) {
        // With no adapter yet this reports true.
        return mAdapter == null || mAdapter.initLocation(slotIndex, innerIndex);
    }

    public void setContentVisible(boolean visible) {
        if (mAdapter != null) {
            mAdapter.setContentVisible(visible);
        }
    }

    /**
     * Distance between the first two pointers, so at least two pointers are needed; for example,
     * pointers at (0,0) and (30,40) give 50.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Two fingers moving more than 100 px apart or together switch the grouping when lifted:
     * spread in days gives mixed rows, pinch in days gives months, and the others go back to days.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears any half-recognised gesture.
                mGesture = false;
                mPinchStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignored during selection mode, so two-finger drags there never change the
                // grouping.
                if (event.getPointerCount() >= 2 && !mAdapter.isInActionMode()) {
                    float length = spacing(event);
                    if (!mPinchStarted) {
                        mStartLength = length;
                        mPinchStarted = true;
                    } else if (!mGesture) {
                        // Spread: a start of 200 px and a current 320 px give 120 > 100, which
                        // counts only in DAY or MONTH. Once mGesture is set, later moves are not
                        // measured until the fingers lift.
                        if (length - mStartLength > MIN_LENGTH
                                && (mState == State.DAY || mState == State.MONTH)) {
                            mEnlarge = true;
                            mGesture = true;
                        } else if (mStartLength - length > MIN_LENGTH
                                && (mState == State.DAY || mState == State.STAGGERED)) {
                            mEnlarge = false;
                            mGesture = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPinchStarted = false;
                // The switch happens on lift, so one gesture changes the grouping once; returning
                // true keeps the lift from reaching the list.
                if (mGesture) {
                    mGesture = false;
                    changeViewMode(mEnlarge);
                    return true;
                }
                break;
            default:
                break;
        }
        return mGesture;
    }

    void changeViewMode(boolean enlarge) {
        // From DAY, a spread gives STAGGERED and a pinch gives MONTH. From MONTH only a spread is
        // accepted and from STAGGERED only a pinch, and either one returns to DAY.
        if (mState == State.DAY) {
            mState = enlarge ? State.STAGGERED : State.MONTH;
        } else {
            mState = State.DAY;
        }
        // Reloads with thumbnail work paused; the grid keeps its old columns until onLoadFinished
        // sets the new ones.
        restartLoader(true);
    }
}
