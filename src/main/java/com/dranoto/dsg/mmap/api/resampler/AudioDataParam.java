/*
 * Describes one side of a resample, defaulting to 16-bit stereo at 48000 Hz, endianMode 0 and
 * 4096-byte frames.
 */
package com.dranoto.dsg.mmap.api.resampler;

public class AudioDataParam {
    public int bitsPerSample;
    public int channels;
    public int endianMode;
    public int frameSize;
    public int sampleRate;

    public AudioDataParam() {
        channels = 2;
        sampleRate = 48000;
        bitsPerSample = 16;
        endianMode = 0;
        frameSize = 4096;
    }
}
