/*
 * Shows a captured photo or video full screen and lets the user keep it, retake it or discard it.
 * onCreate reads the camera's result intent, which is wrapped in the "camera_preview" extra, and
 * reads the album path. handleCameraData then picks the photo or video view by the result's MIME
 * type. Confirming returns the capture's uri and type when an album path was given. Quitting
 * deletes the capture and starts a new one as request 109, whose result goes back through
 * handleCameraData and overwrites mUri, mCameraPath and cameraType. The
 * "private_zone_camera_no_lock" preference flag is set while a retake is running.
 */
package com.obdarel.filemanager.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.view.CameraReturnVideoView;
import com.obdarel.filemanager.manager.MediaStoreHelper;
import com.obdarel.filemanager.utils.CommonIdentity;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.view.ToastHelper;

import java.io.File;

public class CameraPreviewActivity extends Activity implements
        View.OnClickListener {
    public static final String TAG = "CameraPreviewActivity";
    private String mAlbumDirectoryPath;
    private ImageView mCameraReturnPhotoView;
    private CameraReturnVideoView mCameraReturnVideoView;
    private ImageButton mCameraBackPhotoQuit;
    private ImageButton mCameraBackPhotoEnsure;
    private Uri mUri = null;
    private String cameraType = null;
    private String mCameraPath = null;
    private MediaStoreHelper mMediaProviderHelper;

    /**
     * Built on the thread that constructs the activity, so messages run on the UI thread. Message
     * 1 closes the preview with the slide animation. Message 2 makes both buttons unclickable and
     * shows a "Moving" toast. Any other value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler returnGalleryHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == 1) {
                CameraPreviewActivity.this.finish();
                CameraPreviewActivity.this.overridePendingTransition(
                        R.anim.slide_in_left_short,
                        R.anim.slide_out_left_short);
            } else if (msg.what == 2) {
                mCameraBackPhotoQuit.setClickable(false);
                mCameraBackPhotoEnsure.setClickable(false);
                new ToastHelper(CameraPreviewActivity.this).showToast("Moving");
            }
        }
    };

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the preview out of screenshots and recent-apps thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_back_view);
        initView();
        mMediaProviderHelper = new MediaStoreHelper(this);
        Intent intent = getIntent();
        // If this extra is missing the value is null, and handleCameraData then shows nothing.
        Intent data = intent.getParcelableExtra("camera_preview");
        mAlbumDirectoryPath = intent
                .getStringExtra("album_filepath");
        handleCameraData(data);
    }

    /**
     * Does nothing when data is null or carries neither a data uri nor extras. The image and video
     * checks are separate ifs, so each list is tested on its own. A video needs a uri, but a photo
     * can also come from the "data" bitmap extra.
     */
    private void handleCameraData(Intent data) {
        if (data != null && (data.getData() != null || data.getExtras() != null)) {
            cameraType = data.getType();
            Log.d(TAG, "cameraType:" + cameraType);
            if (CommonIdentity.imageTypeList.contains(cameraType)) {
                Bitmap photo = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, so a 4000x3000 file becomes a 2000x1500
                // bitmap with a quarter of the pixels.
                options.inSampleSize = 2;
                mUri = data.getData();
                if (mUri != null) {
                    mCameraPath = mUri.getPath();
                    Log.d(TAG, "Camera path from:" + mCameraPath);
                    photo = BitmapFactory.decodeFile(mCameraPath, options);
                }
                // Used when there is no uri or the file could not be decoded. The bitmap stored
                // under "data" in the extras is shown instead.
                if (photo == null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        photo = (Bitmap) bundle.get("data");
                    }
                }
                if (photo != null) {
                    mCameraReturnPhotoView.setVisibility(View.VISIBLE);
                    mCameraReturnVideoView.setVisibility(View.GONE);
                    int degree = GalleryUtils.readPictureDegree(mCameraPath);
                    photo = GalleryUtils.adjustPhoto(this, photo, degree);
                    mCameraReturnPhotoView.setImageBitmap(photo);
                    GalleryUtils.matchImageView(this, mCameraReturnPhotoView);
                }
            }
            if (CommonIdentity.videoTypeList.contains(cameraType)) {
                mUri = data.getData();
                if (mUri != null) {
                    mCameraPath = mUri.getPath();
                    Log.d(TAG,
                            "Camera path from:" + mCameraPath + ",uri:" + mUri);
                    mCameraReturnPhotoView.setVisibility(View.GONE);
                    mCameraReturnVideoView.setVisibility(View.VISIBLE);
                    mCameraReturnVideoView.setVideoURI(mUri);
                    // The size listener can only be attached once the MediaPlayer is prepared.
                    // Each size change it reports resizes the view again.
                    mCameraReturnVideoView
                            .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override public void onPrepared(
                                        MediaPlayer mediaPlayer) {
                                    mediaPlayer
                                            .setOnVideoSizeChangedListener(
                                                    new MediaPlayer.OnVideoSizeChangedListener() {
                                                        @Override
                                                        public void onVideoSizeChanged(
                                                                MediaPlayer mediaPlayer,
                                                                int width,
                                                                int height) {

                                                            matchVideoView(
                                                                    mediaPlayer);
                                                        }
                                                    });
                                }
                            });
                    // Called before preparation finishes. VideoView holds the request and starts
                    // playback once it is prepared.
                    mCameraReturnVideoView.start();
                    // Loop the preview video
                    mCameraReturnVideoView
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override public void onCompletion(
                                        MediaPlayer mediaPlayer) {
                                    mCameraReturnVideoView.start();
                                }
                            });
                    // Returning true marks the error as handled. The completion listener above is
                    // then not called, so a broken video does not keep restarting.
                    mCameraReturnVideoView
                            .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override public boolean onError(
                                        MediaPlayer mediaPlayer, int what,
                                        int extra) {
                                    android.util.Log.e(TAG, "Can not play this video.");
                                    return true;
                                }
                            });
                }
            }
        }
    }

    /**
     * Fits the video inside the screen and keeps its aspect ratio. For example, a 1080x1920 screen
     * has a ratio of 0.5625 and a 1920x1080 video has about 1.78. The second branch is taken,
     * giving scale 1920/1080 and a result of 1080x607. If the player reports 0x0, the video ratio
     * is NaN, both comparisons are false and the view takes the full screen size.
     */
    private void matchVideoView(MediaPlayer mediaPlayer) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int screenWidth = GalleryUtils.getScreenWidth(this);
        int screenHeight = GalleryUtils.getScreenHeight(this);
        float sScale = (float) screenWidth / (float) screenHeight;
        float vScale = (float) videoWidth / (float) videoHeight;
        int newWidth;
        int newHeight;
        if (sScale > vScale) {
            float scale = (float) videoHeight / (float) screenHeight;
            newHeight = screenHeight;
            newWidth = (int) (videoWidth / scale);
        } else if (sScale < vScale) {
            float scale = (float) videoWidth / (float) screenWidth;
            newWidth = screenWidth;
            newHeight = (int) (videoHeight / scale);
        } else {
            newWidth = screenWidth;
            newHeight = screenHeight;
        }
        // The surface buffer and the view's measured size are both set to the new size.
        // requestLayout then makes the view measure again with it.
        mCameraReturnVideoView.getHolder().setFixedSize(newWidth, newHeight);
        mCameraReturnVideoView.setMeasure(newWidth, newHeight);
        mCameraReturnVideoView.requestLayout();
    }

    private void initView() {
        mCameraReturnPhotoView = (ImageView) findViewById(
                R.id.camera_back_photo);
        mCameraBackPhotoQuit = (ImageButton) findViewById(
                R.id.camera_back_photo_quit);
        mCameraBackPhotoEnsure = (ImageButton) findViewById(
                R.id.camera_back_photo_ensure);
        mCameraReturnVideoView = (CameraReturnVideoView) findViewById(
                R.id.camera_return_videoView);
        mCameraBackPhotoQuit.setOnClickListener(this);
        mCameraBackPhotoEnsure.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any playing video is stopped first, whichever button was pressed. Quit discards the current
     * capture and then retakes.
     */
    @Override public void onClick(View view) {
        if (CommonIdentity.videoTypeList.contains(cameraType)) {
            stopCameraVideo();
        }
        switch (view.getId()) {
            case R.id.camera_back_photo_quit:
                deleteFiles();
                takePhoto();
                break;
            case R.id.camera_back_photo_ensure:
                // Without an album path no result is set, and the caller gets the default
                // RESULT_CANCELED.
                if (mAlbumDirectoryPath != null) {
                    Intent data = new Intent();
                    data.putExtra("camera_uri", mUri);
                    data.putExtra("camera_type", cameraType);
                    setResult(RESULT_OK, data);
                }
                finish();
                CameraPreviewActivity.this.overridePendingTransition(
                        R.anim.slide_in_left_short,
                        R.anim.slide_out_left_short);
                break;
        }
    }

    private void moveFile() {
        if (mCameraPath != null) {
            FileUtils.moveFile(mCameraPath,
                    "/storage/emulated/0/Locker/Photos"
                            + File.separator);
        }
    }

    private void takePhoto() {
        // This flag is cleared when request 109 comes back with RESULT_OK or no camera answers.
        SpUtil.putBoolean(getApplicationContext(),
                "private_zone_camera_no_lock", true);
        try {
            // The request code 109 is the one onActivityResult checks before handling the new
            // capture.
            Intent cameraIntent = new Intent(
                    "android.media.action.PRIVATE_CAPTURE");
            startActivityForResult(cameraIntent,
                    109);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Camera can not be enabled");
            // No retake comes: the flag is cleared, and the preview closes as on a cancelled retake.
            SpUtil.putBoolean(getApplicationContext(),
                    "private_zone_camera_no_lock", false);
            finish();
        }
    }

    private void stopCameraVideo() {
        mCameraReturnVideoView.stopPlayback();
    }

    /**
     * Removes both the file and its media store row. Nothing happens when mCameraPath is null, for
     * example when the photo came only as a bitmap extra.
     */
    private void deleteFiles() {
        if ((mMediaProviderHelper != null) && (mCameraPath != null)) {
            FileUtils.delete(mCameraPath);
            mMediaProviderHelper.deleteFileInMediaStore(mCameraPath);
        }
    }

    /**
     * Back discards the capture just as quit does, but closes without retaking.
     */
    @Override public void onBackPressed() {
        deleteFiles();
        finish();
        CameraPreviewActivity.this.overridePendingTransition(
                R.anim.slide_in_left_short, R.anim.slide_out_left_short);
    }

    /**
     * A RESULT_OK is handled only for request 109. RESULT_CANCELED closes the preview whatever the
     * request code. Any other result code is ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.i(TAG,
                "onActivityResult  requestCode:" + requestCode + ",resultCode:"
                        + resultCode + ",data:" + data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 109) {
                SpUtil.putBoolean(getApplicationContext(),
                        "private_zone_camera_no_lock", false);
                handleCameraData(data);
            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
            CameraPreviewActivity.this.overridePendingTransition(
                    R.anim.slide_in_left_short, R.anim.slide_out_left_short);
        }
    }
}
