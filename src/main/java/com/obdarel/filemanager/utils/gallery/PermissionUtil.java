package com.obdarel.filemanager.utils.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permission checks of the gallery and first-use screens.
 */
public class PermissionUtil {
    /** The device's own permission manager screen, where there is one. */
    public static final String ACTION_MANAGE_PERMISSIONS = "android.intent.action.tct.MANAGE_PERMISSIONS";

    /** True when an activity answers the device's permission manager action. */
    public static boolean checkPermissionIntentAction(Context context) {
        Intent intent = new Intent(ACTION_MANAGE_PERMISSIONS);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** True when the storage permissions the screen named by key works with are granted. */
    public static boolean checkPermissions(Activity activity, String key) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests those of the permissions that are not granted yet. */
    public static void checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }
}
