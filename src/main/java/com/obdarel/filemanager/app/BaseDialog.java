/*
 * Declares show, dismiss and state query operations, plus video play and pause, for dialogs.
 */
package com.obdarel.filemanager.app;

public abstract class BaseDialog {

	public abstract void show();

	public abstract void dismiss();

	public abstract boolean isShowing();

	public abstract void startPlay();

	public abstract void pauseVideo();
}
