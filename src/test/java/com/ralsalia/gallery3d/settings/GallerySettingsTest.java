/*
 * Robolectric tests for the GallerySettings activity. They check that the settings action resolves
 * to it, that its content fragment is a SettingsFragment whose list preferences show their default
 * summaries, and that a choice is shown as its summary. The choice must also be written to the
 * "Settings.preference" shared preferences and read back when the page opens again. pick imitates
 * a list dialog: it asks the change listener first and stores the value only if the listener
 * accepts it.
 */
package com.ralsalia.gallery3d.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.obdarel.filemanager.app.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GallerySettingsTest {
    /**
     * resolveActivity with this action must land on GallerySettings, so the action has to stay in
     * step with that activity's intent filter.
     */
    private static final String ACTION = "com.ralsalia.gallery.SettingsAction";

    private static PreferenceFragment open(ActivityController<GallerySettings> controller) {
        // setup takes the activity through create, start and resume, so the fragment is in place
        // at android.R.id.content when it is looked up.
        GallerySettings activity = controller.setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsFragment);
        return fragment;
    }

    /** The user picks an entry of a list preference, as its dialog does. */
    private static void pick(ListPreference preference, String value) {
        // The listener is called directly, so a preference without a change listener fails here
        // with a NullPointerException; a false answer leaves the stored value unchanged, as the
        // framework's dialog does.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void settingsActionOpensThePreferencesWithTheirSummaries() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(new Intent(ACTION), 0);
        assertNotNull(info);
        assertEquals(GallerySettings.class.getName(), info.activityInfo.name);

        PreferenceFragment fragment = open(Robolectric.buildActivity(GallerySettings.class,
                new Intent(ACTION)));
        // Before any pick, both media keys show "Ask every time".
        assertEquals("Ask every time", fragment.findPreference("pref_photo_key").getSummary());
        assertEquals("Ask every time", fragment.findPreference("pref_video_key").getSummary());
        assertNotNull(fragment.getPreferenceScreen().findPreference("pref_burst_shorts_key"));
    }

    @Test
    public void aPickedEntryIsShownAndKeptInSettingsPreference() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceFragment fragment = open(Robolectric.buildActivity(GallerySettings.class,
                new Intent(ACTION)));
        pick((ListPreference) fragment.findPreference("pref_video_key"), "3");
        pick((ListPreference) fragment.findPreference("pref_burst_shorts_key"), "2");
        assertEquals("Save as a copy", fragment.findPreference("pref_video_key").getSummary());
        // The choice is stored as the string "3" in the file "Settings.preference", not in the
        // default shared preferences.
        assertEquals("3", context.getSharedPreferences("Settings.preference",
                Context.MODE_PRIVATE).getString("pref_video_key", null));

        // Opened again, the page reads the stored choices back.
        fragment = open(Robolectric.buildActivity(GallerySettings.class, new Intent(ACTION)));
        // The page is rebuilt from a new controller, so these summaries come only from the stored
        // values; the photo key was never picked and keeps its default.
        assertEquals("Save as a copy", fragment.findPreference("pref_video_key").getSummary());
        assertEquals("Keep all shots",
                fragment.findPreference("pref_burst_shorts_key").getSummary());
        assertEquals("Ask every time", fragment.findPreference("pref_photo_key").getSummary());
    }
}
