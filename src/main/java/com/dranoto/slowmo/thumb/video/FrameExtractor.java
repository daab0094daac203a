/*
 * Static helpers for thumbnails: evenly spaced frame times over a range, a video's rotation and
 * length read with the platform retriever, and the text key of a frame.
 */
package com.dranoto.slowmo.thumb.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a video's rotation and length and picks the times of its thumbnails.
 */
public class FrameExtractor {
    private static final String TAG = FrameExtractor.class.getSimpleName();

    /**
     * count times spread evenly over the range, starting at its start; the values are filled
     * later by the renderer or the cache.
     */
    public static Map<Long, Bitmap> extractFrameTimestamps(String path, TimeRange range, int count) {
        Map<Long, Bitmap> timestamps = new LinkedHashMap<Long, Bitmap>();
        // A reversed range is treated as empty, so every time equals range.start and the map has
        // one entry.
        long length = Math.max(0, range.end - range.start);
        for (int i = 0; i < count; i++) {
            // Example: range 0 to 10,000,000 with count 4 gives 0, 2,500,000, 5,000,000 and
            // 7,500,000; the end is excluded, and equal times collapse into one map key.
            timestamps.put(range.start + length * i / count, null);
        }
        return timestamps;
    }

    public static VideoSource getVideoInfo(VideoSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (rotation != null) {
                source.rotation = Integer.parseInt(rotation);
            }
            if (duration != null) {
                // Milliseconds to whole seconds, truncated.
                source.durationSeconds = Long.parseLong(duration) / 1000;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getVideoInfo: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "release: " + e);
            }
        }
        return source;
    }

    public static String getFrameKey(String path, long timeUs) {
        return path + "@" + timeUs;
    }
}
