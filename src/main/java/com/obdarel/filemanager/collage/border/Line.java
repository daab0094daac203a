package com.obdarel.filemanager.collage.border;

import android.graphics.PointF;

/**
 * A cut drawn across a border. HORIZONTAL stacks the parts top and bottom, VERTICAL sets them
 * side by side.
 */
public class Line {
    public enum Direction {
        HORIZONTAL, VERTICAL
    }

    private final PointF mStart;
    private final PointF mEnd;
    private final Direction mDirection;

    public Line(PointF start, PointF end, Direction direction) {
        mStart = start;
        mEnd = end;
        mDirection = direction;
    }

    public PointF getStart() {
        return mStart;
    }

    public PointF getEnd() {
        return mEnd;
    }

    public Direction getDirection() {
        return mDirection;
    }
}
