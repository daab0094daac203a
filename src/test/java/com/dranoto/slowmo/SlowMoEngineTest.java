package com.dranoto.slowmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.TextureView;

import com.obdarel.filemanager.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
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
        source = new File(tmp.getRoot(), "slomo.mp4").getAbsolutePath();
        TestHost.video(source, 1500000, 240, true, 0);
        engine = new SlowMoEngine();
        engine.init(RuntimeEnvironment.getApplication());
        engine.setSourcePath(source);
    }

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
        final List<float[]> updates = new CopyOnWriteArrayList<>();
        engine.setTrimStart(500000);
        engine.setTrimEnd(1000000);
        String out = new File(tmp.getRoot(), "trim.mp4").getAbsolutePath();
        engine.saveTrim(out, (result, progress) -> updates.add(new float[]{result, progress}));
        assertTrue(TestHost.waitFor(() -> !updates.isEmpty() && updates.get(updates.size() - 1)[0] != 0, 30000));
        assertEquals(SlowMoEngine.OnProgressUpdateListener.SUCCESS, (int) updates.get(updates.size() - 1)[0]);
        List<Long> video = sampleTimes(out, "video/");
        // 500 ms is frame 120, a sync frame (every 30th); the first frame at or past 1 s ends it.
        assertEquals(0L, (long) video.get(0));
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
        assertEquals(500000 + 4 * 500000 + 500000, engine.getVideoOutDuration());
        List<Long> video = sampleTimes(out, "video/");
        assertEquals(360, video.size());
        // 1 s (frame 240) is the end of the slow range: 0.5 s + 4 x 0.5 s.
        assertEquals(2500000L, (long) video.get(240));
        // The audio (1024-sample AAC frames at 44.1 kHz) ends with the video, within a frame
        // (fed at the source's 48 kHz it would end near 3.25 s).
        List<Long> audio = sampleTimes(out, "audio/");
        long audioEnd = audio.get(audio.size() - 1) + 23220;
        assertTrue(audioEnd + " vs 3000000", Math.abs(audioEnd - 3000000) <= 23220);
    }

    @Test
    public void seekRendersAFrameAndAFailedSeekLeavesTheEngineUsable() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        final boolean[] done = new boolean[1];
        // No surface yet: the decoder cannot be configured and the seek fails.
        engine.seekPreview(view, () -> done[0] = true, new PreviewParam(), 700000);
        TestHost.waitFor(() -> false, 300);
        assertFalse(done[0]);
        TestHost.surface(view);
        engine.seekPreview(view, () -> done[0] = true, new PreviewParam(), 700000);
        assertTrue(TestHost.waitFor(() -> done[0], 15000));
    }

    @Test
    public void aNormalFrameRateVideoIsRefused() throws Exception {
        String normal = new File(tmp.getRoot(), "normal.mp4").getAbsolutePath();
        TestHost.video(normal, 1500000, 30, false, 90);
        engine.setSourcePath(normal);
        assertNull(engine.getThumbnailEngine());
        assertEquals(720, engine.getVideoWidth());
        assertTrue(engine.isPortraitVideo());
    }
}
