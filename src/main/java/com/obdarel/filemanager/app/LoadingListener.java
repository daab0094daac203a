/*
 * Callbacks for the start and end of a load, with failure flag.
 */
package com.obdarel.filemanager.app;

public interface LoadingListener {
    public void onLoadingStarted();
    public void onLoadingFinished(boolean loadingFailed);
}
