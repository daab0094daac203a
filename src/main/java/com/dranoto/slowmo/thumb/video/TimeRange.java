package com.dranoto.slowmo.thumb.video;

/**
 * A time range in µs.
 */
public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
