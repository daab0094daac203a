/*
 * Shows a dialog that loops a bundled demo video above a short text and one button, sized for
 * portrait or landscape and for split-screen. The static showSampleShowDialog refuses to open in
 * split-screen, showing a toast and returning null; otherwise it builds the dialog, shows it and
 * calls resetDialog to set the window's width and height. Showing triggers onCreate, which
 * inflates the layout, runs initView to pick the video and size the inner views, then starts
 * playback. resetDialog with reset true reruns initView, so a dialog that is already showing can
 * be laid out again after an orientation change. Playback stops when the window loses focus and
 * restarts when focus returns.
 */
package com.obdarel.filemanager.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.utils.gallery.CustomVideoView;
import com.obdarel.filemanager.utils.gallery.ScreenUtils;

public class CreateFaceShowDialog extends AlertDialog implements
        OnClickListener {

    /**
     * Found in initView, so null until onCreate has inflated the layout.
     */
    private Button mGetStart;
    private CustomVideoView mVideoView;
    private TextView mRepresent;
    public static final String TAG = "CreateFaceShowDialog";
    /**
     * Dialog types select both the demo video and the set of dimension resources used by initView
     * and resetDialog.
     */
    public static final int FACESHOW_DIALOG_TYPE = 1;
    public static final int VIDEOSTORY_DIALOG_TYPE = 2;
    /**
     * Public so the static resetDialog can read the type of the dialog it resizes.
     */
    public int mDialogType = FACESHOW_DIALOG_TYPE;

    /**
     * Must be an Activity: initView and both static methods cast it to check for split-screen.
     */
    private Context mContext;
    /**
     * Supplied by the caller rather than measured; initView reads it, so it must be current before
     * each layout pass.
     */
    private boolean mIsPortrait;
    /**
     * Built in initView and read by start, so initView has to run first.
     */
    private Uri mUri;
    // Set once the window has lost focus, so playback restarts when focus returns
    private boolean mFocusLost = false;

    /**
     * Private, so instances come only from showSampleShowDialog.
     */
    private CreateFaceShowDialog(Context context, boolean isPortrait,
            int dialogType) {
        super(context);
        mContext = context;
        mIsPortrait = isPortrait;
        mDialogType = dialogType;
    }

    /**
     * Only stores the flag; nothing is laid out again until initView runs.
     */
    public void setPortrait(boolean isPortrait) {
        mIsPortrait = isPortrait;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        // Only horizontal centring here; resetDialog later sets full centring and the window size.
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogWindow
                .setBackgroundDrawableResource(R.drawable.shape_backgroud_faceshow_sample);
        setContentView(R.layout.create_faceshow_dialog);
        // Must follow setContentView, because initView looks up views in the inflated layout and
        // sets the URI that start needs.
        initView();
        // setZOrderOnTop places the video surface above the dialog window, so the window's
        // drawable background does not cover the video.
        mVideoView.setZOrderOnTop(true);
        // This only sets the URI and listener; the video actually begins when the player reports
        // it is prepared.
        start();
        mGetStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the get-start button has this listener. The dialog is dismissed first and playback
        // is then stopped.
        switch (v.getId()) {
        case R.id.faceshow_getstart:
            dismiss();
            stop();
            break;
        default:
            break;
        }
    }

    /**
     * Swaps in the take-more text and button label, then shows the dialog without laying it out
     * again. The views are null until onCreate has run, so this needs a dialog that was already
     * created.
     */
    public void setTitle() {
        String represent = getContext().getString(R.string.faceshow_takemore);
        mRepresent.setText(represent);
        mGetStart.setText(getContext().getString(R.string.gotit));
        show();
    }

    /**
     * mFocusLost starts false, so the first focus gain after creation does not start the video a
     * second time, since onCreate has already started it. Only after a real loss, for example
     * another window on top, does regaining focus restart playback.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            mFocusLost = true;
            stop();
        } else {
            if (mFocusLost) {
                start();
            }
        }
    }

    /**
     * Setting the URI makes the view prepare the video. The listener then starts it and loops it,
     * so after a stop the video plays again from the start.
     */
    public void start() {
        mVideoView.setVideoURI(mUri);
        mVideoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });
    }

    /**
     * After stopPlayback the video only plays again once start sets the URI anew.
     */
    public void stop() {
        mVideoView.stopPlayback();
    }

    /**
     * Chooses the demo video from mDialogType, falling back to the face show video for an unknown
     * type. It then sizes the container, the video area, the content area and the text from
     * dimension resources in four cases: portrait or landscape, each split-screen or not. It runs
     * from onCreate and again from resetDialog when reset is true.
     */
    public void initView() {
        mGetStart = (Button) findViewById(R.id.faceshow_getstart);
        mVideoView = (CustomVideoView) findViewById(R.id.faceshow_firsttime);
        mRepresent = (TextView) findViewById(R.id.faceshow_represent);
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        LinearLayout content = (LinearLayout) findViewById(R.id.content);
        LinearLayout videoShow = (LinearLayout) findViewById(R.id.videoshow);
        View line = findViewById(R.id.line);
        Resources resource = mContext.getResources();
        int dialogWindowWidth = 0;
        int dialogWindowHeight = 0;
        int textheight = 0;
        switch (mDialogType) {
        case FACESHOW_DIALOG_TYPE:
            mUri = Uri.parse("android.resource://" + mContext.getPackageName()
                    + "/" + R.raw.gallery_detect_face_demo);
            break;
        case VIDEOSTORY_DIALOG_TYPE:
            mUri = Uri.parse("android.resource://" + mContext.getPackageName()
                    + "/" + R.raw.gallery_videostory_intro_video);
            break;
        default:
            mUri = Uri.parse("android.resource://" + mContext.getPackageName()
                    + "/" + R.raw.gallery_detect_face_demo);
            break;
        }
        // Split-screen is checked live on each call, while the orientation comes from the stored
        // mIsPortrait.
        boolean isSplit = ScreenUtils.isInSplitScreen((Activity) mContext);
        // The text starts from its layout's state each time, since only some cases below change it.
        mRepresent.setVisibility(View.VISIBLE);
        mRepresent.setGravity(Gravity.TOP | Gravity.START);
        mRepresent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Both portrait cases stack the video above the content.
        if (mIsPortrait) {
            // In split portrait the text gets a fixed height. For face show the video height
            // reuses the split-portrait width dimension, so the video is square: a 300px width
            // gives a 300x300 video.
            if (isSplit) {
                container.setOrientation(LinearLayout.VERTICAL);
                dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_split_p_dialog_width);
                int videoheight = 0;
                LinearLayout.LayoutParams textLayoutParams = null;
                switch (mDialogType) {
                case FACESHOW_DIALOG_TYPE:
                    textheight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_p_text_height);
                    textLayoutParams = new LinearLayout.LayoutParams(dialogWindowWidth, textheight);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_p_dialog_height);
                    videoheight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_p_dialog_width);
                    mRepresent.setVisibility(View.VISIBLE);
                    mRepresent.setText(resource
                            .getString(R.string.faceshow_start_split));
                    line.setVisibility(View.VISIBLE);
                    break;
                // Video story gives the text its own height and a top margin, and hides the
                // divider line that face show keeps visible.
                case VIDEOSTORY_DIALOG_TYPE:

                    textheight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_p_text_height);
                    textLayoutParams = new LinearLayout.LayoutParams(
                            dialogWindowWidth, textheight);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_p_dialog_height);
                    videoheight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_p_video_height);
                    int marginTop = (int) resource
                            .getDimension(R.dimen.video_story_dialog_margin_top);
                    textLayoutParams.topMargin = marginTop;
                    mRepresent.setText(resource
                            .getString(R.string.video_story_start_split_p));
                    line.setVisibility(View.GONE);
                    break;
                }
                mRepresent.setLayoutParams(textLayoutParams);
                // Container parameters are FrameLayout ones, so the container is laid out by a
                // FrameLayout parent. The content area wraps its height here.
                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                        dialogWindowWidth, dialogWindowHeight);
                container.setLayoutParams(containerLayoutParams);

                videoShow.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, videoheight));
                content.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // Non-split portrait: face show again uses the width dimension as the video
                // height, giving a square video. Both types share one fixed content height.
                container.setOrientation(LinearLayout.VERTICAL);
                dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_p_dialog_width);
                int videoheight = 0;
                switch (mDialogType) {
                case FACESHOW_DIALOG_TYPE:
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_p_dialog_height);
                    videoheight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_p_dialog_width);
                    mRepresent.setText(resource
                            .getString(R.string.faceshow_start));
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_p_dialog_height);
                    videoheight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_p_video_height);
                    mRepresent.setText(resource
                            .getString(R.string.video_story_start_split_p));
                    break;
                }

                int contentheight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_p_content_height);

                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                        dialogWindowWidth, dialogWindowHeight);
                container.setLayoutParams(containerLayoutParams);

                videoShow.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, videoheight));
                content.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, contentheight));

            }
        } else {
            // Split landscape still stacks vertically. Face show hides the text and gives the
            // content the split-portrait button height. Video story shows the text with its own
            // fixed height and keeps the initial content height.
            if (isSplit) {
                container.setOrientation(LinearLayout.VERTICAL);
                int contentheight = (int) resource
                        .getDimension(R.dimen.video_story_dialog_split_l_content_width);
                mRepresent.setGravity(Gravity.LEFT);
                switch (mDialogType) {
                case FACESHOW_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_l_dialog_width);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_l_dialog_height);
                    mRepresent.setVisibility(View.GONE);
                    contentheight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_p_button_height);
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_split_l_dialog_width);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_l_video_height);
                    mRepresent.setVisibility(View.VISIBLE);
                    textheight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_l_text_height);
                    mRepresent.setLayoutParams(new LinearLayout.LayoutParams(
                            dialogWindowWidth, textheight));
                    mRepresent.setText(resource
                            .getString(R.string.video_story_start_split_l));
                    break;
                }
                // The video area takes the full dialog width and height values, while the
                // container only wraps its content in height.
                videoShow.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, dialogWindowHeight));
                content.setLayoutParams(new LinearLayout.LayoutParams(
                        dialogWindowWidth, contentheight));
                container.setLayoutParams(new FrameLayout.LayoutParams(
                        dialogWindowWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // Non-split landscape is the only horizontal case: the video sits beside the
                // content and both fill the dialog height.
                container.setOrientation(LinearLayout.HORIZONTAL);
                int contentheight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_l_content_height);
                int videowidth = 0;
                switch (mDialogType) {
                case FACESHOW_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_l_dialog_width);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.faceshow_dialog_l_dialog_height);
                    // A face show video width equal to the dialog height makes it square: a 320px
                    // dialog height gives a 320x320 video.
                    videowidth = dialogWindowHeight;
                    mRepresent.setText(resource
                            .getString(R.string.faceshow_start));
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                            .getDimension(R.dimen.video_story_dialog_l_dialog_width);
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_l_dialog_height);
                    videowidth = (int) resource
                            .getDimension(R.dimen.video_story_dialog_l_video_width);
                    mRepresent.setText(resource
                            .getString(R.string.video_story_start_split_p));
                    break;
                }
                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                        dialogWindowWidth, dialogWindowHeight);
                container.setLayoutParams(containerLayoutParams);
                videoShow.setLayoutParams(new LinearLayout.LayoutParams(
                        videowidth, dialogWindowHeight));
                // In this case contentheight is used as the content area's width.
                content.setLayoutParams(new LinearLayout.LayoutParams(
                        contentheight, dialogWindowHeight));
            }
        }
    }

    /**
     * Returns null and shows a toast in split-screen, so callers must handle null. show runs
     * before resetDialog so that onCreate has already laid out the views. That is also why reset
     * is false: it avoids running initView a second time.
     */
    public static CreateFaceShowDialog showSampleShowDialog(Context context,
            boolean isPortrait, int dialogType) {
        if (ScreenUtils.isInSplitScreen((Activity) context)) {
            Toast.makeText(context, R.string.not_support_split_screen,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        CreateFaceShowDialog dialog = new CreateFaceShowDialog(context,
                isPortrait, dialogType);
        dialog.show();
        resetDialog(dialog, isPortrait, context, false);
        return dialog;
    }

    /**
     * Sets the dialog window's width and height from dimension resources by orientation,
     * split-screen state and dialog type. Split-screen state is read live, while the orientation
     * comes from the isPortrait argument. With reset true it first relays out the inner views
     * through initView, which needs onCreate to have run already.
     */
    public static void resetDialog(CreateFaceShowDialog dialog,
            boolean isPortrait, Context context, boolean reset) {
        Resources resource;
        Window dialogWindow = dialog.getWindow();
        int dialogWindowWidth = 0;
        int dialogWindowHeight = 0;
        int dialogType = dialog.mDialogType;
        // The flag is stored before initView so that the relayout uses the new orientation.
        dialog.setPortrait(isPortrait);
        if (reset) {
            dialog.initView();
        }
        resource = context.getResources();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        if (!isPortrait) {
            // In split landscape both width and height start from the split-landscape width
            // dimension. Face show keeps that square size, and video story replaces the height.
            if (ScreenUtils.isInSplitScreen((Activity) context)) {
                dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_split_l_dialog_width);
                dialogWindowHeight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_split_l_dialog_width);
                switch (dialogType) {
                case FACESHOW_DIALOG_TYPE:
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowHeight = (int) resource
                            .getDimension(R.dimen.video_story_dialog_split_p_dialog_height);
                    break;
                }
            } else {
                switch (dialogType) {
                case FACESHOW_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_l_dialog_width);
                    dialogWindowHeight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_l_dialog_height);
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowWidth = (int) resource
                    .getDimension(R.dimen.video_story_dialog_l_dialog_width);
                    dialogWindowHeight = (int) resource
                    .getDimension(R.dimen.video_story_dialog_l_dialog_height);
                    break;
                }
            }
        } else {
            // Split portrait uses one size for both dialog types.
            if (ScreenUtils.isInSplitScreen((Activity) context)) {
                dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_split_p_dialog_width);
                dialogWindowHeight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_split_p_dialog_height);
            } else {
                dialogWindowWidth = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_p_dialog_width);
                // In the non-split branches a type other than the two leaves the matching window
                // size at 0.
                switch(dialog.mDialogType) {
                case FACESHOW_DIALOG_TYPE:
                    dialogWindowHeight = (int) resource
                        .getDimension(R.dimen.faceshow_dialog_p_dialog_height);
                    break;
                case VIDEOSTORY_DIALOG_TYPE:
                    dialogWindowHeight = (int) resource
                    .getDimension(R.dimen.video_story_dialog_p_dialog_height);
                    break;
                }
            }
        }
        // These window attributes set the final size and replace the horizontal-only gravity from
        // onCreate with full centring.
        lp.width = dialogWindowWidth;
        lp.height = dialogWindowHeight;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
    }
}
