package com.dranoto.dsg.mmap.api.resampler;

import java.nio.ByteBuffer;

/**
 * A PCM frame: frameSize bytes in buffer from its position. getFrame may put another buffer here.
 */
public class ReSamplerFrameParam {
    public ByteBuffer buffer;
    public int frameSize;
}
