/*
 * Shows the items of one media set as a drag-selectable grid and drives that album's options menu.
 * onCreate reads the launch arguments and resolves the media set. onViewCreated wires a grid
 * layout manager and adapter; the column count comes from the screen mode, and item sizes are set
 * once the first layout gives the view a width. Lifecycle callbacks resume, pause and destroy the
 * adapter along with the fragment. Results of activities started from here are routed back into
 * copy, move, rename and move-inside actions through the adapter's action mode handler, while
 * picker mode drops the album menu and restyles the toolbar.
 */
package com.obdarel.filemanager.app.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.CameraPreviewActivity;
import com.obdarel.filemanager.app.DividerItemDecoration;
import com.obdarel.filemanager.app.NewAlbumDialogActivity;
import com.obdarel.filemanager.app.adapter.AlbumDataAdapter;
import com.obdarel.filemanager.app.view.DragSelectRecyclerView;
import com.obdarel.filemanager.collage.FileUtil;
import com.obdarel.filemanager.data.LocalAlbum;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.image.SDKUtils;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A GalleryFragment showing the content of a MediaSet in a grid.
 */
public class AlbumFragment extends GalleryFragment implements GalleryFragment.ActionBarMenuShowListener {

    public static final String TAG = AlbumFragment.class.getSimpleName();
    /**
     * Slot passed as "index-slot" when a slideshow is started, so it begins at the grid's first
     * item.
     */
    private static final int FIRST_PHOTO_INDEX = 0;

    /**
     * Kept from onCreateOptionsMenu so onConfigurationChanged can close an open menu; null until
     * the menu is first created.
     */
    private Menu mMenu = null;

    //whether launch with ACTION_GET_CONTENT
    private boolean mGetContent;
    //whether multiple items may be picked
    private boolean mGetMultiContent;
    private MediaSet mMediaSet;
    private String mMediaPath;
    private String mAlbumPath;
    private String mAlbumName;


    /**
     * Last value given to updateBarviewNoFile; it only feeds logging and the select item's
     * visibility.
     */
    private boolean hasContentFile = false;

    private AlbumDataAdapter mAdapter;
    private DragSelectRecyclerView mRecyclerView;
    private MenuItem mMenuItemSelect;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActionBarMenuShowListener(this);

