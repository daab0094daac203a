/*
 * Turns a view's touch and click callbacks into click, long-press start/end and press/release
 * notifications. onTouch drives a three-state machine. ACTION_DOWN enters PRESSED and posts a task
 * that moves to LONG_PRESSED after 300 ms. UP, CANCEL, or a MOVE after which the view is no longer
 * pressed, clears the pending task and returns to NOT_PRESSED. onClick checks mLongPressFired so
 * that a click following a long press is dropped.
 */
package com.obdarel.filemanager.singleton;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.TimerTask;

public class ButtonEventHandler implements View.OnTouchListener, View.OnClickListener {

	private ClickEventListener mClickEventListener;
	private LongPressEventListener mLongPressEventListener;
	private State mState = State.NOT_PRESSED;
	/**
	 * The default constructor binds to the constructing thread's looper, so the long-press task
	 * runs on that thread.
	 */
	private final Handler mLongPressHandler = new Handler();
	private final int mLongPressDuration = 300;
	private final TimerTask mLongPressTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (ButtonEventHandler.this.mState == State.PRESSED) {
				ButtonEventHandler.this.onLongClick();
			}
		}

	};
	private boolean mLongPressFired;
	private TouchStateListener mTouchStateListener;

	public void setClickEventListener(ClickEventListener listener) {
		mClickEventListener = listener;
	}

	public void setLongPressListener(LongPressEventListener listener) {
		mLongPressEventListener = listener;
	}

	private void onLongClick() {
		if (mState == State.PRESSED) {
			mState = State.LONG_PRESSED;
			if (mLongPressEventListener != null) {
				mLongPressEventListener.onLongPressStarted();
				// This flag is cleared only by the next ACTION_DOWN, so it stays set when the view
				// delivers the click after release.
				mLongPressFired = true;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventAction = event.getAction();
		if (eventAction == MotionEvent.ACTION_DOWN) {
			handlePress();
		} else if (mState == State.PRESSED || mState == State.LONG_PRESSED) {
			if (eventAction == MotionEvent.ACTION_UP
					|| eventAction == MotionEvent.ACTION_CANCEL) {
				endInteraction();
			} else if (eventAction == MotionEvent.ACTION_MOVE) {
				// Moves that keep the view pressed leave the long-press timer running.
				if (!v.isPressed()) {
					endInteraction();
				}
			}
		}
		// The event stays unconsumed, so the view still tracks its pressed state and fires
		// onClick.
		return false;
	}

	private void handlePress() {
		mState = State.PRESSED;
		mLongPressFired = false;

		if (mTouchStateListener != null) {
			mTouchStateListener.onPress();
		}
		if (mLongPressEventListener != null) {
			mLongPressTimerTask.cancel();
			// Removing every pending callback leaves at most one long-press task queued per press.
			mLongPressHandler.removeCallbacksAndMessages(null);
			mLongPressHandler.postDelayed(mLongPressTimerTask,
					mLongPressDuration);
		}
	}

	@Override
	public void onClick(View v) {
		if (mClickEventListener != null) {
			if (!mLongPressFired) {
				mClickEventListener.onClick();
			}
		}

	}

	private void endInteraction() {
		mLongPressTimerTask.cancel();
		mLongPressHandler.removeCallbacksAndMessages(null);
		// The end notification is sent only if the state reached LONG_PRESSED.
		if (mState == State.LONG_PRESSED && mLongPressEventListener != null) {
			mLongPressEventListener.onLongPressEnded();
		}
		mState = State.NOT_PRESSED;

		if (mTouchStateListener != null) {
			mTouchStateListener.onRelease();
		}
	}

	public void setTouchStateListener(TouchStateListener touchStateListener) {
		mTouchStateListener = touchStateListener;
	}

	public interface ClickEventListener {
		public void onClick();
	}

	public interface LongPressEventListener {
		public void onLongPressStarted();

		public void onLongPressEnded();
	}

	public interface TouchStateListener {
		public void onPress();

		public void onRelease();
	}

	private enum State {
		NOT_PRESSED, PRESSED, LONG_PRESSED
	}
}
