package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

/**
 * One chunk of PCM to encode, read from inBuffer at position 0, with its time stamp in µs.
 */
public class AudioEncoderEncodeFrameParams {
    public ByteBuffer inBuffer;
    public ByteBuffer outBuffer;
    public int timeStamp;
}
