/*
 * Builds the create tab: buttons that open a picker for collage, video story and face show, a list
 * of looping video previews, and a grid of the user's creations. The preview list lives in mPaths,
 * which onViewCreated fills from the private "Gallery" preferences and which the listener
 * callbacks later edit. VideoPreviewAdapter reads mPaths by position, sizes each preview, and
 * plays only the view GalleryUtils reports as visible while stopping the others. The
 * RecyclerView's height is set by hand from the item count, so changes made after the list is
 * shown are followed by setVideoPreviewHeight or updateVideoAdapter to resize and refresh it.
 * Lifecycle, visibility, scroll and configuration events stop playback and restart it through a
 * handler, and while a sample dialog is open every preview stays stopped.
 */
package com.obdarel.filemanager.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.CreateFaceShowDialog;
import com.obdarel.filemanager.app.DividerItemDecoration;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.app.adapter.MyCreationsAdapter;
import com.obdarel.filemanager.app.section.FilterSelectionCallbacks;
import com.obdarel.filemanager.app.view.CustomVideoPreviewView;
import com.obdarel.filemanager.image.SDKUtils;
import com.obdarel.filemanager.ui.MyScrollView;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.utils.gallery.PLFUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for the three buttons and for every preview view, as the activity's
 * Dranoto listener for the path callbacks, as the dismiss listener of each preview, and as the
 * confirm listener of the creations adapter.
 */