        // getArguments() must be non-null here, since every field below is read from it without a
        // check.
        Bundle data = getArguments();
        mGetContent = data.getBoolean("get-content", false);
        mGetMultiContent = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        mMediaPath = data.getString("media-path");
        // May resolve to null for an unknown path; checkRenameVisible, checkSlideShowEnable and
        // onResume all guard against a null set.
        mMediaSet = mContext.getDataManager().getMediaSet(mMediaPath);
        mAlbumName = data.getString("media-name", "");
        mAlbumPath = data.getString("album_filepath");
        Log.i(TAG, "mAlbumPath:" + mAlbumPath + ",mMediaPath:" + mMediaPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_main_page, container, false);
        mNoContentView = (LinearLayout) v.findViewById(R.id.no_content);
        mRecyclerView = (DragSelectRecyclerView) v.findViewById(R.id.recycler_view);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The span count is fixed from the current screen mode; onConfigurationChanged later
        // updates only the adapter's column count and item size.
        int spanCount = initSpanCount();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new AlbumDataAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLayoutManager(gridLayoutManager);
        addOnScrollListener(mRecyclerView, gridLayoutManager);
        // With no item animator, notifyDataSetChanged from refreshUI redraws the grid without
        // change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext));
        // Runs after the layout manager and adapter exist, because the deferred listener it
        // registers writes into mAdapter.
        initColumns();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with pause in onStop; both assume onViewCreated has already created the adapter.
        mAdapter.resume();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the album's folder was removed while the fragment was in the background, the whole
        // hosting activity is closed; an empty or null folder path skips this check.
        if (mMediaSet != null) {
            String albumFilePath = mMediaSet.getAlbumFilePath();
            if (!TextUtils.isEmpty(albumFilePath)) {
                File file = new File(albumFilePath);
                //finish activity when the directory does not exist
                if (!file.exists()) {
                    mContext.finish();
                }
            }
        }
        // Only in picker mode with multiple selection allowed is selection mode entered straight
        // away, so the user can start picking without choosing "select" first.
        if (mGetContent && mGetMultiContent && mAdapter != null) {
            mAdapter.enterSelectionMode(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the scroll listeners added in onViewCreated, so none outlives the destroyed
        // view.
        clearOnScrollListeners(mRecyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null-checked because onDestroy can run without onViewCreated ever having created the
        // adapter.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }

    @Override
    protected void onActionResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ActionModeHandler.REQUEST_COPY:
                    // The returned destination path must be stored on the data manager before
                    // copy() runs, because the handler's copy and move work with the object path
                    // held there.
                    mContext.getDataManager().setObjectPath(data.getStringExtra("path-return"));
                    mAdapter.getActionModeHandler().copy();
                    break;
                case ActionModeHandler.REQUEST_MOVE:
                    mContext.getDataManager().setObjectPath(data.getStringExtra("path-return"));
                    mAdapter.getActionModeHandler().move();
                    break;
                // 105 is the request code used when the rename dialog is started; a confirmed
                // rename leaves this album screen.
                case 105:
                    if (data != null && data.getBooleanExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, false)) {
                        mContext.onBackPressed();
                    }
                    break;
                case 107:
                    if (data != null) {
                        // Several returned items arrive as ClipData and one arrives as getData();
                        // each URI becomes a Path using the result's MIME type, and the list is
                        // moved into this album's folder.
                        ClipData clipData = data.getClipData();
                        ArrayList<Path> ids = new ArrayList<>();
                        Path id = null;
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                id = mContext.getDataManager().findPathByUri(item.getUri(), data.getType());
                                ids.add(id);

                            }
                        } else {
                            id = mContext.getDataManager().findPathByUri(data.getData(), data.getType());
                            ids.add(id);
                        }
                        mAdapter.getActionModeHandler().actionMoveInside(R.id.action_move_inside, ids, mAlbumPath);
                    }
                    break;
                case 109:
                    // The whole result intent is forwarded to the camera preview under
                    // "camera_preview", and the preview is started with request 110, which is
                    // handled by the next case.
                    Intent intent = new Intent(mContext, CameraPreviewActivity.class);
                    // Stores false under the "private_zone_camera_no_lock" preference before the
                    // preview activity starts.
                    SpUtil.putBoolean(mContext.getApplicationContext(),"private_zone_camera_no_lock",false);
                    intent.putExtra("camera_preview", data);
                    intent.putExtra("album_filepath", mAlbumPath);
                    mContext.startActivityForResult(intent, 110);
                    break;
                case 110:
                    if (data != null) {
                        ArrayList<Path> ids = new ArrayList<>();
                        Uri uri = data.getParcelableExtra("camera_uri");
                        String mimeType = data.getStringExtra("camera_type");
                        // The returned URI is first mapped through GalleryUtils.getMediaUri, and
                        // the path found for it is moved into this album like a picked item.
                        Path id = FileManagerApplication.getInstance().getDataManager().
                                findPathByUri(GalleryUtils.getMediaUri(mContext, uri), mimeType);
                        ids.add(id);
                        mAdapter.getActionModeHandler().actionMoveInside(R.id.action_move_inside, ids, mAlbumPath);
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

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu");

        // Clearing first keeps items from piling up when the menu is built again; in picker mode
        // the menu stays empty apart from whatever the base class adds.
        menu.clear();
        if (!mGetContent) {
            inflater.inflate(R.menu.album, menu);
        }
        mMenu = menu;
        // Null whenever the album menu was not inflated, which updateBarviewNoFile tolerates.
        mMenuItemSelect = menu.findItem(R.id.action_select);

        super.onCreateOptionsMenu(menu, inflater);

    }

