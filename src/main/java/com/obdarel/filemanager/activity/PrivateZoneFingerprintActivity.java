/*
 * Runs a fingerprint check for the private zone while the screen is in the foreground. onResume
 * starts authentication through retryFingerprint, and onPause cancels it through stopListening, so
 * a scan is active only while visible. MyAuthCallback receives the handler and reports results as
 * MSG_AUTH_* messages. The handler turns help and error codes into status text. On failure it
 * shows a dialog offering the security settings and starts a new scan. On success it stores
 * msg.arg1 in Settings.Global, records in preferences that fingerprint use is on, returns result
 * code 2 and finishes.
 */
package com.obdarel.filemanager.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.utils.SpUtil;

public class PrivateZoneFingerprintActivity extends AppCompatActivity {
    private final String TAG = "PrivateZoneFingerprintActivity";
    /**
     * Result code set on a successful match; the starting activity receives it in place of the
     * usual OK or cancel codes.
     */
    private static final int ACTIVITY_RESULT_DIRECTLY = 2;
    private String mName;

    private FingerprintManager fingerprintManager = null;
    private MyAuthCallback myAuthCallback = null;
    private CancellationSignal cancellationSignal = null;
    private TextView mResultInfo = null;

    private Handler handler = null;

    /**
     * Message codes posted to the handler; for success, help and error, arg1 carries the
     * accompanying value.
     */
    public static final int MSG_AUTH_SUCCESS = 100;
    public static final int MSG_AUTH_FAILED = 101;
    public static final int MSG_AUTH_ERROR = 102;
    public static final int MSG_AUTH_HELP = 103;

    /**
     * Does nothing when no fingerprints are enrolled. Otherwise it reuses the current cancellation
     * signal, or creates one if the last session cleared it, and starts authenticate with no
     * crypto object and flags 0.
     */
    private void retryFingerprint() {
        if (fingerprintManager.hasEnrolledFingerprints()) {
            Log.d("csg", "retryFingerprint authenticate");
            try {
                if (cancellationSignal == null) {
                    cancellationSignal = new CancellationSignal();
                }
                // If authenticate throws, the exception is only printed, and no scan runs until
                // the next onResume or failure retry.
                fingerprintManager.authenticate(null, cancellationSignal, 0, myAuthCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
                if (fingerprintManager.hasEnrolledFingerprints()) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        // Colouring the status bar needs the system-bar-background flag, which exists from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.private_zone_fingerprint));
        setContentView(R.layout.activity_private_zone_fingerpint);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mResultInfo = (TextView) findViewById(R.id.fingerprint_status);

        // Created on the main thread, so message handling and the UI changes below happen there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_AUTH_FAILED:
                        setResultInfo(R.string.fingerprint_not_recognized);
                        // Clearing the signal makes retryFingerprint below create a fresh one for
                        // the new scan.
                        cancellationSignal = null;
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrivateZoneFingerprintActivity.this);
                        builder.setTitle(R.string.fingerprint_setup);
                        builder.setMessage(R.string.fingerprint_setup_message);

                        builder.setIcon(android.R.drawable.stat_sys_warning);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system security settings so the user can manage
                                // enrolled fingerprints.
                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("disable_none_swipe", true);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        retryFingerprint();
                        break;

                    case MSG_AUTH_SUCCESS:
                        Log.d("csg", "Handler receive MSG_AUTH_SUCCESS msg");
                        setResultInfo(R.string.fingerprint_success);
                        // arg1 holds the value the callback sent with the success message; it is
                        // saved under the key "my_FINGER_ID".
                        int fingerprintID = msg.arg1;
                        Settings.Global.putInt(getContentResolver(), "my_FINGER_ID", fingerprintID);
                        Log.d(TAG, "msg: " + msg.what + " ,arg1: " + msg.arg1);
                        // Dropping the finished session's signal means stopListening in onPause
                        // has nothing left to cancel.
                        cancellationSignal = null;
                        break;

                    case MSG_AUTH_HELP:
                        handleHelpCode(msg.arg1);
                        break;

                    case MSG_AUTH_ERROR:
                        handleErrorCode(msg.arg1);
                        break;

                    default:
                        break;
                }
            }
        };

        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            // If the callback cannot be built, the exception is printed and myAuthCallback stays
            // null.
            myAuthCallback = new MyAuthCallback(handler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mResultInfo.setText(R.string.fingerprint_hint);
        mResultInfo.setTextColor(getColor(R.color.hint_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        retryFingerprint();
    }

    /**
     * Cancels only a live, uncancelled signal and then discards it, so the next retryFingerprint
     * starts with a new one.
     */
    public void stopListening() {
        if (null != cancellationSignal && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow takes the same path as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps acquisition help codes to warning text; codes not listed leave the current text
     * unchanged.
     */
    private void handleHelpCode(int code) {
        switch (code) {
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
            default:
                break;
        }
    }

    /**
     * Maps terminal error codes to warning text; codes not listed leave the current text
     * unchanged.
     */
    private void handleErrorCode(int code) {
        switch (code) {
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
            default:
                break;
        }
    }

    /**
     * The id selects the success path, or shows that message in the warning colour.
     */
    private void setResultInfo(int stringId) {
        // On success the status text keeps its previous string and only turns the success colour.
        // The preference and result code 2 are then written, and the activity finishes.
        if(mResultInfo!=null){
            if (stringId == R.string.fingerprint_success) {
                mResultInfo.setTextColor(getColor(R.color.success_color));
                SpUtil.putBoolean(getApplicationContext(), "private_zone_use_fp_sp", true);
                setResult(ACTIVITY_RESULT_DIRECTLY);
                finish();
            } else {
                mResultInfo.setText(stringId);
                mResultInfo.setTextColor(getColor(R.color.warning_color));
            }
        }
    }
}
