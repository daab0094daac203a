package com.obdarel.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user does on the settings screens: tap a preference or a check box, answer a dialog,
 * type into a field, and follow the screen that opens next.
 */
final class User {
    private User() {
    }

    static void click(PreferenceActivity screen, String key) {
        Preference p = screen.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    /** Taps a check box: the framework asks the listener, and stores the value when it agrees. */
    static void toggle(PreferenceActivity screen, String key) {
        CheckBoxPreference p = (CheckBoxPreference) screen.findPreference(key);
        boolean value = !p.isChecked();
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            p.setChecked(value);
        }
    }

    static boolean checked(PreferenceActivity screen, String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types into the password field and taps the OK button of a password screen. */
    static void enter(Activity screen, int fieldId, int buttonId, String password) {
        type(screen, fieldId, password);
        screen.findViewById(buttonId).performClick();
    }

    static Intent next(Activity screen, String expectedClass) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expectedClass, intent.getComponent().getClassName());
        return intent;
    }

    static Intent next(Activity screen, Class<?> expected) {
        return next(screen, expected.getName());
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
