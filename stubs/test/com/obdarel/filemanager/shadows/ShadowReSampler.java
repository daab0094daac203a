/*
 * nativeInit takes the channel count, the rate ratio and the output chunk size, and clears all
 * held state; each nativeAttachFrame adds its converted bytes to a pending buffer; nativeGetFrame
 * then gives back exactly one chunk of that size, or sets frameSize to 0 while fewer bytes wait.
 */
package com.obdarel.filemanager.shadows;

import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stands for the native PCM resampler of the vendor library mmap_jni: 16-bit little-endian
 * interleaved PCM is brought from the source rate to the destination rate by linear interpolation
 * and handed out in chunks of the destination frame size.
 */
@Implements(value = ReSampler.class, isInAndroidSdk = false)
public class ShadowReSampler {
    private int channels = 2;
    private double ratio = 1;
    private int outFrameSize = 4096;
    private short[] last;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Implementation
    protected synchronized int nativeInit(AudioDataParam src, AudioDataParam dst) {
        channels = Math.max(1, src.channels);
        ratio = dst.sampleRate / (double) src.sampleRate;
        outFrameSize = dst.frameSize;
        last = null;
        pending.reset();
        return 0;
    }

    /** Takes a copy of frameSize bytes from the start of the buffer, which its owner reuses. */
    @Implementation
    protected synchronized int nativeAttachFrame(ReSamplerFrameParam frame) {
        ByteBuffer src = frame.buffer.duplicate();
        src.clear();
        int frames = Math.min(frame.frameSize, src.capacity()) / (2 * channels);
        short[] in = new short[frames * channels];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) ((src.get(2 * i) & 0xff) | (src.get(2 * i + 1) << 8));
        }
        int outFrames = (int) Math.round(frames * ratio);
        for (int j = 0; j < outFrames; j++) {
            double pos = j / ratio;
            int i0 = (int) pos;
            double f = pos - i0;
            for (int c = 0; c < channels; c++) {
                int a = sample(in, i0, c);
                int b = sample(in, i0 + 1, c);
                int v = (int) Math.round(a + (b - a) * f);
                pending.write(v & 0xff);
                pending.write((v >> 8) & 0xff);
            }
        }
        if (frames > 0) {
            last = Arrays.copyOfRange(in, (frames - 1) * channels, frames * channels);
        }
        return 0;
    }

    private int sample(short[] in, int index, int channel) {
        int frames = in.length / channels;
        if (index < frames) {
            return in[index * channels + channel];
        }
        return frames > 0 ? in[(frames - 1) * channels + channel] : (last == null ? 0 : last[channel]);
    }

    @Implementation
    protected synchronized int nativeGetFrame(ReSamplerFrameParam frame) {
        if (pending.size() < outFrameSize) {
            frame.frameSize = 0;
            return 0;
        }
        byte[] all = pending.toByteArray();
        frame.buffer = ByteBuffer.wrap(Arrays.copyOf(all, outFrameSize));
        frame.frameSize = outFrameSize;
        pending.reset();
        pending.write(all, outFrameSize, all.length - outFrameSize);
        return 0;
    }

    @Implementation
    protected synchronized int nativeClose() {
        pending.reset();
        last = null;
        return 0;
    }
}
