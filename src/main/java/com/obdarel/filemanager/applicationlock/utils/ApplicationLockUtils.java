package com.obdarel.filemanager.applicationlock.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Fingerprint checks of the app lock.
 */
public class ApplicationLockUtils {
    /** True when the device has a fingerprint sensor and a finger is enrolled. */
    public static boolean isUnlockWithFingerprintPossible(int userId, FingerprintManager fpm, Context context) {
        return fpm != null && fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints();
    }
}
