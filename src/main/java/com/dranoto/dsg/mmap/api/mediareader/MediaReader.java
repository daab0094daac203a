/*
 * Wraps a native media reader from the mmap_jni library. Each public method forwards to a native
 * method and returns its int status unchanged, except where noted below. The Java object has no
 * fields, so anything kept between calls is held on the native side. Call order is not checked in
 * Java.
 */
package com.dranoto.dsg.mmap.api.mediareader;

import com.dranoto.dsg.codec.CodecSelectionTypes;

public class MediaReader {
    private native int nativeClose();
    private native int nativeGetAudioFrame(MediaReaderGetAudioFrameParams param);
    private native int nativeGetStreamInfo(String path, StreamInfo streamInfo);
    private native int nativeGetVideoFrame(MediaReaderGetVideoFrameParams param);
    private native long[] nativeGetVideoSyncTable(String path);
    private native int nativeGoToNextSyncFrame();
    private native int nativeGoToPrevSyncFrame();
    private native  int nativeInit(String path, StreamInfo streamInfo);
    private native  int nativeInitO(String path, StreamInfo streamInfo, int model, int size);
    private native int nativeIs3DStream();

    private native  int nativeSeekToTime(MediaReaderSeekToParams param);

    static {
        // Runs once when the class loads, so the native methods are bound before any instance can
        // call them.
        System.loadLibrary("mmap_jni");
    }

    public int Close() {
        return nativeClose();
    }

    public int getAudioFrame(MediaReaderGetAudioFrameParams param) {
        return nativeGetAudioFrame(param);
    }

    public int getStreamInfo(String filePath, StreamInfo pStreamInfo) {
        return nativeGetStreamInfo(filePath, pStreamInfo);
    }

    public int getVideoFrame(MediaReaderGetVideoFrameParams param) {
        return nativeGetVideoFrame(param);
    }

    public long[] getVideoSyncTable(String filePath) {
        return nativeGetVideoSyncTable(filePath);
    }

    public void goToNextSyncFrame() {
        nativeGoToNextSyncFrame();
    }

    public void goToPrevSyncFrame() {
        nativeGoToPrevSyncFrame();
    }

    public int init(String filepath, StreamInfo pStreamInfo) {
        return nativeInit(filepath, pStreamInfo);
    }

    public int init(String filepath, StreamInfo pStreamInfo, CodecSelectionTypes.CodecSelectionMode codecMode, int encodeBufferSize) {
        // The mode is passed as its int value; a null codecMode throws NullPointerException before
        // any native call.
        return nativeInitO(filepath, pStreamInfo, codecMode.getValue(), encodeBufferSize);
    }

    public boolean is3DStream() {
        // Any nonzero native result counts as 3D.
        return nativeIs3DStream() != 0;
    }

    public int seekToTime(int time) {
        MediaReaderSeekToParams param = new MediaReaderSeekToParams();
        param.time = time;
        // The native status is dropped. The method returns param.time as it stands after the call,
        // which is the requested time unless the native side wrote a new one.
        nativeSeekToTime(param);
        return param.time;
    }
}
