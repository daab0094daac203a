/*
 * Gates entry behind a stored password or an enrolled fingerprint. On success it disables the
 * component named in the intent's package extra, sets a result for callers that asked for one, and
 * finishes. onCreate wires the views and a main-thread Handler; fingerprint outcomes arrive there
 * from MyAuthCallback and are routed to setResultInfo, handleErrorCode or handleHelpCode. Typed
 * input flows through afterTextChanged into changePass, which verifies the hash and otherwise
 * escalates a failure counter. The failure counter, the recovery-word flag and the lockout
 * deadline live in SpUtil preferences, so onResume can replay a lockout after a restart.
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.PasswordEditText;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;

public class LockActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    /**
     * confirmPsd holds the latest field text. afterTextChanged refreshes it, and changePass,
     * checkPassword, setEnter and dispatchKeyEvent read it.
     */
    private String mPackageName = null, confirmPsd;
    private PackageManager localPackageManager;
    private final String TAG = "LockActivity";
    private Handler handler = null;
    private ImageView mFingerprintImage;
    /**
     * Shared by retryFingerprint and stopListening; null means there is no pending authentication
     * to cancel. The Handler drops it after success or failure, so the next retry creates a fresh
     * signal.
     */
    private CancellationSignal cancellationSignal = null;
    private FingerprintManager fingerprintManager = null;
    private TextView mVerifyFingerprint, mPasswordError, mTextChange, mSetupBackground, mChangePass;
    private MyAuthCallback myAuthCallback = null;
    private View password;
    private PasswordEditText mPasswordEditText;
    /**
     * isExpand becomes true once the user switches from the fingerprint pane to the password pane,
     * and flips back on the next tap.
     */
    private boolean useFingerprint, haveFingerprint, isExpand = false, verifyRequest;
    /**
     * In-memory copy of the persisted failure count. showPassError loads it, and every failed
     * changePass writes it back.
     */
    private int counts = 0;
    /**
     * Stored password hash. It is loaded in afterTextChanged whenever the field is non-empty,
     * which always happens before changePass can run.
     */
    private String psd;
    private SharedPreferenceUtils mshared = new SharedPreferenceUtils();
    private boolean setPasswordEditText = false;
    private CountDownTimer mCountdownTimer;
    private static final long FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS = 1000L;
    /**
     * Delay before fingerprint authentication is restarted after the sensor reports a lockout.
     */
    private static final long LOCKOUT_DURATION = 30000L;
    private boolean requestFromCamera = false;
    /**
     * Compared with getCallingPackage to tell a camera request apart from an ordinary lock.
     */
    private String mCameraPackage = "com.blackberry.camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        // getCallingPackage is non-null only when this activity was started for a result, so
        // camera detection needs startActivityForResult.
        String callingPackage = getCallingPackage();

        verifyRequest = getIntent().getBooleanExtra("verify_request", false);

        //The request from camera,should play the introductory
        if (callingPackage != null && mCameraPackage.equals(callingPackage)) {
            // On first use the introduction runs; with no stored password the setup screen runs.
            // Both use request code 110, and onActivityResult forwards that result and finishes.
            Boolean isFirstRun = SpUtil.getBoolean(getApplicationContext(), "private_zone_first_run", false);
            if (!isFirstRun) {
                Intent intent = new Intent(LockActivity.this, IntroductoryActivity.class);
                intent.putExtra("camera", true);
                startActivityForResult(intent, 110);
                overridePendingTransition(R.anim.drawer_activity_exit, R.anim.drawer_activity_enter);
            } else if (isPasswordEmpty()) {
                Intent intent = new Intent(LockActivity.this, SetupActivity.class);
                intent.putExtra("camera", true);
                startActivityForResult(intent, 110);
                overridePendingTransition(R.anim.drawer_activity_exit, R.anim.drawer_activity_enter);
            }
            // The extra is read only when the caller matched the camera package, so any other
            // caller cannot set this flag.
            requestFromCamera = getIntent().getBooleanExtra("request_from_camera", false);
        }

        // On Android 5.0 and later, draw the system bar backgrounds and color the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }

        mChangePass = (TextView) this.findViewById(R.id.change_pass_OK);
        mTextChange = (TextView) findViewById(R.id.text_change);

        // Stays disabled unless the fingerprint pane is chosen below, so only fingerprint users
        // can switch panes.
        mTextChange.setEnabled(false);
        mTextChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Receives the value before the flip: false shows the password pane and stops
                // listening, true shows the fingerprint pane and restarts authentication.
                updateVisibility(isExpand);
                if (isExpand) {
                    hideInputMethod(view);
                } else {
                    mPasswordEditText.requestFocus();
                    showInputMethod(view);
                }
                isExpand = !isExpand;
            }
        });
        password = findViewById(R.id.password);
        mSetupBackground = (TextView) this.findViewById(R.id.setup_background);
        mChangePass.setEnabled(false);
        mPasswordEditText = (PasswordEditText) this.findViewById(R.id.confirm_edit_text);
        mVerifyFingerprint = (TextView) this.findViewById(R.id.verity_fingerprint);
        mPasswordError = (TextView) this.findViewById(R.id.text_error);
        mFingerprintImage = (ImageView) this.findViewById(R.id.fingerprint);
        useFingerprint = SpUtil.getBoolean(getApplicationContext(), "private_zone_use_fp", false);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mPasswordEditText.addTextChangedListener(this);

        mPackageName = getIntent().getStringExtra("android.intent.extra.PACKAGE_NAME");
        localPackageManager = this.getPackageManager();

        // The no-argument Handler binds to the main looper here, so every branch below runs on the
        // UI thread and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MyAuthCallback.MSG_AUTH_SUCCESS: // authentication succeeded
                        Log.d("csg", "Handler receive MSG_AUTH_SUCCESS msg");
                        setResultInfo(R.string.fingerprint_success);
                        Log.d(TAG, "msg: " + msg.what + " ,arg1: " + msg.arg1);
                        cancellationSignal = null;
                        break;
                    case MyAuthCallback.MSG_AUTH_FAILED: // authentication failed
                        setResultInfo(R.string.fingerprint_not_recognized);
                        cancellationSignal = null;
                        break;
                    case MyAuthCallback.MSG_AUTH_ERROR: // authentication error
                        handleErrorCode(msg.arg1);
                        break;
                    case MyAuthCallback.MSG_AUTH_HELP: // authentication help
                        handleHelpCode(msg.arg1);
                        break;
                }
            }
        };

        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // Enrollment is sampled once for the initial layout; retryFingerprint checks it again each
        // time.
        haveFingerprint = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        // myAuthCallback is created only when sensor hardware exists; otherwise it stays null.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            try {
                //register callback
                myAuthCallback = new MyAuthCallback(handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showPassError();

        // The fingerprint pane is chosen only when the setting is on and fingerprints are
        // enrolled; otherwise the password pane from the layout stays visible.
        if (useFingerprint && haveFingerprint) {
            mFingerprintImage.setVisibility(View.VISIBLE);
            mVerifyFingerprint.setVisibility(View.VISIBLE);
            password.setVisibility(View.GONE);
            mTextChange.setText(R.string.password);
            mTextChange.setEnabled(true);
        }
    }

    /**
     * Example: a stored count of 3 shows the wrong-password text with 3 and the fixed limit 10.
     * Counts of 0 or 1 hide the label. A pending recovery-word demand always overrides the text.
     */
    private void showPassError() {
        counts = SpUtil.getInt(getApplicationContext(), "private_zone_psd_err", 0);
        //Show the error count only after more than one failed attempt.
        if (counts <= 1) {
            mPasswordError.setVisibility(View.GONE);
        } else {
            mPasswordError.setVisibility(View.VISIBLE);
            mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
        }

        //Ask for the recovery word when it is required.
        if (getEnterBB()) {
            mPasswordError.setText(R.string.enter_blackberry);
        }
    }

    /**
     * Does nothing when no signal is held, so it can be called repeatedly.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Posted after a sensor lockout error to restart authentication once LOCKOUT_DURATION has
     * passed; onDestroy removes it.
     */
    private final Runnable mFingerprintLockoutReset = new Runnable() {
        @Override
        public void run() {
            retryFingerprint();
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // A set open flag with a package extra present means the screen is skipped. The flag is
        // cleared and the private-zone package component is disabled before finishing.
        if (SpUtil.getBoolean(getApplicationContext(), "private_zone_open", false) && mPackageName != null) {
            SpUtil.putBoolean(getApplicationContext(), "private_zone_open", false);
            ApplicationLockState.setApplicationLockState(localPackageManager, "com.obdarel.privatezone", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            finish();
        }
        if (useFingerprint) {
            // Authentication restarts on every resume when the setting is on, even if the password
            // pane is currently shown.
            retryFingerprint();
        }

        // A non-zero deadline means a lockout is still running. It is re-armed so the countdown
        // and the disabled field survive recreation.
        if (getLockoutAttemptDeadline() != 0L) {
            handleAttemptLockout(getLockoutAttemptDeadline());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending authentication and timers so no callback reaches views after
        // destruction.
        stopListening();
        handler.removeCallbacks(mFingerprintLockoutReset);
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    /**
     * Maps acquisition help codes to string ids for setResultInfo; codes not listed are ignored.
     */
    private void handleHelpCode(int arg1) {
        switch (arg1) {
            case FingerprintManager.FINGERPRINT_ACQUIRED_GOOD:
                setResultInfo(R.string.AcquiredGood_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL:
                setResultInfo(R.string.AcquiredPartial_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT:
                setResultInfo(R.string.AcquiredInsufficient_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
                setResultInfo(R.string.AcquiredImageDirty_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW:
                setResultInfo(R.string.AcquiredToSlow_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST:
                setResultInfo(R.string.AcquiredTooFast_warning);
                break;
        }
    }

    /**
     * Maps error codes to string ids. Only a lockout also schedules a retry, 30 seconds later.
     */
    private void handleErrorCode(int arg1) {
        switch (arg1) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                setResultInfo(R.string.ErrorHwUnavailable_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                setResultInfo(R.string.ErrorUnableToProcess_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                setResultInfo(R.string.ErrorTimeout_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                setResultInfo(R.string.ErrorNoSpace_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                setResultInfo(R.string.ErrorCanceled_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                setResultInfo(R.string.ErrorLockout_warning);
                // Nothing restarts authentication after a lockout except this delayed runnable or
                // a later resume.
                handler.postDelayed(mFingerprintLockoutReset, LOCKOUT_DURATION);
                break;
        }
    }

    /**
     * Acts on only two ids. Success unlocks the target component, reports RESULT_OK to camera or
     * verify callers, resets the failure count and any lockout, then finishes. Lockout shows a
     * toast. Every other id changes nothing.
     */
    private void setResultInfo(int arg1) {
        if (arg1 == R.string.fingerprint_success) {
            if (mPackageName != null) {
                ApplicationLockState.setApplicationLockState(localPackageManager, mPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
            //The request from camera,set result success when unlock.
            if (requestFromCamera || verifyRequest) {
                setResult(RESULT_OK);
            }
            SpUtil.putInt(getApplicationContext(), "private_zone_psd_err", 0);
            clearLockOut();
            finish();
        } else if (arg1 == R.string.ErrorLockout_warning) {
            Toast.makeText(LockActivity.this, getResources().getString(R.string.fingerprint_error_lockout), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reached only for camera or verify requests, because onKeyDown consumes Back in every other
     * case.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit. Non-empty text enables the OK button, reloads the stored hash and
     * registers a listener that calls changePass; empty text disables the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        confirmPsd = mPasswordEditText.getText().toString();
        if (!TextUtils.isEmpty(confirmPsd)) {
            mChangePass.setEnabled(true);
            mChangePass.setBackground(getResources().getDrawable(R.drawable.ok_normal));
            psd = SpUtil.getString(getApplicationContext(), "private_zone_psd", "");
            mChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePass();
                }
            });
        } else {
            mChangePass.setEnabled(false);
            mChangePass.setBackground(getResources().getDrawable(R.drawable.ok_disable));
        }
    }

    private void changePass() {
        //check password
        if (checkPassword() && !getEnterBB()) {

            //unlock succeeded
            if (mPackageName != null) {
                ApplicationLockState.setApplicationLockState(localPackageManager, mPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
            SpUtil.putInt(getApplicationContext(), "private_zone_psd_err", 0);

            //The request from camera,set result success when unlock.
            if (requestFromCamera || verifyRequest) {
                setResult(RESULT_OK);
            }
            finish();
        } else {
            mPasswordError.setVisibility(View.VISIBLE);
            // The counter moves only when the entry is longer than five characters or no failure
            // is recorded yet. For example, with counts 2, "abc" is cleared and counts stays 2.
            if (confirmPsd.length() > 5 || counts < 1) {
                // Trace of the counter: 0 becomes 1. Values 1 to 4 and 10 step up by one via
                // default. At 5 the recovery word is demanded and counts only moves when it is
                // entered. 6, 7 and 8 lock input for one minute, five minutes and one hour, then
                // step up. 9 locks for a day and demands the recovery word again. At 10, the
                // default step to 11 triggers the block below.
                switch (counts) {
                    case 0:
                        mPasswordError.setText(R.string.error_invalid_password);
                        counts++;
                        break;
                    case 5:
                        //require the recovery word
                        setEnterBB(true);
                        mPasswordError.setText(R.string.enter_blackberry);
                        // setEnter checks the entry just rejected, so typing the recovery word at
                        // this step advances the count to 6 and clears the flag.
                        setEnter();
                        break;
                    case 6:
                        setLockOutTime(60000L);
                        counts++;
                        break;
                    case 7:
                        setLockOutTime(300000L);
                        counts++;
                        break;
                    case 8:
                        setLockOutTime(3600000L);
                        counts++;
                        break;
                    // setLockOutTime runs before the flag is set, so the day-long lockout applies
                    // only while the flag is still clear.
                    case 9:
                        setLockOutTime(86400000L);
                        //require the recovery word
                        setEnterBB(true);
                        setEnter();
                        break;
                    default:
                        counts++;
                        mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
                        break;
                }
            }

            /*Lock Private Zone once the failed attempts exceed 10.*/
            if (counts > 10) {
                ApplicationLockState.setApplicationLockState(localPackageManager, "com.obdarel.privatezone", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                //Jump to ProgressBarActivity when the attempts are used up
                Intent intent = new Intent(LockActivity.this, ProgressBarActivity.class);
                startActivity(intent);
                finish();
            }

            // Clear the password after a failed attempt so the next input starts empty.
            mPasswordEditText.getText().clear();
            mChangePass.setEnabled(false);
            // Persisting lets showPassError and later attempts continue from this count after a
            // restart.
            SpUtil.putInt(getApplicationContext(), "private_zone_psd_err", counts);
        }
    }

    /**
     * Does nothing while the recovery word is required. Otherwise it stores the duration and a
     * deadline on the elapsedRealtime clock, which counts since boot. Example: at 1,000,000 ms
     * with 60,000 ms the deadline is 1,060,000.
     */
    private void setLockOutTime(long defaultTime) {
        //lock input for the given time unless the recovery word is required
        if (!getEnterBB()) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            final long elapsedRealtimeDeadline = elapsedRealtime + defaultTime;

            SpUtil.putLong(getApplicationContext(), "private_zone_time_out", defaultTime);
            SpUtil.putLong(getApplicationContext(), "private_zone_lock_out", elapsedRealtimeDeadline);
            handleAttemptLockout(elapsedRealtimeDeadline);
        }
    }

    /**
     * Disables entry and runs a one-second countdown for the remaining time. A deadline already
     * past gives a non-positive duration, and the countdown then finishes almost at once.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        setEditable(false, mPasswordEditText);
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        Log.d(TAG, "elapsedRealtimeDeadline" + elapsedRealtimeDeadline + "  " + elapsedRealtime);
        // Cancelling first keeps only one timer writing to the error label.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each value is the whole remaining time in that unit, not a clock field. Example:
                // 5,400,000 ms gives hours 1 and the hour message; 90,000 ms gives minutes 1;
                // 45,000 ms gives seconds 45.
                final int hours = (int) (millisUntilFinished / DateUtils.HOUR_IN_MILLIS);
                final int minutes = (int) (millisUntilFinished / DateUtils.MINUTE_IN_MILLIS);
                final int seconds = (int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS);

                if (hours > 0) {
                    mPasswordError.setText(getString(R.string.confirm_lock_too_many_failed_hour, hours));
                } else if (minutes > 0) {
                    mPasswordError.setText(getString(R.string.confirm_lock_too_many_failed_min, minutes));
                } else {
                    mPasswordError.setText(getString(R.string.confirm_lock_too_many_failed, seconds));
                }
            }

            @Override
            public void onFinish() {
                // Restores the counter text, or the recovery-word prompt when that flag is set,
                // and re-enables typing.
                mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
                if (getEnterBB()) {
                    mPasswordError.setText(R.string.enter_blackberry);
                }
                setEditable(true, mPasswordEditText);
            }
        }.start();
    }

    //get the stored lockout deadline, or 0 if there is none
    private long getLockoutAttemptDeadline() {
        long deadline = SpUtil.getLong(getApplicationContext(), "private_zone_lock_out", 0);
        long defaultTime = SpUtil.getLong(getApplicationContext(), "private_zone_time_out", 0);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (deadline < elapsedRealtime && deadline != 0) {
            clearLockOut();
            deadline = 0L;
        } else if (deadline > (elapsedRealtime + defaultTime)) {
            // The deadline is further away than the timeout allows; restart the lockout from now.
            deadline = elapsedRealtime + defaultTime;
            SpUtil.putLong(getApplicationContext(), "private_zone_lock_out", deadline);
        }

        return deadline;
    }

    /**
     * Zeroing both keys makes getLockoutAttemptDeadline return 0 on every later call.
     */
    private void clearLockOut() {
        SpUtil.putLong(getApplicationContext(), "private_zone_time_out", 0);
        SpUtil.putLong(getApplicationContext(), "private_zone_lock_out", 0);
    }

    /**
     * Advances the counter only when the entry equals the fixed recovery literal. It then clears
     * the demand and shows either the last-attempt message at 10 or the usual count.
     */
    private void setEnter() {
        if (confirmPsd.equals("blackberry")) {
            counts++;
            setEnterBB(false);
            if (counts == 10) {
                mPasswordError.setText(R.string.wrong_password_last_attempt);
            } else {
                mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
            }
        }
    }

    /**
     * Persisted, so the recovery-word demand survives restarts and is seen by showPassError,
     * changePass, setLockOutTime and the countdown.
     */
    private void setEnterBB(boolean is) {
        SpUtil.putBoolean(getApplicationContext(), "private_zone_enter", is);
    }

    private boolean getEnterBB() {
        return SpUtil.getBoolean(getApplicationContext(), "private_zone_enter", false);
    }

    /**
     * Enter on key down submits a non-empty entry. The event is still passed on to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        Log.i(TAG, "keyCode:" + keyCode + ",action:" + action);
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(confirmPsd)) {
            changePass();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reuses an existing signal, or creates one after a success or failure cleared it. A null
     * handler delivers callbacks on the main looper. If the call throws, a toast appears only
     * while fingerprints remain enrolled.
     */
    private void retryFingerprint() {
        if (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
            Log.d("csg", "retryFingerprint authenticate");
            try {
                if (cancellationSignal == null) {
                    cancellationSignal = new CancellationSignal();
                }
                fingerprintManager.authenticate(null, cancellationSignal, 0, myAuthCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(this, "Fingerprint init failed! Try again!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * For an ordinary lock, Back goes to the home screen instead of back to the locked app; camera
     * and verify requests fall through to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!requestFromCamera && !verifyRequest && keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Launches the home screen as a new task, then finishes this activity 500 ms later through a
     * main-thread Handler.
     */
    public void goHome() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }


    /**
     * A missing key reads as the empty default, so it counts as no password.
     */
    private boolean isPasswordEmpty() {
        String password = SpUtil.getString(getApplicationContext(), "private_zone_psd", "");
        if (TextUtils.isEmpty(password)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only request code 110, the introduction or setup screen, is handled. Its result code is
     * passed to this activity's caller and the screen closes; other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 110) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * toggleSoftInput hides the keyboard if it is already showing, so this depends on it being
     * hidden when called.
     */
    public static void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * true shows the fingerprint pane, restarts authentication and labels the switch for password;
     * false shows the password pane, stops listening and labels it for fingerprint.
     */
    private void updateVisibility(boolean isExpand) {
        int f = isExpand ? View.GONE : View.VISIBLE;
        int s = isExpand ? View.VISIBLE : View.GONE;
        mFingerprintImage.setVisibility(s);
        mVerifyFingerprint.setVisibility(s);
        password.setVisibility(f);
        if (isExpand) {
            retryFingerprint();
            mTextChange.setText(R.string.password);
        } else {
            stopListening();
            mTextChange.setText(R.string.fingerprint);
        }
    }

    private boolean checkPassword() {
        //Verify the original password ,encode or encodeSHA2 by the original algorithm
        if (psd != null) {
            // Stored values shorter than 33 characters are first compared with Md5Util.encoder. On
            // a match the value is rewritten with encoderSHA2, so later checks use the second
            // branch.
            if (psd.length() < 33 && psd.equals(Md5Util.encoder(confirmPsd))) {
                //upgrade the stored MD5 hash to SHA-2
                SpUtil.putString(getApplicationContext(), "private_zone_psd", Md5Util.encoderSHA2(confirmPsd));
                return true;
            } else if (psd.equals(Md5Util.encoderSHA2(confirmPsd))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabling installs a filter that returns null, so all input is accepted. Disabling clears the
     * text and blocks insertions: a non-empty source returns "", and a deletion returns the
     * affected dest range, so existing text is kept.
     */
    private void setEditable(boolean is, final PasswordEditText mPasswordEditText) {
        if (is) {
            mPasswordEditText.setFocusable(true);
            mPasswordEditText.setFocusableInTouchMode(true);
            mPasswordEditText.requestFocus();
            mPasswordEditText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});
        } else {
            mPasswordEditText.setFocusable(false);
            mPasswordEditText.getText().clear();
            mPasswordEditText.setFocusableInTouchMode(false);
            mPasswordEditText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
                }
            }});
        }
    }
}
