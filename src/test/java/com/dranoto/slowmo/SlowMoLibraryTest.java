/*
 * Exercises the slow-motion engine's audio decoder, audio encoder, range-slowing decoder, seeker
 * and resampler on a 1.5 s, 240 fps clip that setUp writes before each test. The clip has a sync
 * video frame every 30 frames and, unless asked otherwise, AAC frames every 21333 µs. Background
 * callbacks fill thread-safe lists, maps or one-element flags. TestHost.waitFor then pumps the
 * main looper until those results appear, and the tests assert on counts, sizes and times.
 */
package com.dranoto.slowmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.audiodecoder.MvAudioDecoder;
import com.dranoto.dsg.mmap.api.audioencorder.MvAudioEncoder;
import com.dranoto.dsg.mmap.api.audioencorder.MvAudioEncoderCallBack;
import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;
import com.obdarel.filemanager.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine's library calls that the editor does not use, as a caller would use them. */
@RunWith(RobolectricTestRunner.class)
public class SlowMoLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String source;

    @Before
    public void setUp() throws Exception {
        source = new File(tmp.getRoot(), "slomo.mp4").getAbsolutePath();
        // Arguments are path, duration in µs, frames a second, whether to add audio, and rotation.
        // Audio samples therefore fall at 0, 21333, 42666 … µs.
        TestHost.video(source, 1500000, 240, true, 0);
    }

    @Test
    public void audioFileDecodesToPcmFramesEndingWithEndOfStream() throws Exception {
        final List<MediaCodec.BufferInfo> frames = new CopyOnWriteArrayList<>();
        MvAudioDecoder decoder = new MvAudioDecoder();
        decoder.prepare(source, false, 500, (buffer, info) -> frames.add(info));
        // The results are complete only once the last recorded entry carries the end-of-stream
        // flag.
        assertTrue(TestHost.waitFor(() -> !frames.isEmpty()
                && frames.get(frames.size() - 1).flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM, 30000));
        // 1.5 s of 21.333 ms frames from the sync point at or before 500 ms (frame 23).
        assertEquals(71 - 23 + 1, frames.size());
        // The pass-through codecs hand back each 4096-byte sample unchanged.
        assertEquals(4096, frames.get(0).size);
    }

    @Test
    public void loopingAFileWithNoAudioStopsInsteadOfStartingAgain() throws Exception {
        String silent = new File(tmp.getRoot(), "silent.mp4").getAbsolutePath();
        TestHost.video(silent, 1500000, 240, false, 0);
        MvAudioDecoder decoder = new MvAudioDecoder();
        // The looping flag is set on a file with no audio track. The worker is expected to end by
        // itself rather than restart forever.
        decoder.prepare(silent, true, 0, (buffer, info) -> { });
        boolean stopped = TestHost.waitFor(() -> !decoder.isDecoding(), 5000);
        // Cancel runs before the assertion, so the decoder is stopped even when the wait timed
        // out.
        decoder.cancel();
        assertTrue(stopped);
    }

    @Test
    public void pcmEncodesToAacFramesAfterTheFormat() throws Exception {
        final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
        final List<long[]> frames = new CopyOnWriteArrayList<>();
        MvAudioEncoder encoder = new MvAudioEncoder();
        encoder.prepare(new MvAudioEncoderCallBack() {
            @Override
            public void onOutputFormatChanged(MediaFormat format) {
                formats.add(format);
            }

            @Override
            public void onOutputBufferAvailable(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                frames.add(new long[]{info.presentationTimeUs, info.size, info.flags});
            }
        });
        // The format must arrive before any PCM is fed. Its rate of 44100 is what the frame times
        // below are based on.
        assertTrue(TestHost.waitFor(() -> formats.size() == 1, 15000));
        assertEquals(44100, formats.get(0).getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // This feeds 8292 bytes, which is two full 4096-byte frames plus 100 bytes over.
        encoder.addAudioFrame(new byte[4096 * 2 + 100], 0, 4096 * 2 + 100);
        // A null, zero-length frame marks the end of the input.
        encoder.addAudioFrame(null, 0, 0);
        assertEquals(3, frames.size());
        assertArrayEquals(new long[]{0, 4096, 0}, frames.get(0));
        // One 1024-sample frame at 44100 Hz lasts 1024 / 44100 s, which is 23219 µs.
        assertEquals(23219, frames.get(1)[0]);
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, frames.get(2)[2]);
    }

    @Test
    public void sourceAudioIsSlowedInsideTheRangeOnly() throws Exception {
        SimpleExportParam param = new SimpleExportParam();
        param.sourceVideoFile = source;
        param.startTimeUs = 500000;
        param.endTimeUs = 1000000;
        // At 25 % speed, each source frame inside the range is expected to come out as 100 / 25 =
        // 4 chunks with the same time stamp.
        param.speedPercent = 25;
        param.sampleRate = 48000;
        final Map<Long, Integer> chunksPerFrame = new TreeMap<>();
        // A one-element array lets the lambda set the flag.
        final boolean[] ended = new boolean[1];
        AudioDecoder decoder = new AudioDecoder();
        decoder.startDecoding(param, 0, (buffer, info) -> {
            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                ended[0] = true;
            } else {
                // The callback runs off the test thread, and a TreeMap is not thread-safe.
                synchronized (chunksPerFrame) {
                    chunksPerFrame.merge(info.presentationTimeUs, 1, Integer::sum);
                }
            }
        });
        assertTrue(TestHost.waitFor(() -> ended[0], 30000));
        decoder.stop();
        synchronized (chunksPerFrame) {
            for (Map.Entry<Long, Integer> e : chunksPerFrame.entrySet()) {
                // Both range ends count as slowed.
                boolean slow = e.getKey() >= 500000 && e.getKey() <= 1000000;
                assertEquals("frame at " + e.getKey(), slow ? 4 : 1, (int) e.getValue());
            }
        }
    }

    @Test(timeout = 60000)
    public void seekerLandsOnTheClosestSyncFrameAndStopsAtTheEnd() throws Exception {
        MediaSeeker seeker = new MediaSeeker();
        seeker.setDataSource(source);
        // Track 0 is the video, because TestHost adds it before the audio.
        seeker.selectTrack(0);
        // Sync frames every 30 frames at 240 fps: 625 ms and 750 ms around 700 ms.
        seeker.seekTo(700000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // 700 ms is 50 ms from 750 ms and 75 ms from 625 ms.
        assertEquals(750000, seeker.getSampleTime());
        seeker.unselectTrack(0);
        seeker.selectTrack(1);
        // Audio is sought through the video's sync table too: past the end, to the last sync frame.
        seeker.seekTo(5000000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The clip's 360 video frames end with a sync frame at frame 330, which is 1375000 µs. The
        // audio sample 65 × 21333 = 1386645 µs is the first one not before that time.
        assertEquals(65 * 21333, seeker.getSampleTime());
        seeker.release();
    }

    @Test
    public void resamplerGivesFactorTimesTheInputInFrameSizedChunks() {
        ReSampler resampler = ReSampler.getInstance();
        for (int factor : new int[]{1, 2, 4}) {
            AudioDataParam in = new AudioDataParam();
            AudioDataParam out = new AudioDataParam();
            out.sampleRate = in.sampleRate * factor;
            // The instance is shared across loop passes, so each init starts from a closed state.
            resampler.close();
            resampler.init(in, out);
            ReSamplerFrameParam frame = new ReSamplerFrameParam();
            frame.buffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.LITTLE_ENDIAN);
            // Only the 16-bit value at byte 4 is non-zero.
            frame.buffer.putShort(4, (short) 1000);
            frame.frameSize = 4096;
            resampler.attachFrame(frame);
            int chunks = 0;
            short first = 0;
            short between = 0;
            while (true) {
                resampler.getFrame(frame);
                // A size of zero or below means no more output is left.
                if (frame.frameSize <= 0) {
                    break;
                }
                assertEquals(4096, frame.frameSize);
                // Samples are read only from the first output chunk.
                if (chunks++ == 0) {
                    first = frame.buffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                    between = frame.buffer.getShort(4);
                }
            }
            // 4096 input bytes multiplied by the factor gives exactly factor chunks of 4096 bytes.
            assertEquals(factor, chunks);
            assertEquals(0, first);
            // The second output sample lies 1/factor of the way to the second input sample.
            assertEquals(1000 / factor, between);
        }
    }
}
