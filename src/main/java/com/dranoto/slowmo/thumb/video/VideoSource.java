package com.dranoto.slowmo.thumb.video;

/**
 * A video file; rotation and durationSeconds are filled by FrameExtractor.getVideoInfo.
 */
public class VideoSource {
    public String path;
    public TimeRange timeRange;
    public int rotation;
    public long durationSeconds;
}
