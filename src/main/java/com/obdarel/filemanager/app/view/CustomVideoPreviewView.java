/*
 * A card that previews one generated video, looping it muted over a still cover image, with a
 * popup menu to save the video or dismiss the card. The caller sets the type with setType before
 * setVideoPath, because the cover, the sample title and the saved preference keys all branch on
 * mType. setVideoPath lays out the card, and start and stop then toggle playback between the video
 * and the cover. The menu actions save or dismiss through savePath, which records the choice in
 * the "Gallery" shared preferences, and then notify the OnDismissListener so the owner can remove
 * this card.
 */
package com.obdarel.filemanager.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.CreateFaceShowDialog;
import com.obdarel.filemanager.app.fragment.CreateFragment;
import com.obdarel.filemanager.filtershow.tools.SaveImage;
import com.obdarel.filemanager.image.ImageCache;
import com.obdarel.filemanager.utils.gallery.CustomVideoView;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CustomVideoPreviewView extends FrameLayout implements OnClickListener {
    private static final String FACESHOW_ACTION = "com.dranoto.faceshow.FACE_SHOW_AUTO";
    private static final String VIDEOSTORY_ACTION = "com.dranoto.videostory.VIDEO_STORY_AUTO";
    private static final String VIDEOSTORY_PATH = "com.dranoto.videostory.videofile";
    private static final float VIDEO_FACESHOW_WIDTH_SCALE = 1.5f;
    private static final String TAG = CustomVideoPreviewView.class.getSimpleName();
    /**
     * Copies of saved videos go to Pictures/MyCreations under the external storage root; saveVideo
     * creates the folder on first use.
     */
    private static final String MY_CREATIONS_PATH = Environment.getExternalStorageDirectory()
            + File.separator + "Pictures" + File.separator + "MyCreations";

    public static final int TYPE_FACE_SHOW_VIDEO_VIEW = 0;
    public static final int TYPE_VIDEO_STORY_VIDEO_VIEW = 1;

    /**
     * Defaults to 0, so a card whose type is never set acts as the face-show kind.
     */
    private int mType = 0;
    private CustomVideoView mVideoView;
    private ImageView mVideoCover;
    private TextView mTitleView;
    private TextView mSampleTitleView;
    private LinearLayout mTitleDateLayout;
    private TextView mDateView;

    private View mMoreBtn;
    private PopupMenu mPopupMenu;
    private String mPath;
    private OnDismissListener mListener;

    private ImageCache mImageCache;
    private Bitmap mBitmap;
    /**
     * Kept only for the caller through setPosition and getPosition; nothing in this class reads
     * it.
     */
    private int mPosition;

    public CustomVideoPreviewView(Context context) {
        super(context, null);
        initView();
    }

    public CustomVideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public static interface OnDismissListener {
        public void onDismiss(CustomVideoPreviewView v);
    }

    public void setListener(OnDismissListener listener) {
        mListener = listener;
    }

    public String getPath() {
        return mPath;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * The popup menu is anchored to mMoreBtn, so the button must be looked up before initPopupMenu
     * runs.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_video_layout, this, true);
        mVideoView = (CustomVideoView)findViewById(R.id.video_view);
        mVideoCover = (ImageView)findViewById(R.id.video_cover);
        mTitleView = (TextView)findViewById(R.id.title);
        mSampleTitleView = (TextView)findViewById(R.id.sample_title);
        mTitleDateLayout = (LinearLayout)findViewById(R.id.title_date_layout);
        mDateView = (TextView)findViewById(R.id.date);
        mMoreBtn = findViewById(R.id.menu_btn);

        initPopupMenu();
        initListener(this);

        mImageCache = ImageCache.getInstance(getContext());
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    /**
     * Does nothing when already playing or before setVideoPath has stored a path, so repeated
     * calls are harmless.
     */
    public void start() {
        if (!mVideoView.isPlaying() && mPath != null) {
            Uri uri = Uri.parse(mPath);
            mVideoView.setVisibility(View.VISIBLE);
            if (mVideoView.hasFocus()) {
                mVideoView.clearFocus();
            }
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The cover is hidden only when the first frame is actually drawn, so the card
                    // never shows an empty surface while the player buffers.
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            boolean isHandled = false;
                            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                mVideoCover.setVisibility(View.INVISIBLE);
                                mVideoView.setVisibility(View.VISIBLE);
                                isHandled = true;
                            }
                            return isHandled;
                        }
                    });
                    // Previews are silent and loop until stop is called.
                    mp.setVolume(0f, 0f);
                    mp.setLooping(true);
                }
            });
            mVideoView.setVideoURI(uri);
            mVideoView.start();
        }
    }

    public void stop() {
        // Showing the cover before stopping keeps the card from going blank; the video view is
        // collapsed to GONE until the next start.
        mVideoCover.setVisibility(View.VISIBLE);
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.GONE);
        mVideoView.setVideoURI(null);
    }

    /**
     * Uses a bundled drawable as the cover, chosen by mType; any unknown type falls back to the
     * face-show image.
     */
    private void setVideoCoverBitmap(Activity context) {
        if (mVideoCover != null) {
            Uri coverBitmapUri;
            switch (mType) {
                case TYPE_FACE_SHOW_VIDEO_VIEW:
                    coverBitmapUri = Uri.parse("android.resource://" + context.getPackageName()
                            + "/" + R.drawable.face_show_sample);
                    break;
                case TYPE_VIDEO_STORY_VIDEO_VIEW:
                    coverBitmapUri = Uri.parse("android.resource://" + context.getPackageName()
                            + "/" + R.drawable.video_story_sample);
                    break;
                default:
                    coverBitmapUri = Uri.parse("android.resource://" + context.getPackageName()
                            + "/" + R.drawable.face_show_sample);
                    break;
            }
            mVideoCover.setImageURI(coverBitmapUri);
            mVideoCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null path is ignored and leaves the previous state in place. moreOne tells the method that
     * more than one card shares the screen, which halves the width available in landscape.
     */
    public void setVideoPath(String path, Activity context, boolean moreOne) {
        if (path != null) {
            mPath = path;
            Uri uri = Uri.parse(mPath);
            if (uri != null) {
                // The cover is shown first, and width and height stay 0 if the metadata cannot be
                // read or parsed. In that case the layout below still runs with zero sizes.
                setVideoCoverBitmap(context);

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                int width = 0;
                int height = 0;
                try {
                    mmr.setDataSource(getContext(), uri);
                    String value1 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String value2 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    width = Integer.parseInt(value1);
                    height = Integer.parseInt(value2);
                    if (mVideoView != null) {
                        mVideoView.setVisibility(INVISIBLE);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "MediaMetadataRetriever exception " + ex);
                } finally {
                    try {
                        // release must run even after a failed read so the retriever's native
                        // resources are freed; on newer platforms it declares IOException.
                        mmr.release();
                    } catch (java.io.IOException e) {
                        Log.e(TAG, "MediaMetadataRetriever release " + e);
                    }
                }

                // Only the two bundled sample videos get the stretched full-width layout and a
                // fixed title; the save item is hidden for them.
                if (CreateFragment.SAMPLE_FACE_SHOW_PATH.equals(mPath) ||
                        CreateFragment.SAMPLE_VIDEO_STORY_PATH.equals(mPath)) {
                    MenuItem item = mPopupMenu.getMenu().findItem(R.id.save_video_btn);
                    if (item != null) {
                        item.setVisible(false);
                    }
                    String title = "";
                    switch (mType) {
                        case TYPE_FACE_SHOW_VIDEO_VIEW:
                            title = getContext().getString(R.string.sample_face_show_title);
                            break;
                        case TYPE_VIDEO_STORY_VIDEO_VIEW:
                            title = getContext().getString(R.string.sample_video_story_title);
                            break;
                        default:
                            break;
                    }
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
                    int additional = 0;
                    if (context != null) {
                        int phoneWidth = ScreenUtils.getWidth(context);
                        int screenOrientation =
                                context.getResources().getConfiguration().orientation;
                        if (Configuration.ORIENTATION_LANDSCAPE == screenOrientation
                                && moreOne) {
                            phoneWidth = phoneWidth / 2;
                        }
                        // The same offset is added to width and height, so the video fills the
                        // available width. For example, a 720x1280 video on a 1080-pixel portrait
                        // screen gets additional 360 and a 1080x1640 view. In landscape with
                        // moreOne and a 1080 width it gets 540-720 = -180 and a 540x1100 view.
                        additional = phoneWidth > 0 ? phoneWidth - width : 0;
                    }
                    layoutParams.width = width + additional;
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.height = height + additional;
                    layoutParams.leftMargin = 0;

                    mVideoView.setLayoutParams(layoutParams);
                    mVideoCover.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    mSampleTitleView.setText(title);
                    mTitleDateLayout.setVisibility(View.GONE);
                    mSampleTitleView.setVisibility(View.VISIBLE);
                } else {
                    // For user videos the title is the file name up to its first dot, so
                    // "trip.2.mp4" shows "trip". The date shows the year and month of the last
                    // change.
                    MenuItem item = mPopupMenu.getMenu().findItem(R.id.save_video_btn);
                    if (item != null) {
                        item.setVisible(true);
                    }
                    File file = new File(mPath);
                    setTitle(file.getName().split("\\.")[0]);
                    setDate(DateUtils.formatDateTime(getContext(), file.lastModified(),
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
                    mTitleDateLayout.setVisibility(View.VISIBLE);
                    mSampleTitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setDate(String date) {
        mDateView.setText(date);
    }

    private void initPopupMenu() {
        mPopupMenu = new PopupMenu(getContext(), mMoreBtn);
        mPopupMenu.inflate(R.menu.menu_btn_menu);

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectMenuItem(item);
                return true;
            }
        });
    }

    /**
     * Both actions record the card as handled through savePath, then close the menu and tell the
     * listener. Save also copies the file out first.
     */
    private void selectMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_video_btn:
                saveVideo(getContext());
                dismissPopupMenu();
                if (mListener != null) {
                    mListener.onDismiss(this);
                }
                break;
            case R.id.dismiss_btn:
                savePath(getContext());
                dismissPopupMenu();
                if (mListener != null) {
                    mListener.onDismiss(this);
                }
                break;
        }
    }

    private void showPopupMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.show();
        }
    }

    private void dismissPopupMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    private void initListener(OnClickListener listener) {
        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_btn:
                showPopupMenu();
                break;
        }
    }

    /**
     * savePath runs first, so the card is marked handled even when the source file is missing or
     * the copy is skipped.
     */
    private void saveVideo(Context context) {
        savePath(context);
        File fromFile = new File(mPath);
        if (fromFile != null && fromFile.exists()) {
            File file = new File(MY_CREATIONS_PATH);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                // If a plain file already holds the MyCreations name, nothing is copied.
                if (file.isFile()) {
                    Log.e(TAG, "there is a file instead of a directory named MyCreations");
                    return;
                }
            }
            String cpMoviePath = SaveImage.copyFile(fromFile, MY_CREATIONS_PATH, null);
            // Scanning the copy makes it show up in the media store for other gallery apps.
            MediaScannerConnection.scanFile(context, new String[]{ cpMoviePath }, null, null);
        }
    }

    /**
     * Face-show cards clear the stored video path. Video-story cards add their path to a
     * dismissed-path set. Either kind turns off the sample flag when the sample video is
     * dismissed.
     */
    private void savePath(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Gallery", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        switch (mType) {
            case TYPE_FACE_SHOW_VIDEO_VIEW:
                if (CreateFragment.SAMPLE_FACE_SHOW_PATH.equals(mPath)) {
                    editor.putBoolean("faceshow_sample_video_show", false);
                }
                editor.putString("faceshow_video_path", null);
                break;
            case TYPE_VIDEO_STORY_VIDEO_VIEW:
                if (CreateFragment.SAMPLE_VIDEO_STORY_PATH.equals(mPath)) {
                    editor.putBoolean("video_story_sample_video_show", false);
                }
                Set<String> dismissSet;
                if (sp.contains("video_story_dissmiss_path")) {
                    // The set from getStringSet must not be modified in place, so it is copied
                    // before the path is added.
                    dismissSet =
                            new HashSet<String>(sp.getStringSet("video_story_dissmiss_path", new HashSet<String>()));
                } else {
                    dismissSet = new HashSet<String>();
                    editor.putStringSet("video_story_dissmiss_path", dismissSet).apply();
                }
                dismissSet.add(mPath);
                editor.putStringSet("video_story_dissmiss_path", dismissSet);

                Set<String> videoSet = new HashSet<String>(sp.getStringSet("video_story_video_path",
                        new HashSet<String>()));
                editor.putStringSet("video_story_video_path", videoSet);
                break;
        }
        editor.apply();
    }

    /**
     * Opens the matching editor through an implicit intent by action name; only video-story passes
     * the current path as an extra. Other types do nothing.
     */
    public void startVideoEditor() {
        switch (mType) {
            case TYPE_FACE_SHOW_VIDEO_VIEW:
                Intent intent = new Intent();
                intent.setAction(FACESHOW_ACTION);
                getContext().startActivity(intent);
                break;
            case TYPE_VIDEO_STORY_VIDEO_VIEW:
                intent = new Intent();
                intent.setAction(VIDEOSTORY_ACTION);
                intent.putExtra(VIDEOSTORY_PATH, mPath);
                getContext().startActivity(intent);
                break;
        }
    }

    public boolean isSampleVideo() {
        return CreateFragment.SAMPLE_FACE_SHOW_PATH.equals(mPath) ||
                CreateFragment.SAMPLE_VIDEO_STORY_PATH.equals(mPath);
    }

    //show sample show or video story introduction dialog
    public AlertDialog showDialog(Context context) {
        AlertDialog dialog = null;
        boolean isPortrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        switch (mType) {
            case TYPE_FACE_SHOW_VIDEO_VIEW:
                dialog = CreateFaceShowDialog.showSampleShowDialog(context,
                        isPortrait, CreateFaceShowDialog.FACESHOW_DIALOG_TYPE);
                break;
            case TYPE_VIDEO_STORY_VIDEO_VIEW:
                dialog = CreateFaceShowDialog.showSampleShowDialog(context,
                        isPortrait, CreateFaceShowDialog.VIDEOSTORY_DIALOG_TYPE);
                break;
        }
        return dialog;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPopupMenu();
    }
}
