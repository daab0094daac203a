/*
 * Wires one ButtonEventHandler as both the touch and the click listener of a view in a real
 * activity, and logs each callback into a string. Down and up events are then dispatched while the
 * main looper is advanced by set times. A short tap yields press, release and click. Holding for
 * 300 ms starts a long press that ends before the release and gives no click.
 */
package com.obdarel.filemanager.singleton;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ButtonEventHandlerTest {
    /**
     * Every callback appends one word and a space, so a whole sequence of calls is compared as a
     * single string.
     */
    private final StringBuilder events = new StringBuilder();
    private View button;

    @Before
    public void setUp() {
        ButtonEventHandler handler = new ButtonEventHandler();
        handler.setClickEventListener(() -> events.append("click "));
        handler.setTouchStateListener(new ButtonEventHandler.TouchStateListener() {
            @Override
            public void onPress() {
                events.append("press ");
            }

            @Override
            public void onRelease() {
                events.append("release ");
            }
        });
        handler.setLongPressListener(new ButtonEventHandler.LongPressEventListener() {
            @Override
            public void onLongPressStarted() {
                events.append("longStart ");
            }

            @Override
            public void onLongPressEnded() {
                events.append("longEnd ");
            }
        });
        Activity screen = Robolectric.setupActivity(Activity.class);
        button = new View(screen);
        // Press, release and long press come in through the touch path, and the click needs the
        // click listener as well.
        button.setOnTouchListener(handler);
        button.setOnClickListener(handler);
        // The view is attached to the activity's window, so the runnables it posts run on the main
        // looper.
        screen.setContentView(button);
    }

    /**
     * Builds an event at position 1,1 with meta state 0 and the same down and event time, and
     * recycles it after dispatch.
     */
    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
        button.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aShortTapPressesReleasesAndClicks() {
        touch(MotionEvent.ACTION_DOWN);
        // 100 ms is under the long-press delay, so the up event counts as a tap.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP);
        // Idling a further 500 ms lets any posted click run before the log is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("press release click ", events.toString());
    }

    @Test
    public void holdingPast300msStartsALongPressThatEndsOnReleaseWithoutAClick() {
        touch(MotionEvent.ACTION_DOWN);
        // At 299 ms no long press has started, and one more millisecond starts it, so the delay is
        // exactly 300 ms.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals("press ", events.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("press longStart ", events.toString());
        touch(MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // longEnd comes before release, and no click follows a long press.
        assertEquals("press longStart longEnd release ", events.toString());
    }
}
