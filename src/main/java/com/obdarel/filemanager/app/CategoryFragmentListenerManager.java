/*
 * Eagerly created singleton that holds one CategoryFragmentListener, so an activity result can be
 * forwarded to it from anywhere in the process. Each call to setCategoryFragmentListener replaces
 * the previous listener, and activityResult does nothing while no listener is set.
 */
package com.obdarel.filemanager.app;

import com.obdarel.filemanager.listener.CategoryFragmentListener;

public class CategoryFragmentListenerManager {

    private CategoryFragmentListener mCategoryFragmentListener;
    private static final CategoryFragmentListenerManager manager =
            new CategoryFragmentListenerManager();

    private CategoryFragmentListenerManager() {

    }

    public static CategoryFragmentListenerManager getInstance() {
        return manager;
    }

    public void setCategoryFragmentListener(CategoryFragmentListener mCategoryFragmentListener) {
        this.mCategoryFragmentListener = mCategoryFragmentListener;
    }

    public void activityResult() {
        if (mCategoryFragmentListener != null) {
            mCategoryFragmentListener.activityResult();
        }
    }
}
