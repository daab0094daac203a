/*
 * Checks TrimBar's handle limits and the 12-byte slow-motion trailer it appends to a 100-byte
 * zero-filled file. Each test builds a bar over that file at a fixed width and drags with
 * synthetic touch events along a row chosen by y. It then reads the trim and slow-motion times, or
 * the file's tail. Building a new bar on the same file shows that the trailer is read back when
 * the video path is set.
 */
package com.obdarel.filemanager.app.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;

/** TrimBar's limits on its handles and the slow-motion trailer it writes. */
@RunWith(RobolectricTestRunner.class)
public class TrimBarTest {
    // 16 px margins either side of a 1000 px track (mdpi), 24 px above the thumbnails.
    private static final int WIDTH = 1032;
    /**
     * Touch rows used by the tests: y 60 lands on the trim handles and y 30 on the slow-motion
     * handles.
     */
    private static final int Y_TRIM = 60;
    private static final int Y_SLOW = 30;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TrimBar bar;
    private File video;

    @Before
    public void setUp() throws Exception {
        video = tmp.newFile("v.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[100]);
        out.close();
    }

    private TrimBar bar(int durationMs) {
        bar = new TrimBar(RuntimeEnvironment.getApplication());
        // A proxy that answers every listener call with null gives the bar a listener without
        // writing a class.
        bar.setTrimBarListener((TrimBar.TrimBarListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TrimBar.TrimBarListener.class}, (proxy, method, args) -> null));
        bar.setVideoPath(video.getAbsolutePath());
        bar.setDuration(durationMs);
        bar.setTrimTopMargin(24);
        // An exact width with an unspecified height lets the bar choose its own height before
        // layout.
        bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, WIDTH, bar.getMeasuredHeight());
        frame();
        return bar;
    }

    private void frame() {
        // Bitmap.createBitmap rejects a zero height, hence the floor of 1.
        bar.draw(new Canvas(Bitmap.createBitmap(WIDTH, Math.max(1, bar.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A finger put down at fromX, dragged in steps to toX and lifted. */
    private void drag(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart spread the drag evenly from fromX to toX before the lift at
            // 120 ms.
            bar.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        bar.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        frame();
    }

    private String trailer() throws Exception {
        RandomAccessFile f = new RandomAccessFile(video, "r");
        byte[] b = new byte[12];
        f.seek(f.length() - 12);
        f.readFully(b);
        f.close();
        // The first 4 of the 12 tail bytes are skipped; the test compares the 8 ASCII bytes after
        // them.
        return new String(b, 4, 8, "US-ASCII");
    }

    @Test
    public void trimKeepsOneSecondAndPullsTheSlowRangeInside() {
        bar(10000);
        // From the track's left edge at x 16 to x 1000 is 984 of 1000 px, about 9840 ms of 10000.
        // The start stops at 9000 so one second stays, and the slow range is moved inside, to 9000
        // through 9800.
        drag(16, 1000, Y_TRIM);
        assertEquals(9000, bar.getTrimStart());
        assertEquals(10000, bar.getTrimEnd());
        assertEquals(9000, bar.getSlowMoStart());
        assertEquals(9800, bar.getSlowMoEnd());
    }

    @Test
    public void slowRangeKeepsEightHundredMilliseconds() {
        bar(10000);
        // x 916 is 900 px into the track, 9000 ms, where the slow end handle sits. x 120 is 104
        // px, about 1040 ms, so keeping 800 ms puts the start near 240 ms.
        drag(916, 120, Y_SLOW);
        assertEquals(800, bar.getSlowMoEnd() - bar.getSlowMoStart());
        // The end was dragged to about 1040 ms, so the start had to give way below its 1000 ms.
        assertEquals(true, bar.getSlowMoStart() < 1000);
    }

    @Test
    public void aVideoOfAtMost1050MsCannotBeTrimmed() {
        bar(1000);
        // A 1000 ms video is within the 1050 ms limit the test name gives, so the drag leaves the
        // start at 0.
        drag(16, 500, Y_TRIM);
        assertEquals(0, bar.getTrimStart());
    }

    @Test
    public void trailerHoldsTheSlowRangeOfTheVideoOrOfTheTrimAndIsReadBack() throws Exception {
        bar(10000);
        drag(16, 1000, Y_TRIM);
        bar.addExtraMetadata(video.getAbsolutePath(), 1);
        assertEquals("smse9098", trailer());
        bar.addExtraMetadata(video.getAbsolutePath(), 0);
        assertEquals("smse0080", trailer());
        bar.addExtraMetadata(video.getAbsolutePath(), 7);
        assertEquals("smse1090", trailer());
        // Three writes with different modes leave the file just 12 bytes longer than its 100, so
        // each write replaces the trailer rather than adding another.
        assertEquals(112, video.length());

        bar.addExtraMetadata(video.getAbsolutePath(), 1);
        // A new bar on the same file takes its slow range from the trailer written just before.
        bar(10000);
        assertEquals(9000, bar.getSlowMoStart());
        assertEquals(9800, bar.getSlowMoEnd());
    }

    @Test
    public void aFileWithoutATrailerGetsOneAddedAfterAFileThatHadOne() throws Exception {
        bar(10000).addExtraMetadata(video.getAbsolutePath(), 1);
        bar.addExtraMetadata(video.getAbsolutePath(), 1);
        File other = tmp.newFile("out.mp4");
        FileOutputStream out = new FileOutputStream(other);
        out.write(new byte[100]);
        out.close();
        bar.addExtraMetadata(other.getAbsolutePath(), 0);
        // The second file gets its own 12 bytes even though the bar had just written to the first
        // file twice.
        assertEquals(112, other.length());
    }

    @Test
    public void noTrailerWithoutTheSlowMotionPanel() {
        bar(10000).setShowSloMoView(false);
        bar.addExtraMetadata(video.getAbsolutePath(), 1);
        // With the slow-motion panel hidden, the file keeps its 100 bytes.
        assertEquals(100, video.length());
    }
}
