/*
 * Holds the width, height and frame rate set for a preview; the fields are protected, so only
 * subclasses and this package can read them.
 */
package com.dranoto.slowmo;

public class PreviewParam {
    protected int width;
    protected int height;
    protected int frameRate;
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
