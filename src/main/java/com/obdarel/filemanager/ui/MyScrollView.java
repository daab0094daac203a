package com.obdarel.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells when a scroll has come to rest: after the finger lifts, it checks the
 * scroll position every CHECK_DELAY ms and reports once it stops changing.
 */
public class MyScrollView extends ScrollView {
    private static final int CHECK_DELAY = 100;

    private OnScrollStoppedListener mOnScrollStoppedListener;
    private int mInitialY;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private final Runnable mScrollerTask = new Runnable() {
        @Override
        public void run() {
            if (mInitialY == getScrollY()) {
                if (mOnScrollStoppedListener != null) {
                    mOnScrollStoppedListener.onScrollStopped();
                }
            } else {
                startScrollerTask();
            }
        }
    };

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        mOnScrollStoppedListener = listener;
    }

    public void startScrollerTask() {
        mInitialY = getScrollY();
        removeCallbacks(mScrollerTask);
        postDelayed(mScrollerTask, CHECK_DELAY);
    }
}
