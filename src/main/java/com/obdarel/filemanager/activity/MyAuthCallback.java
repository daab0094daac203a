/*
 * Forwards each FingerprintManager outcome to a Handler as a Message whose what is one of four
 * codes, so the screen handles it on the handler's own thread.
 */
package com.obdarel.filemanager.activity;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;

/**
 * Hands fingerprint results to a screen's handler: 100 success (arg1 the finger id), 101 not
 * recognised, 102 error (arg1 the code), 103 help (arg1 the code).
 */
public class MyAuthCallback extends FingerprintManager.AuthenticationCallback {
    public static final int MSG_AUTH_SUCCESS = 100;
    public static final int MSG_AUTH_FAILED = 101;
    public static final int MSG_AUTH_ERROR = 102;
    public static final int MSG_AUTH_HELP = 103;

    private final Handler mHandler;

    public MyAuthCallback(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Stays 0 when the result or its fingerprint is null, so a success is still reported.
        int fingerId = 0;
        if (result != null && result.getFingerprint() != null) {
            fingerId = result.getFingerprint().getBiometricId();
        }
        mHandler.obtainMessage(MSG_AUTH_SUCCESS, fingerId, 0).sendToTarget();
    }

    @Override
    public void onAuthenticationFailed() {
        // No arguments are sent, and authentication keeps listening after this callback, unlike
        // after an error.
        mHandler.obtainMessage(MSG_AUTH_FAILED).sendToTarget();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // errString is dropped, so any text the screen shows must come from the code.
        mHandler.obtainMessage(MSG_AUTH_ERROR, errorCode, 0).sendToTarget();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        mHandler.obtainMessage(MSG_AUTH_HELP, helpCode, 0).sendToTarget();
    }
}
