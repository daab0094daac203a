/*
 * Turns a long-press drag over a grid into range selection. A caller starts a drag with
 * setDragSelectActive. While the drag is on and the adapter is a DragSelectRecyclerViewAdapter,
 * dispatchTouchEvent takes over move, up and cancel events. It passes each newly entered item's
 * range to the adapter's selectRange and drives the auto-scroll runnable through updateAutoScroll.
 * Lifting or cancelling the touch, or a reset, clears all drag state and stops the scrolling.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.filemanager.app.adapter.DragSelectRecyclerViewAdapter;

/**
 * A grid in which, after a long press, moving the finger selects every item between the pressed
 * one and the one under the finger; near the top or bottom edge the grid scrolls along.
 */
public class DragSelectRecyclerView extends RecyclerView {
    /**
     * Milliseconds between auto-scroll steps.
     */
    private static final int AUTO_SCROLL_DELAY = 25;
    private static final int INVALID = -1;
    private boolean mDragSelectActive;
    private int mInitialSelection = INVALID;
    private int mLastDraggedIndex = INVALID;
    /**
     * mMinReached and mMaxReached hold the lowest and highest positions touched since the drag
     * started or last came back to the start item.
     */
    private int mMinReached = INVALID;
    private int mMaxReached = INVALID;
    /**
     * Pixels per step, negative for upwards; zero means no scrolling.
     */
    private int mAutoScrollVelocity;
    private final Handler mAutoScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself, so it keeps running until the velocity drops to zero or
            // the drag ends.
            if (mDragSelectActive && mAutoScrollVelocity != 0) {
                scrollBy(0, mAutoScrollVelocity);
                mAutoScrollHandler.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts a drag selection from initialPosition; reset (or no position) ends any drag.
     */
    public void setDragSelectActive(boolean active, int initialPosition, boolean reset) {
        // Any one of the three conditions ends the drag, so setDragSelectActive(true, -1, false)
        // stops it as well.
        if (reset || initialPosition < 0 || !active) {
            stopDrag();
            return;
        }
        mDragSelectActive = true;
        mInitialSelection = initialPosition;
        mLastDraggedIndex = initialPosition;
        mMinReached = initialPosition;
        mMaxReached = initialPosition;
    }

    public boolean isDragSelectActive() {
        return mDragSelectActive;
    }

    private void stopDrag() {
        mDragSelectActive = false;
        mInitialSelection = INVALID;
        mLastDraggedIndex = INVALID;
        mMinReached = INVALID;
        mMaxReached = INVALID;
        mAutoScrollVelocity = 0;
        mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!mDragSelectActive || !(getAdapter() instanceof DragSelectRecyclerViewAdapter)) {
            return super.dispatchTouchEvent(e);
        }
        int action = e.getActionMasked();
        // Up and cancel end the drag and are consumed, never reaching the grid's own touch
        // handling.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            updateAutoScroll(e.getY());
            View child = findChildViewUnder(e.getX(), e.getY());
            int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
            // Only a move onto a different item counts; moves within one item or over a gap only
            // scroll.
            if (position != NO_POSITION && position != mLastDraggedIndex) {
                mLastDraggedIndex = position;
                // Returning to the start item resets the span. E.g. starting at 5, dragging to 9
                // and back to 7 gives min 5 and max 9, while back at 5 both become 5.
                if (mInitialSelection == position) {
                    mMinReached = position;
                    mMaxReached = position;
                }
                mMinReached = Math.min(mMinReached, position);
                mMaxReached = Math.max(mMaxReached, position);
                ((DragSelectRecyclerViewAdapter) getAdapter()).selectRange(mInitialSelection,
                        mLastDraggedIndex, mMinReached, mMaxReached);
            }
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    private void updateAutoScroll(float y) {
        // With a height of 800 the edge bands are 100 pixels: y 40 scrolls by -30 per step, y 790
        // by 45, and any position inside a band moves by at least 1.
        int edge = getHeight() / 8;
        int velocity = 0;
        if (y < edge) {
            velocity = -Math.max(1, (int) (edge - y) / 2);
        } else if (y > getHeight() - edge) {
            velocity = Math.max(1, (int) (y - getHeight() + edge) / 2);
        }
        boolean wasScrolling = mAutoScrollVelocity != 0;
        mAutoScrollVelocity = velocity;
        // Posting only when scrolling starts keeps a single runnable in the queue; later moves
        // just change the velocity it reads.
        if (velocity != 0 && !wasScrolling) {
            mAutoScrollHandler.post(mAutoScrollRunnable);
        }
    }
}
