/*
 * Wraps a native audio encoder so that each public method forwards to one native call, and every
 * call except createDecoder takes the nativeObject handle. In MvAudioEncoder the setters and
 * addADTSHeader are called before init. Encoding then alternates encodeFrame, which is given an
 * input buffer, with getFrame, which fills an output buffer and reports its size, and close ends
 * the session. No wrapper passes on a status code, except the two getters.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

/**
 * JNI wrapper around the native audio encoder.
 */
public class AudioEncoder {
    private static final String TAG = AudioEncoder.class.getName();
    /**
     * Handle passed to every native call except createDecoder; no Java code in this class assigns
     * it.
     */
    private long nativeObject;

    public AudioEncoder() {
        // createDecoder is the only native call made without the handle, and it runs here before
        // any other method can be called.
        createDecoder();
    }

    private native int createDecoder();

    private native int nativeAddADTSFlag(long nativeObject, boolean flag);

    private native int nativeClose(long nativeObject);

    private native int nativeEncodeFrame(long nativeObject, AudioEncoderEncodeFrameParams encoderEncodeFrameParams);

    private native int nativeGetFrame(long nativeObject, AudioEncoderGetFrameParams encoderGetFrameParams);

    private native int nativeGetInputSamples(long nativeObject);

    private native int nativeGetMaxOutBufferSize(long nativeObject);

    private native int nativeInit(long nativeObject);

    private native int nativeSetBitRate(long nativeObject, int nBitRate);

    private native int nativeSetInputSamples(long nativeObject, int nNoInputSamples);

    private native int nativeSetNoOfChannels(long nativeObject, int nChannels);

    private native int nativeSetSampleRate(long nativeObject, int sampleRate);

    private native int nativeSetSampleSizeBytes(long nativeObject, int nSampleSize);

    /**
     * This and the other void wrappers drop the native status, so a rejected setting goes
     * unnoticed by the caller.
     */
    public void addADTSHeader(boolean flag) {
        nativeAddADTSFlag(nativeObject, flag);
    }

    public void close() {
        nativeClose(nativeObject);
    }

    public void encodeFrame(AudioEncoderEncodeFrameParams encodeFrameParams) {
        nativeEncodeFrame(nativeObject, encodeFrameParams);
    }

    /**
     * The encoded length comes back in getFrameParams.size, which MvAudioEncoder checks for a
     * value above 0 before delivering a frame.
     */
    public void getFrame(AudioEncoderGetFrameParams getFrameParams) {
        nativeGetFrame(nativeObject, getFrameParams);
    }

    public int getInputSamples() {
        return nativeGetInputSamples(nativeObject);
    }

    public int getMaxOutBufferSize() {
        return nativeGetMaxOutBufferSize(nativeObject);
    }

    public void init() {
        nativeInit(nativeObject);
    }

    public void setBitRate(int nBitRate) {
        nativeSetBitRate(nativeObject, nBitRate);
    }

    public void setInputSamples(int nNoInputSamples) {
        nativeSetInputSamples(nativeObject, nNoInputSamples);
    }

    public void setNoOfChannels(int nChannels) {
        nativeSetNoOfChannels(nativeObject, nChannels);
    }

    public void setSampleRate(int nSampleRate) {
        nativeSetSampleRate(nativeObject, nSampleRate);
    }

    public void setSampleSizeBytes(int nSampleSize) {
        nativeSetSampleSizeBytes(nativeObject, nSampleSize);
    }
}
