/*
 * The set methods only store their values (sample size is only checked), and nativeInit reads them
 * once to configure and start a MediaCodec AAC encoder, so later settings do not reach a running
 * codec. Encode and get-frame calls return -1 until nativeInit succeeds and again after
 * nativeClose; every nativeObject argument is ignored, so each shadow instance holds one codec.
 */
package com.obdarel.filemanager.shadows;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoder;
import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderEncodeFrameParams;
import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderGetFrameParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands for the native AAC encoder of the vendor library mmap_jni: encodes 4096-byte PCM chunks
 * with the platform's MediaCodec ("audio/mp4a-latm", raw access units without ADTS headers).
 */
@Implements(value = AudioEncoder.class, isInAndroidSdk = false)
public class ShadowDsgAudioEncoder {
    private static final int CHUNK = 4096;
    private static final long TIMEOUT_US = 10000;
    private int sampleRate = 44100;
    private int channels = 2;
    private int bitRate = 128000;
    private int inputSamples = CHUNK / 4;
    private MediaCodec codec;

    @Implementation
    protected int createDecoder() {
        return 0;
    }

    @Implementation
    protected int nativeSetSampleRate(long nativeObject, int rate) {
        sampleRate = rate;
        return 0;
    }

    @Implementation
    protected int nativeSetNoOfChannels(long nativeObject, int count) {
        channels = count;
        return 0;
    }

    @Implementation
    protected int nativeSetBitRate(long nativeObject, int rate) {
        bitRate = rate;
        return 0;
    }

    @Implementation
    protected int nativeAddADTSFlag(long nativeObject, boolean flag) {
        return flag ? -1 : 0;
    }

    @Implementation
    protected int nativeSetInputSamples(long nativeObject, int count) {
        inputSamples = count;
        return 0;
    }

    @Implementation
    protected int nativeGetInputSamples(long nativeObject) {
        return inputSamples;
    }

    @Implementation
    protected int nativeSetSampleSizeBytes(long nativeObject, int size) {
        return size == 2 ? 0 : -1;
    }

    @Implementation
    protected int nativeGetMaxOutBufferSize(long nativeObject) {
        return 768 * channels;
    }

    @Implementation
    protected int nativeInit(long nativeObject) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return 0;
        } catch (IOException | RuntimeException e) {
            codec = null;
            return -1;
        }
    }

    /** Queues 4096 bytes of inBuffer, from position 0, at the frame's time stamp. */
    @Implementation
    protected int nativeEncodeFrame(long nativeObject, AudioEncoderEncodeFrameParams params) {
        if (codec == null) {
            return -1;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return -1;
        }
        ByteBuffer in = codec.getInputBuffer(index);
        ByteBuffer src = params.inBuffer.duplicate();
        src.clear();
        int size = Math.min(CHUNK, in.remaining());
        src.limit(size);
        in.put(src);
        codec.queueInputBuffer(index, 0, size, params.timeStamp, 0);
        return 0;
    }

    /** Puts the next encoded access unit into out from position 0, or sets size 0. */
    @Implementation
    protected int nativeGetFrame(long nativeObject, AudioEncoderGetFrameParams params) {
        params.size = 0;
        if (codec == null) {
            return -1;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        do {
            index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        } while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
        // A timeout gives size 0 but still returns 0, and codec-config buffers are released
        // without being copied out.
        if (index < 0) {
            return 0;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            ByteBuffer out = codec.getOutputBuffer(index);
            out.position(info.offset);
            out.limit(info.offset + info.size);
            params.out.clear();
            params.out.put(out);
            params.out.position(0);
            params.size = info.size;
        }
        codec.releaseOutputBuffer(index, false);
        return 0;
    }

    @Implementation
    protected int nativeClose(long nativeObject) {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        return 0;
    }
}
