/*
 * Shows a first-run introduction as a swipeable carousel of slides, then hands off to
 * SetupActivity once write access to external storage is held. The skip button, the overlay "got
 * it" button and settling twice on the last page all take the same branch: if the storage
 * permission is missing they request it and set mNeedSkip, so onRequestPermissionsResult completes
 * the close when the grant arrives; otherwise closeWithResult runs at once. closeWithResult stores
 * a flag in shared preferences, and onResume checks it so later instances finish straight away. A
 * denial shows a non-cancelable dialog that opens the app's permission settings or exits.
 */
package com.obdarel.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blackberry.widget.viewCarousel.ViewCarousel;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.Log;
import com.obdarel.filemanager.app.PermissionActivity;
import com.obdarel.filemanager.fragment.FirstUsageTextButton;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.gallery.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission progress is kept in fields, and only two booleans are written to the saved-state
 * bundle.
 */
public class IntroductoryActivity extends Activity {
    /**
     * RESULT_FIRST_USER is the first result code free for app use beyond OK and CANCELED;
     * closeWithResult passes it to setResult.
     */
    public static final int RESULT_SUCCESS = RESULT_FIRST_USER;
    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 1;
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int NONE_GRANTED = 0;
    /**
     * Bit OR'd into mPermissionCheckResult when the grant arrives; refreshView tests it by
     * masking.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED = 1 << 2;
    private static final int ALL_PERMISSION_GRANTED = WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED;
    private static final String KEY_OF_GRANT_WRITE_STORAGE = "isWaitingForGrantWriteStorage";
    private static final String KEY_OF_CONFIGURATION_CHANGED = "isConfigurationChanged";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; a callback with any
     * other code is only logged.
     */
    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;
    private static final String PACKAGE_NAME = "com.obdarel.privatezone";
    /**
     * Shared preferences key set to true by closeWithResult and read by firstRun.
     */
    private static final String PRIVATE_ZONE_FIRST_RUN = "private_zone_first_run";
    private ViewCarousel mViewCarousel;
    /**
     * Holds the last code given to closeWithResult; -1, the value of RESULT_OK, until then.
     */
    private int mResultCode = -1;
    private TextView mGrantPermissionBtn;
    private boolean mIsNeedRequestPermissions = true;
    /**
     * Set when a closing action had to ask for permission first, so the grant callback finishes
     * the close; cleared after that close.
     */
    private boolean mNeedSkip = false;
    /**
     * Set when the user denies the request; saved with the instance state.
     */
    private boolean mIsWaitingForGrantWriteStorage = false;
    private int mPermissionCheckResult = NONE_GRANTED;
    private boolean mIsConfigurationChanged = false;
    private boolean mCamera;
    private String mCameraPackage="com.blackberry.camera";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.first_usage_background_text_color));
        }
        //Get intent information whether start FM from camera application
        mCamera= getIntent().getBooleanExtra("camera", false);
        // getCallingPackage is null unless the activity was started for a result, and equals(null)
        // is false, so the introduction then continues.
        String packageName= getCallingPackage();
        //if start from com.blackberry.camera finish directly
        if(mCameraPackage.equals(packageName)){
            finish();
        }
        setContentView(R.layout.first_usage_carousel);
        mViewCarousel = (ViewCarousel)findViewById(R.id.carousel_intro);

        // Slides are inflated up front and added in display order: the skip slide, the
        // grant-permission slide, then an optional third.
        ArrayAdapter<View> adapter = new ArrayAdapter<View>(this, 0);
        final View slide1 = this.getLayoutInflater().inflate(R.layout.first_usage_slide_galley, null);
        final FirstUsageTextButton skipButton =
                (FirstUsageTextButton) slide1.findViewById(R.id.intro_skip_button);
        skipButton.setButtonText(R.string.first_usage_intro_skip);
        skipButton.registerOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(needsPermission()){
                    checkPermission();
                    mNeedSkip = true;
                }else{
                    closeWithResult(RESULT_SUCCESS);
                }
            }
        });
        adapter.add(slide1);

        final LinearLayout slide2 = (LinearLayout) this.getLayoutInflater().inflate(R.layout.first_usage_slide_document, null);
        mGrantPermissionBtn = (TextView) slide2.findViewById(R.id.nav_grant_permission);
        mGrantPermissionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermission();
            }
        });
        adapter.add(slide2);

        // The third slide depends on that package being installed, so the carousel has 2 or 3
        // pages, which changes lastPagePosition below.
        if (CommonUtils.isPkgInstalled(this, "org.mozilla.focus")) {
            final LinearLayout slide3 = (LinearLayout) this.getLayoutInflater().inflate(R.layout.first_usage_slide_application, null);
            adapter.add(slide3);
        }

        mViewCarousel.setAdapter(adapter);
        mViewCarousel.setOverlayOptions(15);
        final TextView dismiss = (TextView) mViewCarousel.findViewById(R.id.slidesOverlayButtonOkGotIt);
        dismiss.setText(R.string.view_carousel_ok_got_it);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same permission-or-close branch as the skip button.
                if(needsPermission()){
                    checkPermission();
                    mNeedSkip = true;
                }else{
                    closeWithResult(RESULT_SUCCESS);
                }
            }
        });
        // FLAG_SECURE blocks screenshots and hides the window content in the recents list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mViewCarousel.addViewCarouselListener(new ViewCarousel.ViewCarouselListener() {
            private int mPreviousPage = -1;

            @Override
            public void close(final int result) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // An offset of exactly 0 means the scroll has settled on a page.
                if (positionOffset == 0.0f) {
                    final int lastPagePosition = mViewCarousel.getPageCount() - 1;
                    // scrolling past the last page finishes the introduction
                    if (position == lastPagePosition && position == mPreviousPage) {
                        if(needsPermission()){
                            checkPermission();
                            mNeedSkip = true;
                        }else{
                            closeWithResult(RESULT_SUCCESS);
                        }
                    }
                    // Updated after the check, so the first settle on the last page only arms it:
                    // with three slides, settling on page 2 stores 2, and the next settled
                    // callback at page 2 closes.
                    mPreviousPage = position;
                }
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    /**
     * Records and sets the result, marks the introduction done, starts SetupActivity and finishes
     * this activity.
     */
    private void closeWithResult(final int code) {
        mResultCode = code;
        setResult(code);
        // Once written, onResume finishes any later instance of this activity at once.
        SpUtil.putBoolean(getApplicationContext(), PRIVATE_ZONE_FIRST_RUN, true);
        Intent setUpIntent = new Intent(IntroductoryActivity.this, SetupActivity.class);
        if(mCamera){
            setUpIntent.putExtra("camera",true);
            // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to
            // SetupActivity, so its result goes back to the original caller.
            setUpIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        startActivity(setUpIntent);
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_OF_GRANT_WRITE_STORAGE, mIsWaitingForGrantWriteStorage);
        // Always true, since saving state here means the activity is about to be recreated.
        outState.putBoolean(KEY_OF_CONFIGURATION_CHANGED, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so an instance started after the flag was stored closes right
        // after building its views.
        if(firstRun()){
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode="
                + resultCode + " intent=" + intent);
        // Forwards the result of any activity started from here as this activity's own result.
        setResult(resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (REQUESTCODE_REQUEST_PERMISSIONS == requestCode) {
            // An interrupted request can deliver empty arrays; nothing happens in that case.
            if (grantResults != null && grantResults.length > 0) {
                // Only index 0 is read because checkPermission requests at most one permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionCheckResult |= WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED;
                    if(mNeedSkip){
                        // The close runs before mNeedSkip is cleared; the activity is finishing
                        // either way.
                        closeWithResult(RESULT_SUCCESS);
                        mNeedSkip = false;
                    }
                } else {
                    mIsWaitingForGrantWriteStorage = true;
                    // setCancelable(false) forces a choice between opening settings and exiting.
                    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(getString(R.string.permission_grant_access_title))
                            .setMessage(getString(R.string.permission_grant_access_des))
                            .setCancelable(false)
                            .setPositiveButton(R.string.settings,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i;
                                            // PermissionUtil decides whether a vendor
                                            // permission-management action is used; otherwise the
                                            // standard app details screen opens with a package:
                                            // URI.
                                            if (PermissionUtil.checkPermissionIntentAction(IntroductoryActivity.this)) {
                                                i = new Intent("android.intent.action.tct.MANAGE_PERMISSIONS");
                                                i.putExtra("android.intent.extra.tct.PACKAGE_NAME", getPackageName());
                                            } else {
                                                Uri packageUri = Uri.fromParts("package",
                                                        getPackageName(), null);
                                                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                                            }
                                            IntroductoryActivity.this.startActivity(i);
                                            // This activity finishes right after launching
                                            // settings instead of waiting for the user to come
                                            // back.
                                            IntroductoryActivity.this.finish();
                                        }
                                    })
                            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    IntroductoryActivity.this.finish();
                                }
                            })
                            .create()
                            .show();
                }
            }
        } else {
            Log.e(TAG, "illegal permission!!!");
        }
    }

    /**
     * Builds a list that holds at most WRITE_EXTERNAL_STORAGE, then either requests it or, when it
     * is already held, clears mIsNeedRequestPermissions and shows a toast.
     */
    private void checkPermission() {
        List<String> requestPermissions = new ArrayList<String>();
        if(needsPermission()){
            requestPermissions.add(PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        int requestPermissionSize = requestPermissions.size();
        if (requestPermissionSize > 0) {
            String[] permissions = new String[requestPermissionSize];
            for (int i = 0; i < requestPermissionSize; i++) {
                permissions[i] = requestPermissions.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions,
                    REQUESTCODE_REQUEST_PERMISSIONS);
        } else {
            // Reached when the permission is already held, for example when the grant button is
            // tapped a second time.
            mIsNeedRequestPermissions = false;
            Toast.makeText(this, getString(R.string.nav_permission_granted), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshView();
    }

    /**
     * Sets mIsNeedRequestPermissions back to true after each configuration change.
     */
    private void refreshView() {
        mIsNeedRequestPermissions = true;
        if ((mPermissionCheckResult & WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED) == WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED ||
                !mIsWaitingForGrantWriteStorage) {
        }
    }

    /**
     * Returns the stored flag, which is true once closeWithResult has run and false when it was
     * never written.
     */
    private boolean firstRun(){
        if(SpUtil.getBoolean(getApplicationContext(), PRIVATE_ZONE_FIRST_RUN, false)){
            return true;
        }
        return false;
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is not yet granted and false when it is, so every
     * "if(needsPermission())" branch means "still needs asking".
     */
    private boolean needsPermission(){
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so any
        // non-granted value counts as still needing the request.
        int result = ActivityCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE);
        if(result == PackageManager.PERMISSION_GRANTED){
            return false;
        }
        else return true;
    }
}
