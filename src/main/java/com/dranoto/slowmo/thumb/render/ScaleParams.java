/*
 * Scaling parameters; Dimensions crops the centre and scales to an exact size.
 */
package com.dranoto.slowmo.thumb.render;

import android.graphics.Bitmap;

public class ScaleParams {

    /**
     * Scales to exactly width x height, cropping the centre so the aspect ratio is kept.
     */
    public static class Dimensions extends ScaleParams {
        public final int width;
        public final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Bitmap apply(Bitmap src) {
            // Example: 1920x1080 to 160x160 gives scale 160/1080 and a 1080x1080 crop starting at
            // x 420, which is then scaled down to 160x160.
            float scale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight());
            // Clamped to at least one pixel and at most the source size.
            int cropW = Math.max(1, Math.min(src.getWidth(), Math.round(width / scale)));
            int cropH = Math.max(1, Math.min(src.getHeight(), Math.round(height / scale)));
            Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - cropW) / 2, (src.getHeight() - cropH) / 2, cropW, cropH);
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        }
    }
}
