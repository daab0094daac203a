package com.obdarel.filemanager.data;

/**
 * Told when the content of a media set may have changed and should be loaded again.
 */
public interface ContentListener {
    public void onContentDirty();
}
