package com.dranoto.slowmo.thumb.request;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The frame times (µs) still to be rendered, in ascending order.
 */
public class FrameTimestamps {
    private final List<Long> timestamps;

    public FrameTimestamps(Map<Long, Bitmap> frames) {
        timestamps = new ArrayList<Long>(frames.keySet());
        Collections.sort(timestamps);
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }
}
