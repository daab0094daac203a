package com.obdarel.filemanager.collage.border;

import android.graphics.RectF;

/**
 * One piece of a collage frame: the rectangle a photo fills.
 */
public class Border {
    private final RectF mRect;

    public Border(RectF rect) {
        mRect = new RectF(rect);
    }

    public RectF getRect() {
        return mRect;
    }

    public float left() {
        return mRect.left;
    }
}
