/*
 * Only the file-decoding path decodes audio here; nativeInit and nativeDecodeFrame always return
 * -1, nativeGetOutputBuffer gives null, and the remaining reset, set and skip calls do nothing but
 * return 0.
 */
package com.obdarel.filemanager.shadows;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoder;
import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoderDecodeFrameParams;
import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoderInitParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands for the native audio file decoder of the vendor library mmap_jni: the first audio track
 * of the file is read with MediaExtractor from the start time on and decoded with the platform's
 * MediaCodec, and each getFrame hands out one frame of 1024 stereo 16-bit samples (4096 bytes).
 */
@Implements(value = AudioDecoder.class, isInAndroidSdk = false)
public class ShadowDsgAudioDecoder {
    private static final int FRAME_BYTES = 4096;
    private static final long TIMEOUT_US = 10000;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat format;
    private boolean inputDone;
    private boolean outputDone;
    private long timeStampUs;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Implementation
    protected int nativeInitFile(String file, int startTimeMs, int endTimeMs) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(file);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = f;
                    extractor.selectTrack(i);
                    break;
                }
            }
            if (format == null) {
                return -1;
            }
            extractor.seekTo(startTimeMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            return 0;
        } catch (IOException | RuntimeException e) {
            nativeClose(0);
            return -1;
        }
    }

    /** Fills outBuffer from position 0 with the next 4096 bytes of PCM; non-zero at the end. */
    @Implementation
    protected int nativeGetFrame(long nativeObject, AudioDecoderDecodeFrameParams params) {
        if (codec == null) {
            return -1;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Bounded: a codec that neither takes input nor gives output ends the stream.
        for (int idle = 0; pending.size() < FRAME_BYTES && !outputDone && idle < 100; ) {
            boolean progressed = false;
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    progressed = true;
                }
            }
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(out);
                byte[] pcm = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(pcm);
                pending.write(pcm, 0, pcm.length);
                if (pending.size() <= pcm.length) {
                    timeStampUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(out, false);
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                progressed = true;
            }
            idle = progressed ? 0 : idle + 1;
        }
        if (pending.size() == 0) {
            return -1;
        }
        byte[] all = pending.toByteArray();
        byte[] frame = new byte[FRAME_BYTES];
        int n = Math.min(FRAME_BYTES, all.length);
        System.arraycopy(all, 0, frame, 0, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        ByteBuffer outBuffer = params.outBuffer;
        outBuffer.clear();
        outBuffer.put(frame, 0, Math.min(FRAME_BYTES, outBuffer.capacity()));
        outBuffer.position(0);
        params.sizeInBytes = FRAME_BYTES;
        return 0;
    }

    @Implementation
    protected int nativeClose(long nativeObject) {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        return 0;
    }

    @Implementation
    protected int nativeGetSampleRate() {
        return format == null ? 0 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Implementation
    protected int nativeGetNumChannels() {
        return format == null ? 0 : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Implementation
    protected int nativeGetDuration() {
        return format == null || !format.containsKey(MediaFormat.KEY_DURATION) ? 0 : (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
    }

    @Implementation
    protected int nativeGetTimeStamp() {
        return (int) (timeStampUs / 1000);
    }

    @Implementation
    protected int nativeGetSampleSize() {
        return 2;
    }

    @Implementation
    protected int nativeGetNumSamples() {
        return FRAME_BYTES / 4;
    }

    @Implementation
    protected int nativeSeek(long nativeObject, int frameTimeMs) {
        if (extractor == null) {
            return -1;
        }
        extractor.seekTo(frameTimeMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        pending.reset();
        inputDone = false;
        outputDone = false;
        return 0;
    }

    @Implementation
    protected int nativeInit(AudioDecoderInitParams params) {
        return -1;
    }

    @Implementation
    protected int nativeDecodeFrame(AudioDecoderDecodeFrameParams params) {
        return -1;
    }

    @Implementation
    protected ByteBuffer nativeGetOutputBuffer() {
        return null;
    }

    @Implementation
    protected int nativeGetProgress() {
        return 0;
    }

    @Implementation
    protected int nativeReset() {
        return 0;
    }

    @Implementation
    protected int nativeResetMp3FileInfo() {
        return 0;
    }

    @Implementation
    protected int nativeResetMp3FullDecodeFlag() {
        return 0;
    }

    @Implementation
    protected int nativeSetMp3FullDecodeFlag() {
        return 0;
    }

    @Implementation
    protected int nativeSetMp4Stream(int isMp4Stream) {
        return 0;
    }

    @Implementation
    protected int nativeSetSampleRate(int sampleRate) {
        return 0;
    }

    @Implementation
    protected int nativeSkipFrames(int frames) {
        return 0;
    }
}
