/*
 * Each test builds a fresh SettingsActivity after setUp has cleared lock states, reported an
 * enrolled fingerprint, marked first run and stored the encoderSHA2 hash of "secret1" as the
 * password. The User helpers click or toggle preferences by key, answer the latest dialog, and
 * return the Intent that was started next. That Intent is opened as ChangePasswordActivity,
 * ResetPasswordActivity or LockActivity. Results are handed back to the settings screen by hand
 * with receiveResult. The assertions cover switch check states, whether advance_settings is
 * enabled, stored preferences, the global fingerprint id, and lock and private states.
 */
package com.obdarel.filemanager.activity;

import static com.obdarel.filemanager.activity.User.answer;
import static com.obdarel.filemanager.activity.User.checked;
import static com.obdarel.filemanager.activity.User.click;
import static com.obdarel.filemanager.activity.User.next;
import static com.obdarel.filemanager.activity.User.open;
import static com.obdarel.filemanager.activity.User.toggle;
import static com.obdarel.filemanager.activity.User.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The jobs of the private zone's settings, started from the settings screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The package whose private state the fingerprint-off test expects to drop back to 0.
     */
    private static final String ZONE = "com.obdarel.privatezone";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    @Before
    public void setUp() {
        ApplicationLockState.reset();
        TestHost.fingerprint(true);
        SpUtil.putBoolean(app, "private_zone_first_run", true);
        // Stored in the same hashed form the app writes, so the lock and change-password screens
        // accept "secret1".
        SpUtil.putString(app, "private_zone_psd", Md5Util.encoderSHA2("secret1"));
    }

    private SettingsActivity settings() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    /**
     * Opens the lock screen in verify mode, enters the password and confirms it. Returns true only
     * if the screen finished with RESULT_OK. This proves which password the stored hash matches.
     */
    private boolean unlocks(String password) {
        LockActivity lock = open(LockActivity.class,
                new Intent(app, LockActivity.class).putExtra("verify_request", true));
        User.enter(lock, R.id.confirm_edit_text, R.id.change_pass_OK, password);
        return lock.isFinishing() && shadowOf(lock).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void withoutAFingerprintServiceFingerprintUseShowsOff() {
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment
                .getApplication().getBaseContext())).removeSystemService(android.content.Context.FINGERPRINT_SERVICE);
        // The preference says on, yet with the fingerprint service removed the switch must show
        // off.
        SpUtil.putBoolean(app, "private_zone_use_fp", true);
        assertFalse(checked(settings(), "use_fingerprint"));
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNewOne() {
        SettingsActivity settings = settings();
        click(settings, "change_password");
        ChangePasswordActivity check = open(ChangePasswordActivity.class,
                next(settings, ChangePasswordActivity.class));
        User.enter(check, R.id.password_edit_text, R.id.verify_activate_btn, "secret1");
        assertTrue(check.isFinishing());

        ResetPasswordActivity reset = open(ResetPasswordActivity.class,
                next(check, ResetPasswordActivity.class));
        type(reset, R.id.password_edit_text, "n3wpass");
        type(reset, R.id.confirm_edit_text, "n3wpass");
        // The new password is typed in both fields before confirming.
        reset.findViewById(R.id.verify_activate_btn).performClick();

        assertTrue(reset.isFinishing());
        assertEquals(Md5Util.encoderSHA2("n3wpass"), SpUtil.getString(app, "private_zone_psd", ""));
        // Afterwards the old password must fail and the new one must pass on the real lock screen.
        assertFalse(unlocks("secret1"));
        assertTrue(unlocks("n3wpass"));
    }

    @Test
    public void fingerprintOnAsksForThePasswordFirst() {
        SettingsActivity settings = settings();
        // advance_settings stays disabled while fingerprint use is off.
        assertFalse(settings.findPreference("advance_settings").isEnabled());
        toggle(settings, "use_fingerprint");
        // Toggling does not turn the switch on directly. It starts ChangePasswordActivity, tagged
        // with the name "fingerprint".
        assertFalse(checked(settings, "use_fingerprint"));
        Intent intent = next(settings, ChangePasswordActivity.class);
        assertEquals("fingerprint", intent.getStringExtra("name"));

        ChangePasswordActivity check = open(ChangePasswordActivity.class, intent);
        User.enter(check, R.id.password_edit_text, R.id.verify_activate_btn, "secret1");
        assertTrue(check.isFinishing());
        // A correct password finishes that screen with result code 1, not RESULT_OK.
        assertEquals(1, shadowOf(check).getResultCode());

        // Only when code 1 is passed back does the switch turn on, the preference get stored and
        // advance_settings become enabled.
        shadowOf(settings).receiveResult(intent, 1, null);
        assertTrue(checked(settings, "use_fingerprint"));
        assertTrue(SpUtil.getBoolean(app, "private_zone_use_fp", false));
        assertTrue(settings.findPreference("advance_settings").isEnabled());
    }

    @Test
    public void fingerprintOffAfterConfirmingClearsItsState() {
        SpUtil.putBoolean(app, "private_zone_use_fp", true);
        SpUtil.putBoolean(app, "private_zone_use_fp_sp", true);
        SpUtil.putBoolean(app, "private_zone_hide_pz", true);
        Settings.Global.putInt(app.getContentResolver(), "my_FINGER_ID", 3);
        ApplicationLockState.setApplicationPrivateState(pm, ZONE, 1);
        SettingsActivity settings = settings();
        assertTrue(checked(settings, "use_fingerprint"));

        // Turning the switch off asks first. The switch stays on until the positive button is
        // pressed.
        toggle(settings, "use_fingerprint");
        assertTrue(checked(settings, "use_fingerprint"));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Confirming clears the fingerprint flags and the hide-zone flag, sets the fingerprint id
        // to -1 and sets the zone's private state to 0.
        assertFalse(checked(settings, "use_fingerprint"));
        assertFalse(settings.findPreference("advance_settings").isEnabled());
        assertFalse(SpUtil.getBoolean(app, "private_zone_use_fp", true));
        assertFalse(SpUtil.getBoolean(app, "private_zone_use_fp_sp", true));
        assertFalse(SpUtil.getBoolean(app, "private_zone_hide_pz", true));
        assertEquals(-1, Settings.Global.getInt(app.getContentResolver(), "my_FINGER_ID", 0));
        assertEquals(0, ApplicationLockState.getApplicationPrivateState(pm, ZONE));
    }

    @Test
    public void hidingPrivateAppsHidesOnlyTheAppsInTheZone() throws Exception {
        TestHost.launcherApp("com.example.chat");
        TestHost.launcherApp("com.example.maps");
        // chat is in the zone with lock state 1; maps is not, so it must stay visible.
        ApplicationLockState.setApplicationLockState(pm, "com.example.chat", 1);
        SettingsActivity settings = settings();

        toggle(settings, "private_apps_hidden");
        // Turning hiding on asks first, and the switch stays off until the answer.
        assertFalse(checked(settings, "private_apps_hidden"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checked(settings, "private_apps_hidden"));
        // The private state changes after the toggle rather than at once, so this polls for up to
        // 5000 ms.
        assertTrue(TestHost.waitFor(() -> ApplicationLockState.getApplicationPrivateState(
                pm, "com.example.chat") == 1, 5000));
        assertEquals(0, ApplicationLockState.getApplicationPrivateState(pm, "com.example.maps"));

        // Turning hiding off needs no dialog. It clears the preference, and chat's private state
        // returns to 0.
        toggle(settings, "private_apps_hidden");
        assertFalse(SpUtil.getBoolean(app, "private_zone_hide_app", true));
        assertTrue(TestHost.waitFor(() -> ApplicationLockState.getApplicationPrivateState(
                pm, "com.example.chat") == 0, 5000));
    }

    @Test
    public void advancedSettingsReportTheAppsHidden() {
        // With fingerprint use on, advance_settings is enabled and can be opened.
        SpUtil.putBoolean(app, "private_zone_use_fp", true);
        SettingsActivity settings = settings();
        assertTrue(settings.findPreference("advance_settings").isEnabled());
        click(settings, "advance_settings");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AdvancedSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // AdvancedSettingsActivity is started for a result with request code 110.
        assertEquals(110, started.requestCode);

        // A result for request 110, even with no data Intent, turns the private_apps_hidden switch
        // on.
        shadowOf(settings).receiveResult(started.intent, 110, null);
        assertTrue(checked(settings, "private_apps_hidden"));
    }

    @Test
    public void resetIsVerifiedOnTheLockScreenThenHandedToTheWipe() {
        SettingsActivity settings = settings();
        click(settings, "reset_private_zone");
        // Reset first asks in a dialog, then needs the password on LockActivity, which is started
        // in verify mode.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent verify = next(settings, LockActivity.class);
        assertTrue(verify.getBooleanExtra("verify_request", false));

        LockActivity lock = open(LockActivity.class, verify);
        User.enter(lock, R.id.confirm_edit_text, R.id.change_pass_OK, "secret1");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // Passing back RESULT_OK starts ProgressBarActivity and finishes the settings screen.
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, null);
        next(settings, ProgressBarActivity.class);
        assertTrue(settings.isFinishing());
    }
}
