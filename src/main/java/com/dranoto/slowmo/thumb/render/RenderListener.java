/*
 * Callback for rendered frames, and the value it receives: a requested time with its bitmap.
 */
package com.dranoto.slowmo.thumb.render;

import android.graphics.Bitmap;

public interface RenderListener {
    /**
     * Called once per requested time, in the caller's order.
     */
    void onFrameAvailable(Result result);

    /**
     * A rendered frame; timeUs is the requested time.
     */
    class Result {
        public final long timeUs;
        private final Bitmap bitmap;

        public Result(long timeUs, Bitmap bitmap) {
            this.timeUs = timeUs;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
