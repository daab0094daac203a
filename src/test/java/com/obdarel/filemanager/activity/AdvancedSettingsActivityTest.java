/*
 * Drives the advanced settings screen under Robolectric through its two switches and checks what
 * each one writes: shared preferences, per-package lock and private state, the activity result and
 * a global setting. setUp clears lock state, reports a usable fingerprint and sets
 * "private_zone_use_fp" before the activity is created, so the screen reads all three at startup.
 * The fingerprint test spans two activities. Toggling starts PrivateZoneFingerprintActivity, the
 * test drives it through the fingerprint shadow, and then it hands the result code back to the
 * settings screen with receiveResult.
 */
package com.obdarel.filemanager.activity;

import static com.obdarel.filemanager.activity.User.answer;
import static com.obdarel.filemanager.activity.User.checked;
import static com.obdarel.filemanager.activity.User.next;
import static com.obdarel.filemanager.activity.User.open;
import static com.obdarel.filemanager.activity.User.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Advanced settings: hiding the private zone, and opening it directly with a fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsActivityTest {
    /**
     * Package whose private state the hide switch changes; the last toggle expects it to go from 0
     * back to 1.
     */
    private static final String ZONE = "com.obdarel.privatezone";
    private final Application app = RuntimeEnvironment.getApplication();
    private AdvancedSettingsActivity advanced;

    @Before
    public void setUp() {
        // Clears lock state left by earlier tests, so each test starts with no locked or hidden
        // package.
        ApplicationLockState.reset();
        TestHost.fingerprint(true);
        // Set before setupActivity so the screen already sees fingerprint use when it builds its
        // switches.
        SpUtil.putBoolean(app, "private_zone_use_fp", true);
        advanced = Robolectric.setupActivity(AdvancedSettingsActivity.class);
    }

    /**
     * Reads a package's private state through the shared ApplicationLockState; the tests only
     * compare it with 0 and 1.
     */
    private int privateState(String pkg) {
        return ApplicationLockState.getApplicationPrivateState(app.getPackageManager(), pkg);
    }

    @Test
    public void hidingTheZoneFirstHidesItsAppsThenTheZoneItself() throws Exception {
        TestHost.launcherApp("com.example.chat");
        // Locks the chat app with state 1 first, so turning hiding on has an app to hide besides
        // the zone itself.
        ApplicationLockState.setApplicationLockState(app.getPackageManager(), "com.example.chat", 1);

        // Turning hiding on asks for confirmation; only the positive answer checks the switch and
        // sets both "private_zone_hide_pz" and "private_zone_hide_app".
        toggle(advanced, "hide_private_zone_in_launcher");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checked(advanced, "hide_private_zone_in_launcher"));
        assertTrue(SpUtil.getBoolean(app, "private_zone_hide_pz", false));
        assertTrue(SpUtil.getBoolean(app, "private_zone_hide_app", false));
        // Hiding the apps finishes off the calling thread, so the test polls for up to 5000 ms
        // until the chat package's private state reaches 1.
        assertTrue(TestHost.waitFor(() -> privateState("com.example.chat") == 1, 5000));
        // 110 is the result code the screen must have set once hiding is confirmed.
        assertEquals(110, shadowOf(advanced).getResultCode());

        // Turning hiding off needs no dialog: the switch clears at once, "private_zone_hide_pz"
        // becomes false and the zone package's private state reads 0.
        toggle(advanced, "hide_private_zone_in_launcher");
        assertFalse(checked(advanced, "hide_private_zone_in_launcher"));
        assertFalse(SpUtil.getBoolean(app, "private_zone_hide_pz", true));
        assertEquals(0, privateState(ZONE));

        // Hiding again through the dialog returns the zone to private state 1, so the switch can
        // be turned on more than once.
        toggle(advanced, "hide_private_zone_in_launcher");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, privateState(ZONE));
    }

    @Test
    public void openingDirectlyNeedsAMatchingFingerprint() {
        // Turning the direct-open switch on leaves it unchecked until a fingerprint matches; the
        // screen starts the fingerprint activity instead.
        toggle(advanced, "open_private_zone_directly");
        assertFalse(checked(advanced, "open_private_zone_directly"));
        Intent intent = next(advanced, PrivateZoneFingerprintActivity.class);
        PrivateZoneFingerprintActivity finger = open(PrivateZoneFingerprintActivity.class, intent);
        TextView status = (TextView) finger.findViewById(R.id.fingerprint_status);
        FingerprintManager fm = app.getSystemService(FingerprintManager.class);

        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fm)).authenticationFails();
        // Idling runs the callbacks the shadow posted on the main looper before the assertions
        // read the views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getColor(R.color.warning_color), status.getCurrentTextColor());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(finger.isFinishing());

        // Still listening: the next, matching finger is taken.
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fm)).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        // On success the status turns the success colour and the screen finishes with result code
        // 2. It also sets "private_zone_use_fp_sp" and writes 0 to the global "my_FINGER_ID"; -5
        // is only the default that would reveal an unwritten key.
        assertEquals(app.getColor(R.color.success_color), status.getCurrentTextColor());
        assertTrue(finger.isFinishing());
        assertEquals(2, shadowOf(finger).getResultCode());
        assertTrue(SpUtil.getBoolean(app, "private_zone_use_fp_sp", false));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "my_FINGER_ID", -5));

        // Robolectric does not deliver the result itself, so the test passes result code 2 back to
        // the settings screen, which then checks the switch and shows the success toast.
        shadowOf(advanced).receiveResult(intent, 2, null);
        assertTrue(checked(advanced, "open_private_zone_directly"));
        assertEquals(app.getString(R.string.open_private_zone_directly_sucess), ShadowToast.getTextOfLatestToast());

        // Turning the switch off needs no fingerprint: it clears "private_zone_use_fp_sp" and
        // writes -1 to "my_FINGER_ID".
        toggle(advanced, "open_private_zone_directly");
        assertFalse(checked(advanced, "open_private_zone_directly"));
        assertFalse(SpUtil.getBoolean(app, "private_zone_use_fp_sp", true));
        assertEquals(-1, Settings.Global.getInt(app.getContentResolver(), "my_FINGER_ID", -5));
    }
}
