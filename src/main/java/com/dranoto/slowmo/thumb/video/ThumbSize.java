/*
 * Mutable width and height of a thumbnail in pixels.
 */
package com.dranoto.slowmo.thumb.video;

public class ThumbSize {
    public int width;
    public int height;

    public ThumbSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
