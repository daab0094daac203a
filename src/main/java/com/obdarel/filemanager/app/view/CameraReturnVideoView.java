/*
 * Plays a video at a fixed size: once setMeasure has given a positive width and height, onMeasure
 * reports exactly those, and otherwise VideoView measures as usual.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size set by setMeasure instead of fitting the video's aspect.
 */
public class CameraReturnVideoView extends VideoView {
    private int mWidth;
    private int mHeight;

    public CameraReturnVideoView(Context context) {
        super(context);
    }

    public CameraReturnVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraReturnVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMeasure(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both must be positive; setMeasure(720, 0) keeps VideoView's own aspect-fitting measure.
        if (mWidth > 0 && mHeight > 0) {
            setMeasuredDimension(mWidth, mHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