public class CreateFragment extends GalleryFragment implements View.OnClickListener,
        AbstractGalleryActivity.DranotoListener, CustomVideoPreviewView.OnDismissListener, MyCreationsAdapter.OnConfirmClickListener {

    public static final String TAG = CreateFragment.class.getSimpleName();
    private RecyclerView mVideoPreview,mMyCreationsView;
    public VideoPreviewAdapter mPreviewAdapter;
    private MyCreationsAdapter mAdapter;
    public TextView mCreationsTitle;
    private LinearLayout mCollageLay,mVideoStoryLay,mFaceShowLay;
    private GridLayoutManager mPreviewManager;
    /**
     * Read in onCreate and again in onConfigurationChanged; judgeScreen uses it to halve preview
     * width and height in landscape.
     */
    private boolean mIsPortrait = true;
    /**
     * Wait in ms before the outer handler restarts playback after a configuration change; the
     * adapter declares its own 500 ms constant under the same name.
     */
    private final static int DELAY_TIME = 50;
    /**
     * Preview grid columns: one in portrait or split screen, two in landscape.
     */
    private static final int PREVIEW_ONE = 1;
    private static final int PREVIEW_TWO = 2;
    /**
     * The outer handler ignores the message code and restarts playback for any message.
     */
    private final static int KEY_MESSAGE_WHAT = 0;
    private MyScrollView mScrollView;
    private View mNavigationView;
    /**
     * Time of the last click on a button or preview. It is updated even when onClick rejects the
     * click, and it starts at zero so the first click always passes.
     */
    private long oldTime;
    /**
     * getVideoStoryPath drops a stored story video once the stored set holds more than this many
     * paths.
     */
    private static final int VIDEOSTORY_MAX_NUM = 2;
    private static final int VIDEOSTORY_DELETE_INDEX = 0;
    /**
     * Samples shown until the user makes a video of each kind; notifyPlay exempts these two paths
     * from the file-existence check.
     */
    public static String SAMPLE_FACE_SHOW_PATH = "android.resource://com.ralsalia.gallery3d/2131230724";
    public static String SAMPLE_VIDEO_STORY_PATH = "android.resource://com.ralsalia.gallery3d/2131230734";
    /**
     * Preference keys: a single stored face show path, a set of stored story paths, a set of
     * dismissed paths for each kind, and flags that default to true while the samples are still to
     * be shown.
     */
    public static final String KEY_FACE_SHOW_VIDEO_PATH = "faceshow_video_path";
    public static final String KEY_FACE_SHOW_DISMISS_PATH = "faceshow_dissmiss_path";
    public static final String KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW = "faceshow_sample_video_show";
    public static final String KEY_VIDEO_STORY_VIDEO_PATH = "video_story_video_path";
    public static final String KEY_VIDEO_STORY_DISMISS_PATH = "video_story_dissmiss_path";
    public static final String KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW = "video_story_sample_video_show";
    /**
     * Boolean extra put on both picker intents that return a result.
     */
    public static final String KEY_FROM_FACE_SHOW_BUTTON = "from_face_show_button";
    /** The pickers of the two buttons; the app they hand on to answers with its video's file. */
    public static final int REQUEST_VIDEO_STORY = 112;
    public static final int REQUEST_FACE_SHOW = 113;
    /**
     * Message code getVideoStoryValidate posts to handler.
     */
    private static final int MESSAGE_UPDATE_ONE = 1001;

    /**
     * Sample dialog opened from a preview; it is non-null only until its dismiss listener clears
     * it, and notifyPlay keeps all previews stopped while it is set.
     */
    private CreateFaceShowDialog mDialog;

    /**
     * Preview items in display order. The overrides below compare items by path, so a plain path
     * String can be used with contains and remove.
     */
    private List<VideoPreviewItem> mPaths = new ArrayList<VideoPreviewItem>() {

        @Override
        public boolean add(VideoPreviewItem item) {
            // Rejects null and any item whose path is already listed; the positional add(int,
            // item) is not overridden and skips this check.
            if (item != null) {
                return !contains(item) && super.add(item);
            }

            return false;
        }

        @Override
        public boolean remove(Object item) {
            // A String argument removes the first item with that exact path and reports whether
            // one was found; other objects fall back to ArrayList's equality.
            if (item instanceof String) {
                int size = size();
                for (int i = 0; i < size; i++) {
                    VideoPreviewItem e = get(i);
                    if (e.path.equals(item.toString())) {
                        remove(i);
                        return true;
                    }
                }
                return false;
            }
            return super.remove(item);
        }

        @Override
        public boolean contains(Object object) {
            // Matches on toString, which for a VideoPreviewItem is its path, so both an item and a
            // String path find a stored item.
            if (object != null) {
                int size = size();
                for (int i = 0; i < size; i++) {
                    VideoPreviewItem e = get(i);
                    if (e.toString().equals(object.toString())) {
                        return true;
                    }
                }
                return super.contains(object);
            }
            // A null argument counts as contained.
            return true;
        }
    };

    // Restarts the preview playback after a configuration change
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mPreviewAdapter != null) {
                mPreviewAdapter.notifyPlayState();
            }
        }
    };

    /**
     * Column count of the creations grid on a full landscape screen; other screen modes use
     * PORTRAIT_COLUMNS.
     */
    private static final int LANDSCAPE_COLUMNS = 3;

    private static final int PORTRAIT_COLUMNS = 2;
    private static final int MESSAGE_UPDATE_TWO = 1002;
    /**
     * Pixel height of one preview; judgeScreen recomputes it on each bind, and
     * setVideoPreviewHeight multiplies it by the row count.
     */
    private int mVideoPreviewItemHeight = 0;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        mContext.addDranotoListener(this);
        mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_page, container, false);
        ImageButton collageBtn = (ImageButton) view.findViewById(R.id.collage_btn);
        collageBtn.setOnClickListener(this);
        ImageButton videoStoryBtn = (ImageButton)view.findViewById(R.id.video_story_btn);
        videoStoryBtn.setOnClickListener(this);
        ImageButton faceShowBtn = (ImageButton)view.findViewById(R.id.face_show_btn);
        faceShowBtn.setOnClickListener(this);
        mVideoPreview = (RecyclerView) view.findViewById(R.id.video_preview_recycler_view);
        // Both lists are scrolled by the outer MyScrollView instead of on their own.
        mVideoPreview.setNestedScrollingEnabled(false);
        mCreationsTitle = (TextView) view.findViewById(R.id.my_creations_title);
        mMyCreationsView = (RecyclerView) view.findViewById(R.id.my_creations_view);
        mMyCreationsView.setNestedScrollingEnabled(false);

        mScrollView= (MyScrollView) view.findViewById(R.id.create_collage_scroll);
        mCollageLay = (LinearLayout)view.findViewById(R.id.collage_lay);
        mVideoStoryLay = (LinearLayout)view.findViewById(R.id.video_story_lay);
        mFaceShowLay = (LinearLayout)view.findViewById(R.id.face_show_lay);

        // Spacer shown only when the device has a navigation bar at the bottom, so the content is
        // not hidden behind it.
        mNavigationView = view.findViewById(R.id.navigation_bar_spacing);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View.OnScrollChangeListener exists only from API 23, so the tab and toolbar tracking
        // below is installed only there.
        if (SDKUtils.hasM()) {
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_UP://scroll stopped.
                            // Lifting the finger starts the scroll view's check for the end of a
                            // fling, which ends in onScrollStopped.
                            mScrollView.startScrollerTask();
                            break;
                    }
                    // Returning false lets the scroll view still handle the touch itself.
                    return false;
                }
            });
            mScrollView.setOnScrollStoppedListener(new MyScrollView.OnScrollStoppedListener() {
                @Override
                public void onScrollStopped() {
                    //The view has stopped scrolling.
                    Log.i(TAG, "stopped");
                    mContext.toolbarDisplay();
                }
            });
            mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int x, int y, int oldx, int oldy) {
                    // Positive when the content moves up, that is, the user scrolls down.
                    int dy = y - oldy;
                    mContext.onScrollPositionChanged(y - oldy);
                    if (y == 0) {
                        ((GalleryActivity) getActivity()).showTabsView(true);
                    } else if(mScrollView.getChildAt(0).getMeasuredHeight() <= mScrollView.getHeight() + y){
                        mContext.resetToolBarPosition();
                        ((GalleryActivity) getActivity()).showTabsView(true);
                    } else if (dy > 0) {
                        ((GalleryActivity) getActivity()).hideTabsView(true);
                    } else {
                        ((GalleryActivity) getActivity()).showTabsView(true);
                    }

                    // Each scroll step re-checks which preview is visible so playback follows it.
                    if (mPreviewAdapter != null) {
                        mPreviewAdapter.notifyPlayState();
                    }
                }
            });
        }

        SharedPreferences videoPathspreferences = mContext.getSharedPreferences("Gallery",Context.MODE_PRIVATE);
        //if no faceshow apk,it will not display
        if(!GalleryUtils.hasFaceShowAPK(mContext)){
            mFaceShowLay.setVisibility(View.GONE);
        }else {
            String showPath = videoPathspreferences.getString(KEY_FACE_SHOW_VIDEO_PATH,null);
            boolean isSampleVideo = false;
            if(showPath == null){
                // No stored path: the sample is used while its flag is still true, which is also
                // the default.
                isSampleVideo = videoPathspreferences.getBoolean(KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW,true);
                if(isSampleVideo){
                    showPath = SAMPLE_FACE_SHOW_PATH;
                }
                Log.d(TAG, "onViewCreated: faceShowPath == "+showPath);
            }
            if(showPath != null){
                Set<String> disPaths;
                // The stored set is copied because a set returned by SharedPreferences must not be
                // modified; a missing key is written back as an empty set.
                if (videoPathspreferences.contains(KEY_FACE_SHOW_DISMISS_PATH)) {
                    disPaths = new HashSet<>(videoPathspreferences.getStringSet(KEY_FACE_SHOW_DISMISS_PATH, new HashSet<String>()));
                } else {
                    disPaths = new HashSet<>();
                    videoPathspreferences.edit().putStringSet(KEY_FACE_SHOW_DISMISS_PATH,disPaths).apply();
                }
                // A dismissed path is hidden; a stored user path whose file is gone is hidden too,
                // while the sample skips the file check.
                if(disPaths.contains(showPath)){
                    showPath = null;
                }else if(!isSampleVideo && !fileExistsState(showPath)){
                    showPath = null;
                }
            }
            if(showPath != null){
                // Type 0 marks a face show preview, and the adapter passes it as the view type.
                mPaths.add(new VideoPreviewItem(showPath,0));
            }
        }
        //if no VideoStory apk,it will not display
        if(!GalleryUtils.hasVideoStoryAPK(mContext)){
            mVideoStoryLay.setVisibility(View.GONE);
        }else {
            Set<String> videoPaths;
            if (videoPathspreferences.contains(KEY_VIDEO_STORY_VIDEO_PATH)) {
                videoPaths = new HashSet<>(videoPathspreferences.getStringSet(KEY_VIDEO_STORY_VIDEO_PATH, new HashSet<String>()));
            } else {
                videoPaths = new HashSet<>();
                videoPathspreferences.edit().putStringSet(KEY_VIDEO_STORY_VIDEO_PATH,videoPaths).apply();
            }

            Set<String> disPaths;
            if (videoPathspreferences.contains(KEY_VIDEO_STORY_DISMISS_PATH)) {
                disPaths = new HashSet<>(videoPathspreferences.getStringSet(KEY_VIDEO_STORY_DISMISS_PATH, new HashSet<String>()));
            } else {
                disPaths = new HashSet<>();
                videoPathspreferences.edit().putStringSet(KEY_VIDEO_STORY_DISMISS_PATH,disPaths).apply();
            }
            // Stored story videos replace the sample: each is shown unless dismissed or missing on
            // disk, in HashSet iteration order rather than insertion order.
            if(videoPaths.size() > 0){
                for (String videoViewPath : videoPaths) {
                    if(!disPaths.contains(videoViewPath) && fileExistsState(videoViewPath)){
                        mPaths.add(new VideoPreviewItem(videoViewPath,1));
                    }
                }
            }else {
                // With no stored story videos the sample is shown only while its flag is true.
                boolean isSampleVideo = videoPathspreferences.getBoolean(KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW,true);
                if(isSampleVideo){
                    mPaths.add(new VideoPreviewItem(SAMPLE_VIDEO_STORY_PATH,1));
                }
            }
        }
        // The collage entry depends on a platform feature flag.
        if(!PLFUtils.getBoolean(mContext,"feature_Gallery2_Collage_on")){
            mCollageLay.setVisibility(View.GONE);
        }

        DividerItemDecoration divider_preview = new DividerItemDecoration(mContext);
        divider_preview.setSpacing(getResources().getDimensionPixelSize(R.dimen.create_preview_spacing));
        // Adapters are created after mPaths is filled, and mAdapter must exist before
        // setupLayoutManager, which hands it the grid manager.
        mPreviewAdapter = new VideoPreviewAdapter();
        mVideoPreview.setAdapter(mPreviewAdapter);
        mVideoPreview.addItemDecoration(divider_preview);
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(mContext);
        mAdapter = new MyCreationsAdapter(this);
        mAdapter.setmOnConfirmClickListener(this);
        mMyCreationsView.setAdapter(mAdapter);
        setupLayoutManager();
        mMyCreationsView.addItemDecoration(decoration);
        if (ScreenUtils.checkDeviceHasNavigationBar(mContext) && ScreenUtils.isNavigationAtBottom(mContext)) {
            mNavigationView.setVisibility(View.VISIBLE);
        } else {
            mNavigationView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing drops any items already in the menu before this tab's title and items are
        // applied.
        menu.clear();
        Toolbar toolbar = mContext.getToolbar();
        if (toolbar!=null){
            toolbar.setTitle(R.string.tab_create);
        }
        inflater.inflate(R.menu.create_menu, menu);
        ((GalleryActivity)mContext).setMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void updateMenuOperations(Menu menu) {
        // The settings item is shown only when the platform flag enables it.
        boolean isSupportsettings = PLFUtils.getBoolean(mContext, "feature_Gallery2_Settings_on");
        setMenuItemState(menu, R.id.action_settings, isSupportsettings, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the settings item is handled here; every other item returns false without reaching
        // the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intentSettings = new Intent();
                intentSettings.setAction("com.ralsalia.gallery.SettingsAction");
                startActivity(intentSettings);
                handled = true;
                break;
        }
        return handled;
    }

    private void setupLayoutManager() {
        // The preview manager is kept in a field so initUI can change its span count later.
        mPreviewManager = new GridLayoutManager(getContext(), initPreviewCount());
        mVideoPreview.setLayoutManager(mPreviewManager);
        GridLayoutManager myCreationsManager = new GridLayoutManager(getContext(), initSpanCount());
        mMyCreationsView.setLayoutManager(myCreationsManager);
        mAdapter.setLayoutManager(myCreationsManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming restarts the visible preview and the dialog's own playback, mirroring onPause.
        if(mPreviewAdapter != null) {
            mPreviewAdapter.notifyPlayState();
        }
        if(mDialog != null) {
            mDialog.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every preview is stopped, including the current one, so nothing plays in the background.
        mPreviewAdapter.releaseAllVideos();
        if(mDialog != null) {
            mDialog.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with addDranotoListener in onCreate.
        mContext.removeDranotoListener();
        mAdapter.destroy();
    }

    @Override
    public void refreshUI() {
    }

    /**
     * Returns true when the creations adapter does not exist yet; otherwise the adapter decides
     * from the first visible position.
     */
    public boolean initLocation(int nowTypeOfCameraTab, int firstVisibleItemPosition) {
        if (null!=mAdapter) {
           return mAdapter.initLocation(firstVisibleItemPosition);
        }
        return true;
    }

    public void setContentVisible(boolean isShown) {
        if(null != mAdapter) {
            mAdapter.setContentVisible(isShown);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the check fails or the fragment is detached, the method returns before the
        // superclass call and leaves the layout as it was.
        if(!AbstractGalleryFragment.checkClickable(mContext) || getActivity() == null) return;
        super.onConfigurationChanged(newConfig);
        mIsPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Column counts are recomputed first; playback is stopped and resumed 50 ms later through
        // mHandler so the relaid views are measured when the visible one is chosen.
        initUI();
        if(mPreviewAdapter != null) {
            mPreviewAdapter.releaseAllVideos();
            mHandler.sendEmptyMessageDelayed(KEY_MESSAGE_WHAT, DELAY_TIME);
        }
        if (ScreenUtils.checkDeviceHasNavigationBar(mContext) && ScreenUtils.isNavigationAtBottom(mContext)) {
            mNavigationView.setVisibility(View.VISIBLE);
        } else {
            mNavigationView.setVisibility(View.GONE);
        }
        if(mDialog != null) {
            // An open sample dialog is re-laid out for the new orientation.
            CreateFaceShowDialog.resetDialog(mDialog,newConfig.orientation == Configuration.ORIENTATION_PORTRAIT,getContext(),true);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if(mDialog != null) {
            // Dismissing runs the listener set in onClick, which stops the dialog, clears mDialog
            // and restarts the previews.
            mDialog.dismiss();
        }
    }

    private void initUI() {
        // Both grids get new column counts and a full refresh; mPreviewManager must already be set
        // by setupLayoutManager.
        int count = initSpanCount();
        mAdapter.setNumColumns(count);
        mAdapter.notifyDataSetChanged();
        count = initPreviewCount();
        mPreviewManager.setSpanCount(count);
        mPreviewAdapter.notifyDataSetChanged();
    }

    private int initSpanCount() {
        // Two columns unless ScreenUtils reports a full landscape screen, which gives three.
        int spanCount = PORTRAIT_COLUMNS;
        int mode = ScreenUtils.getScreenInfo(mContext);
        switch (mode) {
            case ScreenUtils.FULL_LANDSCAPE:
                spanCount = LANDSCAPE_COLUMNS;
                break;
            default:
                break;
        }
        return spanCount;
    }

    private int initPreviewCount() {
        int previewCount=0;
        if (SDKUtils.hasN()){
            boolean multiSplitScreenMode =  ScreenUtils.isInSplitScreen(getActivity());
            // Split screen (API 24 and up) forces one column before orientation is considered.
            if (multiSplitScreenMode)return PREVIEW_ONE;
        }
        int mode = getActivity().getResources().getConfiguration().orientation;
        switch (mode) {
            case Configuration.ORIENTATION_LANDSCAPE:
                previewCount = PREVIEW_TWO;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                previewCount = PREVIEW_ONE;
                break;

            default:
                previewCount=PREVIEW_ONE;
                break;
        }
        return previewCount;
    }

    @Override
    public void onClick(View view) {
        long newTime = System.currentTimeMillis();
        // Clicks less than 300 ms apart are dropped, and because oldTime moves on each click, taps
        // at 0, 250 and 500 ms let only the first through.
        boolean notFastClick = newTime - oldTime > 300;
        oldTime = newTime;
        if (notFastClick) {
            int id = view.getId();
            boolean isPreviewClick = (view instanceof CustomVideoPreviewView);
            // In multi-screen mode the buttons do nothing, while preview clicks still go through.
            if(!isPreviewClick && GalleryUtils.checkMultiScreen(mContext))return;
            if(mPreviewAdapter != null) {
                // Playback stops before any picker, dialog or editor opens.
                mPreviewAdapter.releaseAllVideos();
            }
            switch (id) {
                case R.id.collage_btn:
                    Intent intent_collage = new Intent();
                    intent_collage.setAction("com.ralsalia.gallery.GET_CONTENT");
                    intent_collage.putExtra("SELECTION_TAG", FilterSelectionCallbacks.COLLAGE_MODE);
                    startActivity(intent_collage);
                    break;
                case R.id.video_story_btn:
                    Intent intent_video_story = new Intent();
                    intent_video_story.setAction("com.ralsalia.gallery.GET_CONTENT");
                    intent_video_story.putExtra("SELECTION_TAG", FilterSelectionCallbacks.VIDEO_STORY_MODE);
                    intent_video_story.putExtra(KEY_FROM_FACE_SHOW_BUTTON,true);
                    // Started from the activity, so the result arrives there under
                    // REQUEST_VIDEO_STORY; the face show picker below uses REQUEST_FACE_SHOW.
                    mContext.startActivityForResult(intent_video_story, REQUEST_VIDEO_STORY);
                    break;
                case R.id.face_show_btn:
                    Intent intent_face_show = new Intent();
                    intent_face_show.setAction("com.ralsalia.gallery.GET_CONTENT");
                    intent_face_show.putExtra("SELECTION_TAG", FilterSelectionCallbacks.FACE_SHOW_MODE);
                    intent_face_show.putExtra(KEY_FROM_FACE_SHOW_BUTTON,true);
                    mContext.startActivityForResult(intent_face_show, REQUEST_FACE_SHOW);
                    break;
                default:
                    // The preview views have no button id, so they land here.
                    if (isPreviewClick) {
                        CustomVideoPreviewView videoPreviewView = (CustomVideoPreviewView) view;
                        boolean isFaceShowSample = videoPreviewView.isSampleVideo();
                        if(isFaceShowSample) {
                            // Only one sample dialog is opened at a time; a second click while it
                            // is showing does nothing.
                            if(mDialog == null) {
                                mDialog = (CreateFaceShowDialog)videoPreviewView.showDialog(mContext);
                                if(mDialog != null) {
                                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Stopping and clearing mDialog lets notifyPlay, which
                                            // keeps everything stopped while a dialog is set,
                                            // start a preview again.
                                            if(mDialog != null) {
                                                mDialog.stop();
                                            }
                                            mDialog = null;
                                            if(mPreviewAdapter != null) {
                                                mPreviewAdapter.notifyPlayState();
                                            }
                                        }
                                    });
                                }
                            }
                        }else {
                            // A user video opens in the editor instead of a dialog.
                            videoPreviewView.startVideoEditor();
                        }
                    }
                    break;
            }
        }
    }

    private void confirmClick() {
        // Playback is stopped only outside multi-screen mode.
        if(!GalleryUtils.checkMultiScreen(mContext) && mPreviewAdapter != null) {
            mPreviewAdapter.releaseAllVideos();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(mPreviewAdapter != null) {
            if(isVisibleToUser) {
                // Becoming visible restarts playback after the adapter's 500 ms delay; hiding
                // stops all previews.
                mPreviewAdapter.notifyPlayStateDelay();
            }else {
                mPreviewAdapter.releaseAllVideos();
            }
        }
    }

    @Override
    public void getFaceShowPath(String path) {
        Log.d(TAG, "getFaceShowPath: fileExistsState(path) =="+fileExistsState(path)+"&&&"+"path =="+path);
        // Nothing changes unless the new face show video exists on disk.
        if(fileExistsState(path)){
            int updatePosition = 0;
            SharedPreferences videoPathspreferences = mContext.getSharedPreferences("Gallery",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = videoPathspreferences.edit();
            String showPath = videoPathspreferences.getString(KEY_FACE_SHOW_VIDEO_PATH,null);
            VideoPreviewItem item = new VideoPreviewItem(path,0);
            // The new face show preview is inserted first through the positional add, which does
            // not check for duplicates.
            mPaths.add(updatePosition,item);
            // A previously stored path leaves the list; it is also added to the dismissed set only
            // when it equals the sample path.
            if(!TextUtils.isEmpty(showPath)) {
                Set<String> disPaths;
                if (videoPathspreferences.contains(KEY_FACE_SHOW_DISMISS_PATH)) {
                    disPaths = new HashSet<>(videoPathspreferences.getStringSet(KEY_FACE_SHOW_DISMISS_PATH, new HashSet<String>()));
                } else {
                    disPaths = new HashSet<>();
                    editor.putStringSet(KEY_FACE_SHOW_DISMISS_PATH, disPaths).apply();
                }
                if(SAMPLE_FACE_SHOW_PATH.equals(showPath)) {
                    disPaths.add(showPath);
                }
                editor.putStringSet(KEY_FACE_SHOW_DISMISS_PATH,disPaths).apply();
                mPaths.remove(showPath);
            }
            // With no stored path, the sample that onViewCreated may have shown is removed when
            // its flag was still true.
            if(showPath == null) {
                boolean isSampleVideo = videoPathspreferences.getBoolean(KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW, true);
                if(isSampleVideo) {
                    showPath = SAMPLE_FACE_SHOW_PATH;
                    mPaths.remove(showPath);
                }
            }
            // The new path becomes the stored face show video and the sample flag is turned off
            // for good.
            editor.putString(KEY_FACE_SHOW_VIDEO_PATH, path);
            editor.putBoolean(KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW,false);
            editor.apply();
            updateVideoAdapter(updatePosition);
        }
    }
    private boolean fileExistsState(String path) {
        // Works only for filesystem paths; a resource URI such as the sample paths never exists as
        // a File.
        return new File(path).exists();
    }

    @Override
    public void onDismiss(CustomVideoPreviewView customVideoPreviewView) {
        if(mPreviewAdapter != null) {
            mPreviewAdapter.notifyPlayState();
        }
        // The dismissed preview leaves the list, and passing a null view makes
        // setVideoPreviewHeight refresh the adapter as well.
        String path = customVideoPreviewView.getPath();
        if(mPaths != null) {
            mPaths.remove(path);
            setVideoPreviewHeight(null,mPaths.size());
        }
    }

    private void setVideoPreviewHeight(CustomVideoPreviewView customVideoPreviewView,int itemCount) {
        ViewGroup.LayoutParams params = mVideoPreview.getLayoutParams();
        // An empty list collapses the preview area to zero height.
        if(itemCount == 0) {
            params.height = 0;
        }else {
            // The height is filled in here only when none has been computed yet and a bound view
            // is passed.
            if(mVideoPreviewItemHeight == 0 && customVideoPreviewView != null) {
                customVideoPreviewView.measure(0,0);
                // Two thirds of the screen width, e.g. 1080 px gives 720 px per preview.
                mVideoPreviewItemHeight = ScreenUtils.getWidth(getActivity()) * 2 / 3;
            }
            int columns = initPreviewCount();
            if(columns == 2) {
                // In two columns, 1 or 2 items give one row, 3 or 4 give two and 5 give three.
                int rows = (itemCount + columns - 1) / columns;
                params.height = mVideoPreviewItemHeight * rows;
            }else {
                // One column stacks every item, e.g. three previews of 720 px give 2160 px.
                params.height = mVideoPreviewItemHeight * itemCount;
            }
        }
        mVideoPreview.setLayoutParams(params);
        // The adapter is refreshed whenever the height change came from outside binding, so the
        // list shows the items left.
        if(customVideoPreviewView == null) {
            mPreviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void click() {
        confirmClick();
    }

    @Override
    public void getVideoStoryPath(String videoPath) {
        Log.d(TAG, "getVideoStoryPath: fileExistsState(path) =="+fileExistsState(videoPath)+"&&&"+"path =="+videoPath);
        SharedPreferences videoPathspreferences = mContext.getSharedPreferences("Gallery",Context.MODE_PRIVATE);
        // Story videos are kept in a preference set, while the list may also hold face show items
        // of type 0.
        int pathCount = mPaths.size();
        Set<String> datas = new HashSet<>(videoPathspreferences.getStringSet(KEY_VIDEO_STORY_VIDEO_PATH, new HashSet<String>()));
        SharedPreferences.Editor editor = videoPathspreferences.edit();
        if(pathCount > 0) {
            for(int i = 0; i < pathCount; i++) {
                VideoPreviewItem item = mPaths.get(i);
                int type = item.type;
                // Only story items are considered; the test below does not depend on the item, so
                // in effect the first story item is the one dropped.
                if(type == 1) {
                    boolean isSampleVideoShow = videoPathspreferences.getBoolean(KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW,true);
                    String deletePath = item.path;
                    // For example, a stored set of three paths loses the first listed story video
                    // before the new one is added, so the set stays at three.
                    boolean isFirstPath =  datas.size() > VIDEOSTORY_MAX_NUM;
                    if(isSampleVideoShow || isFirstPath) {
                        datas.remove(deletePath);
                        mPaths.remove(i);
                        // Once any story item is dropped the sample flag is turned off, so the
                        // sample never returns.
                        editor.putBoolean(KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW,false);
                        break;
                    }
                }
            }
        }
        VideoPreviewItem itemPath = new VideoPreviewItem(videoPath, 1);
        // The new story preview goes last in the list and is saved to the stored set.
        if(!mPaths.contains(itemPath)){
            mPaths.add(itemPath);
        }
        boolean isContains = datas.contains(videoPath);
        if(!isContains) {
            datas.add(videoPath);
        }
        editor.putStringSet(KEY_VIDEO_STORY_VIDEO_PATH,datas);
        editor.apply();
        // The refresh targets the last position, where the new item was appended.
        int updatePosition = mPaths.size() - 1;
        if(updatePosition >= 0) {
            updateVideoAdapter(updatePosition);
        }
    }

    @Override
    public void getFaceShowValidateState() {
        SharedPreferences videoPathspreferences = mContext.getSharedPreferences("Gallery",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = videoPathspreferences.edit();
        String showPath = videoPathspreferences.getString(KEY_FACE_SHOW_VIDEO_PATH,null);
        Log.d(TAG, "getFaceShowValidateState: faceShowPath =="+showPath);
        // Only a stored path with the sample flag already off is cleared; otherwise the stored
        // path is left as it is.
        if(!TextUtils.isEmpty(showPath)) {
            boolean isSampleVideo = videoPathspreferences.getBoolean(KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW,true);
            Log.d(TAG, "getFaceShowValidateState: show ==" + isSampleVideo);
            if(!isSampleVideo){
                // Putting null removes the key, so onViewCreated later finds no stored path.
                editor.putString(KEY_FACE_SHOW_VIDEO_PATH, null);
                mPaths.remove(showPath);
                editor.apply();
                int updatePosition = mPaths.size() - 1;
                if(updatePosition >= 0) {
                    updateVideoAdapter(updatePosition);
                } else if(mPreviewAdapter != null) {
                    // No preview is left: the list collapses and the adapter is refreshed.
                    setVideoPreviewHeight(null, 0);
                }
            }
        }
    }

    @Override
    public void getVideoStoryValidate(String[] videoPaths) {
        Log.d(TAG, "getVideoStoryValidate: ");
        // The paths are copied into a Bundle and handed to handler, so the preference update runs
        // on the thread that owns handler's looper.
        ArrayList<String> paths=new ArrayList<String>(Arrays.asList(videoPaths));
        Message msg=new Message();
        msg.what=MESSAGE_UPDATE_ONE;
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",paths);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MESSAGE_UPDATE_ONE:
                    ArrayList<String> paths = msg.getData().getStringArrayList("list");
                    SharedPreferences videoPathspreferences = mContext.getSharedPreferences("Gallery",Context.MODE_PRIVATE);
                    Set<String> datas = new HashSet<>(videoPathspreferences.getStringSet(KEY_VIDEO_STORY_VIDEO_PATH, new HashSet<String>()));
                    if(paths.size() > 3) {
                    }
                    // When containPathList returns true, the given list replaces the stored story
                    // set.
                    boolean isNewInstance =  containPathList(datas,paths);
                    if(isNewInstance) {
                        datas.clear();
                        for (String path : paths) {
                            datas.add(path);
                        }
                        videoPathspreferences.edit().putStringSet(KEY_VIDEO_STORY_VIDEO_PATH, datas).apply();
                    }
                    break;
                default:break;
            }
        }
    };

    /**
     * True when the stored set is empty or larger than the given list, otherwise true only if
     * every stored path is in the list. Stored {A,B} with [A,B,C] gives true, [A,C,D] gives false,
     * and stored {A,B,C} with [A] gives true.
     */
    private boolean containPathList(Set<String> datas,ArrayList<String> paths) {
        int dataSize = datas.size();
        int pSize = paths.size();
        if(dataSize > pSize || dataSize <= 0) {
            return true;
        }else {
            for(String data:datas) {
                if(!paths.contains(data)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The height is recalculated from the current list size, which refreshes the whole list, before
     * the item is redrawn. Playback restarts after the adapter's 500 ms delay.
     */
    private void updateVideoAdapter(int updatePosition) {
        if(mPreviewAdapter != null) {
            setVideoPreviewHeight(null,mPaths.size());
            mPreviewAdapter.notifyItemChanged(updatePosition);
            mPreviewAdapter.notifyPlayStateDelay();
        }
    }

    class VideoPreviewHolder extends RecyclerView.ViewHolder{

        public VideoPreviewHolder(View itemView) {
            super(itemView);
        }
    }

    // Adapter for the video preview list
    class VideoPreviewAdapter extends RecyclerView.Adapter {
        /**
         * Holders currently attached to the window; notifyPlay chooses the playing view among
         * these and releaseVideos stops the rest.
         */
        private List<RecyclerView.ViewHolder> mCustomViews = new ArrayList<>();
        /**
         * The preview playing now; the releases leave this one running.
         */
        private CustomVideoPreviewView mCurrentView;
        private final static int MSG_NOTIFY_PLAY = 0;
        /**
         * Delay in ms before playback restarts after a data change or after the tab becomes
         * visible.
         */
        private final static int DELAY_TIME = 500;
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                notifyPlay();
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            CustomVideoPreviewView preview = new CustomVideoPreviewView(getContext());
            // The view type is the item type, 0 for face show and 1 for video story.
            preview.setType(type);
            return new VideoPreviewHolder(preview);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            VideoPreviewItem item = mPaths.get(position);
            final CustomVideoPreviewView view = (CustomVideoPreviewView) holder.itemView;
            // Size is set before the path so the view is laid out at its final size.
            judgeScreen(mContext, holder, mIsPortrait);
            // The last flag passed to setVideoPath is true only when the list holds more than one
            // preview.
            if (mPreviewAdapter != null && mPreviewAdapter.getItemCount() > 1)
                view.setVideoPath(item.path, getActivity(), true);
            else
                view.setVideoPath(item.path, getActivity(), false);
            view.setPosition(position);
            view.setListener(CreateFragment.this);
            // Passing the bound view keeps setVideoPreviewHeight from refreshing the adapter
            // during binding, which would bind again.
            setVideoPreviewHeight(view,getItemCount());
            view.setOnClickListener(CreateFragment.this);
            Log.d(TAG,"onBindViewHolder: ");
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            if (mCustomViews != null) {
                mCustomViews.add(holder);
            }
            Log.d(TAG,"onViewAttachedToWindow: ");
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (mCustomViews != null) {
                mCustomViews.remove(holder);
            }
        }

        /**
         * Sizes a preview at full screen width and two thirds of it in height. In landscape
         * outside split screen with more than one item both are halved, e.g. 1920 px wide gives
         * 960 by 640.
         */
        private void judgeScreen(Activity activity, RecyclerView.ViewHolder viewHolder,boolean isPortrait){
            int width = ScreenUtils.getWidth(activity);
            mVideoPreviewItemHeight = width * 2 / 3;
            boolean inSplitScreen=false;
            if (SDKUtils.hasN()){
                inSplitScreen = ScreenUtils.isInSplitScreen(getActivity());
            }
            // With a zero width the holder keeps its current layout params.
            if (width != 0) {
                if (!isPortrait && !inSplitScreen && mPreviewAdapter.getItemCount()>1){
                    width=width/2;
                    mVideoPreviewItemHeight=mVideoPreviewItemHeight/2;
                }
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(width, mVideoPreviewItemHeight));
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            CustomVideoPreviewView view = (CustomVideoPreviewView) holder.itemView;
            // Recycled views lose their listener and leave the attached list so they are neither
            // played nor stopped.
            view.setListener(null);
            if (mCustomViews != null) {
                mCustomViews.remove(holder);
            }
        }

        @Override
        public int getItemViewType(int position) {
            VideoPreviewItem item = mPaths.get(position);
            return item.type;
        }

        @Override
        public int getItemCount() {
            return mPaths.size();
        }

        /**
         * Stops every attached preview except mCurrentView.
         */
        public synchronized void releaseVideos() {
            if(mCustomViews != null) {
                int size = mCustomViews.size();
                if(size > 0) {
                    for (int i = 0; i < size; i++) {
                        RecyclerView.ViewHolder viewHolder = mCustomViews.get(i);
                        CustomVideoPreviewView view = (CustomVideoPreviewView) viewHolder.itemView;
                        if (view != mCurrentView) {
                            view.clearFocus();
                            view.stop();
                        }
                    }
                }
            }
        }

        public synchronized void releaseAllVideos() {
            // Clearing the current view first makes releaseVideos stop all previews.
            mCurrentView = null;
            releaseVideos();
        }

        public void notifyPlayState() {
            notifyPlay();
        }

        public void notifyPlayStateDelay() {
            // Removing a pending message first means repeated calls within 500 ms lead to only one
            // notifyPlay.
            mHandler.removeMessages(MSG_NOTIFY_PLAY);
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_PLAY,DELAY_TIME);
        }

        public synchronized void notifyPlay() {
            if(mCustomViews != null) {
                // While a sample dialog is open every preview stays stopped.
                if(mDialog != null) {
                    releaseAllVideos();
                } else {
                    int size = mCustomViews.size();
                    if (size > 0) {
                        CustomVideoPreviewView tempView = (CustomVideoPreviewView) GalleryUtils.getVisibleView(mCustomViews);
                        // A view that is already current is not restarted; only a change of
                        // visible view starts playback.
                        if (mCurrentView != tempView) {
                            mCurrentView = tempView;
                            if (mCurrentView != null) {
                                String path = mCurrentView.getPath();
                                // A user video whose file is gone is removed from the list and the
                                // area is resized instead of being played.
                                if(!SAMPLE_FACE_SHOW_PATH.equals(path) && !SAMPLE_VIDEO_STORY_PATH.equals(path) && !fileExistsState(path)) {
                                    Log.d(TAG, "notifyPlay-----path(" + path + ") is not exist");
                                    mPaths.remove(path);
                                    setVideoPreviewHeight(null, mPaths.size());
                                }else {
                                    mCurrentView.start();
                                }
                            }
                        }
                        // All other attached previews are stopped after the visible one is chosen.
                        releaseVideos();
                    }
                }
            }
        }
    }

    // Path and view type of a video preview item
    class VideoPreviewItem {
        /**
         * The video path and the item type, 0 for face show and 1 for video story.
         */
        String path;
        int type;
        public VideoPreviewItem(String path,int type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public String toString() {
            // mPaths compares items through this string, so two items with the same path count as
            // duplicates.
            return path;
        }
    }
}
