package com.obdarel.filemanager.listener;

/**
 * Selection changes of the private-app grid.
 */
public interface PrivateAppOnSelectListener {
    void onClick(int selectedCount);

    void startSelectMode();
}
