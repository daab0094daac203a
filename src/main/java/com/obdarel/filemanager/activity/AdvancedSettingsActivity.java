/*
 * Shows two private-zone checkbox settings and keeps them in step with stored flags, the platform
 * app-lock state and a fingerprint setup screen. onCreate reads the stored flags to set each box.
 * onPreferenceChange handles taps and returns false whenever a dialog or another activity must
 * confirm first; that confirmation later checks the box itself. Hiding writes its flags through
 * setPrivateZoneHide, which on the first hide also runs LocalInfoAsync in the background to mark
 * launcher apps private.
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvancedSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    /**
     * Cached in onCreate and used by the lock-state calls, including from LocalInfoAsync on its
     * background thread.
     */
    private PackageManager packageManager;
    private static final String KEY_HIDE_PRIVATE_ZONE_IN_LAUNCHER = "hide_private_zone_in_launcher";
    private CheckBoxPreference mHidePrivateZone;
    private static final String KEY_OPEN_PRIVATE_ZONE_DIRECTLY = "open_private_zone_directly";
    private CheckBoxPreference mOpenPrivateZone;
    /**
     * This is a result code, not a request code: the fingerprint screen must return it for
     * onActivityResult to check the open-directly box.
     */
    private static final int ACTIVITY_RESULT_DIRECTLY = 2;
    /**
     * Replaced with a new empty list on each LocalInfoAsync run and returned from doInBackground.
     */
    ArrayList<AppInfoParams> appInfoList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        packageManager = getPackageManager();

        addPreferencesFromResource(R.xml.pref_advanced_settings);

        // Stored fingerprint-open flag, defaulting to false; it becomes the initial state of the
        // open-directly box.
        Boolean mOpen = SpUtil.getBoolean(getApplicationContext(),
                "private_zone_use_fp_sp", false);

        Preference pre = findPreference("open_private_zone_picture");
        pre.setLayoutResource(R.layout.pre_advanced_settings);
        // The layout is chosen by the ro.ecid system property: the _cn layout when it equals
        // 10029, otherwise the default layout, with -1 passed as the fallback when the property
        // cannot be read.
        if (SystemProperties.getInt("ro.ecid", -1) == 10029) {
            pre.setLayoutResource(R.layout.pre_advanced_settings_cn);
        } else {
            pre.setLayoutResource(R.layout.pre_advanced_settings);
        }
        getListView().setDivider(null);

        mHidePrivateZone = (CheckBoxPreference) findPreference(KEY_HIDE_PRIVATE_ZONE_IN_LAUNCHER);
        mHidePrivateZone.setOnPreferenceChangeListener(this);
        mOpenPrivateZone = (CheckBoxPreference) findPreference(KEY_OPEN_PRIVATE_ZONE_DIRECTLY);
        mOpenPrivateZone.setOnPreferenceChangeListener(this);
        mOpenPrivateZone.setChecked(mOpen);
        // The hide box is restored from private_zone_hide_pz, the same flag that
        // setPrivateZoneHide writes.
        mHidePrivateZone.setChecked(getPrivateZoneHide());

        // FLAG_SECURE keeps this screen out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu selection falls through to the default handling.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (TextUtils.equals(preference.getKey(), KEY_HIDE_PRIVATE_ZONE_IN_LAUNCHER)) {
            // Turning hide on returns false and waits for the dialog. OK checks the box and stores
            // the flag, while Cancel only dismisses, so the box stays unchecked.
            if ((boolean) newValue) {
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(getString(R.string.private_apps_hidden))
                        .setMessage(getString(R.string.private_apps_hidden_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mHidePrivateZone.setChecked(true);
                                setPrivateZoneHide(true);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                // Turning hide off takes effect at once: the flag is cleared and the private-zone
                // package is set back to private state 0.
                setPrivateZoneHide(false);
                try {
                    ApplicationLockState.setApplicationPrivateState(packageManager, "com.obdarel.privatezone", 0);
                } catch (java.lang.NoSuchMethodError e) {
                    e.printStackTrace();
                }
                result = true;
            }
        } else if (TextUtils.equals(preference.getKey(), KEY_OPEN_PRIVATE_ZONE_DIRECTLY)) {
            // Turning open-directly on starts the fingerprint screen with name "2" and returns
            // false; the box is checked only later, in onActivityResult.
            if ((boolean) newValue) {
                Intent intent = new Intent(this, PrivateZoneFingerprintActivity.class);
                intent.putExtra("name", "2");
                startActivityForResult(intent, ACTIVITY_RESULT_DIRECTLY);
            } else {
                // Turning it off clears the stored flag and writes -1 to the global my_FINGER_ID
                // setting.
                SpUtil.putBoolean(getApplicationContext(),
                        "private_zone_use_fp_sp", false);
                Settings.Global.putInt(getContentResolver(), "my_FINGER_ID", -1);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; only a result code of 2 checks the box and shows the
        // success toast, and any other result leaves it unchecked.
        if (resultCode == ACTIVITY_RESULT_DIRECTLY) {
            mOpenPrivateZone.setChecked(true);
            Toast.makeText(this, getText(R.string.open_private_zone_directly_sucess), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the hide flag, then picks a path by private_zone_hide_app. The first hide (that flag
     * false) sets the flag, returns result 110 to the caller and marks launcher apps private in
     * the background. Any later hide only sets the private-zone package to state 1. For example,
     * calling with true while the app flag is false takes the first path, and calling with true
     * again takes the second. With hide false, neither path changes lock state.
     */
    private void setPrivateZoneHide(boolean hide) {
        SpUtil.putBoolean(getApplicationContext(),
                "private_zone_hide_pz", hide);
        boolean appHide = SpUtil.getBoolean(getApplicationContext(),
                "private_zone_hide_app", false);
        if (!appHide && hide) {
            SpUtil.putBoolean(getApplicationContext(),
                    "private_zone_hide_app", true);
            setResult(110);
            LocalInfoAsync task = new LocalInfoAsync(this);
            task.execute();
        } else {
            if (hide) {
                try {
                    ApplicationLockState.setApplicationPrivateState(packageManager, "com.obdarel.privatezone", 1);
                } catch (java.lang.NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean getPrivateZoneHide() {
        return SpUtil.getBoolean(getApplicationContext(),
                "private_zone_hide_pz", false);
    }

    /**
     * Runs off the main thread because it queries and updates every launcher app; its work is the
     * lock-state changes it makes along the way.
     */
    private class LocalInfoAsync extends AsyncTask<Long, Void, ArrayList<AppInfoParams>> {
        private Context mContext;

        private LocalInfoAsync(Context context) {
            mContext = context;
        }

        @Override
        protected ArrayList<AppInfoParams> doInBackground(Long... params) {
            List<ResolveInfo> mAllAppList;
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists every activity that handles MAIN with the LAUNCHER category, sorted by label
            // so apps are processed in display-name order.
            mAllAppList = packageManager.queryIntentActivities(
                    mainIntent, 0);
            Collections.sort(mAllAppList, new ResolveInfo.DisplayNameComparator(packageManager));
            appInfoList = new ArrayList<>();
            // Mark every launcher app that is not in lock state 0 as private
            for (int i = 0; i < mAllAppList.size(); i++) {
                ResolveInfo app = mAllAppList.get(i);
                try {
                    if (ApplicationLockState
                            .getApplicationLockState(packageManager, app.activityInfo.packageName) == 0) {
                        continue;
                    }
                } catch (java.lang.NoSuchMethodError e) {
                    e.printStackTrace();
                }
                try {
                    ApplicationLockState.setApplicationPrivateState(packageManager, app.activityInfo.packageName, 1);
                } catch (java.lang.NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
            return appInfoList;
        }

    }
}
