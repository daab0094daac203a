/*
 * Draws a horizontal video editing bar and turns touches on it into millisecond positions: a trim
 * window, a slow-motion span inside that window and a play position. Gestures go through a
 * GestureDetector whose callbacks flag which element was hit. scroll then converts pixel deltas to
 * milliseconds, clamps the positions against each other and reports them to a TrimBarListener, and
 * onDraw repaints from the same fields. Hit rectangles are derived from rectangles computed in the
 * last onDraw, so a draw must come before touch handling. setDuration must run after the video
 * path or Uri is set, because it reads a 12-byte slow-motion trailer from the end of the file;
 * addExtraMetadata writes that trailer back.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.VideoEditActivity;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TrimBar extends View {

    private static String TAG = "TrimBar";
    /**
     * Alpha for faint ticks, and for the handle paint when it is not made opaque; 255 below is
     * fully opaque.
     */
    private static final int PAINT_ALPHA = 77;
    private static final int PAINT_ALPHA_TRAN = 255;
    private static final int PAINT_BG_ALPHA = 138;
    /**
     * These four paints are static, so every TrimBar shares them. init recolors them on each
     * construction, and the draw methods change color and alpha right before each use, which makes
     * the order of those calls inside onDraw matter.
     */
    private static final Paint PAINT_TIME = new Paint();
    private static final Paint PAINT_HANDLE = new Paint();
    private static final Paint PAINT_BG = new Paint();
    private static final Paint PAINT = new Paint();
    /**
     * Milliseconds between a tap on the seek band and the seek being applied.
     */
    private static final int SEEK_BAR_POST_DELAY = 100;
    /**
     * Shortest trim window in milliseconds: scroll keeps mTrimEnd at least this far past
     * mTrimStart. Trim handles react only when the duration exceeds this value plus
     * TIME_TRIM_OFFSET, that is 1050 ms.
     */
    private static final int MIN_TRIM = 1000;
    /**
     * Shortest slow-motion span in milliseconds that the clamps in scroll keep between
     * mSlowMoStart and mSlowMoEnd.
     */
    private static final int MIN_SLOW = 800;
    /**
     * Four-character marker of the file trailer; two two-digit percentages follow it.
     */
    private static final String SLOWMO_KEY = "smse";
    private static final int SLOW_FACTOR = 4;
    /**
     * Label lengths, counted after a leading zero is dropped, that choose the label width in the
     * draw methods.
     */
    private static final int TIME_LENGTH = 5;
    private static final int TIME_LENGTH_SHORT = 4;
    private static final int TIME_OFFSET_Y = 8;
    private static final int TIME_TRIM_OFFSET = 50;

    private Context mContext;
    /**
     * Scratch rectangle reused for each border strip in drawTrimHandles.
     */
    private RectF mRectTrimHandle = new RectF();
    /**
     * Pixel rectangle of the trim window, set in onDraw and read by the trim hit tests, the time
     * labels and drawTrimHandles.
     */
    private RectF mRectTrim = new RectF();
    /**
     * Pixel span of the slow-motion range. Its top comes from TOP_MARGIN and its bottom from
     * mTrimTopMargin plus TOP_MARGIN, and the slow-mo hit tests use it.
     */
    private RectF mRectSlow = new RectF();
    private RectF mRectBg = new RectF();
    /**
     * Rectangle around the play position, twice INDICATOR_WIDTH wide; the seek hit test is centred
     * on its right edge.
     */
    private RectF mRectSeek = new RectF();
    private GestureDetector mGestureDetector;
    /**
     * Milliseconds spread over the bar width. setDuration sets both this field and mVideoDuration,
     * and mVideoDuration is the upper clamp for mTrimEnd.
     */
    private int mDuration;
    private int mVideoDuration;
    /**
     * The four positions below are milliseconds from the start of the video.
     */
    private int mTrimStart;
    private int mTrimEnd;
    private int mSlowMoStart;
    private int mSlowMoEnd;
    private int mCurrentPlayPosition;
    private boolean mEditMode = true;
    private boolean mShowTrimView = true;
    private boolean mShowSlomoView = true;
    /**
     * Pixels per millisecond, recomputed in each onDraw and also read by onDown when both handles
     * of a pair are hit.
     */
    private float mBarLengthRatio;
    /**
     * Millisecond offset subtracted before every millisecond-to-pixel conversion; setDuration
     * resets it to 0.
     */
    private int mStart;
    private int mEdlPosition;
    /**
     * Y of the top of the trim strip; it is also the measured height when the trim view is hidden.
     */
    private int mTrimTopMargin = 0;

    private int mTimeViewWidth;
    private int mTimeViewHeight;
    private int TIME_HEIGHT;
    private int TIME_WIDTH_S;
    private int TIME_WIDTH_M;
    private int TIME_WIDTH_L;
    private int TIME_FONT_PADDING;
    private int TIME_MARGIN;
    /**
     * Label backgrounds. mLeftTimeBitmap is used when a label extends right from an edge, and
     * mRightTimeBitmap when it extends left. Both are drawn through a source rectangle sized from
     * mLeftTimeBitmap.
     */
    private Bitmap mLeftTimeBitmap;
    private Bitmap mRightTimeBitmap;

    /**
     * onDown and onLongPress set these flags to record which element the current gesture owns.
     * scroll acts on the first set flag in its fixed order, and ACTION_UP clears them.
     */
    private boolean mTrimLeftPressed;
    private boolean mTrimRightPressed;
    private boolean mTrimLeftLongPressed;
    private boolean mTrimRightLongPressed;
    private boolean mSlowMoLeftPressed;
    private boolean mSlowMoRightPressed;
    private boolean mTrimRectPressed;
    private boolean mSeekPressed;

    /**
     * X of the last long press or zoomed move, measured from the left margin; the zoomed move path
     * in onTouchEvent scrolls by how much it changes.
     */
    private float mLongPressMoveX;

    private String mSourceVideoPath = null;
    private Uri mSourceVideoUri = null;

    /**
     * Set when a read finds a trailer, so that addExtraMetadata overwrites the last 12 bytes
     * instead of appending.
     */
    private boolean mHasSMSEByte = false;
    /**
     * When set, setDuration makes the slow-motion span cover the whole video.
     */
    private boolean mFake = false;
    /**
     * Play position as a percentage of mDuration.
     */
    private float mProgress;

    private TrimBarListener mTrimBarListener;
    /**
     * True from an ACTION_DOWN inside the bar until the next ACTION_UP.
     */
    private boolean mUserEngaged;

    private int THUMB_HEIGHT;
    private int TOP_MARGIN;
    private int BOTTOM_MARGIN;
    private int TOP_BOTTOM_MARGIN;
    private int INDICATOR_HEIGHT;
    private int INDICATOR_GAP;
    private int INDICATOR_WIDTH;
    private int PRESSED_WIDTH;
    private int CIRCLE_RADIUS;
    private int CIRCLE_RADIUS_LARGE;
    private int TOP_INDICATOR;
    private int LEFT_BORDER_WIDTH;
    private int TOP_BORDER_WIDTH;
    private int TRIMBAR_MARGIN;

    /**
     * When true, tick spacing and the slow-mo tick bounds are doubled, and move events scroll
     * directly.
     */
    protected boolean mZoomedIn;

    public TrimBar(Context context) {
        super(context);
        init(context);
    }

    public TrimBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrimBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Loads pixel sizes and the label bitmaps from resources, then builds the gesture detector.
     * The label size comes from the left bitmap only.
     */
    private void init(Context context) {
        mContext = context;
        Resources resources = context.getResources();

        PAINT_BG.setColor(resources.getColor(R.color.trimbar_bg_color));
        PAINT_HANDLE.setColor(resources.getColor(R.color.trimbar_handle_color));
        // Text size of the time labels in pixels, fixed rather than taken from a dimension
        // resource.
        PAINT_TIME.setTextSize(56f);
        PAINT_TIME.setColor(Color.WHITE);

        THUMB_HEIGHT = resources.getDimensionPixelSize(R.dimen.trimbar_thumb_height);
        TOP_MARGIN = resources.getDimensionPixelSize(R.dimen.trimbar_top_margin);
        BOTTOM_MARGIN = resources
                .getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height);
        TOP_BOTTOM_MARGIN = resources
                .getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height_top_margin);
        INDICATOR_HEIGHT = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_height);
        INDICATOR_WIDTH = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_width);
        INDICATOR_GAP = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_gap);
        PRESSED_WIDTH = resources.getDimensionPixelSize(R.dimen.trimbar_pressed_width);
        TOP_INDICATOR = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height_top);

        TOP_BORDER_WIDTH = resources.getDimensionPixelSize(R.dimen.trimbar_topborder_width);
        LEFT_BORDER_WIDTH = resources.getDimensionPixelSize(R.dimen.trimbar_leftborder_width);

        CIRCLE_RADIUS = resources.getDimensionPixelSize(R.dimen.trimbar_bordercircle_radius);
        CIRCLE_RADIUS_LARGE = resources
                .getDimensionPixelSize(R.dimen.trimbar_bordercircle_radius_large);

        TRIMBAR_MARGIN = resources.getDimensionPixelSize(R.dimen.trimbar_leftmargin);

        TIME_HEIGHT = resources.getDimensionPixelSize(R.dimen.trimbar_time_height);
        TIME_WIDTH_S = resources
                .getDimensionPixelSize(R.dimen.trimbar_time_width_s);
        TIME_WIDTH_M = resources
                .getDimensionPixelSize(R.dimen.trimbar_time_width_m);
        TIME_WIDTH_L = resources
                .getDimensionPixelSize(R.dimen.trimbar_time_width_l);
        TIME_FONT_PADDING = resources
                .getDimensionPixelSize(R.dimen.trimbar_time_padding);
        TIME_MARGIN = resources
        .getDimensionPixelSize(R.dimen.trimbar_timemargin);

        mLeftTimeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_trimming2);
        mRightTimeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_trimming);
        mTimeViewWidth = mLeftTimeBitmap.getWidth();
        mTimeViewHeight = mLeftTimeBitmap.getHeight();

        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        final float x = e.getX();
                        final float y = e.getY();
                        boolean debug = true;
                        if (debug)
                            Log.d(TAG, "onDown duration=" + mDuration + ",MIN_TRIM=" + MIN_TRIM + ",getX=" + e.getX() + ",getY=" + e.getY());
                        // Trim handles are tested first, and only for videos longer than 1050 ms.
                        // A hit returns at once, so the slow-mo and seek tests do not run.
                        if (mDuration > (MIN_TRIM + TIME_TRIM_OFFSET) && mEditMode) {
                            mTrimLeftPressed = getTouchRectLeftTrim().contains(x, y);
                            mTrimRightPressed = getTouchRectRightTrim().contains(x, y);
                            if (debug)
                                Log.d(TAG, "onDown 111 trimLeftPressed=" + mTrimLeftPressed + ",trimRightPressed=" + mTrimRightPressed);
                            final boolean both = mTrimLeftPressed && mTrimRightPressed;
                            if (both) {
                                // both handles hit: take the nearer one
                                final float startPosition = (mTrimStart - mStart) * mBarLengthRatio + TRIMBAR_MARGIN;
                                final float endPosition = (mTrimEnd - mStart) * mBarLengthRatio + TRIMBAR_MARGIN;
                                final float startDiff = Math.abs(x - startPosition);
                                final float endDiff = Math.abs(x - endPosition);
                                // If both distances are equal, neither flag stays set and the
                                // touch falls through to the slow-mo tests. Example: handles at
                                // 100 and 140 px and a touch at 125 px give distances of 25 and
                                // 15, so the right handle wins.
                                mTrimLeftPressed = (startDiff < endDiff);
                                mTrimRightPressed = (endDiff < startDiff);
                            }
                            if (debug)
                                Log.d(TAG, "onDown 222 trimLeftPressed=" + mTrimLeftPressed + ",trimRightPressed=" + mTrimRightPressed);
                            if (mTrimLeftPressed) {
                                mTrimBarListener.onTrimLeftPressed();
                                return true;
                            } else if (mTrimRightPressed) {
                                mTrimBarListener.onTrimRightPressed();
                                return true;
                            }
                        }
                        // Slow-mo edges are tested only when no trim handle took the touch, and
                        // the same nearer-edge rule applies when their hit bands overlap.
                        if (mEditMode) {
                            mSlowMoLeftPressed = getTouchRectLeftSlowMo().contains(x, y);
                            mSlowMoRightPressed = getTouchRectRightSlowMo().contains(x, y);
                            if (debug)
                                Log.d(TAG, "onDown 111 slowMoLeftPressed=" + mSlowMoLeftPressed + ",slowMoRightPressed=" + mSlowMoRightPressed);
                            final boolean both = mSlowMoLeftPressed && mSlowMoRightPressed;
                            if (both) {
                                final float startPosition = (mSlowMoStart - mStart) * mBarLengthRatio + TRIMBAR_MARGIN;
                                final float endPosition = (mSlowMoEnd - mStart) * mBarLengthRatio + TRIMBAR_MARGIN;
                                final float startDiff = Math.abs(x - startPosition);
                                final float endDiff = Math.abs(x - endPosition);
                                mSlowMoLeftPressed = (startDiff < endDiff);
                                mSlowMoRightPressed = (endDiff < startDiff);
                            }
                            if (debug)
                                Log.d(TAG, "onDown 222 slowMoLeftPressed=" + mSlowMoLeftPressed + ",slowMoRightPressed= " + mSlowMoRightPressed);
                            if (mSlowMoLeftPressed) {
                                mTrimBarListener.onSlowMoLeftPressed();
                                return true;
                            } else if (mSlowMoRightPressed) {
                                mTrimBarListener.onSlowMoRightPressed();
                                return true;
                            }
                        }
                        if (mEditMode) {
                            // The seek band is PRESSED_WIDTH wide around the right edge of
                            // mRectSeek, taken from the last draw.
                            mSeekPressed = getTouchRectSeek().contains(x, y);
                            if (mSeekPressed) {
                                // Maps the touch x to milliseconds over the full inner width,
                                // ignoring mStart. Example: margin 40 px, width 1080 px, duration
                                // 60000 ms and a touch at 540 px give 500 × 60000 / 1000 = 30000
                                // ms.
                                final int position = (int) ((e.getX() - TRIMBAR_MARGIN) * mDuration / (getWidth() - TRIMBAR_MARGIN * 2));
                                mSeekPressed = true;

                                mTrimBarListener.onSeekPressed();
                                // The seek is applied 100 ms later on the UI thread, using the
                                // position captured now. mCurrentPlayPosition, the listener,
                                // mProgress and the redraw are all updated then.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrentPlayPosition = position;
                                        mTrimBarListener.onSeekChanged(mCurrentPlayPosition);
                                        seekTo(mCurrentPlayPosition);
                                        invalidate();
                                    }
                                }, SEEK_BAR_POST_DELAY);
                                return true;
                            }
                        }
                        if (mEditMode) {
                            // A touch inside the trim window that hit no handle or seek band marks
                            // the whole window for dragging. onDown returns true in every case, so
                            // the detector keeps tracking the gesture.
                            mTrimRectPressed = getTouchTrimRect().contains(x, y);
                            if (mTrimRectPressed) {
                                mTrimBarListener.onTrimRectPressed();
                            }
                        }
                        return true;
                    }

                    // Checks slow-mo edges before trim handles, the reverse of onDown. It records
                    // mLongPressMoveX so that zoomed moves can scroll from this x.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        final float x = e.getX();
                        final float y = e.getY();
                        boolean slowMoRightLongPressed = false;
                        boolean slowMoLeftLongPressed = false;
                        if (mEditMode) {
                            slowMoLeftLongPressed = getTouchRectLeftSlowMo().contains(x, y);
                            slowMoRightLongPressed = getTouchRectRightSlowMo().contains(x, y);

                            if (slowMoLeftLongPressed) {
                                mLongPressMoveX = e.getX() - TRIMBAR_MARGIN;
                                mTrimBarListener.onSlowMoLeftLongPressed();
                            } else if (slowMoRightLongPressed) {
                                mLongPressMoveX = e.getX() - TRIMBAR_MARGIN;
                                mTrimBarListener.onSlowMoRightLongPressed();
                            }
                            if (slowMoLeftLongPressed || slowMoRightLongPressed) {
                                return;
                            }
                        }
                        // Trim handles answer a long press only when no slow-mo edge did and the
                        // video is longer than 1050 ms.
                        if (mDuration > (MIN_TRIM + TIME_TRIM_OFFSET) && mEditMode) {
                            mTrimLeftLongPressed = getTouchRectLeftTrim().contains(x, y);
                            mTrimRightLongPressed = getTouchRectRightTrim().contains(x, y);

                            if (mTrimLeftLongPressed) {
                                mLongPressMoveX = e.getX() - TRIMBAR_MARGIN;
                                mTrimBarListener.onTrimLeftLongPressed();
                            } else if (mTrimRightLongPressed) {
                                mLongPressMoveX = e.getX() - TRIMBAR_MARGIN;
                                mTrimBarListener.onTrimRightLongPressed();
                            }
                            if (mTrimLeftLongPressed || mTrimRightLongPressed) {
                                return;
                            }
                        }
                        // The seek band reacts to a long press only outside edit mode, and then
                        // with haptic feedback.
                        if (!mEditMode) {
                            boolean seekLongPressed = getTouchRectSeek().contains(x, y);
                            if (seekLongPressed) {
                                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                mLongPressMoveX = e.getX() - TRIMBAR_MARGIN;
                                mTrimBarListener.onSeekLongPressed();
                            }
                        }
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY) {
                        // onScroll's distanceX is the previous x minus the current x, so dragging
                        // right gives a negative value and scroll moves positions later.
                        scroll(distanceX);
                        return false;
                    }
                });
    }

    /**
     * Applies a pixel drag to the flagged element, checked in the order left trim, right trim,
     * left slow-mo, right slow-mo, seek, whole window. Subtracting change() means a positive
     * distanceX moves the value earlier.
     */
    private void scroll(float distanceX) {
        if (mTrimLeftPressed) {

            mTrimStart = (int) (mTrimStart - change(distanceX));
            // The left trim stays between 0 and mTrimEnd − 1000; the slow-mo span is then pushed
            // inside the new window and kept at least 800 ms long. Example: with trim 0..10000 and
            // slow-mo 500..9000, dragging the start to 2000 makes the slow-mo start 2000 while its
            // end stays 9000.
            mTrimStart = Math.max(0, Math.min(mTrimStart, mTrimEnd - MIN_TRIM));
            mSlowMoStart = Math.max(mTrimStart, Math.min(mSlowMoStart, mSlowMoEnd - MIN_SLOW));
            mSlowMoEnd = Math.max((mTrimStart + MIN_SLOW), Math.min(mSlowMoEnd, mTrimEnd));
            // The play position follows the dragged handle.
            mCurrentPlayPosition = mTrimStart;
            mTrimBarListener.onTrimPositionsChanged(mTrimStart);
            invalidate();
        } else if (mTrimRightPressed) {
            mTrimEnd = (int) (mTrimEnd - change(distanceX));
            // The right trim stays between mTrimStart + 1000 and mVideoDuration. The slow-mo end
            // is clamped first, so the start clamp that follows can use it.
            mTrimEnd = Math.max(mTrimStart + MIN_TRIM, Math.min(mTrimEnd, mVideoDuration));
            mSlowMoEnd = Math.max(mTrimStart + MIN_SLOW, Math.min(mSlowMoEnd, mTrimEnd));
            mSlowMoStart = Math.max(mTrimStart, Math.min(mSlowMoStart, mSlowMoEnd - MIN_SLOW));
            mCurrentPlayPosition = mTrimEnd;
            mTrimBarListener.onTrimPositionsChanged(mTrimEnd);
            invalidate();
        } else if (mSlowMoLeftPressed) {
            mSlowMoStart = (int) (mSlowMoStart - change(distanceX));
            // The end is pushed out first, so a start dragged past it carries it along but never
            // past mTrimEnd. The start is then clamped to mTrimStart and to 800 ms before the end.
            // Example: with trim 0..10000 and slow-mo 2000..3000, dragging the start to 2500 makes
            // the end 3300 and leaves the start at 2500.
            mSlowMoEnd = Math.min(mTrimEnd, Math.max(mSlowMoEnd, mSlowMoStart + MIN_SLOW));
            mSlowMoStart = Math.max(mTrimStart, Math.min(mSlowMoStart, mSlowMoEnd - MIN_SLOW));
            mTrimBarListener.onSlowMoPositionsChanged(mSlowMoStart);
            invalidate();
        } else if (mSlowMoRightPressed) {
            mSlowMoEnd = (int) (mSlowMoEnd - change(distanceX));
            // Mirror of the left case: the start is pulled back first if the end comes within 800
            // ms of it, then the end is kept at least 800 ms after the start and within mTrimEnd.
            mSlowMoStart = Math.max(mTrimStart, Math.min(mSlowMoStart, mSlowMoEnd - MIN_SLOW));
            mSlowMoEnd = Math.max((mSlowMoStart + MIN_SLOW), Math.min(mSlowMoEnd, mTrimEnd));
            mTrimBarListener.onSlowMoPositionsChanged(mSlowMoEnd);
            invalidate();
        } else if (mSeekPressed) {
            // The seek position is not clamped here; onDraw clamps it into the trim window when
            // the trim view is shown.
            mCurrentPlayPosition = (int) (mCurrentPlayPosition - change(distanceX));
            mTrimBarListener.onSeekChanged(mCurrentPlayPosition);
            seekTo(mCurrentPlayPosition);
            invalidate();
        } else if (mTrimRectPressed) {
            // move the whole trim window, keeping its length when it hits a bound
            final int sc = (int) change(distanceX);
            final int t1 = mTrimStart;
            final int t2 = mTrimEnd;
            mTrimStart -= sc;
            mTrimEnd -= sc;
            mTrimStart = Math.max(0, Math.min(mTrimStart, mTrimEnd - MIN_TRIM));
            mTrimEnd = Math.max(mTrimStart + MIN_TRIM, Math.min(mTrimEnd, mVideoDuration));
            // ds1 and ds2 are the shifts each end actually got. Where one differs from the
            // requested shift, both ends move by that end's shift instead. Example: duration 6000,
            // window 1000..5000 and shift −2000 clamp to 3000..6000, so ds2 is −1000 and the
            // window becomes 2000..6000, keeping its 4000 ms length.
            final int ds1 = t1 - mTrimStart;
            final int ds2 = t2 - mTrimEnd;
            if (ds1 != sc) {
                mTrimStart = t1 - ds1;
                mTrimEnd = t2 - ds1;
            }
            if (ds2 != sc) {
                mTrimStart = t1 - ds2;
                mTrimEnd = t2 - ds2;
            }
            // The slow-mo span is clamped into the moved window the same way as in the left trim
            // case.
            mSlowMoStart = Math.max(mTrimStart, Math.min(mSlowMoStart, mSlowMoEnd - MIN_SLOW));
            mSlowMoEnd = Math.max(mTrimStart + MIN_SLOW, Math.min(mSlowMoEnd, mTrimEnd));
            mCurrentPlayPosition = mTrimStart;
            mTrimBarListener.onTrimPositionsChanged(mTrimStart);
            invalidate();
        }
    }

    /**
     * Converts a pixel distance to milliseconds over the inner bar width. Example: width 1080 px,
     * margin 40 px and duration 60000 ms make 20 px equal to 20 / 1000 × 60000 = 1200 ms.
     */
    private float change(float x) {
        return (x / (getWidth() - TRIMBAR_MARGIN * 2) * mDuration);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch on the bar is first reported to an enclosing VideoEditActivity.
        if (mContext instanceof VideoEditActivity) {
            ((VideoEditActivity) mContext).maybeStartHiding();
        }
        // On release every press flag is cleared, a seek in progress is applied once more and the
        // listener is told. The detector still sees the up event so it can end its gesture.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            mTrimLeftLongPressed = false;
            mTrimRightLongPressed = false;
            if (mSeekPressed) {
                seekTo(mCurrentPlayPosition);
                mSeekPressed = false;
            }
            mTrimRectPressed = false;
            mTrimRightPressed = false;
            mTrimLeftPressed = false;
            mSlowMoRightPressed = false;
            mSlowMoLeftPressed = false;
            // Only this call checks the listener for null. The detector callbacks call it
            // directly, so a listener must be set before the bar receives touches.
            if (mTrimBarListener != null) {
                mTrimBarListener.onHandlesReleased();
            }
            mUserEngaged = false;
            if (mShowTrimView) {
                mGestureDetector.onTouchEvent(ev);
            }
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves and downs more than CIRCLE_RADIUS beyond the inner margins are consumed
            // without reaching the detector, so such a down starts no press.
            if (ev.getX() < TRIMBAR_MARGIN - CIRCLE_RADIUS
                    || ev.getX() > getWidth() - TRIMBAR_MARGIN + CIRCLE_RADIUS) {
                return true;
            }
            // When zoomed, the move becomes a scroll distance from the last recorded x, with the
            // same sign as onScroll, and the recorded x is then advanced.
            if (mZoomedIn) {
                scroll(mLongPressMoveX - (ev.getX() - TRIMBAR_MARGIN));
                mLongPressMoveX = ev.getX() - TRIMBAR_MARGIN;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ev.getX() < TRIMBAR_MARGIN - CIRCLE_RADIUS
                    || ev.getX() > getWidth() - TRIMBAR_MARGIN + CIRCLE_RADIUS) {
                return true;
            }
            mUserEngaged = true;
        }
        // With the trim view hidden the detector never runs, so nothing can be pressed or dragged.
        return mShowTrimView ? mGestureDetector.onTouchEvent(ev) : true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Recomputed on every draw so that onDown hit tests use the current width; mDuration must
        // already be set by setDuration.
        mBarLengthRatio = 1f * (getWidth() - TRIMBAR_MARGIN * 2) / mDuration;
        boolean debug = true;
        if (debug)
            Log.d(TAG, "onDraw duration=" + mDuration + ",barLenthRatio=" + mBarLengthRatio + "mShowSlomoView:" + mShowSlomoView + " longL:" + mTrimLeftLongPressed
                    + " longR:" + mTrimRightLongPressed + " mTrimRightPressed=" + mTrimRightPressed + " mTrimLeftPressed=" + mTrimLeftPressed);
        // The slow-mo panel is skipped while a trim handle is pressed or long-pressed, so
        // mRectSlow keeps its last values during that time.
        if (mShowSlomoView && !mTrimLeftLongPressed && !mTrimRightLongPressed
                && !mTrimRightPressed && !mTrimLeftPressed) {
            // Once cleared here, TOP_MARGIN stays zero for every later draw and measure of this
            // view.
            if (!mShowTrimView) {
                TOP_MARGIN = 0;
            }
            mRectSlow.set((mSlowMoStart - mStart) * mBarLengthRatio + TRIMBAR_MARGIN, TOP_MARGIN,
                    (mSlowMoEnd - mStart) * mBarLengthRatio + TRIMBAR_MARGIN, mTrimTopMargin
                            + TOP_MARGIN);
            drawIndicatorPanel(canvas);
        }

        if (mShowTrimView) {
            PAINT_BG.setColor(Color.BLACK);
            PAINT_BG.setAlpha(PAINT_BG_ALPHA);
            // Dims the strip to the left and right of the trim window, extended by half the top
            // border so the dimming meets the border strips.
            mRectBg.set(0 + TRIMBAR_MARGIN, mTrimTopMargin - TOP_BORDER_WIDTH / 2,
                    (mTrimStart - mStart) * mBarLengthRatio + TRIMBAR_MARGIN, mTrimTopMargin
                            + THUMB_HEIGHT + TOP_BORDER_WIDTH / 2);
            if (debug)
                Log.d(TAG, "onDraw rectBg.set=" + mRectBg);
            canvas.drawRect(mRectBg, PAINT_BG);

            mRectBg.set((mTrimEnd - mStart) * mBarLengthRatio + TRIMBAR_MARGIN,
                    mTrimTopMargin - TOP_BORDER_WIDTH / 2,
                    getWidth() - TRIMBAR_MARGIN, mTrimTopMargin
                            + THUMB_HEIGHT + TOP_BORDER_WIDTH / 2);
            canvas.drawRect(mRectBg, PAINT_BG);

            mRectTrim.set((mTrimStart - mStart) * mBarLengthRatio + TRIMBAR_MARGIN,
                    mTrimTopMargin, (mTrimEnd - mStart) * mBarLengthRatio + TRIMBAR_MARGIN,
                    mTrimTopMargin + THUMB_HEIGHT);
            if (debug)
                Log.d(TAG, "onDraw mRectTrim=" + mRectTrim);
            // setColor also replaces alpha. The transparent draw leaves PAINT at alpha 0, and the
            // following WHITE restores full opacity for the seek indicator, overriding the faint
            // alpha that drawIndicatorPanel set.
            PAINT.setColor(Color.TRANSPARENT);
            canvas.drawRect(mRectTrim, PAINT);

            if (debug)
                Log.d(TAG, "rectSlow.set=" + mRectSlow);
            PAINT_HANDLE.setAlpha(PAINT_ALPHA);
            PAINT.setColor(Color.WHITE);
            // Clamps the stored play position into the trim window, so getCurrentPlayPosition
            // reflects the clamp after the next draw.
            if (mCurrentPlayPosition <= mTrimStart) {
                mCurrentPlayPosition = mTrimStart;
            } else if (mCurrentPlayPosition >= mTrimEnd) {
                mCurrentPlayPosition = mTrimEnd;
            }

            // The indicator is 2 × INDICATOR_WIDTH wide, centred on the play position.
            mRectSeek.set((mCurrentPlayPosition - mStart) * mBarLengthRatio - INDICATOR_WIDTH
                    + TRIMBAR_MARGIN, mTrimTopMargin,
                    (mCurrentPlayPosition - mStart) * mBarLengthRatio + INDICATOR_WIDTH
                            + TRIMBAR_MARGIN, mTrimTopMargin + THUMB_HEIGHT);
            if (debug)
                Log.d(TAG, "rectSeek==rectTrim==" + mRectSeek + ",rentPlayPosition=" + mCurrentPlayPosition + ",trimStart====" + mTrimStart);

            canvas.drawRect(mRectSeek, PAINT);

            drawTrimHandles(canvas);
        }

        // Time labels are drawn last so they sit above the strip.
        if (mTrimLeftPressed) {
            drawTimeWindowLeft(canvas);
        }
        if (mTrimRightPressed) {
            drawTimeWindowRight(canvas);
        }
        if (mSlowMoLeftPressed) {
            drawTimeWindowLeftTop(canvas);
        }
        if (mSlowMoRightPressed) {
            drawTimeWindowRightTop(canvas);
        }

    }

    /**
     * Shows mSlowMoStart in a label above the left slow-mo edge. The label extends right unless it
     * would pass the inner right edge minus one pixel; in that case it extends left on the other
     * background.
     */
    private void drawTimeWindowLeftTop(Canvas canvas) {
        // formatDuration receives whole seconds, so milliseconds are truncated: 4999 ms is shown
        // as 4 seconds.
        String time = GalleryUtils.formatDuration(mContext, mSlowMoStart / 1000);
        // A leading zero is dropped before the length-based width choice below.
        if (time != null && time.startsWith("0")) {
            time = time.substring(1);
        }
        int timeWidth;
        // Width rule: length 4 gives TIME_WIDTH_S, length 5 and shorter lengths other than 4 give
        // TIME_WIDTH_M, and 6 or more gives TIME_WIDTH_L.
        if (time.length() <= TIME_LENGTH) {
            timeWidth = TIME_WIDTH_M;
        } else {
            timeWidth = TIME_WIDTH_L;
        }
        if (time.length() == TIME_LENGTH_SHORT) {
            timeWidth = TIME_WIDTH_S;
        }
        float rectRight = mRectSlow.left + timeWidth;
        if (rectRight < getWidth() - TRIMBAR_MARGIN - 1) {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectSlow.left + 0, (int) mRectSlow.top - TIME_HEIGHT + TOP_INDICATOR,
                    (int) mRectSlow.left + timeWidth, (int) mRectSlow.top + TOP_INDICATOR);
            canvas.drawBitmap(mLeftTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            // The text is centred in the label, with its baseline three indicator widths below the
            // label middle.
            canvas.drawText(time, mRectSlow.left + (timeWidth / 2),
                    mRectSlow.top - (TIME_HEIGHT / 2) + TOP_INDICATOR + INDICATOR_WIDTH * 3, PAINT_TIME);
        } else {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectSlow.left - timeWidth, (int) mRectSlow.top - TIME_HEIGHT + TOP_INDICATOR,
                    (int) mRectSlow.left, (int) mRectSlow.top + TOP_INDICATOR);
            canvas.drawBitmap(mRightTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectSlow.left - (timeWidth / 2),
                    mRectSlow.top - (TIME_HEIGHT / 2) + TOP_INDICATOR + INDICATOR_WIDTH * 3, PAINT_TIME);
        }
    }
    /**
     * Mirror of the left variant: the label extends left from the right slow-mo edge unless its
     * left side would reach the inner left edge plus one pixel.
     */
    private void drawTimeWindowRightTop(Canvas canvas) {
        String time = GalleryUtils
                .formatDuration(mContext, mSlowMoEnd / 1000);
        if (time != null && time.startsWith("0")) {
            time = time.substring(1);
        }
        int timeWidth;
        if (time.length() <= TIME_LENGTH) {
            timeWidth = TIME_WIDTH_M;
        } else {
            timeWidth = TIME_WIDTH_L;
        }
        if (time.length() == TIME_LENGTH_SHORT) {
            timeWidth = TIME_WIDTH_S;
        }
        float rectLeft = mRectSlow.right - timeWidth;
        if (rectLeft > TRIMBAR_MARGIN + 1) {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectSlow.right - timeWidth, (int) mRectSlow.top - TIME_HEIGHT + TOP_INDICATOR,
                    (int) mRectSlow.right, (int) mRectSlow.top + TOP_INDICATOR);
            canvas.drawBitmap(mRightTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectSlow.right - (timeWidth / 2),
                    mRectSlow.top - (TIME_HEIGHT / 2) + TOP_INDICATOR + INDICATOR_WIDTH * 3, PAINT_TIME);
        } else {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectSlow.right + 0, (int) mRectSlow.top - TIME_HEIGHT + TOP_INDICATOR,
                    (int) mRectSlow.right + timeWidth, (int) mRectSlow.top + TOP_INDICATOR);
            canvas.drawBitmap(mLeftTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectSlow.right + (timeWidth / 2),
                    mRectSlow.top - (TIME_HEIGHT / 2) + TOP_INDICATOR + INDICATOR_WIDTH * 3, PAINT_TIME);
        }
    }
    /**
     * Label for mTrimStart, placed TIME_MARGIN above the trim strip. Like the slow-mo labels, it
     * flips to the left when it would cross the inner right edge.
     */
    private void drawTimeWindowLeft(Canvas canvas) {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "rectTrim currentPlayPosition=" + mCurrentPlayPosition + ",duration=" + mDuration);
        String time = GalleryUtils.formatDuration(mContext, mTrimStart / 1000);
        if (debug)
            Log.d(TAG, "rectTrim getTrimStart=" + getTrimStart() + ",time.length=" + time.length());
        if (time != null && time.startsWith("0")) {
            time = time.substring(1);
        }
        int timeWidth;
        if (time.length() <= TIME_LENGTH) {
            timeWidth = TIME_WIDTH_M;
        } else {
            timeWidth = TIME_WIDTH_L;
        }
        if (time.length() == TIME_LENGTH_SHORT) {
            timeWidth = TIME_WIDTH_S;
        }
        float rectRight = mRectTrim.left + timeWidth;
        if (rectRight < getWidth() - TRIMBAR_MARGIN - 1) {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectTrim.left + 0, (int) mRectTrim.top - TIME_HEIGHT - TIME_MARGIN,
                    (int) mRectTrim.left + timeWidth, (int) mRectTrim.top - TIME_MARGIN);
            canvas.drawBitmap(mLeftTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            // The text baseline sits 8 px below the label middle.
            canvas.drawText(time, mRectTrim.left + (timeWidth / 2), mRectTrim.top - (TIME_HEIGHT / 2) - TIME_MARGIN + 8, PAINT_TIME);
        } else {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectTrim.left - timeWidth, (int) mRectTrim.top - TIME_HEIGHT - TIME_MARGIN,
                    (int) mRectTrim.left, (int) mRectTrim.top - TIME_MARGIN);
            canvas.drawBitmap(mRightTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectTrim.left - (timeWidth / 2), mRectTrim.top - (TIME_HEIGHT / 2) - TIME_MARGIN + 8, PAINT_TIME);
        }
    }
    /**
     * Label for mTrimEnd above the right trim edge, extending left unless it would cross the inner
     * left edge.
     */
    private void drawTimeWindowRight(Canvas canvas) {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "rectTrim currentPlayPosition=" + mCurrentPlayPosition + ",duration=" + mDuration);
        String time = GalleryUtils
                .formatDuration(mContext, mTrimEnd / 1000);
        if (debug)
            Log.d(TAG, "rectTrim mTrimEnd=" + mTrimEnd + ",time.length=" + time.length());
        if (time != null && time.startsWith("0")) {
            time = time.substring(1);
        }
        int timeWidth;
        if (time.length() <= TIME_LENGTH) {
            timeWidth = TIME_WIDTH_M;
        } else {
            timeWidth = TIME_WIDTH_L;
        }
        if (time.length() == TIME_LENGTH_SHORT) {
            timeWidth = TIME_WIDTH_S;
        }
        float rectLeft = mRectTrim.right - timeWidth;
        if (rectLeft > TRIMBAR_MARGIN + 1) {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectTrim.right - timeWidth, (int) mRectTrim.top - TIME_HEIGHT - TIME_MARGIN,
                    (int) mRectTrim.right, (int) mRectTrim.top - TIME_MARGIN);
            canvas.drawBitmap(mRightTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectTrim.right - (timeWidth / 2), mRectTrim.top - (TIME_HEIGHT / 2) - TIME_MARGIN + 8, PAINT_TIME);
        } else {
            Rect src = new Rect(0, 0, mTimeViewWidth, mTimeViewHeight);
            Rect dst = new Rect((int) mRectTrim.right + 0, (int) mRectTrim.top - TIME_HEIGHT - TIME_MARGIN,
                    (int) mRectTrim.right + timeWidth, (int) mRectTrim.top - TIME_MARGIN);
            canvas.drawBitmap(mLeftTimeBitmap, src, dst, PAINT_HANDLE);
            PAINT_TIME.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(time, mRectTrim.right + (timeWidth / 2), mRectTrim.top - (TIME_HEIGHT / 2) - TIME_MARGIN + 8, PAINT_TIME);
        }
    }

    /**
     * Hit band for the left slow-mo edge, PRESSED_WIDTH wide, centred on that edge and spanning
     * the height of mRectSlow. Each call returns a new RectF.
     */
    private RectF getTouchRectLeftSlowMo() {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "getTouchRectLeftSlowMo rectSlow=" + mRectSlow);
        RectF leftSlowMo = new RectF();
        leftSlowMo.left = mRectSlow.left - PRESSED_WIDTH / 2;
        leftSlowMo.right = mRectSlow.left + PRESSED_WIDTH / 2;
        leftSlowMo.top = mRectSlow.top;
        leftSlowMo.bottom = mRectSlow.bottom;
        if (debug)
            Log.d(TAG, "getTouchRectLeftSlowMo leftSlowMo=" + leftSlowMo);
        return leftSlowMo;

    }

    /**
     * The same band around the right slow-mo edge.
     */
    private RectF getTouchRectRightSlowMo() {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "getTouchRectRightSlowMo rectSlow=" + mRectSlow);
        RectF rightSlowMo = new RectF();
        rightSlowMo.left = mRectSlow.right - PRESSED_WIDTH / 2;
        rightSlowMo.right = mRectSlow.right + PRESSED_WIDTH / 2;
        rightSlowMo.top = mRectSlow.top;
        rightSlowMo.bottom = mRectSlow.bottom;
        if (debug)
            Log.d(TAG, "getTouchRectRightSlowMo rightSlowMo=" + rightSlowMo);

        return rightSlowMo;

    }

    /**
     * A PRESSED_WIDTH band centred on the left trim edge, at full strip height.
     */
    private RectF getTouchRectLeftTrim() {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "getTouchRectLeftTrim rectTrim=" + mRectTrim);
        RectF leftTrim = new RectF();
        leftTrim.left = mRectTrim.left - PRESSED_WIDTH / 2;
        leftTrim.right = mRectTrim.left + PRESSED_WIDTH / 2;
        leftTrim.top = mRectTrim.top;
        leftTrim.bottom = mRectTrim.bottom;
        if (debug)
            Log.d(TAG, "getTouchRectLeftTrim leftTrim=" + leftTrim);
        return leftTrim;
    }

    /**
     * A PRESSED_WIDTH band centred on the right trim edge, at full strip height.
     */
    private RectF getTouchRectRightTrim() {
        boolean debug = true;
        if (debug)
            Log.d(TAG, "getTouchRectRightTrim rectTrim=" + mRectTrim);
        RectF rightTrim = new RectF();
        rightTrim.left = mRectTrim.right - PRESSED_WIDTH / 2;
        rightTrim.right = mRectTrim.right + PRESSED_WIDTH / 2;
        rightTrim.top = mRectTrim.top;
        rightTrim.bottom = mRectTrim.bottom;
        if (debug)
            Log.d(TAG, "getTouchRectRightTrim rightTrim=" + rightTrim);
        return rightTrim;
    }

    /**
     * Returns the field itself, so callers share the rectangle that onDraw updates.
     */
    private RectF getTouchTrimRect() {
        return mRectTrim;
    }

    /**
     * A band PRESSED_WIDTH wide, centred on the right edge of the play indicator from the last
     * draw.
     */
    private RectF getTouchRectSeek() {
        RectF seek = new RectF();
        seek.left = mRectSeek.right - PRESSED_WIDTH / 2;
        seek.right = mRectSeek.right + PRESSED_WIDTH / 2;
        seek.top = mRectSeek.top;
        seek.bottom = mRectSeek.bottom;
        return seek;
    }

    /**
     * Fills every hit band with the handle paint, showing where touches are accepted.
     */
    private void drawTouchArea(Canvas canvas) {
        canvas.drawRect(getTouchRectLeftSlowMo(), PAINT_HANDLE);
        canvas.drawRect(getTouchRectRightSlowMo(), PAINT_HANDLE);
        canvas.drawRect(getTouchRectLeftTrim(), PAINT_HANDLE);
        canvas.drawRect(getTouchRectRightTrim(), PAINT_HANDLE);
        canvas.drawRect(getTouchRectSeek(), PAINT_HANDLE);
    }

    /**
     * Draws the trim border as four strips around mRectTrim and a circle on each side edge; the
     * pressed or long-pressed side gets CIRCLE_RADIUS_LARGE. Nothing is drawn outside edit mode.
     */
    private void drawTrimHandles(Canvas canvas) {
        if (mEditMode) {

            // In edit mode this also leaves PAINT_HANDLE opaque for the time labels that onDraw
            // draws afterwards.
            PAINT_HANDLE.setAlpha(PAINT_ALPHA_TRAN);
            // paint left handel
            mRectTrimHandle.set(mRectTrim.left - LEFT_BORDER_WIDTH / 2, mRectTrim.top,
                    mRectTrim.left + LEFT_BORDER_WIDTH / 2, mRectTrim.bottom);
            canvas.drawRect(mRectTrimHandle, PAINT_HANDLE);
            // paint right handel
            mRectTrimHandle.set(mRectTrim.right - LEFT_BORDER_WIDTH / 2, mRectTrim.top,

                    mRectTrim.right + LEFT_BORDER_WIDTH / 2, mRectTrim.bottom);
            canvas.drawRect(mRectTrimHandle, PAINT_HANDLE);

            // paint top
            mRectTrimHandle.set(mRectTrim.left - LEFT_BORDER_WIDTH / 2, mRectTrim.top
                            - TOP_BORDER_WIDTH / 2, mRectTrim.right + LEFT_BORDER_WIDTH / 2,
                    mRectTrim.top + TOP_BORDER_WIDTH / 2);
            canvas.drawRect(mRectTrimHandle, PAINT_HANDLE);

            // paint bottom
            mRectTrimHandle.set(mRectTrim.left - LEFT_BORDER_WIDTH / 2, mRectTrim.bottom
                            - TOP_BORDER_WIDTH / 2, mRectTrim.right + LEFT_BORDER_WIDTH / 2,
                    mRectTrim.bottom + TOP_BORDER_WIDTH / 2);

            canvas.drawRect(mRectTrimHandle, PAINT_HANDLE);
            canvas.drawRect(mRectTrimHandle, PAINT_HANDLE);

            // draw border circle
            if (mTrimLeftLongPressed || mTrimLeftPressed) {
                canvas.drawCircle(mRectTrim.left, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS_LARGE, PAINT_HANDLE);
                canvas.drawCircle(mRectTrim.right, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS, PAINT_HANDLE);
            } else if (mTrimRightLongPressed || mTrimRightPressed) {
                canvas.drawCircle(mRectTrim.left, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS, PAINT_HANDLE);
                canvas.drawCircle(mRectTrim.right, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS_LARGE, PAINT_HANDLE);
            } else {
                canvas.drawCircle(mRectTrim.left, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS, PAINT_HANDLE);
                canvas.drawCircle(mRectTrim.right, mRectTrim.top + mRectTrim.height() / 2f,
                        CIRCLE_RADIUS, PAINT_HANDLE);
            }

        }
    }

    /**
     * Takes effect on the next draw through the doubled tick spacing, and on moves through the
     * zoomed path in onTouchEvent.
     */
    public void setZoom(boolean zoomedIn) {
        mZoomedIn = zoomedIn;
        invalidate();
    }

    /**
     * Draws the slow-mo tick row. Faint ticks run every INTERVAL from each inner edge up to the
     * slow-mo span, then wider ticks run every 2 × INTERVAL across the span, and in edit mode
     * taller markers mark both span edges.
     */
    private void drawIndicatorPanel(Canvas canvas) {
        int alpha = PAINT_ALPHA;
        PAINT.setColor(Color.WHITE);
        PAINT.setAlpha(PAINT_ALPHA);

        float INDICATOR_LEFT = 0 + TRIMBAR_MARGIN;
        float INDICATOR_RIGHT = getWidth() - INDICATOR_LEFT;
        // Zooming doubles the tick spacing and the span edges. The edges are pixel coordinates
        // that already include the left margin, so doubling them doubles that margin as well.
        final int INTERVAL = mZoomedIn ? INDICATOR_GAP * 2 : INDICATOR_GAP;
        // Centre line of the tick row: half the panel's top margin below TOP_MARGIN in edit mode,
        // and a third of the panel height otherwise.
        final int TOP = mEditMode ? TOP_MARGIN + TOP_BOTTOM_MARGIN / 2
                : TOP_MARGIN + BOTTOM_MARGIN / 3;
        final float left = mZoomedIn ? mRectSlow.left * 2 : mRectSlow.left;
        final float right = mZoomedIn ? mRectSlow.right * 2 : mRectSlow.right;
        // left fat indicator
        float left_line = INDICATOR_LEFT;
        // Left faint ticks start at the inner left edge and stop before the span start. Example:
        // with margin 40, gap 20 and a span starting at 105, ticks fall at 40, 60, 80 and 100.
        while (left_line < left) {
            canvas.drawRect(left_line - INDICATOR_WIDTH / 2, TOP - INDICATOR_HEIGHT / 2,
                    left_line + INDICATOR_WIDTH / 2, INDICATOR_HEIGHT / 2 + TOP, PAINT);

            left_line += INTERVAL;

        }
        // right fat indicator
        float right_line = INDICATOR_RIGHT;
        while (right_line > right) {
            canvas.drawRect(right_line - INDICATOR_WIDTH / 2, TOP - INDICATOR_HEIGHT / 2,
                    right_line + INDICATOR_WIDTH / 2, INDICATOR_HEIGHT / 2 + TOP, PAINT);
            right_line -= INTERVAL;

        }

        // Span ticks use the handle paint, opaque unless a trim handle is pressed, in which case
        // they use the faint alpha.
        if (!mTrimLeftPressed && !mTrimRightPressed) {
            alpha = PAINT_ALPHA_TRAN;
        }
        PAINT_HANDLE.setAlpha(alpha);
        // middle fat indicator
        float middle_line = left + 0;
        while (middle_line < right) {
            // Outside edit mode the span ticks use the faint PAINT instead.
            if (mEditMode) {
                canvas.drawRect(middle_line - INDICATOR_WIDTH, TOP - INDICATOR_HEIGHT / 2,
                        middle_line + INDICATOR_WIDTH, INDICATOR_HEIGHT / 2 + TOP, PAINT_HANDLE);
            } else {
                canvas.drawRect(middle_line - INDICATOR_WIDTH, TOP - INDICATOR_HEIGHT / 2,
                        middle_line + INDICATOR_WIDTH, INDICATOR_HEIGHT / 2 + TOP, PAINT);
            }
            middle_line += (INTERVAL * 2);

        }
        if (mEditMode) {
            // left handle indicator
            canvas.drawRect(left - INDICATOR_WIDTH, TOP - INDICATOR_HEIGHT, left
                    + INDICATOR_WIDTH, INDICATOR_HEIGHT + TOP, PAINT_HANDLE);
            // right handle indicator
            canvas.drawRect(right - INDICATOR_WIDTH, TOP - INDICATOR_HEIGHT, right
                    + INDICATOR_WIDTH, INDICATOR_HEIGHT + TOP, PAINT_HANDLE);
        }

    }

    /**
     * Must be set before setDuration for the trailer to be read from this path; a path takes
     * precedence over the Uri.
     */
    public void setVideoPath(String videoPath) {
        mSourceVideoPath = videoPath;
    }

    public void setVideoUri(Uri videoUri) {
        mSourceVideoUri = videoUri;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setFakeState(boolean fake) {
        mFake = fake;
    }

    /**
     * Resets all positions for a new video and loads the slow-mo span. The span starts at 10% and
     * 90%, is replaced by the file trailer when one is read, goes back to 10%/90% if both values
     * are zero, and becomes the whole video in fake state. mDuration is assigned before the reads
     * because they scale the stored percentages by it.
     */
    public void setDuration(final int duration) {
        Log.i(TAG, "::setDuration duration = " + duration);
        mDuration = duration;
        mVideoDuration = duration;
        mStart = 0;
        mTrimStart = 0;
        mTrimEnd = duration;
        mSlowMoStart = Math.round(duration * 0.1f);
        mSlowMoEnd = Math.round(duration * 0.9f);
        int[] slowmo = null;
        if (mSourceVideoPath != null) {
            slowmo = readExtraMetadata(mSourceVideoPath);
        } else if (mSourceVideoUri != null) {
            slowmo = readExtraMetadata(mContext, mSourceVideoUri);
        }
        if (slowmo != null) {
            mSlowMoStart = slowmo[0];
            mSlowMoEnd = slowmo[1];
        }
        Log.d(TAG, "addExtraMetadata onCreate mSloMoStart=" + mSlowMoStart + ",mSloMoEnd=" + mSlowMoEnd + ",total=" + duration);
        // Both values are zero when the trailer holds 0000, or when the duration is too small for
        // the percentages to reach 1 ms.
        if (mSlowMoStart == 0 && mSlowMoEnd == 0) {
            mSlowMoStart = duration * 10 / 100;
            mSlowMoEnd = duration * 90 / 100;
        }
        if (mFake) {
            mSlowMoStart = 0;
            mSlowMoEnd = duration;
        }
        Log.d(TAG, "addExtraMetadata onCreate mSloMoStart=" + mSlowMoStart + ",mSloMoEnd=" + mSlowMoEnd + ",total=" + duration);
        // Keeps the end after the start. A reversed trailer such as 8020 on a 10000 ms video gives
        // start 8000 and end 8800.
        mSlowMoEnd = mSlowMoEnd > mSlowMoStart ? mSlowMoEnd : mSlowMoStart + MIN_SLOW;
        invalidate();
    }

    /**
     * These setters store the value as given, with none of the clamps that scroll applies, and do
     * not request a redraw.
     */
    public void setTrimStart(int trimStart) {
        mTrimStart = trimStart;
    }

    public void setTrimEnd(int trimEnd) {
        mTrimEnd = trimEnd;
    }

    public void setSlowMoStart(int slowMoStart) {
        mSlowMoStart = slowMoStart;
    }

    public void setSlowMoEnd(int slowMoEnd) {
        mSlowMoEnd = slowMoEnd;
    }

    public int getTrimStart() {
        return mTrimStart;
    }

    public int getTrimEnd() {
        return mTrimEnd;
    }

    public int getSlowMoStart() {
        return mSlowMoStart;
    }

    public int getSlowMoEnd() {
        return mSlowMoEnd;
    }

    /**
     * Width is taken directly from the width measure spec. Height is the thumb plus margins when
     * the trim view is shown, and only mTrimTopMargin otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mShowTrimView) {
            setMeasuredDimension(widthMeasureSpec, THUMB_HEIGHT + TOP_MARGIN + TOP_BOTTOM_MARGIN);
        } else {
            setMeasuredDimension(widthMeasureSpec, mTrimTopMargin);
        }
    }

    public int getCurrentPlayPosition() {
        return mCurrentPlayPosition;
    }

    public int getEDLPlayPosition() {
        return mEdlPosition;
    }

    /**
     * Only updates the percentage returned by getProgress. Example: 15000 ms of 60000 gives 25.
     */
    private void seekTo(int position) {
        Log.i(TAG, "::seekTo position = " + position);
        mProgress = position * 100f / mDuration;
    }

    /**
     * Inverse of seekTo; postInvalidate allows this to be called from a thread other than the UI
     * thread.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        mCurrentPlayPosition = (int) (mDuration * progress / 100f);
        Log.i(TAG, "::setProgress current = " + mCurrentPlayPosition);
        postInvalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * The long multiplication keeps large durations from overflowing int, and the integer division
     * truncates: 5999 of 6000 ms gives 99, not 99.98.
     */
    public float getTrimEndProgress() {
        return (float) (mTrimEnd * 100L / mDuration);
    }

    /**
     * Callbacks for presses and position changes. The Changed callbacks receive the moved value in
     * milliseconds.
     */
    public static interface TrimBarListener {
        public void onSeekChanged(int position);

        public void onTrimPositionsChanged(int position);

        public void onSlowMoPositionsChanged(int position);

        public void onSeekPressed();

        public void onTrimLeftPressed();

        public void onTrimRightPressed();

        public void onTrimLeftLongPressed();

        public void onTrimRightLongPressed();

        public void onSlowMoLeftLongPressed();

        public void onSlowMoRightLongPressed();

        public void onSeekLongPressed();

        public void onSlowMoLeftPressed();

        public void onSlowMoRightPressed();

        public void onTrimRectPressed();

        public void onHandlesReleased();
    }

    public TrimBarListener getTrimBarListener() {
        return mTrimBarListener;
    }

    public void setTrimBarListener(TrimBarListener trimBarListener) {
        mTrimBarListener = trimBarListener;
    }

    public boolean isUserEngaged() {
        return mUserEngaged;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Takes effect on the next touch; no redraw is requested.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public void setTrimTopMargin(int trimTopMargin) {
        mTrimTopMargin = trimTopMargin;
    }

    /**
     * Also changes the measured height, but no layout or redraw is requested here.
     */
    public void setShowTrimView(boolean showTrimView) {
        mShowTrimView = showTrimView;
    }

    public void setShowSloMoView(boolean showSloMoView) {
        mShowSlomoView = showSloMoView;
    }

    /**
     * Writes the slow-mo span as a four-digit trailer: percentages of the whole video for type 1,
     * of the trim window for type 0, and 10 and 90 for any other type. Example with type 0: trim
     * 2000..12000 and slow-mo 4000..10000 give 20 and 80, stored as 2080.
     */
    public void addExtraMetadata(String path, int type) {
        if (mShowSlomoView) {
            int trimLeft = 10;
            int trimRight = 90;
            if (type == 1) {
                trimLeft = (int) (getSlowMoStart() * 100L / mDuration);
                trimRight = (int) (getSlowMoEnd() * 100L / mDuration);
            } else if (type == 0) {
                trimLeft = (int) (((long) getSlowMoStart() - getTrimStart()) * 100L / ((long) getTrimEnd() - getTrimStart()));
                trimRight = (int) (((long) getSlowMoEnd() - getTrimStart()) * 100L / ((long) getTrimEnd() - getTrimStart()));
            }
            StringBuffer sb = new StringBuffer();

            // Each percentage is capped at 99 and zero-padded, so every value from 0 up fills
            // exactly two characters and the trailer stays 12 bytes long.
            if (trimLeft >= 100) {
                trimLeft = 99;
            }
            if (trimRight >= 100) {
                trimRight = 99;
            }
            sb.append(trimLeft >= 10 ? trimLeft : "0" + trimLeft);
            sb.append(trimRight >= 10 ? trimRight : "0" + trimRight);

            // Called for its side effect only. It sets mHasSMSEByte when this file already has a
            // trailer, which decides overwrite versus append below. The flag is cleared first, so
            // a trailer read from another file does not count.
            mHasSMSEByte = false;
            readExtraMetadata(path);
            Log.d(TAG, "addExtraMetadata mHasSMSEByte ====" + mHasSMSEByte);
            addExtraMetadata(path, SLOWMO_KEY, sb.toString());
        }
    }

    /**
     * Size in bytes of the trailer's leading int.
     */
    private static int FLAG_LENGTH = 4; //each int is 4 bytes

    // Appends (or overwrites, if already present) a trailer of size int, key and value at the end of the file.
    private void addExtraMetadata(String path, String key, String val) {
        File videoFile = new File(path);
        if (videoFile.exists()) {
            Log.d(TAG, "addExtraMetadata file.length=" + videoFile.length());
            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(videoFile, "rw");
                accessFile.seek(0L);
                // Trailer size: 4 key bytes + 4 value bytes + 4 size bytes = 12, matching the 12
                // bytes that readExtraMetadata reads back.
                int total = key.length() + val.length() + FLAG_LENGTH;
                // When a trailer was found, the region starts 12 bytes before the end and
                // overwrites it in place; otherwise it starts at the current file length.
                MappedByteBuffer map = accessFile.getChannel().map(
                        FileChannel.MapMode.READ_WRITE,
                        (mHasSMSEByte ? videoFile.length() - total
                                : videoFile.length()),
                        total);
                // putInt writes the size big-endian, the ByteBuffer default, ahead of the key and
                // value bytes.
                map.putInt(total);
                map.put(key.getBytes());
                map.put(val.getBytes());
            } catch (FileNotFoundException e) {
                // Failures are logged and the method returns normally; the finally block closes
                // the file in either case.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                        Log.d(TAG, "addExtraMetadata 222 file.length=" + videoFile.length());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the stored span in milliseconds from the last 12 bytes of the file, or 10%/90% of
     * mDuration when no usable trailer is found. It returns null only when the file does not
     * exist, and sets mHasSMSEByte when a trailer is found.
     */
    private int[] readExtraMetadata(String path) {

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        RandomAccessFile accessFile = null;
        int[] slowmo = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            // size int, key and four percent digits
            int length = 12;
            // For a file shorter than 12 bytes this offset is negative, so seek throws and the
            // method ends with the default span.
            accessFile.seek(file.length() - length);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; ++i) {
                byte b = accessFile.readByte();
                // Each byte becomes one char, so the bytes of the size int sit in the string ahead
                // of the ASCII key and digits.
                char brl = ((char) b);
                sb.append(brl);
                Log.d(TAG, "addExtraMetadata map ====" + brl);
            }
            String trailer = sb.toString();
            if (trailer.contains(SLOWMO_KEY)) {
                // The digits follow the key: characters 4 and 5 after it are the start percent,
                // and 6 and 7 the end percent. Example: the key followed by 1085 with mDuration
                // 20000 gives 2000 and 17000 ms.
                int start = sb.lastIndexOf(SLOWMO_KEY);
                int ss = (int) (Long.parseLong(sb.substring(start + 4, start + 6)
                        .toString()) * mDuration / 100);
                int es = (int) (Long.parseLong(sb.substring(start + 6, start + 8)
                        .toString()) * mDuration / 100);
                mHasSMSEByte = true;
                slowmo = new int[]{ss, es};
                return slowmo;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // Non-digit characters after the key also fall back to 10% and 90%.
            e.printStackTrace();
            slowmo = new int[]{mDuration * 10 / 100, mDuration * 90 / 100};
            return slowmo;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        slowmo = new int[]{mDuration * 10 / 100, mDuration * 90 / 100};
        return slowmo;
    }

    /**
     * Reads the same trailer through a content Uri using the raw descriptor. It returns null if no
     * descriptor is available, and otherwise the stored span or the 10%/90% default.
     */
    private int[] readExtraMetadata(Context ctx, Uri uri) {
        int[] slowmo = null;
        FileDescriptor fd = null;
        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            fd = pfd.getFileDescriptor();
            if (fd == null) {
                return slowmo;
            }
            // size int, key and four percent digits
            int len = 12;
            // Positions the descriptor 12 bytes before the end of the file.
            Os.lseek(fd, -len, OsConstants.SEEK_END);
            StringBuffer sb = new StringBuffer();
            byte[] buff = new byte[len];
            // A single read fills the buffer; if it returns fewer than 12 bytes, the rest stay
            // zero.
            Os.read(fd, buff, 0, buff.length);
            for (int i = 0; i < len; ++i) {
                char brl = (char) buff[i];
                sb.append(brl);
                Log.d(TAG, "addExtraMetadata map ====" + brl);
            }
            String trailer = sb.toString();
            Log.d(TAG, "addExtraMetadata map ====" + trailer);
            if (trailer.contains(SLOWMO_KEY)) {
                int start = sb.lastIndexOf(SLOWMO_KEY);
                int ss = (int) (Long.parseLong(sb.substring(start + 4, start + 6)
                        .toString()) * mDuration / 100);
                int es = (int) (Long.parseLong(sb.substring(start + 6, start + 8)
                        .toString()) * mDuration / 100);
                mHasSMSEByte = true;
                slowmo = new int[]{ss, es};
                return slowmo;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ErrnoException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            slowmo = new int[]{mDuration * 10 / 100, mDuration * 90 / 100};
            return slowmo;
        } finally {
            // The descriptor is closed through Os.close, and any error on close is ignored.
            if (fd != null) {
                try {
                    Os.close(fd);
                } catch (ErrnoException e) {
                    // Do nothing
                }
            }
        }
        slowmo = new int[]{mDuration * 10 / 100, mDuration * 90 / 100};
        return slowmo;
    }
}
