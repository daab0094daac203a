/*
 * Enumerates two codec selection modes, texture and buffer, each with an int code returned by
 * getValue and a label that toString returns.
 */
package com.dranoto.dsg.codec;

public interface CodecSelectionTypes {
    enum CodecSelectionMode {
        MV_CODEC_SELECTION_TEXTURE(0, "MV_CODEC_SELECTION_TEXTURE"),
        MV_CODEC_SELECTION_BUFFER(1, "MV_CODEC_SELECTION_BUFFER");

        private String label;
        private int value;

        CodecSelectionMode(int n, String label) {
            this.value = n;
            this.label = label;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.label;
        }

    }
}
