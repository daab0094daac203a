/*
 * Preference activity whose only work is placing a settings fragment into its root content view.
 */
package com.ralsalia.gallery3d.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obdarel.filemanager.app.fragment.SettingsFragment;

/**
 * Hosts the gallery settings (SettingsFragment), opened by action com.ralsalia.gallery.SettingsAction.
 */
public class GallerySettings extends PreferenceActivity{

    @SuppressWarnings("unused")
    private static final String TAG = "GallerySettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
