/*
 * Serialises access to one native resampler through a state machine guarded by the lock on its
 * ResamplerState object. init moves INIT or CLOSED to PLAYING, close moves to CLOSED, and frames
 * are attached or fetched only while PLAYING. getInstance hands out one shared object.
 */
package com.dranoto.dsg.mmap.api.resampler;

import android.util.Log;

public class ReSampler {
    private static ReSampler instance = null;
    private ResamplerState state = new ResamplerState();

    private native int nativeAttachFrame(ReSamplerFrameParam frame);

    private native int nativeClose();

    private native int nativeGetFrame(ReSamplerFrameParam frame);

    private native int nativeInit(AudioDataParam src, AudioDataParam dst);

    static {
        System.loadLibrary("mmap_jni");
    }

    public void attachFrame(ReSamplerFrameParam frame) {
        synchronized (state) {
            // Here and in getFrame, outside PLAYING the frame is ignored without a native call and
            // left unchanged.
            if (state.state == ResamplerState.State.PLAYING) {
                nativeAttachFrame(frame);
            }
        }
    }

    /**
     * nativeClose runs under the lock, so no frame call is still inside the native resampler; the
     * state then becomes CLOSED so a later init() re-initialises.
     */
    public void close() {
        synchronized (state) {
            nativeClose();
            state.state = ResamplerState.State.CLOSED;
            Log.i("com.dranoto.dsg.mmap.api.resampler.ReSampler", "close: " + state.state);
        }
    }

    public static ReSampler getInstance() {
        if (instance == null) {
            instance = new ReSampler();
        }
        return instance;
    }

    public void getFrame(ReSamplerFrameParam frame) {
        synchronized (state) {
            if (state.state == ResamplerState.State.PLAYING) {
                nativeGetFrame(frame);
            }
        }
    }

    public void init(AudioDataParam src, AudioDataParam dst) {
        synchronized (state) {
            // A call while PLAYING does nothing, so new src and dst formats take effect only after
            // close().
            if (state.state != ResamplerState.State.PLAYING) {
                Log.i("com.dranoto.dsg.mmap.api.resampler.ReSampler", "init: " + state.state);
                nativeInit( src,  dst);
                state.state = ResamplerState.State.PLAYING;
            }
        }
    }

    protected ReSampler() {

    }

    public static class ResamplerState {
        public enum State {
            INIT,
            PLAYING,
            CLOSED
        }
        /**
         * Starts at INIT, so attach and get are ignored until the first init.
         */
        private State state = State.INIT;
    }
}
