/*
 * Opens a video with the platform retriever, then for each requested time grabs the nearest sync
 * frame, runs it through the optional rotation chain, scales it and reports the result to the
 * listener. A failed open or grab yields a dark grey tile of the target size instead, so that time
 * still gets its result.
 */
package com.dranoto.slowmo.thumb.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * Grabs, turns and scales the requested frames of a video, one call of the listener per time.
 */
public class RenderManager {
    private static final String TAG = RenderManager.class.getSimpleName();

    /**
     * Runs synchronously, and the listener is called from the calling thread.
     */
    public static void render(RenderSource source, RenderRequest request, RenderListener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays false when opening fails; then no grab is tried and every time gets a blank tile.
        boolean opened = false;
        int rawWidth = 0;
        int rawHeight = 0;
        try {
            retriever.setDataSource(source.path);
            opened = true;
            // Stored frame size, 0 when missing or unreadable; the rotation filter compares it
            // with each frame's shape.
            rawWidth = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            rawHeight = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Log.w(TAG, "render: cannot open " + source.path + ": " + e);
        }
        for (long timeUs : request.frameTimestamps.getTimestamps()) {
            Bitmap frame = null;
            if (opened) {
                try {
                    // Closest sync frame, so the picture may come from a nearby time; the result
                    // still carries the requested time.
                    frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (RuntimeException e) {
                    Log.w(TAG, "render: no frame at " + timeUs + ": " + e);
                }
            }
            Bitmap thumb;
            if (frame == null) {
                // An unreadable frame still takes its place in the strip, as a blank tile.
                thumb = Bitmap.createBitmap(request.scale.width, request.scale.height, Bitmap.Config.ARGB_8888);
                thumb.eraseColor(Color.DKGRAY);
            } else {
                if (request.filter != null) {
                    frame = request.filter.apply(frame, rawWidth, rawHeight);
                }
                thumb = request.scale.apply(frame);
            }
            listener.onFrameAvailable(new RenderListener.Result(timeUs, thumb));
        }
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "release: " + e);
        }
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
