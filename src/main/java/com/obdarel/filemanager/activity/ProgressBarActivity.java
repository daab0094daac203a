package com.obdarel.filemanager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.SpUtil;

import java.io.File;

/**
 * Resets (wipes) the private zone: opened after more than 10 wrong passwords and by "Reset private
 * zone" in the settings. Off the UI thread, under a progress view, it clears the password and the
 * private_zone_* state, sets "rest_private_zone" so ApplicationLockBaseActivity recreates the
 * folders, puts every app's lock and private state back to 0 and empties the Locker folder. The app
 * then opens as new: with no password, ApplicationLockActivity goes on to SetupActivity.
 */
public class ProgressBarActivity extends AppCompatActivity {
    private static final String TAG = "ProgressBarActivity";
    static final String LOCKER_PATH = "/storage/emulated/0/Locker";
    private static final String[] FALSE_FLAGS = {"private_zone_enter", "private_zone_use_fp",
            "private_zone_use_fp_sp", "private_zone_hide_app", "private_zone_hide_pz",
            "private_zone_open"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_bar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        new ResetTask(getApplicationContext()).execute();
    }

    @Override
    public void onBackPressed() {
        // The reset cannot be left half done.
    }

    private void onResetDone() {
        // The launcher screen (ApplicationLockActivity), which routes on to SetupActivity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    static void resetPrivateZone(Context context) {
        SpUtil.putString(context, "private_zone_psd", "");
        SpUtil.putInt(context, "private_zone_psd_err", 0);
        SpUtil.putLong(context, "private_zone_lock_out", 0);
        SpUtil.putLong(context, "private_zone_time_out", 0);
        for (String key : FALSE_FLAGS) {
            SpUtil.putBoolean(context, key, false);
        }
        SpUtil.putBoolean(context, "rest_private_zone", true);
        Settings.Global.putInt(context.getContentResolver(), "my_FINGER_ID", -1);

        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            ApplicationLockState.setApplicationLockState(pm, app.packageName, 0);
            ApplicationLockState.setApplicationPrivateState(pm, app.packageName, 0);
        }
        File[] files = new File(LOCKER_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        // The media store forgets the deleted files too, or the gallery would still list them.
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[] {LOCKER_PATH + "/%"});
        } catch (Exception e) {
            Log.w(TAG, "media store not cleared", e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private class ResetTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        ResetTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            resetPrivateZone(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onResetDone();
        }
    }
}
