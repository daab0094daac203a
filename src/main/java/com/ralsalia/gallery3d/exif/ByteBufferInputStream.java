/*
 * Reads a ByteBuffer as an InputStream from its current position, advancing it, and reports end of
 * stream once no bytes remain.
 */
package com.ralsalia.gallery3d.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {
    private ByteBuffer mBuf;

    public ByteBufferInputStream(ByteBuffer buf) {
        mBuf = buf;
    }

    public int read() {
        if (!mBuf.hasRemaining()) {
            return -1;
        }
        // The mask maps byte 0xFF to 255, so real data never looks like -1.
        return mBuf.get() & 0xFF;
    }

    public int read(byte[] bytes, int off, int len) {
        if (!mBuf.hasRemaining()) {
            return -1;
        }

        // For example, with 10 bytes left and len 64, this reads and returns 10.
        len = Math.min(len, mBuf.remaining());
        mBuf.get(bytes, off, len);
        return len;
    }
}
