/*
 * Shows the private zone settings screen, built from a preference XML, and makes this activity the
 * click and change listener for its entries. Fingerprint unlock and private-app hiding are stored
 * as booleans through SpUtil. Checkbox state is read back in onCreate and again in onResume, so
 * changes made on other screens show up on return. Change handlers mostly return false and leave
 * the checkbox update to a dialog button or to onActivityResult, which acts once another screen
 * reports success. Hiding apps starts a background task that applies the stored flag to each
 * launcher app's private state through ApplicationLockState.
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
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

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * True only when the fingerprint service exists and holds at least one enrolled fingerprint;
     * recomputed in both onCreate and onResume.
     */
    private boolean fingerprintEnrolled;
    /**
     * Mirrors the stored "private_zone_use_fp" flag; the checkbox shows it only when
     * fingerprintEnrolled is also true.
     */
    private boolean useFingerprint;
    /**
     * Passed as the request code when starting the fingerprint flow, but onActivityResult branches
     * on the result code rather than on this value.
     */
    private static final int ACTIVITY_RESULT_FINGERPRINT = 1;
    private static final String KEY_CHANGE_PASSWORD = "change_password";
    private static final String KEY_RESET_PRIVATE_ZONE = "reset_private_zone";
    private static final String KEY_ADVANCE_SETTINGS = "advance_settings";
    private static final String KEY_USE_FINGERPRINT = "use_fingerprint";
    private static final String KEY_PRIVATE_APPS_HIDDEN = "private_apps_hidden";
    private FingerprintManager fingerprintManager = null;
    private Preference mChangePassword;
    private Preference mResetPrivateZone;
    private Preference mAdvanceSettings;
    private CheckBoxPreference mUseFingerprint;
    private CheckBoxPreference mPrivateAppsHidden;
    private SharedPreferenceUtils mshared = new SharedPreferenceUtils();
    /**
     * Shared with LocalInfoAsync; it is set at the start of onCreate, before any task can be
     * started.
     */
    private PackageManager localPackageManager;
    /**
     * Replaced by a fresh list on each background run and returned as the task result.
     */
    ArrayList<AppInfoParams> localArrayList ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localPackageManager = getPackageManager();
      // Status bar colouring needs API 21, so older devices keep the default bar.
      if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         getWindow().setStatusBarColor(getResources().getColor(R.color.first_usage_background_text_color));
         }
        // getSystemService can return null where the service is absent, and the null check below
        // then leaves fingerprintEnrolled false.
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintEnrolled = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        // Must run before the findPreference calls; each key has to exist in this XML, or the
        // listener setters below throw NullPointerException.
        addPreferencesFromResource(R.xml.settings_preference);

        mChangePassword = findPreference(KEY_CHANGE_PASSWORD);
        mChangePassword.setOnPreferenceClickListener(this);

        mResetPrivateZone = findPreference(KEY_RESET_PRIVATE_ZONE);
        mResetPrivateZone.setOnPreferenceClickListener(this);

        mAdvanceSettings = findPreference(KEY_ADVANCE_SETTINGS);
        mAdvanceSettings.setOnPreferenceClickListener(this);

        mUseFingerprint = (CheckBoxPreference) findPreference(KEY_USE_FINGERPRINT);
        mUseFingerprint.setOnPreferenceChangeListener(this);

        mPrivateAppsHidden = (CheckBoxPreference) findPreference(KEY_PRIVATE_APPS_HIDDEN);
        mPrivateAppsHidden.setOnPreferenceChangeListener(this);

        // FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        useFingerprint = SpUtil.getBoolean(getApplicationContext(), "private_zone_use_fp", false);
        // Example: if the stored flag is true but every fingerprint was removed from the device,
        // the box shows unchecked.
        mUseFingerprint.setChecked(useFingerprint && fingerprintEnrolled);
        mPrivateAppsHidden.setChecked(getAppHide());
        // This only ever enables the entry; when the condition is false, the enabled state comes
        // from the XML.
        if (useFingerprint && fingerprintEnrolled) {
            mAdvanceSettings.setEnabled(true);
        }
    }
    
    
  @Override
  public boolean onPreferenceChange(Preference preference, final Object newValue) {
      boolean result =true;
      if (TextUtils.equals(preference.getKey(), KEY_USE_FINGERPRINT)) {
          if ((Boolean) newValue) {
              // The box becomes checked only when ChangePasswordActivity, started in "fingerprint"
              // mode, comes back with result code 1.
              Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
              intent.putExtra("name", "fingerprint");
              startActivityForResult(intent, ACTIVITY_RESULT_FINGERPRINT);
              result = false;
          } else {
              // Turning fingerprint unlock off needs confirmation; the dialog is not cancelable,
              // so only Yes or No closes it.
              new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                      .setTitle(getString(R.string.disable_fingerprint_unlock) )
                      .setMessage(getString(R.string.disable_fingerprint_unlock_message))
                      .setCancelable(false)
                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {

                              // newValue is false on this branch, so this stores false.
                              SpUtil.putBoolean(getApplicationContext(),
                                      "private_zone_use_fp", (Boolean) newValue);
                              SpUtil.putBoolean(getApplicationContext(),
                                      "private_zone_use_fp_sp", false);
                              // Writes a device-wide global setting rather than an app preference,
                              // so every reader of that key sees the change.
                              Settings.Global.putInt(getContentResolver(),
                                      "my_FINGER_ID", -1);
                              SpUtil.putBoolean(getApplicationContext(), "private_zone_hide_pz",
                                      false);
                              // Sets the private zone package's private state to 0, the same value
                              // the background task uses when apps are shown.
                              ApplicationLockState.setApplicationPrivateState(localPackageManager, 
                                      "com.obdarel.privatezone", 0);
                              mAdvanceSettings.setEnabled(false);
                              mUseFingerprint.setChecked(false);
                          }
                      }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();

                          }
                      }).create().show();
              result = false;
          }
      } else if (TextUtils.equals(preference.getKey(), KEY_PRIVATE_APPS_HIDDEN)) {
          if ((Boolean) newValue) {
              // OK checks the box itself and then stores the flag and starts the task; Cancel
              // leaves the box unchecked because this handler returns false.
              new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                      .setTitle(getString(R.string.private_apps_hidden) )
                      .setMessage(getString(R.string.private_apps_hidden_message))
                      .setCancelable(false)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              mPrivateAppsHidden.setChecked(true);
                              setAppHide(true);
                          }
                      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();

                          }
                      }).create().show();
              result = false;
          } else {
              // Showing apps again needs no confirmation and starts the background task straight
              // away.
              setAppHide(false);
          }
      }
      return result;
  }

    @Override
    protected void onResume() {
        // Repeats the onCreate check because fingerprints may be enrolled or removed in system
        // settings, or the flag may change on another screen, while this activity is paused.
        super.onResume();
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintEnrolled = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        useFingerprint = SpUtil.getBoolean(getApplicationContext(), "private_zone_use_fp", false);
        mUseFingerprint.setChecked(useFingerprint && fingerprintEnrolled);
        if (useFingerprint && fingerprintEnrolled) {
            mAdvanceSettings.setEnabled(true);
        }
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = true;
        if (TextUtils.equals(preference.getKey(), KEY_CHANGE_PASSWORD)) {
            Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
            intent.putExtra("name", "changepassword");
            // Started without a result, so nothing on this screen changes when the password screen
            // returns.
            startActivity(intent);
        } else if (TextUtils.equals(preference.getKey(), KEY_ADVANCE_SETTINGS)) {
            Intent intent = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
            // If the advanced screen returns result code 110, onActivityResult checks the hide
            // box.
            startActivityForResult(intent, 110);
        } else if (TextUtils.equals(preference.getKey(), KEY_RESET_PRIVATE_ZONE)) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(getString(R.string.reset_private_zone))
                    .setMessage(getString(R.string.reset_private_zone_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A reset first requires passing LockActivity in verify mode; a
                            // RESULT_OK return then starts ProgressBarActivity.
                            Intent intent = new Intent(SettingsActivity.this, LockActivity.class);
                            intent.putExtra("verify_request", true);
                            startActivityForResult(intent, 100);

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: fingerprint set up, RESULT_OK: reset verified, 110: apps hidden in advanced settings
        if (resultCode == 1) {
            SpUtil.putBoolean(getApplicationContext(), "private_zone_use_fp", true);
            mUseFingerprint.setChecked(true);
            mAdvanceSettings.setEnabled(true);
        } else if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(SettingsActivity.this, ProgressBarActivity.class);
            startActivity(intent);
            // Finishing means Back from the progress screen does not return to these settings.
            finish();
        } else if (resultCode == 110) {
            // Only the checkbox changes here; no flag is stored and no task is started.
            mPrivateAppsHidden.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    private void setAppHide(boolean hide) {
        // The flag is stored before the task starts, because the task reads it back through
        // getAppHide for each app.
        SpUtil.putBoolean(getApplicationContext(), "private_zone_hide_app", hide);
        LocalInfoAsync tTask = new LocalInfoAsync(this);
        tTask.execute();
    }

    private boolean getAppHide() {
        return SpUtil.getBoolean(getApplicationContext(), "private_zone_hide_app", false);
    }
    /**
     * A non-static inner class, so it can reach the activity's localPackageManager and getAppHide;
     * mContext is stored but never read.
     */
    private class LocalInfoAsync extends AsyncTask<Long,Void,ArrayList<AppInfoParams>>{

        private Context mContext ;
        public LocalInfoAsync(Context c) {
            mContext = c;
        }
        
        @Override
        protected ArrayList<AppInfoParams> doInBackground(Long... params) {
            // Matches launcher activities, so an app with several launcher entries is visited once
            // per entry and its state is set each time.
            Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          List<ResolveInfo> mAllAppList = localPackageManager.queryIntentActivities(localIntent, 0);
            // Sorts by the label the package manager resolves for each entry.
            Collections.sort(mAllAppList, new ResolveInfo.DisplayNameComparator(localPackageManager));
            localArrayList = new ArrayList<AppInfoParams>();
            for (int i=0; i<mAllAppList.size();i++) {
                ResolveInfo localResolveInfo = mAllAppList.get(i);

                // only locked apps other than the private zone itself are hidden or shown
                try {
                    // Apps with lock state 0 and the private zone package are skipped. If the
                    // platform lacks this method, the error is caught and the app is not skipped,
                    // so setting its private state is still tried.
                    int lockState = ApplicationLockState.getApplicationLockState(localPackageManager, localResolveInfo.activityInfo.packageName);
                    if (lockState == 0) {
                        continue;
                    } else if ("com.obdarel.privatezone".equals(localResolveInfo.activityInfo.packageName)) {
                        continue;
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
                try {
                    // The flag is reread for every app, so a toggle during the run changes only
                    // the apps still to come. Hiding writes private state 1 and showing writes 0.
                    if (getAppHide()) {
                        ApplicationLockState.setApplicationPrivateState(localPackageManager, localResolveInfo.activityInfo.packageName,
                                1);
                    } else {
                        ApplicationLockState.setApplicationPrivateState(localPackageManager, localResolveInfo.activityInfo.packageName,
                                0);
                    }
                } catch (NoSuchMethodError e) {
                    // A missing method here is logged and the loop moves on to the next app.
                    e.printStackTrace();
                }
                
            }
            return localArrayList;
        }
    
    }

}
