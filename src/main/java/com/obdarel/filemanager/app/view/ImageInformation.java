package com.obdarel.filemanager.app.view;

/**
 * Width and height of one picture, as the staggered rows size their cells from them.
 */
public class ImageInformation {
    private final int mWidth;
    private final int mHeight;

    public ImageInformation(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
