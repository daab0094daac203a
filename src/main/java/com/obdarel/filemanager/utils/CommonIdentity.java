/*
 * Two fixed lists of MIME type strings that callers can check a file's type against, to class it
 * as a picture or a video.
 */
package com.obdarel.filemanager.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * MIME types the app treats as pictures and as videos.
 */
public class CommonIdentity {
    /**
     * The list is wrapped unmodifiable, so add or remove throws UnsupportedOperationException;
     * contains matches exact strings, and every entry here is lower case.
     */
    public static final List<String> imageTypeList = Collections.unmodifiableList(Arrays.asList(
            "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/x-ms-bmp",
            "image/webp", "image/heic", "image/heif"));

    public static final List<String> videoTypeList = Collections.unmodifiableList(Arrays.asList(
            "video/mp4", "video/3gpp", "video/3gpp2", "video/quicktime", "video/x-matroska",
            "video/webm", "video/avi", "video/x-msvideo", "video/mpeg"));
}
