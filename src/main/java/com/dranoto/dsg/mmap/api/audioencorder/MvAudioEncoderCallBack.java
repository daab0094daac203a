/*
 * Receives output from MvAudioEncoder: the output format once, then each encoded buffer, and an
 * end-of-stream buffer when input ends.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface MvAudioEncoderCallBack {
    void onOutputFormatChanged(MediaFormat format);

    void onOutputBufferAvailable(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
