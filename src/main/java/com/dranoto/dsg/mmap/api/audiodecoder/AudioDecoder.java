/*
 * Wraps a native audio decoder so that each Java method forwards straight to one JNI call, keeping
 * no Java state beyond the nativeObject handle. A caller opens a source with one of the init
 * overloads, pulls decoded frames with getFrame into a params object, may seek, and ends with
 * close. Only close, getFrame and seek hand the handle to native code; the other calls take none.
 * Some wrappers return the native status and the void ones drop it.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

/**
 * JNI wrapper around the native audio decoder.
 */
public class AudioDecoder {
    private static final String TAG = AudioDecoder.class.getName();
    /**
     * Handle passed to nativeClose, nativeGetFrame and nativeSeek; no Java code in this class
     * assigns it.
     */
    private long nativeObject;

    private ByteBuffer getOutputBuffer() {
        return nativeGetOutputBuffer();
    }

    private int getProgress() {
        return nativeGetProgress();
    }

    private int getTimeStamp() {
        return nativeGetTimeStamp();
    }

    private native int nativeClose(long nativeObject);

    private native int nativeDecodeFrame(AudioDecoderDecodeFrameParams decoderDecodeFrameParams);

    private native int nativeGetDuration();

    private native int nativeGetFrame(long nativeObject, AudioDecoderDecodeFrameParams decoderDecodeFrameParams);

    private native int nativeGetNumChannels();

    private native int nativeGetNumSamples();


    private native ByteBuffer nativeGetOutputBuffer();

    private native int nativeGetProgress();

    private native int nativeGetSampleRate();

    private native int nativeGetSampleSize();

    private native int nativeGetTimeStamp();

    private native int nativeInit(AudioDecoderInitParams decoderInitParams);

    private native int nativeInitFile(String file, int startTime, int endTime);

    private native int nativeReset();

    private native int nativeResetMp3FileInfo();

    private native int nativeResetMp3FullDecodeFlag();

    private native int nativeSeek(long nativeObject, int frameTime);

    private native int nativeSetMp3FullDecodeFlag();

    private native int nativeSetMp4Stream(int isMp4Stream);

    private native int nativeSetSampleRate(int sampleRate);

    private native int nativeSkipFrames(int nFramesToSkip);

    private int reset() {
        return nativeReset();
    }

    private int resetMP3FileInfo() {
        return nativeResetMp3FileInfo();
    }

    private int resetMP3FullDecodeFlag() {
        return nativeResetMp3FullDecodeFlag();
    }

    private int setMp3FullDecodeFlag() {
        return nativeSetMp3FullDecodeFlag();
    }

    private int skipFrames(int framesToSkip) {
        return nativeSkipFrames(framesToSkip);
    }

    public void close() {
        nativeClose(nativeObject);
    }

    /**
     * The native status is discarded, so a failed decode is not visible to the caller.
     */
    public void decodeFrame(AudioDecoderDecodeFrameParams decodeFrameParams) {
        nativeDecodeFrame(decodeFrameParams);
    }

    public int getDuration() {
        return nativeGetDuration();
    }

    /**
     * MvAudioDecoder sets sizeInBytes to the output buffer capacity before this call and reads it
     * back as the frame length afterwards. It treats a return of 0 as a delivered frame and any
     * other value as the end of the pass.
     */
    public int getFrame(AudioDecoderDecodeFrameParams decodeFrameParams) {
        return nativeGetFrame(nativeObject, decodeFrameParams);
    }

    public int getNumChannels() {
        return nativeGetNumChannels();
    }

    public int getNumSamples() {
        return nativeGetNumSamples();
    }

    public int getSampleRate() {
        return nativeGetSampleRate();
    }

    public int getSampleSize() {
        return nativeGetSampleSize();
    }

    /**
     * Returns the native status; MvAudioDecoder passes its start time here with 0 as the end time
     * and ignores the result.
     */
    public int init(String nFileName, int nStartTime, int nEndTime) {
        return nativeInitFile(nFileName, nStartTime, nEndTime);
    }

    /**
     * Unlike the file overload, this one drops the native status.
     */
    public void init(AudioDecoderInitParams decoderInitParams) {
        nativeInit(decoderInitParams);
    }

    public int seek(int time) {
        return nativeSeek(nativeObject, time);
    }

    public void setMp4Stream(int nIsMp4Stream) {
        nativeSetMp4Stream(nIsMp4Stream);
    }

    public void setSampleRate(int nSampleRate) {
        nativeSetSampleRate(nSampleRate);
    }
}
