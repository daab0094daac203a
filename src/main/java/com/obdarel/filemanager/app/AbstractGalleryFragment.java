package com.obdarel.filemanager.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obdarel.filemanager.app.fragment.PhotoFragment;

/**
 * Base of every page a gallery activity hosts: the activity hands Back and activity results to
 * the page it holds as its content.
 */
public class AbstractGalleryFragment extends Fragment {

    /**
     * True while a page may react to a click or a configuration change: the context is an
     * activity that is neither finishing nor destroyed. It has no side effect.
     */
    public static boolean checkClickable(Context context) {
        if (!(context instanceof Activity)) {
            return context != null;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * True when menu handling may go on, that is no slideshow (photo page in slideshow mode) runs
     * on top of the activity.
     */
    public static boolean checkSlideShowActive(AbstractGalleryActivity activity) {
        if (activity == null || !checkClickable(activity)) {
            return false;
        }
        PhotoFragment photoPage = (PhotoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PhotoFragment.TAG);
        return photoPage == null || !photoPage.isSlideShow();
    }

    /**
     * Returns true when the page handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void onActionResult(int requestCode, int resultCode, Intent data) {
    }
}
