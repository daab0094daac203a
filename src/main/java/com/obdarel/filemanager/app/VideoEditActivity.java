/*
 * Previews a video picked by content URI, lets the user drag trim handles (and, in slo-mo mode,
 * slow-motion handles) on a TrimBar, and saves the result as a new or replacing file. onCreate
 * resolves the URI to a file path through MediaStore, gives it to the slow-motion engine, sizes
 * the TrimBar from the engine's duration and starts thumbnail generation. When the TextureView's
 * surface becomes available, the preview is sized and seeked. TrimBar callbacks record the pressed
 * handle, pause and seek the preview, and on release either resume playback after a delay or stay
 * paused. Saving picks copy, overwrite or a dialog from a preference; trimVideo then writes,
 * registers and optionally mutes the output before finishing.
 */
package com.obdarel.filemanager.app;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.view.TrimBar;
import com.obdarel.filemanager.filtershow.ui.FilterShowSaveDialog;
import com.obdarel.filemanager.utils.gallery.SaveVideoFileInfo;
import com.obdarel.filemanager.utils.gallery.SaveVideoFileUtils;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;
import com.dranoto.slowmo.PreviewParam;
import com.dranoto.slowmo.SlowMoEngine;
import com.dranoto.slowmo.ThumbnailEngine;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the play/pause check box, clicks, thumbnail delivery, the
 * preview surface, the TrimBar and the hide animation; the three animation callbacks do nothing.
 */
