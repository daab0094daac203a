package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

/**
 * Parameters of one decode call: the PCM goes into outBuffer from position 0 and sizeInBytes
 * gives its length.
 */
public class AudioDecoderDecodeFrameParams {
    public ByteBuffer inBuffer;
    public ByteBuffer outBuffer;
    public int sizeInBytes;
}