    //===========================================================
    //          The show of the select menu item handler
    //===========================================================
    @Override
    protected void updateMenuOperations(Menu menu) {
        Log.i(TAG, "updateMenuOperations hasContentFile:" + hasContentFile);
        // Slideshow, rename and delete are all disabled while the adapter holds no items; rename
        // also for a storage root or an album that is not a plain folder.
        boolean enabled = checkEnable();
        boolean renameVisible = checkRenameVisible();
        // Passes the stored flag straight back, so this only re-applies the select item's
        // visibility to the current menu.
        updateBarviewNoFile(hasContentFile);
        setMenuItemState(menu, R.id.action_slideshow, false, enabled && checkSlideShowEnable());
        setMenuItemState(menu, R.id.action_rename_album, false, enabled && renameVisible);
        setMenuItemState(menu, R.id.action_delete_album, false, enabled);
    }

    /**
     * Stores the flag and shows or hides the select item; before the menu exists only the flag is
     * stored.
     */
    public void updateBarviewNoFile(Boolean haveFile) {
        Log.i(TAG, "hasFile:" + haveFile + ",mMenuItemSelect :" + mMenuItemSelect);
        hasContentFile = haveFile;
        if (mMenuItemSelect != null) {
            mMenuItemSelect.setVisible(haveFile);
        }
    }

    /**
     * Returns true only for an existing directory that is neither the primary external storage
     * root nor the second storage path and whose album type is a plain folder. For example, an
     * album whose path equals the external storage directory yields false even though it exists.
     */
    private boolean checkRenameVisible() {
        boolean visible = false;
        if (mMediaSet != null) {
            String albumFilePath = mMediaSet.getAlbumFilePath();
            if (!TextUtils.isEmpty(albumFilePath)) {
                 File file = new File(albumFilePath);

                // the storage root dir should not be rename
                //the second storage root dirs should not be rename
                if (file.exists() && file.isDirectory() &&
                        !Environment.getExternalStorageDirectory().toString().equals
                                (albumFilePath) && !albumFilePath.equals(FileUtil.getSecondStoragePath(getActivity())) && mMediaSet.getAlbumType() == LocalAlbum.ALBUM_TYPE_FOLDER) {
                    visible = true;
                }
            }
        }
        return visible;
    }


