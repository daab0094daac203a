package com.obdarel.filemanager.data;

import com.obdarel.filemanager.app.fragment.GalleryFragment;

/**
 * One picture or video: its size in pixels, rotation, MIME type, date taken and file size, and the
 * grid state (day, month or staggered) it is shown in.
 */
public abstract class MediaItem extends MediaObject {
    /** 1 when the item is DRM protected. */
    public int isDrm;

    private GalleryFragment.State mState = GalleryFragment.State.DAY;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public int isDrm() {
        return isDrm;
    }

    public void setState(GalleryFragment.State state) {
        mState = state;
    }

    public GalleryFragment.State getState() {
        return mState;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public int getRotation() {
        return 0;
    }

    public abstract String getMimeType();

    public long getDateInMs() {
        return 0;
    }

    /** The file size in bytes. */
    public long getSize() {
        return 0;
    }

    public String getName() {
        return null;
    }
}
