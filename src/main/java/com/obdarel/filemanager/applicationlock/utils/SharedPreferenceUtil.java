package com.obdarel.filemanager.applicationlock.utils;

import android.content.Context;

import com.obdarel.filemanager.utils.SpUtil;

/**
 * App-lock flags kept in the private zone's store.
 */
public class SharedPreferenceUtil {
    public static final String FINGERPRINT_DIALOG_SHOWED = "fingerprint_dialog_showed";

    /** Records whether the "link fingerprint" dialog is still to be shown. */
    public static void editFingerPrintDialogShowed(Context context, boolean showed) {
        SpUtil.putBoolean(context, FINGERPRINT_DIALOG_SHOWED, showed);
    }
}