    /**
     * A set with type 0 has every item scanned, and each existing file whose path ends in ".gif"
     * sets bit 2 of the local type; bit 2 then enables slideshow. A non-zero type skips the scan
     * and is tested as is, so a set of type 2 enables it directly while type 0 with no existing
     * ".gif" file leaves it off.
     */
    private boolean checkSlideShowEnable() {
        boolean enabled = false;
        if (mMediaSet != null) {
            int type = mMediaSet.getMediaSetType();
            if(type == 0) {
                // Fetches the whole set, from index 0 up to the item count, so the cost grows with
                // the size of the album.
                ArrayList<MediaItem> items = mMediaSet.getMediaItem(0,mMediaSet.getMediaItemCount());
                if (items != null) {
                    for (MediaItem item : items) {
                        String path = item.getFilePath();
                        int t = new File(path).exists() && path.endsWith(".gif") ? 2 : 0;
                        type |= t;
                    }
                    items.clear();
                }
            }
            if ((type & 2) != 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    protected boolean checkEnable() {
        // Also false before onViewCreated, when no adapter exists yet.
        return mAdapter != null && mAdapter.getItemCount() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // When this check on the hosting activity returns false, no item is handled and false is
        // returned.
        if(!AbstractGalleryFragment.checkSlideShowActive((AbstractGalleryActivity) getActivity())) {
            return false;
        }

        switch (item.getItemId()) {

            case android.R.id.home:
                mContext.onBackPressed();
                ret = true;
                break;

            case R.id.action_select:
                mAdapter.enterSelectionMode(true);
                ret = true;
                break;

            case R.id.action_slideshow:
                Bundle data = new Bundle();
                // "from_page" 2 and the media set path go with the index, so the slideshow plays
                // this album's items.
                data.putInt("index-slot", FIRST_PHOTO_INDEX);
                data.putInt("from_page", 2);
                data.putString("media-set-path", mMediaPath);
                mContext.startSlideShow(data);
                ret = true;
                break;

            case R.id.action_rename_album:
                Intent intent = new Intent(mContext, NewAlbumDialogActivity.class);
                intent.putExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, true);
                intent.putExtra(NewAlbumDialogActivity.KEY_OLD_MEDIA_PATH, mMediaPath);
                // Request 105 comes back to onActionResult, which leaves this screen after a
                // confirmed rename.
                mContext.startActivityForResult(intent, 105);
                ret = true;
                break;

            case R.id.action_delete_album:
                mAdapter.deleteAlbum();
                ret = true;
                break;
            case R.id.action_cancel:
                // Cancel is reported as handled without doing anything here.
                ret = true;
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Returns true while no adapter exists; otherwise the adapter decides and reports the result.
     */
    public boolean initLocation(int position, int offset) {
        boolean ret = true;
        if (mAdapter != null) {
            ret = mAdapter.initLocation(position, offset);
        }
        return ret;
    }

    /**
     * Shows or hides the album content.
     */
    public void setContentVisible(boolean visible) {
        if (mAdapter != null) {
            mAdapter.setContentVisible(visible);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The item size is this view's current height divided by the new column count; with 1200
        // and six columns, each item is set to 200.
        int viewWidth = mRecyclerView.getHeight();
        int columnNum = initSpanCount();
        mAdapter.setNumColumns(columnNum);
        int itemW = viewWidth / columnNum;
        mAdapter.setItemHeight(itemW);
        if (mMenu != null) {
            mMenu.close();
        }
        // The toolbar is set up again as the action bar after the configuration change.
        mContext.setActionBar(mContext.getToolbar(), false);
    }

    @Override
    public void initSystemUI() {
        if (mContext != null) {
            // Left padding is always zero; top, right and bottom come from the base class, and the
            // bottom value is asked for with false.
            int l = 0;
            int t = getPaddingTop();
            int r = getPaddingRight();
            int b = getPaddingBottom(false);
            checkAndResetPadding(mRecyclerView, l, t, r, b);
        }
    }

    private void initColumns() {
        // Width is read in a global layout callback because before the first layout the view
        // reports zero. With width 1080 and four columns each item is 270 wide and high, and the
        // listener removes itself, so this runs once per view.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                int viewWidth = mRecyclerView.getWidth();
                int columnNum = initSpanCount();
                int itemW = viewWidth / columnNum;
                mAdapter.setNumColumns(columnNum);
                mAdapter.setItemHeight(itemW);

                // The newer removal method exists from Jelly Bean on; older versions fall back to
                // the older name.
                if (SDKUtils.hasJellyBean()) {
                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    protected void initActionBar() {
        ActionBar actionBar = mContext.getActionBar();
        if (actionBar != null) {
            int options = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
            actionBar.setDisplayOptions(options);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Picker mode gives the toolbar the selection colours and clears its title, and uses
            // the dark back arrow.
            if (mGetContent) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black);
                Toolbar tb = mContext.getToolbar();
                if (tb != null) {
                    Resources resource = getResources();
                    int color = resource.getColor(R.color.action_mode_background_color);
                    tb.setBackgroundColor(color);
                    tb.setTitleTextColor(resource.getColor(R.color.toolbar_title_select_color));
                    tb.setTitle(null);
                }

            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            }
            // With multiple selection allowed the title is not set and the home button is turned
            // off; otherwise the album name from the arguments becomes the title.
            if (!mGetMultiContent) {
                actionBar.setTitle(mAlbumName);
            } else {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * @return the column count for the current screen mode
     */
    private int initSpanCount() {
        // Full landscape gives 6 columns, split landscape 3, and every other mode 4.
        int deviceModes = ScreenUtils.getScreenInfo(mContext);
        int columnNum;
        switch (deviceModes) {
            case ScreenUtils.FULL_LANDSCAPE:
                columnNum = 6;
                break;
            case ScreenUtils.SPLIT_LANDSCAPE:
                columnNum = 3;
                break;

            default:
                columnNum = 4;
                break;
        }

        return columnNum;
    }


}
