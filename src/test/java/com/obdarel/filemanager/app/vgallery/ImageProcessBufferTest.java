/*
 * Exercises ImageProcessBuffer with a capacity of three. A fourth add to a full buffer is dropped,
 * getBuffer hands out a separate list, and shed takes items from the front until the buffer is
 * empty.
 */
package com.obdarel.filemanager.app.vgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdarel.filemanager.data.MomentsAlbum;
import com.obdarel.filemanager.data.Path;

import org.junit.Test;

import java.util.ArrayList;

public class ImageProcessBufferTest {

    private static MomentsAlbum.ItemBaseInfo item(int id) {
        return new MomentsAlbum.ItemBaseInfo(Path.fromString("/local/image/item/" + id), id, 4, 3);
    }

    @Test
    public void dropsWhenFullShedsFromTheFrontAndHandsOutACopy() {
        ImageProcessBuffer buffer = new ImageProcessBuffer(3);
        MomentsAlbum.ItemBaseInfo a = item(1), b = item(2), c = item(3);
        buffer.add(a);
        buffer.add(b);
        buffer.add(c);
        // The buffer already holds three items, so this one is dropped and c stays at index 2.
        buffer.add(item(4));
        assertTrue(buffer.isFull());
        assertSame(c, buffer.get(2));

        ArrayList<MomentsAlbum.ItemBaseInfo> copy = buffer.getBuffer();
        // Clearing the handed-out list leaves the buffer intact, so remove(1) still finds b.
        copy.clear();
        assertSame(b, buffer.remove(1));
        assertFalse(buffer.isFull());

        ArrayList<MomentsAlbum.ItemBaseInfo> shed = buffer.shed(5);
        assertEquals(2, shed.size());
        assertSame(a, shed.get(0));
        assertSame(c, shed.get(1));
        assertTrue(buffer.isEmpty());
    }
}
