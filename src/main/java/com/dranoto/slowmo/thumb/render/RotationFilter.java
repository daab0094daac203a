package com.dranoto.slowmo.thumb.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

public class RotationFilter {

    public static class FilterChain {
        private final List<RotateFilter> filters = new ArrayList<RotateFilter>();

        public FilterChain() {
        }

        public void addFilter(RotateFilter filter) {
            filters.add(filter);
        }

        /**
         * rawWidth x rawHeight is the stored (unrotated) frame size of the video.
         */
        public Bitmap apply(Bitmap frame, int rawWidth, int rawHeight) {
            for (RotateFilter filter : filters) {
                frame = filter.apply(frame, rawWidth, rawHeight);
            }
            return frame;
        }
    }

    /**
     * Turns a frame clockwise. The platform retriever already hands out frames in display
     * orientation, so a quarter turn is applied only to a frame still in the stored orientation,
     * and a half turn (which cannot be told from the size) is left to the retriever.
     */
    public static class RotateFilter {
        public enum Rotation {
            ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

            final int degrees;

            Rotation(int degrees) {
                this.degrees = degrees;
            }
        }

        private final Rotation rotation;

        public RotateFilter(Rotation rotation) {
            this.rotation = rotation;
        }

        public Bitmap apply(Bitmap frame, int rawWidth, int rawHeight) {
            boolean quarter = rotation != Rotation.ROTATE_180;
            boolean stillStored = rawWidth != rawHeight
                    && (frame.getWidth() > frame.getHeight()) == (rawWidth > rawHeight);
            if (!quarter || !stillStored) {
                return frame;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation.degrees);
            return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }
    }
}
