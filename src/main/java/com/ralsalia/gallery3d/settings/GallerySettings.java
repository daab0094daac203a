package com.ralsalia.gallery3d.settings;

import android.preference.PreferenceActivity;

/**
 * Adds nothing to PreferenceActivity beyond declaring a log tag.
 */
public class GallerySettings extends PreferenceActivity{

    @SuppressWarnings("unused")
    private static final String TAG = "GallerySettings";
}
