/*
 * Shows the gallery's album grid, either as a normal album browser or as a picker when the
 * fragment arguments carry the get-content flag. onCreate reads the picker flags, onCreateView and
 * onViewCreated build a grid RecyclerView whose column count depends on the screen state, and the
 * AlbumSetDataAdapter is resumed in onStart and paused in onStop. Options menu items open sorting,
 * album creation, album collapsing or settings, or switch to the moments page. Results from a
 * media pick or a camera capture are turned into Paths and moved into the private folder through
 * the adapter's action mode handler.
 */
package com.obdarel.filemanager.app.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.CameraPreviewActivity;
import com.obdarel.filemanager.app.CollapseAlbumsManageActivity;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.app.NewAlbumDialogActivity;
import com.obdarel.filemanager.app.adapter.AlbumSetDataAdapter;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.fastjumper.FastJumper;
import com.obdarel.filemanager.fastjumper.LinearScrollCalculator;
import com.obdarel.filemanager.fastjumper.SpannableCallback;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.gallery.AlbumSortUtils;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.PLFUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.util.ArrayList;

public class AlbumSetFragment extends GalleryFragment
        implements GalleryFragment.ActionBarMenuShowListener {

    public static final String TAG = AlbumSetFragment.class.getSimpleName();
    private static final int DEFAULT_SPAN_SIZE = 1;
    /**
     * Index of the chosen entry in the album sort list. It is reloaded from preferences each time
     * the sort dialog opens and replaced when an entry is clicked.
     */
    private int mSortBy;


    private RecyclerView mRecyclerView;

    /**
     * True when the fragment was opened to pick content; it changes the action bar, the menu, the
     * home and back handling and the right padding.
     */
    private boolean mGetContent;
    /**
     * Taken from EXTRA_ALLOW_MULTIPLE; it picks the picker title and, together with mGetContent,
     * the empty-list text.
     */
    protected boolean mGetMultiContent;
    private AlbumSetDataAdapter mAdapter;

    /**
     * Cached in onCreateOptionsMenu and possibly null when the albumset menu is not inflated,
     * which updateBarviewNoFile checks before use.
     */
    private MenuItem mMenuItemView;
    private MenuItem mMenuItemSelect;
    private GridLayoutManager mLayoutManager;
    private FastJumper mFastJumper;
    /**
     * Set to the linear calculator in attachFastJumper, which also hands it to the jumper
     * callback.
     */
    private SpannableCallback.ScrollCalculator mScrollCalculator;

    private SpannableCallback.ScrollCalculator mLinearScrollCalculator;
    private SpannableCallback mJumperCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment with the parent so it receives updateBarviewNoFile calls.
        super.setActionBarMenuShowListener(this);
        // The arguments bundle must be set before creation, because it is read here without a null
        // check.
        Bundle data = getArguments();
        mGetContent = data.getBoolean("get-content", false);
        mGetMultiContent = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onViewCreated, which runs before onStart, so it exists here.
        mAdapter.resume();
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = mContext.getActionBar();
        if (actionBar == null) {
            return;
        }

        // Picker mode shows a close icon as the up button, a title that depends on single or
        // multiple selection, and toolbar colours from the action mode palette.
        if (mGetContent) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_gallery_close);
            actionBar.setTitle(
                    mGetMultiContent ? R.string.select_item : R.string.select_one_item);
            Toolbar toolbar = mContext.getToolbar();
            if (toolbar != null) {
                Resources resources = getResources();
                toolbar.setBackgroundColor(resources.getColor(R.color.action_mode_background_color));
                toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_title_select_color));
            }
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.albums);
        }
    }


    /**
     * Attaching only after a detach lets the jumper rebind to the same RecyclerView with the new
     * calculator and the album-set flag, and invalidate then redraws it with both.
     */
    private void attachFastJumper() {
        // detach from recycler view first
        mFastJumper.attachToRecyclerView(null);
        mScrollCalculator = mLinearScrollCalculator;
        mJumperCallback.setScrollCalculator(mScrollCalculator);


        mJumperCallback.setIsAlbumSet(true);
        // attach again with new scroll calculator
        mFastJumper.attachToRecyclerView(mRecyclerView);
        mFastJumper.invalidate();
    }

    /**
     * Builds a scroll calculator in which every item spans one column and has the height returned
     * by getItemHeights. It also builds a jumper callback with sections turned off, and a listener
     * that reacts to scroll progress and drag state.
     */
    private void initFastView() {
        mLinearScrollCalculator = new LinearScrollCalculator(this.mRecyclerView) {
            @Override
            public int getItemHeight(int position) {
                return AlbumSetFragment.this.getItemHeights(position);
            }

            @Override
            public int getSpanSize(int position) {
                return DEFAULT_SPAN_SIZE;
            }

            @Override
            public int getSpanCount() {
                return AlbumSetFragment.this.getSpanCounts();
            }
        };

        // init jumper callback
        this.mJumperCallback = new SpannableCallback() {
            // With sections disabled no section label is needed, so getSection returns an empty
            // string for every position.
            @Override
            public boolean isSectionEnable() {
                return false;
            }

            @Override
            public String getSection(int position) {
                return "";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        mFastJumper = new FastJumper(this.mJumperCallback);
        mFastJumper.addListener(new FastJumper.Listener() {

            @Override
            public void onScrolled(float progress) {
                // At either end of the list, progress 0 at the top or 1.0 at the bottom, the tabs
                // are shown and the toolbar reset, but not while the adapter is in action mode.
                if ((progress == 0.0F || progress >= 1.0) && !mAdapter.isInActionMode()) {
                    mContext.showTabsView(true);
                    mContext.resetToolBarPosition();
                }
            }

            @Override
            public void onStateChange(int newState) {
                // Background work pauses while the thumb is dragged and resumes on any other
                // state.
                if (newState == FastJumper.STATE_DRAGGING) {
                    pauseWork();
                } else {
                    resumeWork();
                }
            }
        });
    }

    public int getSpanCounts() {
        return mLayoutManager.getSpanCount();
    }

    /**
     * The position is ignored, so all cells are square: a width of 1080 with 2 columns gives 540
     * for every item.
     */
    public int getItemHeights(int position) {
        return this.mRecyclerView.getWidth() / this.mLayoutManager.getSpanCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.albumset_main_page, viewGroup, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mNoContentView = (LinearLayout) view.findViewById(R.id.no_content_album_list);

        TextView tvNoContent = (TextView) view.findViewById(R.id.tv_no_contents_description);
        // Outside picker mode the empty view shows the private-content description, and in picker
        // mode the general one.
        boolean pickerMode = mGetContent || mGetMultiContent;
        if (!pickerMode) {
            tvNoContent.setText(R.string.no_private_content_description);
        } else {
            tvNoContent.setText(R.string.no_content_description);
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The layout manager is created here, after the view exists, so the adapter can be given
        // the same manager.
        int spanCount = initSpanCount();
        mLayoutManager = new GridLayoutManager(mContext, spanCount);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AlbumSetDataAdapter(this, mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        addOnScrollListener(mRecyclerView, mLayoutManager);
        // With no item animator, adapter refreshes redraw rows without change animations.
        mRecyclerView.setItemAnimator(null);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // This hint can arrive before onViewCreated, hence the null check. The clean-up tips
        // appear only when more than one item is listed.
        if (visible && mAdapter != null) {
            if (mAdapter.getItemCount() > 1) {
                mAdapter.showCleanUpAlbumsTips();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The adapter is paused before the superclass stops, the reverse of the order used in
        // onStart.
        mAdapter.pause();
        super.onStop();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // remove scroll listeners from the recycler view to avoid memory leaks
        clearOnScrollListeners(mRecyclerView);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run without a view ever having been created, in which case no adapter
        // exists.
        if (null != mAdapter) {
            mAdapter.destroy();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by another page. The albumset menu is inflated only
        // outside picker mode, so a picker sees an empty menu from this fragment.
        menu.clear();
        if (!mGetContent) {
            inflater.inflate(R.menu.albumset, menu);
        }
        mContext.setMenu(menu);

        mMenuItemView = menu.findItem(R.id.action_view_change);
        mMenuItemSelect = menu.findItem(R.id.action_select);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void updateMenuOperations(Menu menu) {
        PLFUtils.getBoolean(mContext, "feature_Gallery2_Settings_on");
        setMenuItemState(menu, R.id.action_settings, false, true);
        // The sort item's last argument follows whether the adapter lists at least one album.
        boolean hasAlbums = checkEnable();

        setMenuItemState(menu, R.id.action_sort, false, hasAlbums);

    }

    @Override
    public void updateBarviewNoFile(Boolean hasFile) {
        Log.i(TAG, "hasFile:" + hasFile);
        // Both cached items must exist; they are absent when the albumset menu was not inflated.
        if (mMenuItemView != null && mMenuItemSelect != null) {
            mMenuItemSelect.setVisible(hasFile);
            mMenuItemView.setVisible(hasFile);
        }
    }


    @Override
    protected boolean checkEnable() {

        return mAdapter != null && mAdapter.getItemCount() > 0;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Selections are consumed without action unless the albums page is the current page.
        if (mContext.getCurrentPage() != GalleryActivity.PAGE_ALBUMS) return true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home closes the activity only in picker mode, with a slide-out transition;
                // otherwise the tap is consumed and nothing happens.
                if (mGetContent) {
                    mContext.finish();
                    mContext.overridePendingTransition(
                            R.anim.slide_in_left_short, R.anim.slide_out_left_short);
                }
                return true;
            }


            case R.id.action_select:
                mAdapter.enterSelectionMode(true);
                return true;

            case R.id.action_add:
                Intent intent = new Intent(mContext, NewAlbumDialogActivity.class);
                intent.putExtra(NewAlbumDialogActivity.KEY_CREATE_NEW_ALBUM, true);
                intent.putExtra(NewAlbumDialogActivity.KEY_NEED_SELECT_FRAGMENT, true);
                startActivity(intent);
                return true;


            case R.id.action_view_change:
                ((GalleryActivity) mContext).switchPage(GalleryActivity.PAGE_MOMENTS);
                return true;


            case R.id.action_sort:
                AlertDialog.Builder sortTypeDialog =
                        new AlertDialog.Builder(mContext);
                sortTypeDialog.setTitle(R.string.sort_albums_dialog_title);
                // The preference file and the key share the same name. A missing value selects the
                // first sort entry.
                final SharedPreferences settings = mContext.getSharedPreferences("album_sort_key", Context.MODE_PRIVATE);
                int curSortType = settings.getInt("album_sort_key", 0);
                mSortBy = curSortType;

                // The stored index is preselected. A click saves the new index synchronously with
                // commit, passes it to the shared AlbumSortUtils instance and closes the dialog,
                // so no confirm step is needed.
                sortTypeDialog.setSingleChoiceItems(R.array.album_sort_type, mSortBy,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSortBy = whichButton;
                                settings.edit().putInt("album_sort_key", mSortBy).commit();
                                AlbumSortUtils.getAlbumSort().setSortType(mSortBy);
                                dialog.dismiss();
                            }
                        }
                );

                // This button, labelled cancel, only dismisses the dialog; any choice made has
                // already been saved on click.
                sortTypeDialog.setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
                sortTypeDialog.show();
                return true;

            case R.id.action_collapse:
                Intent collapseintent = new Intent(mContext, CollapseAlbumsManageActivity.class);
                startActivity(collapseintent);
                return true;

            case R.id.action_settings:
                Intent intentSettings = new Intent();
                // The settings screen is reached by action string, so startActivity throws
                // ActivityNotFoundException if no activity handles it.
                intentSettings.setAction("com.ralsalia.gallery.SettingsAction");
                startActivity(intentSettings);
                return true;

        }
        return false;
    }


    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; cancelled or failed ones are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Picked media arrives either as ClipData for several items or as a single data
                // Uri. Each Uri is resolved to a Path using the intent's MIME type, then all are
                // moved into the private folder together.
                case 107:
                    if (data != null) {
                        ClipData clip = data.getClipData();
                        ArrayList<Path> ids = new ArrayList<Path>();
                        Path path;
                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                ClipData.Item item = clip.getItemAt(i);
                                path = mContext.getDataManager().findPathByUri(item.getUri(), data.getType());
                                ids.add(path);
                            }
                        } else {
                            path = mContext.getDataManager().findPathByUri(data.getData(), data.getType());
                            ids.add(path);
                        }
                        mAdapter.getActionModeHandler().actionMoveInside(R.id.action_move_inside, ids, BucketNames.PRIVATE_FOLDER_PATH);
                    }
                    break;
                // After a capture, the no-lock flag is cleared and the whole result intent goes to
                // the preview activity with request code 110, whose result is handled by the next
                // case.
                case 109:
                    SpUtil.putBoolean(mContext.getApplicationContext(), "private_zone_camera_no_lock", false);
                    Intent intent = new Intent(mContext, CameraPreviewActivity.class);
                    intent.putExtra("camera_preview", data);
                    mContext.startActivityForResult(intent, 110);
                    break;
                // The preview returns the captured Uri and MIME type as extras. The Uri is mapped
                // to a media Uri before lookup, and the single Path is moved into the private
                // folder.
                case 110:
                    if (data != null) {
                        ArrayList<Path> ids = new ArrayList<Path>();
                        Uri originalUri = data.getParcelableExtra("camera_uri");
                        String mimeType = data.getStringExtra("camera_type");
                        Path path = FileManagerApplication.getInstance().getDataManager().
                                findPathByUri(GalleryUtils.getMediaUri(mContext, originalUri), mimeType);
                        ids.add(path);
                        mAdapter.getActionModeHandler().actionMoveInside(R.id.action_move_inside, ids, BucketNames.PRIVATE_FOLDER_PATH);
                    }
                    break;
                default:
                    break;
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
        // In picker mode back closes the activity and returns true to mark it handled; otherwise
        // false leaves back handling to the caller.
        if (mGetContent) {
            mContext.finish();
            mContext.overridePendingTransition(
                    R.anim.slide_in_left_short, R.anim.slide_out_left_short);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Work runs only when checkClickable allows it, and then the new column count and cell
        // height are applied. For example, a grid 1800 pixels high with 3 columns gives items a
        // height of 600.
        if (AbstractGalleryFragment.checkClickable(mContext)) {
            super.onConfigurationChanged(newConfig);
            int spanCount = initSpanCount();
            mLayoutManager.setSpanCount(spanCount);
            int length = mRecyclerView.getHeight();
            int columnHeight = length / spanCount;
            mAdapter.setItemHeight(columnHeight);
        }
    }

    @Override
    public void initSystemUI() {
        // The left padding is always zero and the right one is applied only in picker mode;
        // checkAndResetPadding receives all four values.
        if (mContext != null) {
            int left = 0;
            int top = getPaddingTop();
            int right = mGetContent ? getPaddingRight() : 0;
            int bottom = getPaddingBottom(false);
            checkAndResetPadding(mRecyclerView, left, top, right, bottom);
        }
    }

    /**
     * Full landscape gives 3 columns; every other screen state gives 2.
     */
    private int initSpanCount() {
        int displayInfo = ScreenUtils.getScreenInfo(mContext);
        int spanCount = 2;
        if (displayInfo == ScreenUtils.FULL_LANDSCAPE) {
            spanCount = 3;
        }
        return spanCount;
    }
}
