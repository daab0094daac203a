/*
 * Lifecycle hooks and a panorama display method that all do nothing; the constructor ignores its
 * activity.
 */
package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.net.Uri;

public class PanoramaViewHelper {
    public PanoramaViewHelper(Activity activity) {
    }

    public void onStart() {
    }

    public void onCreate() {
    }

    public void onStop() {
    }

    public void showPanorama(Uri uri) {
    }
}
