/*
 * Copies a video's first video track into a new MP4 with its sample times remapped by
 * toOutputTime. When audio is asked for and present, it then feeds the first audio track through
 * AudioDecoder, toEncoderRate and MvAudioEncoder into the same muxer. The export runs on the named
 * handler thread, while the encoder's callbacks arrive on another thread, so the sample writes,
 * the audio track's addition and the final stop all take the muxer's lock. The audio track must be
 * added before muxer.start, hence the wait for the encoder's format. cancel flips a volatile flag
 * that each loop and callback checks, and the partial output file is deleted after a cancelled
 * run.
 */
package com.dranoto.slowmo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dranoto.dsg.mmap.api.audiodecoder.MvAudioDecoderCallBack;
import com.dranoto.dsg.mmap.api.audioencorder.MvAudioEncoder;
import com.dranoto.dsg.mmap.api.audioencorder.MvAudioEncoderCallBack;
import com.dranoto.slowmo.export.ExportProgress;
import com.dranoto.util.HandlerThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The slow-motion exporter: writes the source's video samples with their times stretched by
 * 100 / speedPercent inside (startTimeUs, endTimeUs], and its audio slowed alike, decoded, resampled
 * and encoded again to AAC. Runs on its own thread and reports PRE, PROGRESS (Long µs of output)
 * and POST to the listener; it is the event's source.
 */
public class ExportEvent {
    private static final String TAG = ExportEvent.class.getSimpleName();
    private static final String EXPORT_THREAD = "export.thread";
    /**
     * Volatile because cancel() is called from another thread while the export thread and the
     * encoder callbacks read it.
     */
    private volatile boolean cancelled;
    /**
     * Set only for the audio pass, so cancel() can stop decoding; null until the first audio pass.
     */
    private AudioDecoder audioDecoder;

    /**
     * PRE and POST are sent from the export thread around the export; POST follows even when
     * export throws an IOException, RuntimeException or InterruptedException, since those are
     * caught and logged.
     */
    public void start(final SimpleExportParam param) {
        // Reset here so an earlier cancel does not end this run at once.
        cancelled = false;
        HandlerThreadPool.post(EXPORT_THREAD, new Runnable() {
            @Override
            public void run() {
                param.listener.onEvent(ExportEvent.this, ExportProgress.PRE);
                try {
                    export(param);
                } catch (IOException | RuntimeException | InterruptedException e) {
                    Log.e(TAG, "export failed: " + e);
                }
                // A cancelled run leaves a partial file, which is removed before POST is reported.
                if (cancelled) {
                    new File(param.outputVideoPath).delete();
                }
                param.listener.onEvent(ExportEvent.this, ExportProgress.POST);
            }
        });
    }

    /**
     * Only sets the flag and stops any decoder; the export thread notices the flag at its next
     * loop check or callback and finishes on its own.
     */
    public void cancel() {
        cancelled = true;
        if (audioDecoder != null) {
            audioDecoder.stop();
        }
    }

    /**
     * Source time to output time: unchanged up to the start, stretched by the factor inside the
     * section, and shifted by the section's added length after it. Example with speedPercent 25
     * (factor 4), start 1,000,000 and end 2,000,000: 1,500,000 maps to 1,000,000 + 4 × 500,000 =
     * 3,000,000, and 2,500,000 maps to 1,000,000 + 4,000,000 + 500,000 = 5,500,000.
     */
    private long toOutputTime(long timeUs, SimpleExportParam p) {
        // Integer division: 25 gives 4, 50 gives 2, 30 gives 3.
        long factor = 100 / p.speedPercent;
        if (timeUs <= p.startTimeUs) {
            return timeUs;
        } else if (timeUs <= p.endTimeUs) {
            return p.startTimeUs + factor * (timeUs - p.startTimeUs);
        }
        return p.startTimeUs + factor * (p.endTimeUs - p.startTimeUs) + (timeUs - p.endTimeUs);
    }

