package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

/**
 * Receives one encoded access unit in out from position 0; size is 0 when none is ready.
 */
public class AudioEncoderGetFrameParams {
    public ByteBuffer out;
    public int size;
}
