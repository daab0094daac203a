package com.obdarel.filemanager.utils.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * The screen the pages lay out on: orientation, split screen, width and navigation bar.
 */
public class ScreenUtils {
    public static final int SPLIT_PORTRAIT = 0;
    public static final int FULL_LANDSCAPE = 1;
    public static final int FULL_PORTRAIT = 2;
    public static final int SPLIT_LANDSCAPE = 3;

    /**
     * 0 split portrait, 1 full landscape, 2 full portrait, 3 split landscape.
     */
    public static int getScreenInfo(Context context) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean split = context instanceof Activity && isInSplitScreen((Activity) context);
        if (split) {
            return landscape ? SPLIT_LANDSCAPE : SPLIT_PORTRAIT;
        }
        return landscape ? FULL_LANDSCAPE : FULL_PORTRAIT;
    }

    public static boolean isInSplitScreen(Activity activity) {
        return activity != null && activity.isInMultiWindowMode();
    }

    /**
     * In split screen, whether this window has the lower half (its top is below the screen top).
     */
    public static boolean splitScreenIsAtBottom(Activity activity, View anchor) {
        if (!isInSplitScreen(activity) || anchor == null) {
            return false;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        return location[1] > getStatusBarHeight(activity);
    }

    public static int getWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    private static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * A device with no hardware menu key draws a navigation bar.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * The navigation bar lies at the bottom in portrait, or on a screen too small to move it.
     */
    public static boolean isNavigationAtBottom(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation != Configuration.ORIENTATION_LANDSCAPE
                || config.smallestScreenWidthDp >= 600;
    }
}
