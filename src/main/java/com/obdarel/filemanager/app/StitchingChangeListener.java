package com.obdarel.filemanager.app;

/**
 * Listener registered with StitchingProgressManager for panorama stitching progress. No member is
 * called anywhere in the app.
 */
public interface StitchingChangeListener {
}
