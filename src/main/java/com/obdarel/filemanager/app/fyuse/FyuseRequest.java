package com.obdarel.filemanager.app.fyuse;

/**
 * Request mode codes; VIEWER and FILE_LISTING must keep distinct values.
 */
public class FyuseRequest {
    /**
     * Fyuse viewer mode
     */
    public static final int VIEWER = 0;

    /**
     * Fyuse file listing mode
     */
    public static final int FILE_LISTING = 1;
}
