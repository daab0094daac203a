/*
 * Draws a fast-scroll thumb over a RecyclerView and lets the user drag it to jump through the
 * list. attachToRecyclerView registers this one object as the list's item decoration, touch
 * listener and scroll listener. Scrolling recomputes mProgress from the callback's
 * ScrollCalculator. Dragging sets mProgress from the finger position and asks the calculator to
 * scroll there. mState goes from HIDDEN to VISIBLE on a real scroll, from VISIBLE to DRAGGING on a
 * press near the thumb, and back to VISIBLE on release; only hide() returns it to HIDDEN.
 * Listeners hear every progress and state change.
 */
package com.obdarel.filemanager.fastjumper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A thumb at the right edge of a list that shows where it is scrolled; dragging it jumps through
 * the list, with the section of the position under it in a bubble beside it.
 */
public class FastJumper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_VISIBLE = 1;
    public static final int STATE_DRAGGING = 3;
    /**
     * Sizes in dp, converted to pixels by dp(). TOUCH_WIDTH_DP is the strip at the right edge
     * where a press may start a drag.
     */
    private static final int THUMB_WIDTH_DP = 8;
    private static final int THUMB_HEIGHT_DP = 48;
    private static final int TOUCH_WIDTH_DP = 32;

    private final SpannableCallback mCallback;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView mRecyclerView;
    private int mState = STATE_HIDDEN;
    private float mProgress;
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While dragging, the finger sets the progress. Recomputing it from the list here
            // would pull the thumb away from the finger. dy != 0 stops a layout pass, which
            // reports a scroll of 0,0, from showing the thumb.
            if (mState != STATE_DRAGGING) {
                updateProgress();
                if (dy != 0 && isEnabled()) {
                    setState(STATE_VISIBLE);
                }
            }
        }
    };

    public interface Listener {
        void onScrolled(float progress);

        void onStateChange(int state);
    }

    public FastJumper(SpannableCallback callback) {
        mCallback = callback;
        mThumbPaint.setColor(Color.GRAY);
        mBubblePaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.WHITE);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Attaching the same view again would add the decoration and listeners twice, so it
        // returns early. A different view, or null, is first detached from the old one.
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(this);
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            // The text size is fixed at attach time as 14 dp in pixels, e.g. 42 px at density 3.
            float density = recyclerView.getResources().getDisplayMetrics().density;
            mTextPaint.setTextSize(14 * density);
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(this);
            recyclerView.addOnScrollListener(mScrollListener);
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void invalidate() {
        updateProgress();
        if (mRecyclerView != null) {
            mRecyclerView.invalidate();
        }
    }

    public void hide() {
        setState(STATE_HIDDEN);
    }

    public int getState() {
        return mState;
    }

    /**
     * The thumb shows only when the callback allows it and the list can scroll at all; a range of
     * 0 means everything fits on screen.
     */
    private boolean isEnabled() {
        SpannableCallback.ScrollCalculator calculator = mCallback.getScrollCalculator();
        return mCallback.isEnabled() && calculator != null && calculator.getScrollRange() > 0;
    }

    private void setState(int state) {
        // A repeated state is ignored, so listeners hear only real changes. The redraw lets
        // onDrawOver show or drop the thumb.
        if (mState == state) {
            return;
        }
        mState = state;
        // Listeners are iterated over a copy, so a listener may add or clear listeners from inside
        // its callback.
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onStateChange(state);
        }
        if (mRecyclerView != null) {
            mRecyclerView.invalidate();
        }
    }

    private void updateProgress() {
        SpannableCallback.ScrollCalculator calculator = mCallback.getScrollCalculator();
        if (calculator == null) {
            return;
        }
        int range = calculator.getScrollRange();
        // Progress is offset divided by range, capped at 1; e.g. offset 300 of range 1200 gives
        // 0.25. A range of 0 or less gives 0 instead of dividing by zero.
        float progress = range <= 0 ? 0f : Math.min(1f, calculator.getScrollOffset() / (float) range);
        mProgress = progress;
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onScrolled(progress);
        }
    }

    /**
     * Needs an attached RecyclerView; it is only reached from the drawing and touch paths.
     */
    private float dp(float value) {
        return value * mRecyclerView.getResources().getDisplayMetrics().density;
    }

    private RectF thumbRect() {
        float height = dp(THUMB_HEIGHT_DP);
        float top = mRecyclerView.getPaddingTop();
        // The track is the padded height minus the thumb, so at progress 1 the thumb's bottom
        // meets the bottom padding. With height 1000, no padding and a 144 px thumb, y runs from 0
        // to 856.
        float track = mRecyclerView.getHeight() - top - mRecyclerView.getPaddingBottom() - height;
        float y = top + track * mProgress;
        float right = mRecyclerView.getWidth();
        return new RectF(right - dp(THUMB_WIDTH_DP), y, right, y + height);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mState == STATE_HIDDEN || !isEnabled()) {
            return;
        }
        RectF thumb = thumbRect();
        c.drawRoundRect(thumb, dp(4), dp(4), mThumbPaint);
        // The section bubble appears only while dragging. It sits 8 dp left of the thumb, aligned
        // with its top, and is as wide as the text plus 24 dp.
        if (mState == STATE_DRAGGING && mCallback.isSectionEnable()) {
            String section = mCallback.getSection(currentPosition());
            if (section != null && section.length() > 0) {
                float width = mTextPaint.measureText(section) + dp(24);
                RectF bubble = new RectF(thumb.left - dp(8) - width, thumb.top,
                        thumb.left - dp(8), thumb.top + dp(40));
                c.drawRoundRect(bubble, dp(20), dp(20), mBubblePaint);
                c.drawText(section, bubble.left + dp(12), bubble.centerY() + dp(5), mTextPaint);
            }
        }
    }

    private int currentPosition() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // Maps progress linearly onto adapter positions; e.g. 0.5 over 101 items gives 50. An
        // empty adapter gives max(0, -1) = 0.
        return Math.max(0, Math.min(count - 1, (int) (mProgress * (count - 1))));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // A drag starts only on ACTION_DOWN inside the right-edge strip and within 16 dp above or
        // below the thumb. Returning true claims the gesture, so the list itself does not scroll.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && mState != STATE_HIDDEN && isEnabled()
                && e.getX() >= rv.getWidth() - dp(TOUCH_WIDTH_DP)) {
            RectF thumb = thumbRect();
            if (e.getY() >= thumb.top - dp(16) && e.getY() <= thumb.bottom + dp(16)) {
                setState(STATE_DRAGGING);
                return true;
            }
        }
        // Once dragging, every later event of the gesture is intercepted and routed to
        // onTouchEvent.
        return mState == STATE_DRAGGING;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mState != STATE_DRAGGING) {
            return;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Here the track runs between thumb centres, so the finger maps to the middle of the
            // thumb. With height 1000, no padding and a 144 px thumb, track is 856, and y = 500
            // gives (500 - 72) / 856 = 0.5.
            float top = rv.getPaddingTop() + dp(THUMB_HEIGHT_DP) / 2;
            float track = rv.getHeight() - rv.getPaddingBottom() - dp(THUMB_HEIGHT_DP) / 2 - top;
            float progress = track <= 0 ? 0 : Math.max(0f, Math.min(1f, (e.getY() - top) / track));
            mProgress = progress;
            // Relies on the calculator being set; isEnabled() checked this when the drag began.
            mCallback.getScrollCalculator().scrollToProgress(progress);
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onScrolled(progress);
            }
            rv.invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release goes back to VISIBLE, not HIDDEN; only hide() removes the thumb.
            setState(STATE_VISIBLE);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
