/*
 * Receives each decoded frame from MvAudioDecoder, with its size and flags.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface MvAudioDecoderCallBack {

    void onFrameAvailable(ByteBuffer frame, MediaCodec.BufferInfo bufferInfo);
}
