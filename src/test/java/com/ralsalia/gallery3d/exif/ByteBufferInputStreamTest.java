/*
 * Reads a four-byte buffer through ByteBufferInputStream, one byte at a time and then in bulk, and
 * checks that both read forms report end of stream.
 */
package com.ralsalia.gallery3d.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ByteBufferInputStreamTest {

    @Test
    public void readsTheBufferToItsEnd() {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {-1, 2, 3, 4}));
        // The byte -1 comes back as 255, because read() returns the byte unsigned, from 0 to 255.
        assertEquals(255, in.read());
        byte[] out = new byte[8];
        // A request for 8 bytes with only 3 left returns 3, the bytes remaining.
        assertEquals(3, in.read(out, 0, 8));
        assertArrayEquals(new byte[] {2, 3, 4}, java.util.Arrays.copyOf(out, 3));
        // Once the buffer is used up, both forms of read return -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(out, 0, 8));
    }
}
