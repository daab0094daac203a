package com.obdarel.filemanager.drm.gallery;

import android.content.Context;

import com.obdarel.filemanager.data.MediaItem;

/**
 * The vendor DRM rules. This device has no vendor DRM framework: DRM is off, no DRM scheme is
 * current, and every item may be played.
 */
public class DrmManager {
    /** The vendor media store column flagging a DRM protected file. */
    public static final String TCT_IS_DRM = "is_drm";

    public static boolean isDrmEnable = false;

    /** The DRM scheme of the device (10 and 20 are the vendor's schemes); 0 for none. */
    public static int mCurrentDrm = 0;

    private DrmManager() {
    }

    /** Whether the item may be opened: always when DRM is off or the item is not protected. */
    public static boolean checkDrmPlayRight(Context context, MediaItem item) {
        return !isDrmEnable || item == null || item.isDrm() != 1;
    }
}
