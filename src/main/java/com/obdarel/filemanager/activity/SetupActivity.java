/*
 * Runs first-time password setup: the user enters a password twice, and a strength indicator and
 * warning text update as the first field changes. The first field's watcher (afterTextChanged)
 * stores psd, runs the strength and common-password checks, and attaches the done button's click
 * listener. The second field's watcher only records confirmPsd. changePass, reached from the done
 * button or the Enter key, validates the pair; on success setupSuccess stores the output of
 * Md5Util.encoderSHA2, sets application lock states and leaves. A fingerprint checkbox follows
 * device enrollment and saves its state under "private_zone_use_fp".
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.PasswordEditText;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.PasswordStrong;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;

public class SetupActivity extends AppCompatActivity implements TextWatcher {
    private final static String TAG = "SetupActivity";
    /**
     * Latest texts of the two fields; each stays null until its field is first edited.
     */
    private String psd;
    private String confirmPsd;
    PasswordEditText et_set_psd;
    PasswordEditText et_confirm_psd;
    private TextView mPasswordWeak;
    private ImageView mProgressIndicator;
    private View mProgressBackground;
    private ImageView mPasswordTips;
    private String mPackageName = null;
    private TextView mdone;
    private RelativeLayout.LayoutParams margin;
    /**
     * Read from the "camera" intent extra; when true, setup reports a result to its caller instead
     * of opening ApplicationLockActivity.
     */
    private Boolean mCamera;
    private PackageManager localPackageManager;
    private CheckBox mCheckBox;
    private FingerprintManager fingerprintManager = null;
    /**
     * Boxed, so it is null until CheckFingerprint assigns it; the checkbox listener and onResume
     * unbox it.
     */
    private Boolean fingerprintEnrolled;
    private SharedPreferenceUtils mshared = new SharedPreferenceUtils();

    /**
     * Set by checkCommonPassword on each edit of the first field and read by changePass to choose
     * the confirmation dialog.
     */
    private Boolean mCommonPassword = false;
    private String mCameraPackage = "com.blackberry.camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // FLAG_SECURE keeps this window's contents out of screenshots and off non-secure displays
        // while passwords are typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }

        mCamera = getIntent().getBooleanExtra("camera", false);

        // getCallingPackage is non-null only when this activity was started for a result. finish()
        // here does not stop the rest of onCreate, so setup below still runs.
        String callingPackage = getCallingPackage();
        if (mCameraPackage.equals(callingPackage)) {
            finish();
        }
        mPackageName = getPackageName();
        localPackageManager = getPackageManager();

        mCheckBox = (CheckBox) findViewById(R.id.fingerprint_checkbox);

        // This must run before the checkbox listener is attached: it sets fingerprintEnrolled, which
        // the listener unboxes, and its setChecked does not fire the listener yet.
        CheckFingerprint();

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box with no enrolled finger asks the user to enroll one in security
                // settings; after returning, onResume re-reads enrollment and resets the box.
                if (!fingerprintEnrolled & isChecked) {
                    new AlertDialog.Builder(SetupActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(getString(R.string.turn_on_lock_screen_title))
                            .setMessage(getString(R.string.turn_on_lock_screen_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("disable_none_swipe", true);
                                    SetupActivity.this.startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking fires this listener again with false, which
                                    // overwrites the true stored on the line below.
                                    mCheckBox.setChecked(false);
                                    dialog.dismiss();

                                }
                            })
                            .create().show();
                }
                // Runs on every change, including the check that opened the dialog, so true is
                // stored until the user cancels.
                SpUtil.putBoolean(getApplicationContext(),"private_zone_use_fp",isChecked);
            }
        });

        SetPassword();
        mPasswordWeak = (TextView) findViewById(R.id.password_weak_text);
        mProgressIndicator = (ImageView) findViewById(R.id.progress_indicator);
        margin = new RelativeLayout.LayoutParams(mProgressIndicator.getLayoutParams());
        mProgressBackground = findViewById(R.id.progress_background);
        mPasswordTips = (ImageView) findViewById(R.id.password_tips);
        mPasswordTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SetupActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(getString(R.string.password_strength_tips_content))
                        .setCancelable(false)
                        .setPositiveButton(null, null)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create().show();

            }
        });
        mdone = (TextView) findViewById(R.id.verify_activate_btn);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this again on resume picks up a fingerprint enrolled in security settings, or
        // one removed there; while a finger stays enrolled the user's checkbox choice is kept.
        if (!fingerprintEnrolled || !fingerprintManager.hasEnrolledFingerprints()) {
            CheckFingerprint();
        }
    }

    private void CheckFingerprint() {
        // A null manager counts as not enrolled.
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintEnrolled = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        // The preference and the checkbox are both set from enrollment, discarding any earlier
        // choice; once the listener is attached, setChecked calls it when the state changes,
        // writing the same value again.
        SpUtil.putBoolean(getApplicationContext(),"private_zone_use_fp",fingerprintEnrolled);
        mCheckBox.setChecked(fingerprintEnrolled);
    }

    private void SetPassword() {
        et_set_psd = (PasswordEditText) findViewById(R.id.password_edit_text);
        et_confirm_psd = (PasswordEditText) findViewById(R.id.confirm_edit_text);

        // Only this field uses the activity's own watcher, so strength and common-password checks
        // follow the first field alone.
        et_set_psd.addTextChangedListener(SetupActivity.this);

        et_confirm_psd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                confirmPsd = et_confirm_psd.getText().toString();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public void onBackPressed() {
        // In camera mode the caller receives RESULT_CANCELED; the default handling then finishes
        // the activity.
        if (mCamera) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        psd = et_set_psd.getText().toString();
        // Shown before the checks so checkCommonPassword can set its text; the branches below or
        // inside it hide it again.
        mPasswordWeak.setVisibility(View.VISIBLE);
        checkCommonPassword(psd);
        if (!TextUtils.isEmpty(psd)) {
            // The listener is attached at the first non-empty text and is not removed when the
            // field is later cleared.
            mdone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePass();
                }
            });

        } else {
            mPasswordWeak.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        int action = event.getAction();
        Log.i(TAG, "keyCode:" + keycode + ",action:" + action);

        // Handles only the key-down half of Enter, so one press calls changePass at most once; the
        // event is still passed on afterwards.
        if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER) {
            if (!TextUtils.isEmpty(psd) && !TextUtils.isEmpty(confirmPsd)) {
                changePass();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void changePass() {
        // A null confirmPsd makes equals false, which leads to the branch that only moves focus to
        // the confirm field.
        if (psd.equals(confirmPsd)) {
            // Example: "abc12" typed in both fields matches but has 5 characters, so the too-short
            // dialog appears and both fields are cleared.
            if (psd.length() < 6) {
                new AlertDialog.Builder(SetupActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(getString(R.string.password_too_short))
                        .setCancelable(false)
                        .setPositiveButton(null, null)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create().show();
                ClearPass();
            } else if (mCommonPassword) {
                new AlertDialog.Builder(SetupActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(getString(R.string.chosen_password_too_common_dialog))
                        .setCancelable(false)
                        .setPositiveButton(R.string.chosen_password_proceed_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setupSuccess();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ClearPass();
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                setupSuccess();
            }

        } else {
            if (confirmPsd == null) {
                et_confirm_psd.requestFocus();
            } else {
                new AlertDialog.Builder(SetupActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(getString(R.string.password_mismatch))
                        .setCancelable(false)
                        .setPositiveButton(null, null)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create().show();
                ClearPass();
            }

        }
    }

    /**
     * Clearing the first field triggers afterTextChanged, which resets psd to "" and hides the
     * warning; the indicator is also animated back to a zero margin.
     */
    private void ClearPass() {

        et_set_psd.getText().clear();
        et_confirm_psd.getText().clear();
        marginValueAnimator(mProgressIndicator.getLeft(), 0);
    }

    /**
     * Both helpers set the same background drawable and differ only in the enabled flag; a null
     * view is ignored.
     */
    private void disableSpecBtn(TextView specBtn) {
        if (specBtn != null) {
            specBtn.setEnabled(false);
            specBtn.setBackground(getResources().getDrawable(R.drawable.search_bar_color));
        }
    }

    private void enableSpecBtn(TextView specBtn) {
        if (specBtn != null) {
            specBtn.setEnabled(true);
            specBtn.setBackground(getResources().getDrawable(R.drawable.search_bar_color));
        }
    }

    private void checkCommonPassword(String password) {
        // Reset on every call so a password edited away from a listed one is no longer flagged.
        mCommonPassword = false;
        // The indicator is moved by score first; a match below sends it back to zero.
        checkPasswordStrong(password);
        if (psd.length() >= 6) {
            // Only passwords of 6 or more characters are compared with the forbidden_passwords
            // array, by exact case-sensitive equality.
            String[] CommonPassword = getResources().getStringArray(R.array.forbidden_passwords);
            for (int i = 0; i < CommonPassword.length; i++) {
                if (CommonPassword[i].equals(password)) {
                    mPasswordWeak.setText(R.string.chosen_password_too_common);
                    mCommonPassword = true;
                    marginValueAnimator(mProgressIndicator.getLeft(), 0);
                    return;
                }
            }
            // No match means no warning; a short password keeps the warning visible with the
            // too-short text instead.
            mPasswordWeak.setVisibility(View.INVISIBLE);
        } else {
            mPasswordWeak.setText(R.string.chosen_password_too_short);
        }

    }

    /**
     * Move the strength indicator according to the password score.
     */
    private void checkPasswordStrong(String password) {
        int score = PasswordStrong.getPwdScore(password);
        // The indicator's offset within the background, used as the animation's starting point.
        int start = mProgressIndicator.getLeft() - mProgressBackground.getLeft();
        // Example: a 500 px background and a 20 px indicator give Max 480, so pixelsPerPoint is 4.8
        // and a score of 50 puts the indicator at 240 px.
        int Max = mProgressBackground.getWidth() - mProgressIndicator.getWidth();
        double pixelsPerPoint = Max / 100.0;
        int setView = (int) (pixelsPerPoint * score);
        // Clamps scores that would place the indicator past the track's right end, for example 110
        // with Max 480 giving 528, cut to 480.
        if (setView > Max) setView = Max;
        marginValueAnimator(start, setView);
    }

    /**
     * Animates the indicator's left margin from start to end over 200 ms at constant speed; each
     * frame writes the new margin and calls setLayoutParams so the view is laid out again.
     */
    public void marginValueAnimator(int start, int end) {
        ValueAnimator mAnimator = ValueAnimator.ofInt(start, end);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatorValue = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mProgressIndicator
                        .getLayoutParams();
                marginLayoutParams.leftMargin = animatorValue;
                mProgressIndicator.setLayoutParams(marginLayoutParams);
            }
        });
        mAnimator.setDuration(200);
        mAnimator.setRepeatCount(0);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setTarget(mProgressIndicator);
        mAnimator.start();
    }

    private void setupSuccess(){
        // Without the camera extra the next screen is opened; in camera mode RESULT_OK is returned
        // to the caller, which takes effect at finish() below.
        if (!mCamera) {
            Intent galleryIntent = new Intent(this, ApplicationLockActivity.class);
            startActivity(galleryIntent);
        } else {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
        }

        if(mPackageName != null){
            // Catching NoSuchMethodError lets setup go on when this call cannot be resolved at run
            // time.
            try {
                ApplicationLockState.setApplicationLockState(localPackageManager, mPackageName, 2);
            } catch(java.lang.NoSuchMethodError e){
                e.printStackTrace();
            }
        }

        // confirmPsd equals psd here, since changePass only reaches this method after they match;
        // only the encoded value is stored, not the typed text.
        SpUtil.putString(getApplicationContext(), "private_zone_psd", Md5Util.encoderSHA2(confirmPsd));
        setPrivateBrowser();
        finish();

    }
    /**
     * Only the first installed package of the two is handled. Exceptions are swallowed so that
     * finish() in setupSuccess still runs.
     */
    private void setPrivateBrowser() {
        try {
            // Checks whether each named package is installed, in order.
            if (CommonUtils.isPkgInstalled(SetupActivity.this, "org.mozilla.focus")) {
                ApplicationLockState.setApplicationLockState(localPackageManager, "org.mozilla.focus", 1);
            } else if (CommonUtils.isPkgInstalled(SetupActivity.this, "org.mozilla.klar")) {
                ApplicationLockState.setApplicationLockState(localPackageManager, "org.mozilla.klar", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
