/*
 * Placeholder stitching tracker: the constructor and listener methods do nothing, and getProgress
 * returns null for every URI.
 */
package com.ralsalia.gallery3d.app;

import android.net.Uri;

import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.app.StitchingChangeListener;

public class StitchingProgressManager {
    public StitchingProgressManager(GalleryApp gallery) {
    }

    public void addChangeListener(StitchingChangeListener listener) {
    }

    public void removeChangeListener(StitchingChangeListener listener) {
    }

    public Integer getProgress(Uri baseUri) {
        return null;
    }
}
