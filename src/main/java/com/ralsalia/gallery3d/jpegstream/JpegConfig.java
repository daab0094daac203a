/*
 * Shared constants: pixel formats, where RGBA, RGB and GRAYSCALE match their channel counts, and
 * return codes, where 0 is success and the others are negative.
 */
package com.ralsalia.gallery3d.jpegstream;

public interface JpegConfig {
    // pixels format
    static final int FORMAT_RGBA = 4;
    static final int FORMAT_RGB = 3;
    static final int FORMAT_GRAYSCALE = 1;
    static final int FORMAT_ABGR = 260;
    // return code
    static final int J_DONE = -4;
    static final int J_EXCEPTION = -3;
    static final int J_ERROR_BAD_ARGS = -2;
    static final int J_ERROR_FATAL = -1;
    static final int J_SUCCESS = 0;
}
