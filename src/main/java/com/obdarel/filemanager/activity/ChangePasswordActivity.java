/*
 * Asks for the private-zone password and, on a match, either opens the reset screen or confirms
 * fingerprint setup, depending on the "name" extra, which must be present. The typed text is
 * hashed with Md5Util.encoderSHA2 and compared against the stored private_zone_psd value. The
 * submit button is enabled only by afterTextChanged, which also loads that stored hash, so
 * changePass never runs before psd is set. Wrong attempts are counted in private_zone_psd_err,
 * with pauses at 5 and 9 tracked by the private_zone_enter flag.
 */
package com.obdarel.filemanager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.PasswordEditText;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    private FingerprintManager fingerprintManager = null;
    private PasswordEditText mPasswordEditText;
    private TextView mChangePass;
    /**
     * Failed-attempt count, loaded from and saved back to private_zone_psd_err; a count above 10
     * starts ProgressBarActivity.
     */
    private int counts = 0;
    private String mName;
    private String confirmPsd;
    private String psd;
    private TextView mPasswordError;
    /**
     * Read once in onCreate; it decides whether the fingerprint path shows the settings dialog or
     * returns success.
     */
    private boolean fingerprintEnrolled;
    private static final int ACTIVITY_RESULT_FINGERPRINT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }
        setContentView(R.layout.activity_change_password);

        mPasswordError = (TextView) findViewById(R.id.text_error);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.change_password);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }
        mName = getIntent().getStringExtra("name");
        // In "fingerprint" mode this screen confirms the current password, so the title changes to
        // match.
        if(mName.equals("fingerprint")){
            actionBar.setTitle(R.string.confirm_password);
        }
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing fingerprint service counts as having no enrolled fingerprints.
        fingerprintEnrolled = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        mChangePass = (TextView) findViewById(R.id.verify_activate_btn);
        mChangePass.setEnabled(false);
        mPasswordEditText = (PasswordEditText) findViewById(R.id.password_edit_text);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        mPasswordEditText.addTextChangedListener(this);
        showPassError();
    }

    /**
     * The count line is hidden for 0 or 1 failures and shown as "count of 10" from 2 up; when the
     * enter flag is set, its text is replaced by the enter message.
     */
    private void showPassError() {
        counts = SpUtil.getInt(getApplicationContext(),
                "private_zone_psd_err", 0);
        if (counts <= 1) {
            mPasswordError.setVisibility(View.GONE);

        } else {
            mPasswordError.setVisibility(View.VISIBLE);
            mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
        }
        if (getEnterBB()) {
            mPasswordError.setText(R.string.enter_blackberry);
        }
    }

    private boolean getEnterBB() {
        return SpUtil.getBoolean(getApplicationContext(),
                "private_zone_enter", false);
    }

    private void setEnterBB(boolean enter) {
        SpUtil.putBoolean(getApplicationContext(),
                "private_zone_enter", enter);
    }

    /**
     * The pause ends only when the typed text equals the literal below: the count advances by one
     * and the flag clears. For example, from 9 this reaches 10 and shows the last-attempt message.
     */
    private void setEnter() {
        if (confirmPsd.equals("blackberry")) {
            counts += 1;
            setEnterBB(false);
            if (counts == 10) {
                mPasswordError.setText(R.string.wrong_password_last_attempt);
            } else {
                mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The stored hash is read here on each non-empty edit, so psd is set before either the
        // button or the Enter key can call changePass.
        confirmPsd = mPasswordEditText.getText().toString();
        if (!TextUtils.isEmpty(confirmPsd)) {
            psd = SpUtil.getString(getApplicationContext(),
                    "private_zone_psd", "");
            mChangePass.setEnabled(true);
            // Each edit installs a new listener in place of the old one. Clearing the field does
            // not disable the button here; changePass disables it itself.
            mChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePass();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        int action = event.getAction();

        // Enter key submits the password
        if ((action == KeyEvent.ACTION_DOWN)
                && (keycode == KeyEvent.KEYCODE_ENTER) && (!TextUtils.isEmpty(confirmPsd))) {
            changePass();
        }
        return super.dispatchKeyEvent(event);
    }

    private void changePass() {
        // While the enter flag is set, even the correct password fails, so the user must first get
        // past the pause in setEnter.
        if (psd.equals(Md5Util.encoderSHA2(confirmPsd)) && !getEnterBB()) {
            if (mName.equals("changepassword")) {
                Intent intent = new Intent(ChangePasswordActivity.this,
                        ResetPasswordActivity.class);
                startActivity(intent);
                finish();
                SpUtil.putInt(getApplicationContext(),
                        "private_zone_psd_err", 0);
            } else if (mName.equals("fingerprint")) {
                if(!fingerprintEnrolled){
                    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(getString(R.string.turn_on_lock_screen_title))
                            .setMessage(getString(R.string.turn_on_lock_screen_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("disable_none_swipe", true);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                    // This flag is set as soon as the dialog is shown, whichever button is pressed
                    // afterwards.
                    SpUtil.putBoolean(getApplicationContext(),
                            "private_zone_use_fp", true);
                }else{
                    // Result code 1 tells the caller the password was confirmed, and the failure
                    // counter resets after the successful attempt.
                    setResult(ACTIVITY_RESULT_FINGERPRINT);
                    finish();
                    SpUtil.putInt(getApplicationContext(),
                            "private_zone_psd_err", 0);
                }
            }
        } else {
            mPasswordError.setVisibility(View.VISIBLE);
            // A failure is counted only for the first failure or for input longer than five
            // characters; shorter input after that only clears the field. Trace: at 0 it shows
            // "invalid password" and becomes 1. From 1 to 4 and 6 to 8 it adds one and shows "n of
            // 10". At 5 and 9 it sets the enter flag and holds until setEnter advances the count.
            // From 10 the default branch reaches 11.
            if (confirmPsd.length() > 5 || counts < 1) {
                switch (counts) {
                    case 0:
                        mPasswordError.setText(R.string.error_invalid_password);
                        counts += 1;
                        break;
                    case 5:
                    case 9:
                        setEnterBB(true);
                        mPasswordError.setText(R.string.enter_blackberry);
                        setEnter();
                        break;
                    default:
                        counts += 1;
                        mPasswordError.setText(getString(R.string.wrong_password_err, counts, 10));
                }
            }
            // Reached at 11, for example from a count of 10 plus one more long wrong entry.
            if (counts > 10) {
                Intent setUpIntent = new Intent(ChangePasswordActivity.this, ProgressBarActivity.class);
                startActivity(setUpIntent);
            }
            // Clearing fires afterTextChanged with empty text, so the button stays disabled until
            // new input arrives.
            mPasswordEditText.getText().clear();
            mChangePass.setEnabled(false);
            // Saved after every failure, so showPassError and later visits see the same count.
            SpUtil.putInt(getApplicationContext(),
                    "private_zone_psd_err", counts);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
