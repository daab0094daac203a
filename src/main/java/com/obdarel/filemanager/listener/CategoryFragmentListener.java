/*
 * Five callbacks with no shared state; each tells the category screen of one event, such as
 * category loading done or a switch between category and path view.
 */
package com.obdarel.filemanager.listener;

import android.view.View;

/**
 * The category screen's callbacks, reached through CategoryFragmentListenerManager.
 */
public interface CategoryFragmentListener {
    void activityResult();

    void notifyCategoryDone(boolean isDone);

    void refreshStorageInfoUiForLand(View progressBarAdapterView);

    void switchContentByViewMode(boolean isCategory);

    void updateCategoryNormalBarView();
}