public class VideoEditActivity extends AbstractGalleryActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        ThumbnailEngine.OnThumbReadyCallBack, TextureView.SurfaceTextureListener,
        TrimBar.TrimBarListener, Animation.AnimationListener {

    private final String TAG = VideoEditActivity.class.getName();

    /**
     * Appended after the quoted, upper-cased trim label to build the name pattern that trimVideo
     * passes to SaveVideoFileUtils.getDstMp4FileInfo.
     */
    private static final String TIME_STAMP_NAME = "_yyyyMMdd_HHmmss";
    /**
     * Compared with the destination directory after a successful save; on a match the toast names
     * PHONE_FOLDER instead of the folder name.
     */
    private static final String PHONE_ZERO_FOLDER = "/storage/emulated/0";
    private static final String PHONE_FOLDER = "phone";
    /**
     * Number of thumbnails asked for on each generate call; onThumbReady also divides the strip
     * width by it to size each tile.
     */
    private static final int THUMB_COUNT = 8;

    private View mDecorView;
    private TextureView mTextureView;
    private FrameLayout mFramePreview;
    private LinearLayout mFrameThumbs;
    private CheckBox mButtonPlayPause;
    private ThumbnailEngine mThumbnailEngine;
    private ProgressDialog progressDialogTrim;
    private String mSourceVideoPath;
    private Toolbar mToolbar;
    private LinearLayout mBottomLayout;
    private PreviewParam mPreviewParam;
    private TrimBar mTrimBar;

    /**
     * Stays -1 until the play/pause box first changes; onHandlesReleased treats -1 the same as
     * PAUSED and keeps the engine paused.
     */
    private int mVideoState = -1;
    private static final int PLAYING = 0;
    private static final int PAUSED = 1;
    private long mVideoDuration;

    private Uri mUri;
    private boolean mIsSloMo;
    private String mSrcVideoPath;
    /**
     * These press flags are set by the pressed callbacks, read by the positions-changed callbacks
     * to decide which field to update, and all cleared in onHandlesReleased.
     */
    private boolean mPressTrimLeft;
    private boolean mPressTrimRight;
    private boolean mPressSloMoLeft;
    private boolean mPressSloMoRight;
    private boolean mPressTrimRect;
    /**
     * Positions captured while a handle is held; setEngineParams reads the live values from the
     * TrimBar instead of these fields.
     */
    private int mTrimStart;
    private int mTrimEnd;
    private int mSloMoStart;
    private int mSloMoEnd;
    /**
     * Once set to true these stay true; with mIsMute they decide whether the save menu item is
     * visible.
     */
    private boolean mChangeTrim;
    private boolean mChangeSloMo;
    private boolean mIsMute;
    private MenuItem mSaveMenu;
    private MenuItem mMuteMenu;
    /**
     * Set when a long press zooms the thumbnail strip onto half the video, so the next handle
     * release restores the full range.
     */
    private boolean mLongPress;

    private static final int TYPE_TRIMVIDEO_COPY = 0;
    private static final int TYPE_TRIMVIDEO_OVERWRITE = 1;
    private Animation mHideAnimation;
    private Runnable mStartHidingRunnable;
    /**
     * Milliseconds between the last maybeStartHiding call and the trim bar's fade-out.
     */
    private static final int IMMERSIVE_DELAY_TIME = 4000;
    /**
     * Current shown/hidden state of the bars; each touch-up passes its inverse to showSystemUi.
     */
    private boolean mShowUI = true;
    private View mToolbarBackground;
    private ViewGroup mBottomBarBackground;

    /**
     * Created on the thread that builds the activity, so its work runs there. Message 0 comes only
     * from onHandlesReleased, one second after a release during playback, and restarts playback;
     * onPause removes it. The hide runnable and the save-completion runnable are also posted here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playPreview();
            Log.d(TAG, "onSeekChanged handleMessage playPreview ");
        }
    };

    /**
     * Everything that needs the file path is skipped when MediaStore gives none: the surface
     * listener is then never set, so no sizing, seek or thumbnails happen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_edit);

        mDecorView = getWindow().getDecorView();

        mTextureView = (TextureView) findViewById(R.id.surface_view);
        mFramePreview = (FrameLayout) findViewById(R.id.frame_video);
        mFrameThumbs = (LinearLayout) findViewById(R.id.frame_thumbs);
        mButtonPlayPause = (CheckBox) findViewById(R.id.btn_play_pause);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBottomLayout = (LinearLayout) findViewById(R.id.video_edit_bottom_bar);
        mToolbarBackground = findViewById(R.id.toolbar_background);
        mBottomBarBackground =(ViewGroup) findViewById(R.id.bottom_bar_background);

        // Margins are fixed before the toolbar becomes the action bar; passing false leaves the
        // top margin as laid out.
        setMargin(mToolbar, false);
        setActionBar(mToolbar);
        initActionBar();

        // Runs before any use of mSlowMoEngine below.
        initSlomoEngine(null);
        final Intent intent = getIntent();
        mUri = intent.getData();
        mSrcVideoPath = intent.getStringExtra("media-item-path");
        mIsSloMo = intent.getBooleanExtra("is-slo-mo", false);
        mTrimBar = (TrimBar) findViewById(R.id.trimbar);
        mTrimBar.setShowSloMoView(mIsSloMo);
        setMargin(mBottomLayout, false);
        Log.d(TAG, "mIsSloMo =" + mIsSloMo);
        mSourceVideoPath = getVideoFilePath(mUri, getContentResolver());
        Log.i(TAG, "::onActivityResult: path = " + mSourceVideoPath);

        if (mSourceVideoPath != null) {
            mSlowMoEngine.setSourcePath(mSourceVideoPath);

            mVideoDuration = mSlowMoEngine.getVideoDuration();

            // The surface listener is attached only once a path is known, so
            // onSurfaceTextureAvailable always has a source to size and seek.
            mTextureView.setSurfaceTextureListener(this);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFrameThumbs
                    .getLayoutParams();
            Log.d(TAG, "topMargin =" + layoutParams.topMargin);
            mTrimBar.setVideoPath(mSourceVideoPath);

            // The duration is divided by 1000 for the TrimBar; the save code compares the trim end
            // with this same quotient to tell whether the video was left untrimmed.
            mTrimBar.setDuration((int) (mVideoDuration / 1000));
            mTrimBar.setTrimBarListener(this);

            // Aligns the TrimBar with the top margin of the thumbnail strip so the handles sit
            // over the thumbnails.
            mTrimBar.setTrimTopMargin(layoutParams.topMargin);

            mTrimBar.setZoom(false);
            mThumbnailEngine = mSlowMoEngine.getThumbnailEngine();
            if (mThumbnailEngine != null) {
                mThumbnailEngine.setOnThumbReadyCallBack(this);

                // The first pass spans the whole video, from 0 to the full duration.
                mThumbnailEngine.generate(mSourceVideoPath, 0, mVideoDuration, THUMB_COUNT);
            }
        }

        // Posted with a delay by maybeStartHiding and removed by cancelHiding and
        // onConfigurationChanged.
        mStartHidingRunnable = new Runnable() {
            public void run() {
                Log.d(TAG,"hide startHidingRunnable startHiding");
                startHiding();

            }
        };

        // This animation is only ever started on the trim bar; its listener callbacks in this
        // activity are empty.
        mHideAnimation = AnimationUtils.loadAnimation(this, R.anim.player_out);
        mHideAnimation.setAnimationListener(this);

    }

    @Override
    protected void onResume() {
        // A hidden toolbar means the screen was in immersive mode, so the system bars are
        // re-initialised as hidden before super.onResume.
        int visibility = mToolbar.getVisibility();
        initSystemBar(visibility != View.VISIBLE);

        super.onResume();
    }

    @Override
    public void initSlomoEngine(AbstractGalleryActivity.LaunchThemeListener listener) {
        super.initSlomoEngine(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The preview is resized for the new orientation. A pending hide is dropped when the
        // system UI is fully visible, so the bars are not hidden right after rotating.
        setPreviewSize(getResources().getConfiguration().orientation);
        if (mDecorView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
            mHandler.removeCallbacks(mStartHidingRunnable);
        }
        setMargin(mToolbar, false);
        setMargin(mBottomLayout, false);
    }

    /**
     * Sets only the bottom bar's bottom margin: the navigation-bar inset when a navigation bar
     * exists and the screen is landscape, otherwise 0. The top padding is worked out (action-bar
     * height when split-screen sits at the bottom) but is not applied to any view.
     */
    public void initSystemUI() {
        SystemBarTintManager.SystemBarConfig config = getConfig();
        float tabs_height = getResources().getDimension(R.dimen.trimbar_indicator_height);
        int paddingTop = config.getPixelInsetTop(true);
        int paddingBottom = 0;
        if (config.hasNavigationBar()) {
            int screenInfo = ScreenUtils.getScreenInfo(this);
            if (screenInfo == Configuration.ORIENTATION_LANDSCAPE) {
                paddingBottom = config.getPixelInsetBottom();
            }
        }

        boolean splitDropUpBottomBar = ScreenUtils.splitScreenIsAtBottom(this, getToolbar());
        if (splitDropUpBottomBar) {
            paddingTop = config.getActionBarHeight();
        }
        Log.d(TAG, "initSystemUI paddingBottom=" + paddingBottom + ",paddingTop=" + paddingTop);

        FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams) mBottomLayout
                .getLayoutParams();
        Log.d(TAG, "initSystemUI bottomMargin=" + bottomLayoutParams.bottomMargin + ",tabs_height=" + tabs_height);

        bottomLayoutParams.bottomMargin = paddingBottom;
        mBottomLayout.setLayoutParams(bottomLayoutParams);
    }

    @Override
    public void setMargin(View v, boolean isOnCreate) {
        if (v != null && mTintManager != null) {
            SystemBarTintManager.SystemBarConfig config = mTintManager.getConfig();
            config.initSize();
            Class<ViewGroup.MarginLayoutParams> targetClass = ViewGroup.MarginLayoutParams.class;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

            if (targetClass.isInstance(layoutParams)) {

                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                if (config.hasNavigationBar() &&
                        ScreenUtils.getScreenInfo(this) == Configuration.ORIENTATION_PORTRAIT) {

                    marginLayoutParams.rightMargin = config.getNavigationBarWidth();
                    if (v instanceof LinearLayout){
                        marginLayoutParams.leftMargin = config.getNavigationBarWidth() / 2;
                    }
                    Log.d(TAG, "111 layoutParams.rightMargin=" + marginLayoutParams.rightMargin
                            + ",layoutParams.leftMargin=" + marginLayoutParams.leftMargin);
                } else {
                    marginLayoutParams.rightMargin = 0;
                    marginLayoutParams.leftMargin = 0;
                    Log.d(TAG, "222 layoutParams.rightMargin=" + marginLayoutParams.rightMargin
                            + ",layoutParams.leftMargin=" + marginLayoutParams.leftMargin);
                }
                // Only when isOnCreate is true does the top margin change: 0 when split-screen
                // places the window at the bottom, the status-bar height otherwise. Every call in
                // this activity passes false.
                if (isOnCreate) {
                    boolean splitDropUpBottomBar = ScreenUtils.splitScreenIsAtBottom(this, mToolbar);
                    if (splitDropUpBottomBar) {
                        marginLayoutParams.topMargin = 0;
                    } else {
                        marginLayoutParams.topMargin = config.getStatusBarHeight();
                    }
                }
                v.setLayoutParams(marginLayoutParams);
            }
        }
    }

    /**
     * Shows a back arrow with an empty title; the home item is routed to onBackPressed in
     * onOptionsItemSelected.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle("");
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        }
    }

    @Override
    public void onThumbReady(final int index, final Bitmap bitmap) {
        // The thumbnail callback is moved onto the view's thread, through the activity's handler
        // so the images keep their order even before the strip is attached. Each image is an
        // eighth of the strip's measured width and is placed at its own index.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "::onThumbReady: index = " + index);

                ImageView view = new ImageView(VideoEditActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(bitmap);

                // Widths come from the strip's measured size, so an 800 px strip gives 100 px
                // tiles; before the strip is measured both values are 0.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        mFrameThumbs.getMeasuredWidth() / THUMB_COUNT,
                        mFrameThumbs.getMeasuredHeight());
                // Each index has one tile: a later pass (long press, surface resize) replaces it,
                // and an index that comes ahead of its predecessors gets empty tiles before it.
                while (mFrameThumbs.getChildCount() <= index) {
                    // Each filler gets its own copy of the params because one LayoutParams object
                    // should not be shared between views.
                    mFrameThumbs.addView(new ImageView(VideoEditActivity.this), new LinearLayout.LayoutParams(param));
                }
                // Removing and then inserting at the same index keeps the child count fixed, so a
                // later generate pass swaps tiles instead of growing the strip.
                mFrameThumbs.removeViewAt(index);
                mFrameThumbs.addView(view, index, param);
            }
        });
    }

    /**
     * Reads the DATA column for the given URI and returns the first row's value, or null when the
     * query gives no rows. The cursor is closed on both branches.
     */
    public static String getVideoFilePath(android.net.Uri data, ContentResolver resolver) {
        String videoFilePath = null;
        Cursor cursor = MediaStore.Video.query(resolver, data, new String[] {MediaStore.MediaColumns.DATA});
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            videoFilePath = cursor.getString(columnIndex);
            cursor.close();
        } else {
            cursor.close();
        }
        return videoFilePath;
    }

    /**
     * Called right before every play and seek so the engine always uses the handle positions the
     * TrimBar holds at that moment.
     */
    private void setEngineParams() {
        Log.d(TAG, "setEngineParams =" + mVideoDuration);
        Log.d(TAG, "onSeekChanged setEngineParams onHandlesReleased==== mVideoState=" + mVideoState
                + "\n,mTrimStart=" + mTrimStart
                + ",mTrimEnd=" + mTrimEnd
                + ",mSloMoStart=" + mSloMoStart
                + ",mSloMoEnd=" + mSloMoEnd
                + "\n,getTrimStart=" + mTrimBar.getTrimStart()
                + ",getTrimEnd=" + mTrimBar.getTrimEnd()
                + ",getSlowMoStart=" + mTrimBar.getSlowMoStart()
                + ",getSlowMoEnd=" + mTrimBar.getSlowMoEnd());
        // The engine takes the trim range for every video, and the slo-mo range only in slo-mo
        // mode, at a fixed 4x slowdown. TrimBar's milliseconds become the engine's microseconds.
        mSlowMoEngine.setTrimStart((long)(mTrimBar.getTrimStart() * 1000f));
        mSlowMoEngine.setTrimEnd((long)(mTrimBar.getTrimEnd() * 1000f));
        if (mIsSloMo) {
            mSlowMoEngine.setSlowMoStart((long)(mTrimBar.getSlowMoStart() * 1000f));
            mSlowMoEngine.setSlowMoEnd((long)(mTrimBar.getSlowMoEnd() * 1000f));
            mSlowMoEngine.setSlowMoSpeed(SlowMoEngine.Speed.SLOW_4X);
        }
    }

    /**
     * The preview frame's sides are first swapped to match the orientation, so in landscape a
     * 1080x1920 frame is treated as 1920x1080, and in portrait the reverse. The video then fills
     * the frame's width when it is landscape and its height when it is portrait, keeping its
     * aspect ratio. The result sizes the TextureView and a new PreviewParam at a fixed 30 frames
     * per second.
     */
    private void setPreviewSize(int orientation) {
        initSystemUI();
        int frameWidth = mFramePreview.getWidth();
        int frameHeight = mFramePreview.getHeight();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (frameWidth < frameHeight) {
                int frameWidthTemp = mFramePreview.getHeight();
                int frameHeightTemp = mFramePreview.getWidth();
                frameWidth = frameWidthTemp;
                frameHeight = frameHeightTemp;
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (frameWidth > frameHeight) {
                int frameWidthTemp = mFramePreview.getHeight();
                int frameHeightTemp = mFramePreview.getWidth();
                frameWidth = frameWidthTemp;
                frameHeight = frameHeightTemp;
            }
        }
        Log.d(TAG, "setPreviewSize orientation=" + orientation);

        int videoWidth = mSlowMoEngine.getVideoWidth();
        int videoHeight = mSlowMoEngine.getVideoHeight();
        Log.i(TAG, "::setPreviewSize: frameWidth = " + frameWidth + " frameHeight = " + frameHeight);
        Log.i(TAG, "::setPreviewSize: videoWidth = " + videoWidth + " videoHeight = " + videoHeight);

        int width, height;
        if (!mSlowMoEngine.isPortraitVideo()) {
            width = frameWidth;
            // For a landscape video, a 1080 px wide frame and a 1920x1080 video give 1080 * 1080 /
            // 1920 = 607 px of height.
            height = (int)(width * videoHeight * 1.0f / videoWidth);
        } else {
            height = frameHeight;
            width = (int)(height * videoWidth * 1.0f / videoHeight);
        }

        Log.i(TAG, "::setPreviewSize: width = " + width + " height = " + height);

        ViewGroup.LayoutParams params = mTextureView.getLayoutParams();
        params.width = width;
        params.height = height;
        mTextureView.setLayoutParams(params);

        // A new PreviewParam is built on each call and is the one used by the next playPreview and
        // seekPreview.
        mPreviewParam = new PreviewParam();
        mPreviewParam.setFrameRate(30);
        mPreviewParam.setHeight(height);
        mPreviewParam.setWidth(width);
    }

    /**
     * Passing -1 matches neither orientation branch, so the frame's measured width and height are
     * used as they are.
     */
    private void setPreviewSize() {
        setPreviewSize(-1);
    }

    /**
     * Only unchecks the box; the engine is paused through onCheckedChanged, which runs only after
     * seekPreview has attached the listener.
     */
    private void pausePreview() {
        mButtonPlayPause.setChecked(false);
    }

    /**
     * Starts engine playback on the TextureView from the current playhead, sending progress back
     * to the TrimBar.
     */
    private void playPreview() {
        setEngineParams();

        // TrimBar positions are whole seconds, and the engine takes milliseconds.
        final long startTime = mTrimBar.getCurrentPlayPosition() * 1000;
        final long trimEnd = mTrimBar.getTrimEnd() * 1000;
        final long trimStart = mTrimBar.getTrimStart() * 1000;

        // A playhead at or past the trim end restarts from the trim start: with trim 2..10 and the
        // playhead at 10, playback begins at 2.
        long playStartTime = startTime >= trimEnd ? trimStart:startTime;
        // The end progress is read once at start; when rounded progress reaches it in any state
        // other than 3, the box is unchecked on the UI thread and the bar's progress goes back to
        // 0.
        final float endProgress = mTrimBar.getTrimEndProgress();
        Log.d(TAG, "onSeekChanged playPreview startTime=" + playStartTime);
        mSlowMoEngine.playPreview(mTextureView, new SlowMoEngine.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int state, float progress) {
                mTrimBar.setProgress(Math.round(progress));
                if (state != 3 && Math.round(progress) >= endProgress) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pausePreview();
                            mTrimBar.setProgress(0f);
                        }
                    });

                }
            }
        }, mPreviewParam, playStartTime);
    }

    /**
     * Writes the trim to a fixed slowmoTrim.mp4 inside a .SlowMo folder on external storage behind
     * a non-cancelable progress dialog. The dialog closes when progress reaches 100 with state 1,
     * or when its Cancel button cancels the engine's trim.
     */
    private void exportTrim() {
        File outFolder =
                new File(Environment.getExternalStorageDirectory(), ".SlowMo");
        outFolder.mkdirs();
        File outFile = new File(outFolder, "slowmoTrim.mp4");
        progressDialogTrim = new ProgressDialog(this);
        progressDialogTrim.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialogTrim.setCancelable(false);
        progressDialogTrim.setTitle("Trimming...");
        progressDialogTrim
                .setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSlowMoEngine.cancelTrim();
                        dialog.dismiss();
                    }
                });
        progressDialogTrim.show();
        mSlowMoEngine.saveTrim(outFile.getAbsolutePath(), new SlowMoEngine.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int state, float progress) {
                progressDialogTrim.setProgress((int)progress);
                if (progress >= 100 && state == 1) {
                    progressDialogTrim.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-ups that no child view consumed reach here; each one flips the bars between
        // shown and hidden.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: {
            Log.d(TAG, "onTouchEvent mShowUI=" + mShowUI);
            showSystemUi(!mShowUI);
            break;
        }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.trim_slomo, menu);
        mSaveMenu = menu.findItem(R.id.save_slomo);
        mMuteMenu = menu.findItem(R.id.save_mute);
        mMuteMenu.setTitle(R.string.remove_audio);
        mIsMute = false;
        updateSaveMenuVisibility();
        return true;
    }

    /**
     * Applied on hide: full-screen layout with hidden status and navigation bars, in sticky
     * immersive mode.
     */
    private static final int IMMERSIVE_MODE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            Log.d(TAG, "home");
            onBackPressed();
            break;
        case R.id.save_slomo: {
            SharedPreferences sp = getSharedPreferences("Settings.preference",
                    Context.MODE_PRIVATE);
            // The stored preference is a numeric string defaulting to "1"; a value that does not
            // parse leaves type at 1. Type 1 asks through a dialog, 2 overwrites, 3 saves a copy,
            // and any other value does nothing.
            String storagePlace = sp.getString("pref_video_key", "1");
            int type = 1;
            try {
                type = Integer.parseInt(storagePlace);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            switch (type) {
            case 1:
                // An untrimmed, unmuted video needs no new file: the source only gets the extra
                // metadata flag and the activity finishes.
                if (mTrimBar.getTrimStart() == 0
                        && mTrimBar.getTrimEnd() == (int) (mVideoDuration / 1000)
                        && !mIsMute) {
                        mTrimBar.addExtraMetadata(mSourceVideoPath,1);
                        finish();
                    } else {
                    // The dialog reports the user's choice through mSaveHandler, which then calls
                    // trimVideo or finishes.
                    FilterShowSaveDialog dialog = new FilterShowSaveDialog(this, mSaveHandler, 1);
                    dialog.show();
                }
                break;
            case 2:
                trimVideo(TYPE_TRIMVIDEO_OVERWRITE);
                break;
            case 3:
                trimVideo(TYPE_TRIMVIDEO_COPY);
                break;
            default:
                break;
            }
            Log.d(TAG,"save_slomo");
        }
            break;
        case R.id.save_mute:
            // Toggles mute, swaps the menu title and toast to match, and refreshes the save item's
            // visibility because mute alone makes a save possible.
            if (mIsMute) {
                mIsMute = false;
                mMuteMenu.setTitle(R.string.remove_audio);
                Toast.makeText(this, getResources().getString(R.string.audio_on), Toast.LENGTH_SHORT)
                        .show();
            } else {
                mIsMute = true;
                mMuteMenu.setTitle(R.string.recover_audio);
                Toast.makeText(this, getResources().getString(R.string.audio_off), Toast.LENGTH_SHORT)
                        .show();
            }
            updateSaveMenuVisibility();
            Log.d(TAG, "save_mute mIsMute=" + mIsMute);
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unchecking the button goes through onCheckedChanged, which pauses the engine once the
        // listener is attached. A resume still pending from a handle release is dropped.
        mHandler.removeMessages(0);
        pausePreview();
    }

    /**
     * mVideoState follows the box, and onHandlesReleased uses it to decide whether to resume after
     * a drag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged");
        switch (buttonView.getId()) {
        case R.id.btn_play_pause:
            if (isChecked) {
                mVideoState = PLAYING;
                playPreview();
            } else {
                mVideoState = PAUSED;
                mSlowMoEngine.pausePreview();
            }
            break;
        }
    }

    /**
     * Any click restarts the hide countdown and shows the bars again.
     */
    @Override
    public void onClick(View v) {
        maybeStartHiding();
    }

    /**
     * The fade starts only on a visible view, so an already hidden trim bar does not fade again.
     */
    private void startHideAnimation(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(mHideAnimation);
        }
    }

    /**
     * Drops a pending hide and clears the trim bar's animation so a fade in progress stops.
     */
    private void cancelHiding() {
        mHandler.removeCallbacks(mStartHidingRunnable);
        mTrimBar.setAnimation(null);
    }

    /**
     * Cancel, show, then repost: each call restarts the 4-second countdown, so calls at 0 s and 3
     * s hide the bar at 7 s.
     */
    public void maybeStartHiding() {
        cancelHiding();
        showSystemUi(true);
        Log.d(TAG, "hide mVideoState=" + mVideoState);

        mHandler.postDelayed(mStartHidingRunnable, IMMERSIVE_DELAY_TIME);
        switch (mVideoState) {
        case PAUSED:
        default:
        case PLAYING:
        }
    }

    private void startHiding() {
        startHideAnimation(mTrimBar);
    }

    private void setPlayPauseButtonVisibility(boolean show) {
        mButtonPlayPause.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The play/pause button is shown or hidden with the bars only while playing. Showing fades the
     * toolbar in over 250 ms and clears the system UI flags; hiding removes the toolbar at once
     * and enters IMMERSIVE_MODE.
     */
    private void showSystemUi(boolean visible) {
        Log.d(TAG, "showSystemUi show=" + visible);
        mShowUI = visible;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNavigationEnable(visible);
        }
        if (mButtonPlayPause.isChecked()) {
            setPlayPauseButtonVisibility(visible);
        }
        if (visible) {
            toolbarAnimator(true, 250);
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mTrimBar.setVisibility(View.VISIBLE);
            mFrameThumbs.setVisibility(View.VISIBLE);
        } else {
            mTrimBar.setVisibility(View.INVISIBLE);
            mFrameThumbs.setVisibility(View.INVISIBLE);
            toolbarAnimator(false, 0);
            mDecorView.setSystemUiVisibility(IMMERSIVE_MODE);
        }
    }

    /**
     * Returns early when the toolbar already has the target visibility, so repeated calls do not
     * restart the fade. The bar backgrounds are shown when either fade starts and hidden only when
     * a fade-out ends; the toolbar's visibility is set at the end because an alpha animation does
     * not change it.
     */
    private void toolbarAnimator(boolean visible, int duration) {
        final float to = visible ? 1.0f : 0.0f;
        if ((to == 1.0f && mToolbar.getVisibility() == View.VISIBLE)
                || (to == 0.0f && mToolbar.getVisibility() == View.INVISIBLE)) {
            return;
        }

        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = to == 1.0f ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(
                1.0f, 0.0f);
        alphaAnimation.setDuration(duration);
        animationSet.addAnimation(alphaAnimation);
        mToolbar.startAnimation(animationSet);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mToolbarBackground.setVisibility(View.VISIBLE);
                mBottomBarBackground.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (to == 1.0f) {
                    mToolbar.setVisibility(View.VISIBLE);
                } else {
                    mToolbar.setVisibility(View.INVISIBLE);
                    mToolbarBackground.setVisibility(View.INVISIBLE);
                    mBottomBarBackground.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Seeks the preview to the given position after pushing the current ranges to the engine. When
     * the seek completes, the button is shown and the check listener attached on the UI thread, so
     * the first completed seek is what enables play/pause.
     */
    private void seekPreview(final long seek) {
        setEngineParams();
        Log.i(TAG, "::seekPreview seekTo = " + seek);

        mSlowMoEngine.seekPreview(mTextureView,new SlowMoEngine.SeekListener() {
            @Override
            public void onSeekCompleted() {
                Log.i(TAG, "::onSeekCompleted seek = " + seek);
                mButtonPlayPause.post(new Runnable() {
                    @Override
                    public void run() {
                        mButtonPlayPause.setVisibility(View.VISIBLE);
                        mButtonPlayPause.setOnCheckedChangeListener(VideoEditActivity.this);
                    }
                });
            }
        }, mPreviewParam, seek);
    }

    /**
     * Destination of the current save; it is read later inside the engine and handler callbacks.
     */
    private SaveVideoFileInfo mDstFileInfo = null;
    /**
     * Media-store URI of the saved output; null after the completion callback means the insert
     * failed.
     */
    private Uri mTrimUri = null;

    /**
     * Picks a destination, then either finishes for an unchanged video or saves the trim behind a
     * progress dialog. Once the engine reports completion, the output is inserted into the media
     * store and tagged, and the rest runs on mHandler: an overwrite deletes the source, muting is
     * applied, a result toast appears, a failed insert's file is removed, and the activity
     * finishes.
     */
    private void trimVideo(final int type) {
        String tempTranslate = getResources().getString(R.string.trim_action).toUpperCase();
        String stampName = "'" + tempTranslate + "'" + TIME_STAMP_NAME;

        mDstFileInfo = SaveVideoFileUtils.getDstMp4FileInfo(stampName,
                getContentResolver(), mUri, getString(R.string.folder_camera), mIsSloMo);

        Log.d(TAG, "addExtraMetadata mSourceVideoPath ====" + mSourceVideoPath);
        // A slo-mo source gets the extra metadata flag 1 before anything is written.
        if (mIsSloMo) {
            mTrimBar.addExtraMetadata(mSourceVideoPath,1);
        }
        // Same untrimmed-and-unmuted test as the menu's type 1: no file is written and the
        // activity simply finishes.
        if (mTrimBar.getTrimStart() == 0
                && mTrimBar.getTrimEnd() == (int) (mVideoDuration / 1000)
                && !mIsMute) {
            finish();
        } else {

            final ProgressDialog dialog = this.showProgressDialog(
                    R.string.slomo_save_video_title, R.string.create_new_album_cancel);

            mSlowMoEngine.saveTrim(mDstFileInfo.mFile.getAbsolutePath(),
                    new SlowMoEngine.OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int state, float progress) {
                            // Progress that arrives after the dialog is gone or not showing is
                            // ignored, including the completion step.
                            if (dialog == null || !dialog.isShowing()) {
                                return;
                            }
                            dialog.setProgress((int)progress);

                            // Completion is progress of at least 100 with state 1; earlier updates
                            // only move the dialog.
                            if (!(progress >= 100 && state == 1)) {
                                return;
                            }

                            mTrimUri = SaveVideoFileUtils.insertContent(mDstFileInfo,
                                    getContentResolver(), mUri);

                            // The written file is tagged with flag 0, the source with flag 1 in
                            // slo-mo mode.
                            mTrimBar.addExtraMetadata(mDstFileInfo.mFile.getAbsolutePath(),0);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (mTrimUri != null) {
                                        String showDirectory = mDstFileInfo.mFolderName;

                                        if (PHONE_ZERO_FOLDER.equals(mDstFileInfo.mDirectory
                                                .getAbsolutePath())) {
                                            showDirectory = PHONE_FOLDER;
                                        }
                                        // The original is deleted only for an overwrite and only
                                        // after the new file was registered, so a failed insert
                                        // never removes the source.
                                        if (type == TYPE_TRIMVIDEO_OVERWRITE) {
                                            SaveVideoFileUtils.delete(mUri,
                                                    getContentResolver());
                                        }
                                        Log.d(TAG, "mDstFileInfo.mFile.getAbsolutePath()="
                                                + mDstFileInfo.mFile.getAbsolutePath() + ",mIsMute="
                                                + mIsMute);
                                        // Audio is stripped from the already saved output file. A
                                        // failure is logged and shown instead of the success toast.
                                        boolean muteFailed = false;
                                        if (mIsMute) {
                                            try {
                                                VideoUtils.startMute(mDstFileInfo.mFile
                                                        .getAbsolutePath(), mDstFileInfo);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                muteFailed = true;
                                            }
                                        }
                                        Log.d(TAG, "addExtraMetadata mSourceVideoPath ====" +
                                        mDstFileInfo.mFile.getAbsolutePath());

                                        Toast.makeText(getApplicationContext(), muteFailed
                                                ? getString(R.string.fail_trim)
                                                : getString(R.string.trim_save_into, showDirectory),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.fail_trim), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                  // When the insert failed, a written file is deleted so no
                                  // unregistered output stays on disk.
                                  if (mTrimUri == null && mDstFileInfo.mFile.exists()) {
                                       mDstFileInfo.mFile.delete();
                                   }
                                  // Reached on every outcome once the save has completed.
                                  finish();
                           }
                       });
                        }
                    });
        }
    }

    /**
     * Receives the choice from FilterShowSaveDialog: copy and overwrite go to trimVideo with the
     * matching type, exit finishes without saving.
     */
    private Handler mSaveHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case FilterShowSaveDialog.SAVE_AS_COPY:
                trimVideo(TYPE_TRIMVIDEO_COPY);
                break;
            case FilterShowSaveDialog.SAVE_OVERWRITE:
                trimVideo(TYPE_TRIMVIDEO_OVERWRITE);
                break;
            case FilterShowSaveDialog.EXIT_WITHOUT_SAVING:
                finish();
                break;
            }
        }
    };

    /**
     * Sizes the preview to the now-laid-out frame, then seeks to the TrimBar's playhead scaled by
     * 1000; that seek's completion makes the play/pause button usable.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "::onSurfaceTextureAvailable: size = " + width + " x " + height);

        setPreviewSize();

        final long seek = mTrimBar.getCurrentPlayPosition() * 1000L;
        seekPreview(seek);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "::onSurfaceTextureDestroyed: ");
        // Returning false means the TextureView does not release the SurfaceTexture itself on
        // destruction.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // A size change rebuilds the full-range thumbnails; onThumbReady replaces tiles by index
        // and sizes them from the strip's current measured width.
        Log.i(TAG, "::onSurfaceTextureSizeChanged: size = " + width + " x " + height);
        if (mThumbnailEngine != null) {
            mThumbnailEngine.generate(mSourceVideoPath, 0, mVideoDuration, THUMB_COUNT);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.i(TAG, "::onSurfaceTextureUpdated: ");
    }

    /**
     * The moved trim handle's position is stored and the save item is refreshed; a drag of the
     * trim rectangle changes nothing here. Every change seeks the preview to the playhead and
     * hides the button until the handles are released.
     */
    @Override
    public void onTrimPositionsChanged(int position) {
        if (mPressTrimLeft) {
            mTrimStart = position;
            mChangeTrim = true;
            updateSaveMenuVisibility();
        } else if (mPressTrimRight) {
            mTrimEnd = position;
            mChangeTrim = true;
            updateSaveMenuVisibility();
        } else if (mPressTrimRect) {
            // not handle
        }
        final int currentPlayPosition = mTrimBar.getCurrentPlayPosition();
        seekPreview(currentPlayPosition * 1000);
        setPlayPauseButtonVisibility(false);

    }

    /**
     * Slow-motion handle moves are only recorded; no seek happens, and the engine gets the range
     * on the next play or seek.
     */
    @Override
    public void onSlowMoPositionsChanged(int position) {
        if (mPressSloMoLeft) {
            mSloMoStart = position;
            mChangeSloMo = true;
            updateSaveMenuVisibility();
        } else if (mPressSloMoRight) {
            mSloMoEnd = position;
            mChangeSloMo = true;
            updateSaveMenuVisibility();
        }
        Log.d(TAG, "onSlowMoPositionsChanged =" + mTrimBar.getSlowMoStart() + ",getSlowMoEnd="
                + mTrimBar.getSlowMoEnd());
    }

    /**
     * The left handles zoom onto the first half and the right handles onto the second: with a
     * duration of 60000, 0..30000 or 30000..60000.
     */
    @Override
    public void onSlowMoLeftLongPressed() {
        generateVideo(0, mVideoDuration / 2);
    }

    @Override
    public void onSlowMoRightLongPressed() {
        generateVideo(mVideoDuration / 2, mVideoDuration);
    }

    @Override
    public void onTrimLeftLongPressed() {
        generateVideo(0, mVideoDuration / 2);
    }

    @Override
    public void onTrimRightLongPressed() {
        generateVideo(mVideoDuration / 2, mVideoDuration);
    }

    /**
     * Zooms the TrimBar, fills the strip with thumbnails for the given range and restarts the hide
     * countdown; onHandlesReleased undoes the zoom.
     */
    private void generateVideo(long startTime, long endTime) {
        mLongPress = true;
        mTrimBar.setZoom(true);
        mThumbnailEngine.generate(mSourceVideoPath, startTime, endTime,
                THUMB_COUNT);
        maybeStartHiding();
    }

    /**
     * Ends a drag: restores full-range thumbnails after a zoom, resumes through message 0 after
     * one second if playing (playPreview reapplies the new ranges) or keeps the engine paused,
     * shows the button again and clears every press flag.
     */
    @Override
    public void onHandlesReleased() {
        Log.d(TAG,
                "onSeekChanged onHandlesReleased==== mVideoState=" + mVideoState
                        + "\n,mTrimStart=" + mTrimStart + ",mTrimEnd=" + mTrimEnd + ",mSloMoStart="
                        + mSloMoStart + ",mSloMoEnd=" + mSloMoEnd + "\n,getTrimStart="
                        + mTrimBar.getTrimStart() + ",getTrimEnd=" + mTrimBar.getTrimEnd()
                        + ",getSlowMoStart=" + mTrimBar.getSlowMoStart() + ",getSlowMoEnd="
                        + mTrimBar.getSlowMoEnd());
        if (mLongPress) {
            mLongPress = false;
            mTrimBar.setZoom(false);
            mThumbnailEngine.generate(mSourceVideoPath, 0, mVideoDuration, THUMB_COUNT);
        }
        if (mVideoState == PLAYING) {
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            mSlowMoEngine.pausePreview();
        }
        setPlayPauseButtonVisibility(true);
        mPressTrimLeft = false;
        mPressTrimRight = false;
        mPressSloMoLeft = false;
        mPressSloMoRight = false;
        mPressTrimRect = false;

        mTrimBar.invalidate();
    }

    /**
     * Every pressed callback pauses the engine but leaves mVideoState alone, so a release can
     * resume playback. Left and right clear each other within their pair.
     */
    @Override
    public void onSlowMoLeftPressed() {
        mSlowMoEngine.pausePreview();
        mPressSloMoLeft = true;
        mPressSloMoRight = false;
    }

    @Override
    public void onSlowMoRightPressed() {
        mSlowMoEngine.pausePreview();
        mPressSloMoLeft = false;
        mPressSloMoRight = true;
    }

    @Override
    public void onTrimLeftPressed() {
        mSlowMoEngine.pausePreview();
        mPressTrimLeft = true;
        mPressTrimRight = false;
    }

    @Override
    public void onTrimRightPressed() {
        mSlowMoEngine.pausePreview();
        mPressTrimLeft = false;
        mPressTrimRight = true;
    }

    /**
     * The rectangle flag is set without clearing the handle flags; onTrimPositionsChanged checks
     * the handle flags first.
     */
    @Override
    public void onTrimRectPressed() {
        mSlowMoEngine.pausePreview();
        mPressTrimRect = true;
    }

    @Override
    public void onSeekPressed() {
        Log.d(TAG, "onSeekChanged====,onSeekPressed=");
        mSlowMoEngine.pausePreview();
    }

    @Override
    public void onSeekLongPressed() {

    }

    /**
     * Each playhead change during a seek drag issues its own seek.
     */
    @Override
    public void onSeekChanged(int currentPlayPosition) {
        seekPreview(currentPlayPosition * 1000);
        Log.d(TAG, "onSeekChanged====,currentPlayPosition=" + currentPlayPosition);
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The save item shows once any trim or slow-motion handle has moved or mute is on; before the
     * menu exists mSaveMenu is null and nothing happens.
     */
    private void updateSaveMenuVisibility() {
        if (mSaveMenu != null) {
            if (!mChangeSloMo && !mChangeTrim && !mIsMute) {
                mSaveMenu.setVisible(false);
            } else {
                mSaveMenu.setVisible(true);
            }
        }
    }
}