    /**
     * 16-bit stereo PCM at rate, as the encoder's fixed 44.1 kHz (linear interpolation); at[0]
     * carries the read position from one frame to the next. The shared ReSampler is not free for
     * this: the audio decoder holds it for the slow section.
     */
    private static byte[] toEncoderRate(byte[] pcm, int rate, double[] at) {
        // At 44.1 kHz the input array itself is returned, with no copy.
        if (rate == 44100) {
            return pcm;
        }
        // Four bytes per frame: two 16-bit samples, left then right.
        int frames = pcm.length / 4;
        // Source frames advanced per output frame; at 48000 Hz step is about 1.0884, so 1024 input
        // frames give about 941 output frames.
        double step = rate / 44100.0;
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // Room for frames / step output frames plus a margin of two, since the count of positions
        // below frames can exceed the truncated quotient by one.
        ByteBuffer out = ByteBuffer.allocate(((int) (frames / step) + 2) * 4).order(ByteOrder.LITTLE_ENDIAN);
        double pos = at[0];
        for (; pos < frames; pos += step) {
            int i = (int) pos;
            // The next frame is clamped to the last one of this chunk, as the following chunk is
            // not yet available.
            int j = Math.min(i + 1, frames - 1);
            double f = pos - i;
            for (int c = 0; c < 4; c += 2) {
                // Blends the two neighbouring samples of each channel by the fractional position
                // f; c is the byte offset of left (0) and right (2).
                out.putShort((short) (in.getShort(i * 4 + c) * (1 - f) + in.getShort(j * 4 + c) * f));
            }
        }
        // Keeps the overshoot past this chunk, between 0 and step, so the next chunk starts where
        // this one stopped and no gap or repeat appears at the joins.
        at[0] = pos - frames;
        // Trims the array to the frames actually written.
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * Throws IOException when the source has no video track; the seeker is released whatever
     * happens.
     */
    private void export(final SimpleExportParam p) throws IOException, InterruptedException {
        MediaSeeker seeker = new MediaSeeker();
        final MediaMuxer muxer;
        int videoIndex = -1;
        MediaFormat videoFormat = null;
        MediaFormat audioFormat = null;
        try {
            seeker.setDataSource(p.sourceVideoFile);
            for (int i = 0; i < seeker.getTrackCount(); i++) {
                MediaFormat format = seeker.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first video and the first audio track are used; any others are skipped.
                if (mime.startsWith("video/") && videoIndex < 0) {
                    videoIndex = i;
                    videoFormat = format;
                } else if (mime.startsWith("audio/") && audioFormat == null) {
                    audioFormat = format;
                }
            }
            if (videoIndex < 0) {
                throw new IOException("no video track in " + p.sourceVideoFile);
            }
            muxer = new MediaMuxer(p.outputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(p.rotation);
            // The video format is copied unchanged, as the samples are written as they are, not
            // encoded again.
            final int videoTrack = muxer.addTrack(videoFormat);

            // The encoder announces its format on its own thread; every track must be added
            // before the muxer starts.
            final boolean withAudio = audioFormat != null && p.includeAudio;
            final MvAudioEncoder encoder = withAudio ? new MvAudioEncoder() : null;
            // An array so the anonymous callback can store the audio track index; -1 until the
            // format arrives.
            final int[] audioTrack = {-1};
            // Released by the encoder's format callback, while audioDone is released by its
            // end-of-stream buffer.
            final CountDownLatch formatReady = new CountDownLatch(1);
            final CountDownLatch audioDone = new CountDownLatch(1);
            if (withAudio) {
                encoder.prepare(new MvAudioEncoderCallBack() {
                    @Override
                    public void onOutputFormatChanged(MediaFormat format) {
                        synchronized (muxer) {
                            // Adds the track at most once, even if the format is announced again.
                            if (audioTrack[0] < 0) {
                                audioTrack[0] = muxer.addTrack(format);
                            }
                        }
                        formatReady.countDown();
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            audioDone.countDown();
                            return;
                        }
                        // Empty buffers and any output after a cancel are dropped.
                        if (info.size > 0 && !cancelled) {
                            // The muxer reads from position to limit, so the window is set to the
                            // encoded bytes starting at 0.
                            buffer.position(0);
                            buffer.limit(info.size);
                            synchronized (muxer) {
                                muxer.writeSampleData(audioTrack[0], buffer, info);
                            }
                            buffer.clear();
                            p.listener.onEvent(ExportEvent.this, ExportProgress.PROGRESS, Long.valueOf(info.presentationTimeUs));
                        }
                    }
                });
                // Waits at most five seconds for the format before starting the muxer.
                formatReady.await(5, TimeUnit.SECONDS);
            }
            // No track can be added after start, so the audio track must already exist here.
            muxer.start();

            seeker.selectTrack(videoIndex);
            seeker.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // A 16 MiB read buffer, reused for every video sample.
            ByteBuffer buffer = ByteBuffer.allocate(16777216);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                buffer.clear();
                int size = seeker.readSampleData(buffer, 0);
                long time = seeker.getSampleTime();
                // A negative size or time means the track has no more samples.
                if (size < 0 || time < 0) {
                    break;
                }
                // Offset 0 and the sample's own flags, so sync frames keep their key-frame flag;
                // only the time is remapped.
                info.set(0, size, toOutputTime(time, p), seeker.getSampleFlags());
                synchronized (muxer) {
                    muxer.writeSampleData(videoTrack, buffer, info);
                }
                // Progress reports the output time of each written sample.
                p.listener.onEvent(this, ExportProgress.PROGRESS, Long.valueOf(info.presentationTimeUs));
                if (!seeker.advance()) {
                    break;
                }
            }
            seeker.unselectTrack(videoIndex);

            // Audio runs only after the whole video pass; a cancel during video skips it.
            if (withAudio && !cancelled) {
                // The audio decoder reads this field as the PCM sample rate.
                p.sampleRate = audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                        ? audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
                // Kept in the field so cancel() can stop it.
                audioDecoder = new AudioDecoder();
                audioDecoder.startDecoding(p, 0, new MvAudioDecoderCallBack() {
                    // Guards the end handling, so the padding and the final empty frame are sent
                    // once.
                    private boolean ended;
                    // Interpolation position carried from one toEncoderRate call to the next.
                    private final double[] readAt = {0};
                    // Bytes of 44.1 kHz PCM passed to the encoder, used to pad the last frame.
                    private long fed;

                    @Override
                    public void onFrameAvailable(ByteBuffer pcm, MediaCodec.BufferInfo pcmInfo) {
                        if (ended) {
                            return;
                        }
                        if (cancelled || (pcmInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // The end-of-stream delivery repeats the last frame: only its flag counts.
                            ended = true;
                            audioDecoder.stop();
                            // The encoder takes whole 4096-byte frames: the last one is filled
                            // with silence so the audio's end is kept.
                            int rest = (int) (fed % 4096);
                            // For fed = 10000 the rest is 1808, so 2288 zero bytes bring the total
                            // to 12288, three whole frames.
                            if (rest > 0) {
                                encoder.addAudioFrame(new byte[4096 - rest], 0, 4096 - rest);
                            }
                            encoder.addAudioFrame(null, 0, 0);
                            return;
                        }
                        // Copies the PCM out of the decoder's buffer, taking no more than it
                        // holds, before the buffer is cleared.
                        byte[] bytes = new byte[Math.min(pcmInfo.size, pcm.remaining())];
                        pcm.position(0);
                        pcm.get(bytes);
                        pcm.clear();
                        // Converted before counting, so fed is in encoder-rate bytes.
                        bytes = toEncoderRate(bytes, p.sampleRate, readAt);
                        fed += bytes.length;
                        encoder.addAudioFrame(bytes, 0, bytes.length);
                    }
                });
                // Waits for the encoder's end of stream; a cancel or a decoder that dies ends it too.
                for (int i = 0; i < 600 && !cancelled && !audioDone.await(100, TimeUnit.MILLISECONDS); i++) {
                }
            }
            // Under the lock, so an encoder callback that is still writing does not meet a stopped
            // muxer.
            synchronized (muxer) {
                muxer.stop();
                muxer.release();
            }
        } finally {
            seeker.release();
        }
    }
}
