/*
 * Computes the system bar sizes once, when SystemBarConfig is built in the constructor, and holds
 * them until initSize is called again. Each size comes from a platform dimension looked up by
 * name, and falls back to 0 when the platform lacks it. The getters and the two inset methods only
 * read these stored values.
 */
package com.obdarel.filemanager.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewConfiguration;

/**
 * Sizes of the system bars around an activity's window: status bar, action bar and navigation
 * bar, read from the platform's own dimensions.
 */
public class SystemBarTintManager {
    private final SystemBarConfig mConfig;

    public SystemBarTintManager(Activity activity) {
        mConfig = new SystemBarConfig(activity);
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    public static class SystemBarConfig {
        private final Activity mActivity;
        private int mStatusBarHeight;
        private int mActionBarHeight;
        private boolean mHasNavigationBar;
        private int mNavigationBarHeight;
        private int mNavigationBarWidth;
        private boolean mInPortrait;

        private SystemBarConfig(Activity activity) {
            mActivity = activity;
            initSize();
        }

        /**
         * Reads the sizes again, as they change with the orientation.
         */
        public void initSize() {
            Resources res = mActivity.getResources();
            // The orientation picks which navigation bar height is read and whether
            // getPixelInsetBottom counts it.
            mInPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            mStatusBarHeight = getInternalDimension(res, "status_bar_height");
            TypedValue tv = new TypedValue();
            // Resolved from the activity's theme; 0 when the theme does not define actionBarSize.
            mActionBarHeight = mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                    ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
            int showId = res.getIdentifier("config_showNavigationBar", "bool", "android");
            // Uses the platform's config_showNavigationBar flag when it exists; otherwise a device
            // without a permanent menu key is taken to have a navigation bar.
            mHasNavigationBar = showId != 0 ? res.getBoolean(showId)
                    : !ViewConfiguration.get(mActivity).hasPermanentMenuKey();
            // Without a navigation bar, both its height and width stay 0.
            mNavigationBarHeight = mHasNavigationBar ? getInternalDimension(res,
                    mInPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape") : 0;
            mNavigationBarWidth = mHasNavigationBar ? getInternalDimension(res, "navigation_bar_width") : 0;
        }

        private static int getInternalDimension(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            // An id of 0 means the platform has no such dimension, so the size counts as 0.
            return id != 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return mStatusBarHeight;
        }

        public int getActionBarHeight() {
            return mActionBarHeight;
        }

        public boolean hasNavigationBar() {
            return mHasNavigationBar;
        }

        public int getNavigationBarHeight() {
            return mNavigationBarHeight;
        }

        public int getNavigationBarWidth() {
            return mNavigationBarWidth;
        }

        /**
         * Room taken at the top: the status bar, and the action bar if asked.
         */
        public int getPixelInsetTop(boolean withActionBar) {
            // With a 63 px status bar and a 147 px action bar, this gives 210 with the action bar
            // and 63 without.
            return mStatusBarHeight + (withActionBar ? mActionBarHeight : 0);
        }

        /**
         * Room taken at the bottom: the navigation bar when it lies along the bottom edge.
         */
        public int getPixelInsetBottom() {
            // In landscape this is 0: the code treats the bar as lying along the side then, where
            // its size is getNavigationBarWidth.
            return mInPortrait ? mNavigationBarHeight : 0;
        }
    }
}
