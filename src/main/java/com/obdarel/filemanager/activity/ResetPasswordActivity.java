/*
 * Lets the user enter and confirm a new private-zone password. The button stays disabled until
 * both fields hold text. changePass then checks that they match and are long enough, and either
 * saves the hash and clears the error count, or shows a dialog and empties both fields. The window
 * is marked secure, so screenshots and the recents thumbnail do not show the entries.
 */
package com.obdarel.filemanager.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.PasswordEditText;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

/**
 * Second step of changing the password, opened by ChangePasswordActivity once the current one has
 * been checked. The new password is entered twice; as in SetupActivity both entries must match and
 * have at least 6 characters. It is stored as its SHA-256 hex in "private_zone_psd".
 */
public class ResetPasswordActivity extends AppCompatActivity implements TextWatcher {
    private PasswordEditText mPasswordEditText;
    private PasswordEditText mConfirmEditText;
    private TextView mChangePass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colouring the status bar needs Lollipop; older versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }
        setContentView(R.layout.activity_reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.new_password);
        }
        mPasswordEditText = (PasswordEditText) findViewById(R.id.password_edit_text);
        mConfirmEditText = (PasswordEditText) findViewById(R.id.confirm_edit_text);
        mChangePass = (TextView) findViewById(R.id.verify_activate_btn);
        // Starts disabled because no text event fires before the first keystroke.
        mChangePass.setEnabled(false);
        mChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePass();
            }
        });
        // One watcher serves both fields, since the button's state depends on both.
        mPasswordEditText.addTextChangedListener(this);
        mConfirmEditText.addTextChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only emptiness is checked here: "123" in both fields enables the button, and the length
        // rule is applied on submit.
        mChangePass.setEnabled(!TextUtils.isEmpty(mPasswordEditText.getText())
                && !TextUtils.isEmpty(mConfirmEditText.getText()));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter key submits, as on the other password screens.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && mChangePass.isEnabled()) {
            // Returning true consumes the Enter, so the focused field does not also handle it.
            changePass();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void changePass() {
        String psd = mPasswordEditText.getText().toString();
        String confirmPsd = mConfirmEditText.getText().toString();
        // The match is checked before the length, so "abc" against "abd" reports a mismatch, not a
        // short password; once they match, checking the first field's length covers both.
        if (!psd.equals(confirmPsd)) {
            showError(R.string.password_mismatch);
        } else if (psd.length() < 6) {
            showError(R.string.password_too_short);
        } else {
            // Also sets private_zone_psd_err back to 0, the counter ProgressBarActivity clears as
            // well.
            SpUtil.putString(getApplicationContext(), "private_zone_psd", Md5Util.encoderSHA2(psd));
            SpUtil.putInt(getApplicationContext(), "private_zone_psd_err", 0);
            Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showError(int messageId) {
        // The dialog cannot be cancelled, so the user must press OK; show does not block, so the
        // fields are cleared while it is still open.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(getString(messageId))
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
        // Emptying the fields fires afterTextChanged, which disables the button again.
        mPasswordEditText.getText().clear();
        mConfirmEditText.getText().clear();
        mPasswordEditText.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, which finishes this screen without saving anything.
            onBackPressed();
        }
        // Returns true for every item, so none goes on to default handling.
        return true;
    }
}
