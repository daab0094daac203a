/*
 * Robolectric tests for the first-run screen that sets the private-zone password. setUp prepares
 * app lock states and marks first run, and each test launches SetupActivity through TestHost. The
 * helpers fill both password fields or press activate, then idle the main looper so posted work
 * and dialogs are processed before any assertion. The tests check the stored encoderSHA2 hash, the
 * live strength warning, the refusal dialogs, the confirm-before-use path for a common password
 * and the fingerprint opt-in checkbox.
 */
package com.obdarel.filemanager.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private SetupActivity activity;

    @Before
    public void setUp() {
        TestHost.appLockStates();
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_first_run", true);
    }

    private void open() {
        activity = TestHost.launch(SetupActivity.class, new Intent()).get();
    }

    private void type(String password, String confirm) {
        ((TextView) activity.findViewById(R.id.password_edit_text)).setText(password);
        ((TextView) activity.findViewById(R.id.confirm_edit_text)).setText(confirm);
        // Idling lets the warning text catch up with the typed password before the tests read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void activate() {
        activity.findViewById(R.id.verify_activate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message of the most recent dialog, so it must be called right after the dialog it
     * checks.
     */
    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * An empty result means no password has been stored yet.
     */
    private static String storedHash() {
        return SpUtil.getString(RuntimeEnvironment.getApplication(), "private_zone_psd", "");
    }

    @Test
    public void firstPasswordIsStoredAsSha256AndOpensTheHome() {
        open();
        type("Sea#Lion42", "Sea#Lion42");
        activate();
        // The stored value is the hash of the password, never the plain text.
        assertEquals(Md5Util.encoderSHA2("Sea#Lion42"), storedHash());
        // The app's own package gets lock state 2 once setup succeeds.
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, activity.getPackageName()));
        // Success starts ApplicationLockActivity and closes setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void warningsFollowTheTypedPassword() {
        open();
        TextView warning = activity.findViewById(R.id.password_weak_text);
        // Three characters gives the too-short warning; "123456" gives the too-common warning. A
        // strong password hides the warning with INVISIBLE rather than GONE.
        type("abc", "");
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(activity.getString(R.string.chosen_password_too_short), warning.getText().toString());
        type("123456", "");
        assertEquals(activity.getString(R.string.chosen_password_too_common), warning.getText().toString());
        type("Sea#Lion42", "");
        assertEquals(View.INVISIBLE, warning.getVisibility());
    }

    @Test
    public void mismatchAndTooShortAreRefusedAndClearTheFields() {
        open();
        type("Sea#Lion42", "Sea#Lion43");
        activate();
        // A mismatch shows a dialog and empties the password field.
        assertEquals(activity.getString(R.string.password_mismatch), dialogMessage());
        assertEquals("", ((TextView) activity.findViewById(R.id.password_edit_text)).getText().toString());
        type("abc", "abc");
        activate();
        // A too-short password is refused as well, so nothing is stored and the screen stays open.
        assertEquals(activity.getString(R.string.password_too_short), dialogMessage());
        assertEquals("", storedHash());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void commonPasswordAsksBeforeItIsUsed() {
        open();
        type("123456", "123456");
        activate();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.chosen_password_too_common_dialog), dialogMessage());
        // A common password is not stored until the user accepts it in the dialog.
        assertEquals("", storedHash());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Md5Util.encoderSHA2("123456"), storedHash());
    }

    @Test
    public void fingerprintOptInFollowsEnrolment() {
        TestHost.fingerprint(true);
        open();
        // With a finger enrolled, the box starts checked and the opt-in preference is written as
        // true on open.
        assertTrue(((CheckBox) activity.findViewById(R.id.fingerprint_checkbox)).isChecked());
        assertTrue(SpUtil.getBoolean(RuntimeEnvironment.getApplication(), "private_zone_use_fp", false));
    }

    @Test
    public void withoutAFingerprintServiceTheOptInStartsOff() {
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment
                .getApplication().getBaseContext())).removeSystemService(android.content.Context.FINGERPRINT_SERVICE);
        open();
        assertFalse(((CheckBox) activity.findViewById(R.id.fingerprint_checkbox)).isChecked());
        // The default passed here is true, so false shows that the opt-in was written off.
        assertFalse(SpUtil.getBoolean(RuntimeEnvironment.getApplication(), "private_zone_use_fp", true));
    }

    @Test
    public void optingInWithoutAFingerOffersTheSecuritySettings() {
        // The service exists but no finger is enrolled, so the box starts unchecked.
        TestHost.fingerprint(false);
        open();
        CheckBox box = activity.findViewById(R.id.fingerprint_checkbox);
        assertFalse(box.isChecked());
        // Ticking the box in that state shows a dialog. Accepting it opens the system security
        // settings.
        box.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.turn_on_lock_screen_message), dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tipsButtonExplainsStrongPasswords() {
        open();
        // The tips button shows the strong-password advice in a dialog.
        activity.findViewById(R.id.password_tips).performClick();
        assertEquals(activity.getString(R.string.password_strength_tips_content), dialogMessage());
    }
}
