package com.obdarel.filemanager.patches;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obdarel.filemanager.R;

public class SwipeCancelPatch {
    /**
     * Built from the application context of the first Context passed to getInstance; later
     * contexts are ignored. sIsEnabled is read from resources once and cached.
     */
    private static SwipeCancelPatch sInstance = null;
    private static Boolean sIsEnabled = null;
    private int mTouchSlop;
    private int mBackSlop;
    /**
     * null means undecided for the current gesture, true means swiping, and false means the
     * gesture was rejected until the next ACTION_DOWN.
     */
    private Boolean mSwipeMode = null;
    private Context mContext;
    private PointF mDownPos = null;
    private OnSwipeListener mOnSwipeListener = null;
    private boolean mIsFromActionView = false;

    /*
     * Listener to listening to swipe event.
     */
    public interface OnSwipeListener {
        /*
         * Called when user swipes the picture. All these coordinate arguments
         * are indices of coordinate system whose origin locates at left,top
         * point of the screen.
         */
        public void onSwipe(float startX, float startY, float endX, float endY,
                boolean finish);
    }

    private SwipeCancelPatch(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Release distance in pixels below which the view is moved back instead of finishing the
        // swipe.
        mBackSlop = context.getResources().getDimensionPixelOffset(
                R.dimen.swipe_cancel_distance);
        mContext = context;
    }

    public static SwipeCancelPatch getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SwipeCancelPatch(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return isEnabled(mContext);
    }

    public static boolean isEnabled(Context context) {
        if (sIsEnabled == null) {
            sIsEnabled = context.getResources().getBoolean(
                    R.bool.feature_Gallery2_swipe_cancel);
        }
        return sIsEnabled;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setIsFromActionView(boolean isFromActionView) {
        mIsFromActionView = isFromActionView;
    }

    /**
     * Forward motion events
     *
     * @return True if the event is handled in swipe mode.
     */
    public boolean onTouchEvent(MotionEvent ev, View swipeView) {
        // When disabled or opened from an action view, no state is tracked and events are never
        // claimed.
        if (!isEnabled() || mIsFromActionView) {
            return false;
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mDownPos = new PointF(ev.getRawX(), ev.getRawY());
            mSwipeMode = null;
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            // Ends an active swipe; otherwise clears the gesture state.
            if (mSwipeMode != null && mSwipeMode) {
                onSwipeFinish(ev, swipeView);
            } else {
                mDownPos = null;
                mSwipeMode = null;
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (mSwipeMode == null) {
                // Needs mDownPos from ACTION_DOWN. The decision is made once, when the finger
                // first moves beyond the touch slop.
                float distance = (float) Math.hypot(ev.getRawX() - mDownPos.x,
                        ev.getRawY() - mDownPos.y);
                if (distance > mTouchSlop) {
                    mSwipeMode = shouldEnterSwipeMode(mDownPos.x, mDownPos.y,
                            ev.getRawX(), ev.getRawY());
                }
            } else if (mSwipeMode) {
                onSwipe(ev, swipeView);
            }
            break;
        }
        default:
            break;
        }
        // True while swipe mode is active, so the caller can consume the event.
        return (mSwipeMode != null && mSwipeMode);
    }

    /**
     * Moves the view along with the finger while in swipe mode.
     * <p>
     * Called on ACTION_MOVE.
     */
    private void onSwipe(MotionEvent ev, View swipeView) {
        // Raw screen coordinates keep the offset independent of the view's own translation.
        swipeView.setTranslationX(ev.getRawX() - mDownPos.x);
        swipeView.setTranslationY(ev.getRawY() - mDownPos.y);
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipe(mDownPos.x, mDownPos.y, ev.getRawX(),
                    ev.getRawY(), false);
        }
    }

    /**
     * Decide whether to finish the swipe or reset the view offsets.
     * <p>
     * Called on ACTION_UP and ACTION_CANCEL.
     */
    private void onSwipeFinish(MotionEvent ev, View swipeView) {
        float distance = (float) Math.hypot(ev.getRawX() - mDownPos.x,
                ev.getRawY() - mDownPos.y);
        // With mBackSlop at 100 px, a release 60 px away snaps back and reports finish=false. A
        // release 150 px away reports finish=true and leaves the view translated.
        if (distance < mBackSlop) { // Not far enough: move the view back
            swipeView.setTranslationX(0);
            swipeView.setTranslationY(0);
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipe(mDownPos.x, mDownPos.y, ev.getRawX(),
                        ev.getRawY(), false);
            }
        } else {
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipe(mDownPos.x, mDownPos.y, ev.getRawX(),
                        ev.getRawY(), true);
            }
        }
    }

    /**
     * Decide whether to enter swipe cancel mode: the move must be more
     * vertical than horizontal.
     */
    private boolean shouldEnterSwipeMode(float downX, float downY,
            float currentX, float currentY) {
        float dx = Math.abs(downX - currentX);
        float dy = Math.abs(downY - currentY);
        // The angle must exceed 45 degrees. For example, dx=10 and dy=20 give about 63 degrees and
        // enter swipe mode, while dx equal to dy does not.
        return Math.atan2(dy, dx) > Math.PI / 4;
    }
}
