/*
 * Exercises the lock screen in front of a locked app or the private zone: it takes a password or
 * fingerprint, counts failures in preferences and locks input for one minute, one hour, then 24
 * hours. It also asks for a recovery word and starts a reset past ten failures. setUp stores the
 * private-zone password and puts a mail package in lock state 1. lockFor() opens the screen for a
 * package, and enter() types a value and presses OK. Checks read the error text, the package's
 * lock state and the stored counters, and several tests open a second instance to show that this
 * state outlives the first.
 */
package com.obdarel.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * Stored as the private-zone password in setUp; tests enter it to unlock.
     */
    private static final String PASSWORD = "abc12345";
    private static final String MAIL = "com.example.mail";

    @Before
    public void setUp() {
        TestHost.appLockStates();
        TestHost.privateZone(PASSWORD);
        // The mail package starts in lock state 1; a correct entry moves it to 2.
        ApplicationLockState.setApplicationLockState(null, MAIL, 1);
    }

    private static LockActivity lockFor(String pkg) {
        // The package to unlock is passed in the standard package-name extra.
        return TestHost.launch(LockActivity.class,
                new Intent().putExtra("android.intent.extra.PACKAGE_NAME", pkg)).get();
    }

    private static void enter(LockActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.confirm_edit_text)).setText(text);
        activity.findViewById(R.id.change_pass_OK).performClick();
        // The main looper is idled so the screen's response to OK is in place before checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_error)).getText().toString();
    }

    private static int prefInt(String key) {
        // -1 is returned when the key is absent, which keeps an unset counter apart from the 0
        // left after a correct entry.
        return SpUtil.getInt(RuntimeEnvironment.getApplication(), key, -1);
    }

    @Test
    public void rightPasswordLetsTheLockedAppThrough() {
        LockActivity activity = lockFor(MAIL);
        enter(activity, PASSWORD);
        // A correct password moves the package to state 2, finishes the screen and sets the
        // failure counter to 0.
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, MAIL));
        assertTrue(activity.isFinishing());
        assertEquals(0, prefInt("private_zone_psd_err"));
    }

    @Test
    public void legacyMd5PasswordIsUpgradedOnAMatchOnly() {
        // The stored value starts in the Md5Util.encoder form; a wrong entry leaves it unchanged,
        // and only the matching entry rewrites it to the encoderSHA2 form.
        SpUtil.putString(RuntimeEnvironment.getApplication(), "private_zone_psd", Md5Util.encoder(PASSWORD));
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong-password");
        assertFalse(activity.isFinishing());
        assertEquals(Md5Util.encoder(PASSWORD),
                SpUtil.getString(RuntimeEnvironment.getApplication(), "private_zone_psd", ""));
        enter(activity, PASSWORD);
        assertTrue(activity.isFinishing());
        assertEquals(Md5Util.encoderSHA2(PASSWORD),
                SpUtil.getString(RuntimeEnvironment.getApplication(), "private_zone_psd", ""));
    }

    @Test
    public void wrongPasswordThreeTimesCountsAndTheCountSurvivesRecreation() {
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong111");
        // The first failure shows the plain invalid-password text; the third shows
        // wrong_password_err with 3 of 10, clears the field and leaves the package at state 1.
        assertEquals(activity.getString(R.string.error_invalid_password), error(activity));
        enter(activity, "wrong222");
        enter(activity, "wrong333");
        assertEquals(activity.getString(R.string.wrong_password_err, 3, 10), error(activity));
        assertEquals(1, ApplicationLockState.getApplicationLockState(null, MAIL));
        assertEquals("", ((TextView) activity.findViewById(R.id.confirm_edit_text)).getText().toString());

        // A new instance reads the stored count, so the error is visible with 3 of 10 before
        // anything is typed.
        LockActivity again = lockFor(MAIL);
        assertEquals(View.VISIBLE, again.findViewById(R.id.text_error).getVisibility());
        assertEquals(again.getString(R.string.wrong_password_err, 3, 10), error(again));
    }

    @Test
    public void shortEntriesAfterTheFirstFailureAreNotCounted() {
        // With two failures stored, a three-character entry leaves the counter at 2.
        SpUtil.putInt(RuntimeEnvironment.getApplication(), "private_zone_psd_err", 2);
        LockActivity activity = lockFor(MAIL);
        enter(activity, "abc");
        assertEquals(2, prefInt("private_zone_psd_err"));
    }

    @Test
    public void fifthFailureAsksForTheRecoveryWordEvenBeforeTheRightPassword() {
        // With five failures stored, the sixth asks for the recovery word; the correct password is
        // then refused and the package stays at 1.
        SpUtil.putInt(RuntimeEnvironment.getApplication(), "private_zone_psd_err", 5);
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong555");
        assertEquals(activity.getString(R.string.enter_blackberry), error(activity));
        enter(activity, PASSWORD);
        assertFalse(activity.isFinishing());
        assertEquals(1, ApplicationLockState.getApplicationLockState(null, MAIL));
        // Entering the word shows 6 of 10 without counting again and sets private_zone_enter to
        // false, after which the password unlocks.
        enter(activity, "blackberry");
        assertEquals(activity.getString(R.string.wrong_password_err, 6, 10), error(activity));
        assertFalse(SpUtil.getBoolean(RuntimeEnvironment.getApplication(), "private_zone_enter", true));
        enter(activity, PASSWORD);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sixthFailureLocksInputForAMinuteAcrossRecreation() {
        // With six stored, the seventh failure locks input for one minute: the field stops taking
        // focus and the counter reads 7.
        SpUtil.putInt(RuntimeEnvironment.getApplication(), "private_zone_psd_err", 6);
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong666");
        assertEquals(activity.getString(R.string.confirm_lock_too_many_failed_min, 1), error(activity));
        assertFalse(activity.findViewById(R.id.confirm_edit_text).isFocusable());
        assertEquals(7, prefInt("private_zone_psd_err"));

        LockActivity again = lockFor(MAIL);
        // A new instance after 20 s shows the seconds left, 40 or 39 depending on rounding at the
        // boundary; 41 more seconds end the lock, showing 7 of 10 and letting the field take focus
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(error(again).equals(again.getString(R.string.confirm_lock_too_many_failed, 40))
                || error(again).equals(again.getString(R.string.confirm_lock_too_many_failed, 39)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(again.getString(R.string.wrong_password_err, 7, 10), error(again));
        assertTrue(again.findViewById(R.id.confirm_edit_text).isFocusable());
    }

    @Test
    public void lockoutsGrowToADayAtTheNinthFailureWithTheRecoveryWord() {
        // With eight stored, the ninth failure locks for one hour and stores private_zone_time_out
        // as 3600000 ms, which is 60 × 60 × 1000.
        SpUtil.putInt(RuntimeEnvironment.getApplication(), "private_zone_psd_err", 8);
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong888");
        assertEquals(activity.getString(R.string.confirm_lock_too_many_failed_hour, 1), error(activity));
        assertEquals(3600000L, SpUtil.getLong(RuntimeEnvironment.getApplication(), "private_zone_time_out", 0));
        // After the hour and one more second, the tenth failure locks for 24 hours and sets
        // private_zone_enter to true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
        enter(activity, "wrong999");
        assertEquals(activity.getString(R.string.confirm_lock_too_many_failed_hour, 24), error(activity));
        assertTrue(SpUtil.getBoolean(RuntimeEnvironment.getApplication(), "private_zone_enter", false));
    }

    @Test
    public void moreThanTenFailuresStartTheReset() {
        // With ten stored, the eleventh failure starts the progress screen, finishes this one and
        // puts the private zone package in state 2.
        SpUtil.putInt(RuntimeEnvironment.getApplication(), "private_zone_psd_err", 10);
        LockActivity activity = lockFor(MAIL);
        enter(activity, "wrong000");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressBarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, "com.obdarel.privatezone"));
    }

    @Test
    public void enrolledFingerprintUnlocks() {
        // With a fingerprint set up through TestHost and the use-fingerprint preference on, the
        // fingerprint view replaces the password field, and a successful scan unlocks as the
        // password does.
        TestHost.fingerprint(true);
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_use_fp", true);
        LockActivity activity = lockFor(MAIL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());
        ShadowFingerprintManager fp = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fp.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, MAIL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAFingerprintServiceThePasswordStillUnlocks() {
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment
                .getApplication().getBaseContext())).removeSystemService(android.content.Context.FINGERPRINT_SERVICE);
        // The fingerprint service was removed from the base context above while the preference
        // still asks for it; the password path must still unlock.
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_use_fp", true);
        LockActivity activity = lockFor(MAIL);
        enter(activity, PASSWORD);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifyingForACallerAnswersOkOrCanceled() {
        // With verify_request the screen answers its caller: RESULT_OK after the right password,
        // and RESULT_CANCELED with finishing on back.
        Intent verify = new Intent().putExtra("verify_request", true);
        ActivityController<LockActivity> ok = TestHost.launch(LockActivity.class, verify);
        enter(ok.get(), PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(ok.get()).getResultCode());

        LockActivity back = TestHost.launch(LockActivity.class, verify).get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void backOtherwiseGoesHome() {
        LockActivity activity = lockFor(MAIL);
        // A back key without verify_request starts the home screen and leaves the package at state
        // 1; finishing is checked only after 600 ms of main-looper time.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
        assertEquals(1, ApplicationLockState.getApplicationLockState(null, MAIL));
    }
}
