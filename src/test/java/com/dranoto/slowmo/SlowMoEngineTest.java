/*
 * Robolectric tests of SlowMoEngine on generated videos. Each test gets a fresh engine pointed at
 * a 1.5 s, 240 frame-per-second source in a temporary folder. The tests cover trim and slow-motion
 * export, seeking and playing a preview on a TextureView, switching to a silent source, thumbnail
 * generation and refusing a normal frame-rate video. Results come back on engine threads. The
 * tests therefore collect them in thread-safe lists and poll with TestHost.waitFor until a
 * condition holds or the timeout ends.
 */
package com.dranoto.slowmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.TextureView;

import com.dranoto.util.HandlerThreadPool;
import com.obdarel.filemanager.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SlowMoEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String source;
    private SlowMoEngine engine;

    @Before
    public void setUp() throws Exception {
        // The source lives in the per-test temporary folder, so each test starts from its own
        // fresh file.
        source = new File(tmp.getRoot(), "slomo.mp4").getAbsolutePath();
        TestHost.video(source, 1500000, 240, true, 0);
        engine = new SlowMoEngine();
        engine.init(RuntimeEnvironment.getApplication());
        engine.setSourcePath(source);
    }

    /**
     * Selects every track whose MIME type starts with the prefix and collects its sample times in
     * microseconds until getSampleTime turns negative at the end of the data.
     */
    private static List<Long> sampleTimes(String path, String mimePrefix) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
            }
        }
        List<Long> times = new ArrayList<>();
        while (extractor.getSampleTime() >= 0) {
            times.add(extractor.getSampleTime());
            extractor.advance();
        }
        return times;
    }

    @Test
    public void trimWritesTheWindowFromItsSyncPointRebasedToZero() throws Exception {
        // A copy-on-write list, because the listener adds from an engine thread while the test
        // thread reads.
        final List<float[]> updates = new CopyOnWriteArrayList<>();
        engine.setTrimStart(500000);
        engine.setTrimEnd(1000000);
        String out = new File(tmp.getRoot(), "trim.mp4").getAbsolutePath();
        engine.saveTrim(out, (result, progress) -> updates.add(new float[]{result, progress}));
        // Waits for the first update whose result is not 0; that update must then be SUCCESS.
        assertTrue(TestHost.waitFor(() -> !updates.isEmpty() && updates.get(updates.size() - 1)[0] != 0, 30000));
        assertEquals(SlowMoEngine.OnProgressUpdateListener.SUCCESS, (int) updates.get(updates.size() - 1)[0]);
        List<Long> video = sampleTimes(out, "video/");
        // 500 ms is frame 120, a sync frame (every 30th); the first frame at or past 1 s ends it.
        assertEquals(0L, (long) video.get(0));
        // The output runs from frame 120 through frame 240, the first frame at 1 s, inclusive: 241
        // - 120 = 121 frames.
        assertEquals(241 - 120, video.size());
        assertFalse(sampleTimes(out, "audio/").isEmpty());
    }

    @Test
    public void exportStretchesTheSlowRangeAndReportsOutputTime() throws Exception {
        final List<float[]> updates = new CopyOnWriteArrayList<>();
        engine.setSlowMoStart(500000);
        engine.setSlowMoEnd(1000000);
        engine.setSlowMoSpeed(SlowMoEngine.Speed.SLOW_4X);
        String out = new File(tmp.getRoot(), "export.mp4").getAbsolutePath();
        engine.save(out, (result, progress) -> updates.add(new float[]{result, progress}));
        assertTrue(TestHost.waitFor(() -> !updates.isEmpty() && updates.get(updates.size() - 1)[0] != 0, 40000));
        assertEquals(SlowMoEngine.OnProgressUpdateListener.SUCCESS, (int) updates.get(updates.size() - 1)[0]);
        // 0.5 s before the range, plus the 0.5 s range played four times slower, plus the last 0.5
        // s: 3,000,000 µs.
        assertEquals(500000 + 4 * 500000 + 500000, engine.getVideoOutDuration());
        List<Long> video = sampleTimes(out, "video/");
        // Export keeps every source frame, 1.5 s × 240 = 360, and only moves their times.
        assertEquals(360, video.size());
        // 1 s (frame 240) is the end of the slow range: 0.5 s + 4 x 0.5 s.
        assertEquals(2500000L, (long) video.get(240));
        // The audio (1024-sample AAC frames at 44.1 kHz) ends with the video, within a frame
        // (fed at the source's 48 kHz it would end near 3.25 s).
        List<Long> audio = sampleTimes(out, "audio/");
        // 23220 µs is one AAC frame, 1024 / 44100 s, added to the last frame's start to give the
        // time the audio ends.
        long audioEnd = audio.get(audio.size() - 1) + 23220;
        assertTrue(audioEnd + " vs 3000000", Math.abs(audioEnd - 3000000) <= 23220);
    }

    @Test
    public void seekRendersAFrameAndAFailedSeekLeavesTheEngineUsable() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        final boolean[] done = new boolean[1];
        // No surface yet: the decoder cannot be configured and the seek fails.
        engine.seekPreview(view, () -> done[0] = true, new PreviewParam(), 700000);
        // A wait that always times out, giving a failed seek 300 ms to report done wrongly.
        TestHost.waitFor(() -> false, 300);
        assertFalse(done[0]);
        TestHost.surface(view);
        // The same engine seeks again once the view has a surface, which shows that the failed
        // seek left it usable.
        engine.seekPreview(view, () -> done[0] = true, new PreviewParam(), 700000);
        assertTrue(TestHost.waitFor(() -> done[0], 15000));
    }

    @Test
    public void aPreviewThatCannotStartReportsFailure() throws Exception {
        String silent = new File(tmp.getRoot(), "silent.mp4").getAbsolutePath();
        // A 1 s source without sound, so only the video decoder is involved.
        TestHost.video(silent, 1000000, 240, false, 0);
        engine.setSourcePath(silent);
        final List<Integer> ends = new CopyOnWriteArrayList<>();
        // No surface: the decoder cannot be configured.
        engine.playPreview(new TextureView(RuntimeEnvironment.getApplication()),
                (result, progress) -> ends.add(result), new PreviewParam(), 0);
        // FAILED must reach the listener within 5 s, not just leave the preview hanging.
        assertTrue(TestHost.waitFor(() -> ends.contains(SlowMoEngine.OnProgressUpdateListener.FAILED), 5000));
    }

    @Test
    public void aPreviewEndsOnceWhenTheVideoEnds() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        TestHost.surface(view);
        engine.setSlowMoSpeed(SlowMoEngine.Speed.NORMAL);
        final int[] audioBytes = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes[0] += data.length);
        final List<Integer> ends = new CopyOnWriteArrayList<>();
        engine.playPreview(view, (result, progress) -> {
            if (result != SlowMoEngine.OnProgressUpdateListener.IN_PROGRESS) {
                ends.add(result);
            }
        }, new PreviewParam(), 0);
        // The audio, as long as the video, is written at once here and ends long before it: its
        // 71 frames, then the end of stream, which repeats the last one.
        assertTrue(TestHost.waitFor(() -> audioBytes[0] >= 72 * 4096, 15000));
        // Robolectric's codec goes on calling back after release: its thread quits once the end
        // is handled.
        HandlerThreadPool.quit("audio.thread");
        // Only the video's end ends the preview; it is paced by the clock, which moves here
        // only when told.
        assertTrue(TestHost.waitFor(() -> {
            // Each poll moves the clock 50 ms so that the paced video frames keep coming.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return !ends.isEmpty();
        }, 15000));
        // Leaves 300 ms for a second end report to arrive before checking that there was exactly
        // one.
        TestHost.waitFor(() -> false, 300);
        assertEquals(Arrays.asList(SlowMoEngine.OnProgressUpdateListener.SUCCESS), ends);
    }

    @Test
    public void aSilentVideoAfterOneWithSoundHasNoAudio() throws Exception {
        String silent = new File(tmp.getRoot(), "silent.mp4").getAbsolutePath();
        TestHost.video(silent, 1000000, 240, false, 0);
        engine.setSourcePath(silent);
        // The duration must be the new source's 1 s, not the first source's 1.5 s.
        assertEquals(1000000, engine.getVideoDuration());
        // hasAudio must be reset by setSourcePath, not left true from the first source, which has
        // sound.
        assertFalse(engine.hasAudio);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailsOfAVideoStillRenderingAreNotCachedForTheNextOne() throws Exception {
        final String other = new File(tmp.getRoot(), "other.mp4").getAbsolutePath();
        TestHost.video(other, 3000000, 240, false, 0);
        final ThumbnailEngine thumbs = engine.getThumbnailEngine();
        final List<Integer> colors = new CopyOnWriteArrayList<>();
        thumbs.setOnThumbReadyCallBack((index, bitmap) -> {
            colors.add(bitmap.getPixel(0, 0));
            // The first callback starts the second video while the first one's eight thumbnails
            // are still being made.
            if (colors.size() == 1) {
                // The next video is picked while the first one's frames are still being made.
                thumbs.generate(other, 0, 800000, 8);
            }
        });
        thumbs.generate(source, 0, 800000, 8);
        // Eight thumbnails from each video, 16 in all.
        assertTrue(TestHost.waitFor(() -> colors.size() == 16, 30000));
        // The frames every 100 ms darken with the length: 17 at 100 ms in the first, 8 in the other.
        assertEquals(0xff000000 | 100000 * 0xff / 1500000, (int) colors.get(1));
        // Index 9 is the second video's 100 ms frame: 100000 × 255 / 3000000 = 8.5, which the
        // integer division turns into 8.
        assertEquals(0xff000000 | 100000 * 0xff / 3000000, (int) colors.get(9));
        // Lets the thumbnail and decoder threads finish before the test ends.
        TestHost.settle(30000, "thumb.request.thread", "decoder.thread");
    }

    @Test
    public void aNormalFrameRateVideoIsRefused() throws Exception {
        String normal = new File(tmp.getRoot(), "normal.mp4").getAbsolutePath();
        TestHost.video(normal, 1500000, 30, false, 90);
        engine.setSourcePath(normal);
        // A 30 frame-per-second source gets no thumbnail engine.
        assertNull(engine.getThumbnailEngine());
        // The engine still reads the refused video's size and orientation: a width of 720 and a
        // portrait video.
        assertEquals(720, engine.getVideoWidth());
        assertTrue(engine.isPortraitVideo());
    }
}
