/*
 * Checks the password rules of ChangePasswordActivity and ResetPasswordActivity through User
 * helpers that type into a field and press a button. setUp stores Md5Util.encoderSHA2 of "secret1"
 * as the zone password and reports a fingerprint present. The check screen's "name" extra decides
 * where a right password leads: "changepassword" goes on to ResetPasswordActivity, while
 * "fingerprint" goes on to the lock-screen confirmation. The failure count is kept in the
 * "private_zone_psd_err" preference, and the tests read it there after each entry.
 */
package com.obdarel.filemanager.activity;

import static com.obdarel.filemanager.activity.User.dialogMessage;
import static com.obdarel.filemanager.activity.User.next;
import static com.obdarel.filemanager.activity.User.open;
import static com.obdarel.filemanager.activity.User.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the password screens: the check of the current password with its failure count,
 * the confirmation before fingerprint use, and the new password's validation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.fingerprint(true);
        SpUtil.putString(app, "private_zone_psd", Md5Util.encoderSHA2("secret1"));
    }

    /**
     * Opens the check screen with the given "name" extra; the tests pass "changepassword" or
     * "fingerprint".
     */
    private ChangePasswordActivity check(String name) {
        return open(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("name", name));
    }

    /**
     * Types the password into password_edit_text and presses verify_activate_btn.
     */
    private static void enter(Activity screen, String password) {
        User.enter(screen, R.id.password_edit_text, R.id.verify_activate_btn, password);
    }

    @Test
    public void wrongPasswordsAreCountedAndMoreThanTenResetTheZone() {
        ChangePasswordActivity check = check("changepassword");
        // Five wrong entries of seven characters each raise the stored count to 5.
        for (int i = 1; i <= 5; i++) {
            enter(check, "wrong" + i + "x");
        }
        assertEquals(5, SpUtil.getInt(app, "private_zone_psd_err", 0));
        // The next failure asks for the recovery word; until it comes even the right password is
        // refused and the count stays.
        enter(check, "wrong6x");
        // The sixth failure sets "private_zone_enter", the prompt for the recovery word.
        assertTrue(SpUtil.getBoolean(app, "private_zone_enter", false));
        enter(check, "secret1");
        assertFalse(check.isFinishing());
        assertEquals(5, SpUtil.getInt(app, "private_zone_psd_err", 0));
        // Entering "blackberry" answers the prompt: "private_zone_enter" clears and the held
        // failure is counted, making 6.
        enter(check, "blackberry");
        assertFalse(SpUtil.getBoolean(app, "private_zone_enter", true));
        assertEquals(6, SpUtil.getInt(app, "private_zone_psd_err", 0));

        for (int i = 7; i <= 10; i++) {
            enter(check, "wrong" + i + "x");
        }
        enter(check, "blackberry");
        // After failures 7 to 10 and another "blackberry", the count is 10, the error text shows
        // the last-attempt message and no activity has been started.
        assertEquals(10, SpUtil.getInt(app, "private_zone_psd_err", 0));
        assertEquals(app.getString(R.string.wrong_password_last_attempt),
                ((TextView) check.findViewById(R.id.text_error)).getText().toString());
        assertNull(shadowOf(check).getNextStartedActivity());
        enter(check, "wrong11x");
        // The eleventh failure raises the count to 11 and starts ProgressBarActivity.
        assertEquals(11, SpUtil.getInt(app, "private_zone_psd_err", 0));
        next(check, ProgressBarActivity.class);
    }

    @Test
    public void shortWrongEntriesAfterTheFirstAreNotCounted() {
        ChangePasswordActivity check = check("changepassword");
        enter(check, "abc");
        enter(check, "abcd");
        // The three-character "abc" counts as one failure, but the four-character "abcd" after it
        // is not counted, so the count stays at 1.
        assertEquals(1, SpUtil.getInt(app, "private_zone_psd_err", 0));
        // A later right password clears the count.
        enter(check, "secret1");
        assertEquals(0, SpUtil.getInt(app, "private_zone_psd_err", -1));
        // With the "changepassword" extra, a right password leads to ResetPasswordActivity.
        next(check, ResetPasswordActivity.class);
    }

    @Test
    public void confirmingForFingerprintWithoutAFingerSendsToSecuritySettings() {
        // Without a fingerprint, the right password entered for "fingerprint" shows the
        // lock-screen dialog and still sets "private_zone_use_fp"; the positive answer opens
        // security settings and finishes the screen.
        TestHost.fingerprint(false);
        ChangePasswordActivity check = check("fingerprint");
        enter(check, "secret1");
        assertEquals(app.getString(R.string.turn_on_lock_screen_message), dialogMessage());
        assertTrue(SpUtil.getBoolean(app, "private_zone_use_fp", false));
        User.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS,
                shadowOf(check).getNextStartedActivity().getAction());
        assertTrue(check.isFinishing());
    }

    @Test
    public void withoutAFingerprintServiceThePasswordIsStillChecked() {
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment
                .getApplication().getBaseContext())).removeSystemService(android.content.Context.FINGERPRINT_SERVICE);
        // With the fingerprint system service removed, the check still runs and a right password
        // still reaches the reset screen.
        ChangePasswordActivity check = check("changepassword");
        enter(check, "secret1");
        next(check, ResetPasswordActivity.class);
    }

    @Test
    public void aNewPasswordMustBeEnteredTwiceAlikeWithAtLeastSixCharacters() {
        ResetPasswordActivity reset = open(ResetPasswordActivity.class,
                new Intent(app, ResetPasswordActivity.class));
        // "abcdef" and "abcdeg" differ only in the last character, so the screen reports a
        // mismatch.
        type(reset, R.id.password_edit_text, "abcdef");
        type(reset, R.id.confirm_edit_text, "abcdeg");
        reset.findViewById(R.id.verify_activate_btn).performClick();
        assertEquals(app.getString(R.string.password_mismatch), dialogMessage());

        // Two matching five-character entries fall one short of the six-character minimum.
        type(reset, R.id.password_edit_text, "abcde");
        type(reset, R.id.confirm_edit_text, "abcde");
        reset.findViewById(R.id.verify_activate_btn).performClick();
        assertEquals(app.getString(R.string.password_too_short), dialogMessage());

        // Neither rejected attempt finishes the screen or replaces the stored value for "secret1".
        assertFalse(reset.isFinishing());
        assertEquals(Md5Util.encoderSHA2("secret1"), SpUtil.getString(app, "private_zone_psd", ""));
    }
}
