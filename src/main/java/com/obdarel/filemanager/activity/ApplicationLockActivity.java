/*
 * The private-zone home screen. On create it first sends the user elsewhere when a share or move
 * hand-off flag is pending, when the intro has not been completed, or when no password is stored.
 * Otherwise it shows a grid of locked apps, headed by two preloaded entries, which LocalInfoAsync
 * builds off the main thread and which is rebuilt on every resume and after each change. A
 * floating menu adds gallery items, files, apps or a camera shot. An action-mode selection hands
 * chosen apps to DeleteTask, which unlocks them and then reloads the grid. The search box filters
 * the adapter. Leftover files in the old Locker root folder are looked for on a worker thread and,
 * through mMoveLockerRootFileUIHandler, offered to MoveLockerRootFileService, which reports back
 * through updateUI.
 */
package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.adapter.PrivateAppAdapter;
import com.obdarel.filemanager.app.GetContentActivity;
import com.obdarel.filemanager.app.MoveLockerRootFileService;
import com.obdarel.filemanager.applicationlock.adapter.CategoryAdapter;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.applicationlock.ui.settings.LockService;
import com.obdarel.filemanager.applicationlock.utils.ApplicationLockUtils;
import com.obdarel.filemanager.applicationlock.utils.SharedPreferenceUtil;
import com.obdarel.filemanager.fragment.FileFolderDialogFragment;
import com.obdarel.filemanager.fragment.SearchEditTextLayout;
import com.obdarel.filemanager.listener.PrivateAppOnSelectListener;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.manager.FileInfoManager;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.ui.ActionBarController;
import com.obdarel.filemanager.ui.DocGridItemDecoration;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.SystemProperties;
import com.obdarel.filemanager.utils.TaskInfo;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.obdarel.filemanager.view.FloatingActionButton;
import com.obdarel.filemanager.view.FloatingGalleryActionsMenu;
import com.obdarel.filemanager.view.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own selection listener, action-mode callback, search-bar host, move-service UI sink
 * and click listener for the floating menu, so most callbacks below arrive directly on this
 * activity.
 */
public class ApplicationLockActivity extends ApplicationLockBaseActivity implements
        PrivateAppOnSelectListener, ActionMode.Callback,ActionBarController.ActivityUi,MoveLockerRootFileService.MoveLockRootFileUpdateUI
        ,View.OnClickListener{
    private static final String TAG = "ApplicationLockActivity";
    private PrivateAppAdapter mAdapterPrivateApp;
    public static final String KEY_DISMISS_KEYGUARD = "dismiss-keyguard";
    NavigationView navigationView;
    DrawerLayout drawer;
    private PackageManager localPackageManager;
    private RecyclerView mRvPrivateApp;
    private View mAppAddButton;
    ActionMode mActionMode;
    MenuItem mItemDelete;
    private MenuItem mItemSelect;
    private LinearLayout mFocus;
    private RelativeLayout mLockSettings;
    private ProgressBar mProgressBar;
    private TextView mLockedAppNum;
    /**
     * Rows built by the most recent LocalInfoAsync run. DeleteTask returns the same list, but its
     * result is not read.
     */
    ArrayList<AppInfoParams> localArrayList;
    private FingerprintManager mFpm;

    /**
     * inSearchUi is set when the collapsed search box is tapped, and read on resume to leave
     * search mode.
     */
    private Boolean isList = false;
    private Boolean isSelected = true;
    private Boolean inSearchUi = false;
    private LinearLayout mLayoutEmpty;
    private ImageView mImageViewEmpty;
    private TextView mEmptyTitle;
    private TextView mEmptyTitleSecondary;
    ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    ActionBar actionBar;
    private ActionBarController mActionBarController;
    private EditText mSearchView;
    /**
     * Written by the worker thread in checkRootFile and read on the main thread after the
     * LOCKERHASFILES message arrives.
     */
    private List<File> lockerRootFiles = new ArrayList<>();
    private boolean isHasFile = false;
    /**
     * True from the moment the move dialog starts the service until the service reports
     * completion, so that onDestroy stops it only while it may still be running.
     */
    private boolean isStartService = false;
    /**
     * Message codes for mMoveLockerRootFileUIHandler: the first comes from checkRootFile, the
     * second from the service via updateUI.
     */
    private static final int LOCKERHASFILES = 16;
    private static final int FILESMOVED = 17;
    private FloatingGalleryActionsMenu mActionMenu;

    private FloatingActionButton mAddGallery;
    private FloatingActionButton mAddFiles;
    private FloatingActionButton mAddApp;
    private FloatingActionButton mOpenCamera;
    private boolean isMenuOpen = false;
    /**
     * Name and icon lists are paired by index, so entry 0 (gallery) and entry 1 (files) must be
     * added in the same order to both.
     */
    private List<String> mPreLoadName;
    private List<Drawable> mPreLoadIcon;
    private String mCurrentPath = null;
    /**
     * Kept so that onDestroy can stop the exact service intent that the dialog started.
     */
    private Intent moveService;
    private CategoryAdapter mCategoryAdapter;
    private View view_background;

    /**
     * Only the key-down half of a back press leaves search, so one press does not act twice.
     * Returning false lets the key event carry on to the rest of the view system.
     */
    private final View.OnKeyListener mSearchEditTextLayoutListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                ExitSearchUi();
                inSearchUi = false;
            }
            return false;
        }
    };
    
    /**
     * Created on the thread that builds the activity, so both messages are handled on the main
     * thread even though they are sent from a worker thread and from the service.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mMoveLockerRootFileUIHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            if(msg.what == LOCKERHASFILES) {
                // LOCKERHASFILES is sent whether or not files were found, so the dialog depends on
                // the flag set by the worker.
                if(isHasFile) {
                    popupMoveLockerRootFileDialog();
                }
            } else if(msg.what == FILESMOVED) {
                // The service has to put this exact key into the message data. A missing key reads
                // as false and nothing happens.
                boolean fileHasMoved = msg.getData().getBoolean("file has moved", false);
                if(fileHasMoved) {
                    isStartService = false;
                    ToastHelper toastHelper = new ToastHelper(ApplicationLockActivity.this);
                    toastHelper.showToast(getResources().getString(R.string.locker_file_moved));
                }
            }
        }
    };
    /**
     * Each edit refilters the adapter. The search_hide preference is true only while the box is
     * empty, and an empty query passes null to the filter, which clears it.
     */
    private final TextWatcher mPhoneSearchQueryTextListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String newText = s.toString();
            // The adapter exists only after the first LocalInfoAsync finishes, so typing before
            // that is ignored.
            if (mAdapterPrivateApp != null) {
                if (!TextUtils.isEmpty(newText)) {
                    mAdapterPrivateApp.getFilter().filter(newText);
                    SpUtil.putBoolean(getApplicationContext(),"search_hide", false);
                } else {
                    SpUtil.putBoolean(getApplicationContext(),"search_hide", true);
                    mAdapterPrivateApp.getFilter().filter(null);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Clears any leftover text first, which fires the text watcher with an empty query, and then
     * expands the search bar and raises the action bar.
     */
    private final View.OnClickListener mSearchViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSearchView.setText(null);
            getSupportActionBar().setElevation(3f);
            mActionBarController.onSearchBoxTapped();
            inSearchUi = true;


        }
    };

    /**
     * The order of checks matters: the share or move redirect is tried first, then the intro gate,
     * then the password gate. Only when both gates pass is the layout inflated, so the view fields
     * below stay null in the other branches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean privateZoneOpen = getIntent().getBooleanExtra("flag", false);
        // Records whether this launch asked for the zone to be shown open. The extra defaults to
        // false when absent.
        SpUtil.putBoolean(getApplicationContext(), "private_zone_open",privateZoneOpen);

        Boolean isFirstRun = SpUtil.getBoolean(getApplicationContext(), "private_zone_first_run",false);
        judgeFromShareAction();
        // private_zone_first_run defaults to false, so on a fresh install the intro screen opens
        // and this activity closes.
        if(!isFirstRun) {
            Intent firstUsageIntent = new Intent(this,IntroductoryActivity.class);
            startActivity(firstUsageIntent);
            overridePendingTransition(R.anim.drawer_activity_exit,R.anim.drawer_activity_enter);
            finish();
        } else if(isPasswordEmpty()) {
            Intent setUpIntent = new Intent(this,SetupActivity.class);
            startActivity(setUpIntent);
            overridePendingTransition(R.anim.drawer_activity_exit,R.anim.drawer_activity_enter);
            finish();
        } else {
            // Lets the activity come up over the keyguard when a launcher sets the
            // dismiss-keyguard extra.
            if (getIntent().getBooleanExtra(KEY_DISMISS_KEYGUARD, false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }

            setContentView(R.layout.activity_application_lock_main);
            // LockService is started on every full create. onResume restarts it if it has flagged
            // itself as killed.
            startService(new Intent(this, LockService.class));

            initView();
            actionBar= getSupportActionBar();
            setActionBar();
            loadData();
            // FIRSTRUN defaults to true and is cleared right after, so the Locker root check runs
            // on only the first full launch.
            final Boolean userFirst = SpUtil.getBoolean(getApplicationContext(), "FIRSTRUN",true);
            if(userFirst) {
                checkRootFile();
                SpUtil.putBoolean(getApplicationContext(), "FIRSTRUN",false);
            }
            // Registers this instance as the place the move service sends progress. updateUI then
            // forwards the progress to the handler.
            MoveLockerRootFileService.setUpdateUI(this);
        }
    }

    /**
     * Listing the folder happens on a plain thread to keep file I/O off the main thread. The
     * result travels back only through the handler message, so the UI is never touched from this
     * thread.
     */
    private void checkRootFile() {
        new Thread(new Runnable() {
            public void run(){
                lockerRootFiles = getLockerRootFiles();
                // A null list (such as a missing folder) or an empty list leaves isHasFile false,
                // so no dialog appears.
                if(lockerRootFiles != null && lockerRootFiles.isEmpty() == false) {
                    isHasFile = true;
                }
                mMoveLockerRootFileUIHandler.sendEmptyMessage(LOCKERHASFILES);
            }
        }).start();
    }

    /**
     * Uses a fixed primary-storage path, not a path resolved from the system, so other users or
     * storage layouts are not checked.
     */
    private List<File> getLockerRootFiles() {
        String lockerPath = "/storage/emulated/0/Locker";
        return FileUtils.listAllFile(lockerPath);
    }

    /**
     * May be called from the service's thread. Retagging the caller's message as FILESMOVED and
     * posting it moves the toast onto the main thread, and keeps the message's data bundle with
     * its "file has moved" flag.
     */
    @Override
    public void updateUI (Message message) {
        message.what = FILESMOVED;
        mMoveLockerRootFileUIHandler.sendMessage(message);
    }

    /**
     * Each hand-off flag is read once and cleared before its activity starts, so the redirect
     * happens only once. When both flags are set, share wins and the move flag stays set for a
     * later call. The fromapplicationlockactivity flag tells the target where it came from.
     */
    private void judgeFromShareAction() {
        Boolean isFromShareWithActivity = SpUtil.getBoolean(getApplicationContext(), "private_zone_share_with_activity",false);
        Boolean isFromMoveToActivity = SpUtil.getBoolean(getApplicationContext(), "private_zone_move_to_activity",false);

        if(isFromShareWithActivity || isFromMoveToActivity) {
            SpUtil.putBoolean(getApplicationContext(),"private_zone_fromapplicationlockactivity",true);

            if(isFromShareWithActivity) {
                SpUtil.putBoolean(getApplicationContext(), "private_zone_share_with_activity",false);
                Intent shareWithActivity = new Intent(this,ShareWithActivity.class);
                startActivity(shareWithActivity);
                ApplicationLockActivity.this.finish();
            } else {
                SpUtil.putBoolean(getApplicationContext(), "private_zone_move_to_activity",false);
                Intent moveToActivity = new Intent(this,MoveToActivity.class);
                startActivity(moveToActivity);
                ApplicationLockActivity.this.finish();
            }
        }
    }

    /**
     * The grid and its spacing decoration both use 5 columns. Changing one without the other
     * misaligns the spacing.
     */
    private void initView() {
        mRvPrivateApp = (RecyclerView) findViewById(R.id.rv_private_app);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 5);
        mRvPrivateApp.setLayoutManager(mGridLayoutManager);
        int mHorizontalNum = 5;
        int mVerticalSpacing = 10;
        mRvPrivateApp.addItemDecoration(new DocGridItemDecoration(mHorizontalNum, mVerticalSpacing,
              true));
        mLockSettings = (RelativeLayout) findViewById(R.id.btn_settings);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden at first. loadData shows it while a LocalInfoAsync runs, and that task's
        // onPostExecute hides it again.
        mProgressBar.setVisibility(View.GONE);
        mLockedAppNum = (TextView) findViewById(R.id.locked_num);
        localPackageManager = getPackageManager();
        mLayoutEmpty = (LinearLayout) findViewById(R.id.list_no_app);
        mImageViewEmpty = (ImageView) findViewById(R.id.list_no_app_img);
        mImageViewEmpty.setImageResource(R.drawable.no_concent_private_apps);
        mEmptyTitle = (TextView) findViewById(R.id.list_no_app_text);
        mEmptyTitle.setText(R.string.no_app_lock);
        mEmptyTitleSecondary = (TextView) findViewById(R.id.list_no_app_text_secondary);
        initFloatingActionMenu();
    }

    /**
     * A full-screen background view is shown only while the menu is expanded, so a tap outside the
     * buttons lands on it and collapses the menu through onClick.
     */
    private void initFloatingActionMenu() {
        mActionMenu = (FloatingGalleryActionsMenu) findViewById(R.id.multiple_gallery_actions_menu);
        mAddGallery = (FloatingActionButton) findViewById(R.id.action_add_gallery);
        mAddFiles = (FloatingActionButton) findViewById(R.id.action_add_files);
        mOpenCamera = (FloatingActionButton) findViewById(R.id.action_open_camera);
        mAddApp = (FloatingActionButton) findViewById(R.id.action_add_app);
        view_background = findViewById(R.id.view_background);
        mAddGallery.setOnClickListener(this);
        mAddFiles.setOnClickListener(this);
        mAddApp.setOnClickListener(this);
        mOpenCamera.setOnClickListener(this);
        view_background.setOnClickListener(this);

        mActionMenu.setOnFloatingActionsMenuUpdateListener(new FloatingGalleryActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                isMenuOpen = true;
                view_background.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                isMenuOpen = false;
                view_background.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns the resource dimension converted to pixels for the current display.
     */
    float getDimension(@DimenRes int id) {
        return getResources().getDimension(id);
    }

    /**
     * Draws a plus sign from two filled rectangles crossing at the centre of the icon box. For
     * example, with icon 24, plus 14 and stroke 2 pixels: offset = (24 - 14) / 2 = 5 and
     * half-stroke = 1, so the horizontal bar spans x 5..19, y 11..13 and the vertical bar spans x
     * 11..13, y 5..19.
     */
    Drawable getIconDrawable() {
        final float iconSize = getDimension(R.dimen.fab_icon_size);
        final float iconHalfSize = iconSize / 2f;

        final float plusIconSize = getDimension(R.dimen.fab_plus_icon_size);
        final float plusIconHalfStroke = getDimension(R.dimen.fab_plus_icon_stroke) / 2f;
        final float plusIconOffset = (iconSize - plusIconSize) / 2f;

        final Shape mShape = new Shape() {
            @Override
            public void draw(final Canvas canvas, final Paint paint) {
                canvas.drawRect(plusIconOffset, iconHalfSize - plusIconHalfStroke,
                        iconSize - plusIconOffset, iconHalfSize + plusIconHalfStroke,
                        paint);
                canvas.drawRect(iconHalfSize - plusIconHalfStroke,
                        plusIconOffset, iconHalfSize + plusIconHalfStroke,
                        iconSize - plusIconOffset, paint);
            }
        };

        final ShapeDrawable mDrawable = new ShapeDrawable(mShape);
        final Paint paint = mDrawable.getPaint();
        // White anti-aliased fill, so the bars have smooth edges on a coloured button.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        return mDrawable;
    }

    /**
     * Runs on every return to the screen: it leaves search, revives the lock service if needed,
     * clears the camera bypass flag set by takePhoto, checks the password, retries the share or
     * move redirect, and reloads the grid.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (inSearchUi){
            // exit when onResume() if in search ui
            ExitSearchUi();
        }

        // The lock service is expected to set this flag when it stops unexpectedly. It is cleared
        // before the restart, so one report causes one restart.
        boolean lockServiceDead = SpUtil.getBoolean(getApplicationContext(), "private_zone_lockservice_dead",false);
        //sometime the lockservice was killed for some reason, here detect that and restart it
        if(lockServiceDead) {
            SpUtil.putBoolean(getApplicationContext(), "private_zone_lockservice_dead",false);
            startService(new Intent(this, LockService.class));
        }
        // Once the user is back here, the camera bypass granted by takePhoto ends.
        SpUtil.putBoolean(getApplicationContext(), "private_zone_camera_no_lock",false);
        if(!PermissionUtil.isAllowPermission(this)) {
            CommonUtils.makeDirs();
        }
        if(isPasswordEmpty()) {
            finish();
        }
        judgeFromShareAction();
        loadData();
        // shouldShowDialog returns false as written, so the fingerprint prompt is not shown from
        // here.
        if (shouldShowDialog()) showFingerPrintDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Stops the move service only when this screen started it and the service has not yet reported
     * the files as moved. The flag is then flipped back to false.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isStartService) {
            stopService(moveService);
            isStartService = !isStartService;
        }
    }

    /**
     * Fresh lists are built on each call, so repeated resumes do not pile up duplicate preload
     * entries before LocalInfoAsync reads them.
     */
    private void loadData() {
        mPreLoadName = new ArrayList<>();
        mPreLoadIcon = new ArrayList<>();
        mPreLoadName.add(getResources().getString(R.string.private_gallery));
        mPreLoadName.add(getResources().getString(R.string.private_files));

        // An alternate gallery icon is used when the system property ro.ecid reads 10029. When the
        // property is unset it reads as -1 and the default icon is used.
        if(SystemProperties.getInt("ro.ecid",-1) ==10029) {
            mPreLoadIcon.add(getResources().getDrawable(R.drawable.ic_gallery_cn, null));
        } else {
            mPreLoadIcon.add(getResources().getDrawable(R.drawable.ic_gallery, null));
        }

        mPreLoadIcon.add(getResources().getDrawable(R.drawable.ic_files, null));

        mProgressBar.setVisibility(View.VISIBLE);
        LocalInfoAsync tTask = new LocalInfoAsync(ApplicationLockActivity.this);
        tTask.execute();
    }
    /**
     * Selection-count callback from the adapter. It relies on onCreateActionMode having set
     * mActionMode and mItemDelete, and it shows the count as the title while hiding Delete at
     * zero.
     */
    @Override
    public void onClick(int size) {
        Log.e(TAG, "onClick: " + size + (mActionMode == null));
        mActionMode.setTitle(size + "");
        if( size == 0) {
            mItemDelete.setVisible(false);
        } else {
            mItemDelete.setVisible(true);
        }

    }

    @Override
    public void startSelectMode() {
        startActionMode(this);
    }

    /**
     * Fixed answers to ActionBarController: no search UI, no query and zero height are reported
     * regardless of inSearchUi.
     */
    @Override
    public boolean isInSearchUi() {
        return false;
    }

    @Override
    public boolean hasSearchQuery() {
        return false;
    }

    @Override
    public int getActionBarHeight() {
        return 0;
    }

    @Override
    public void setActionBarHideOffset(int offset) {

    }

    /**
     * Request codes 121 (gallery picker) and 120 (add app) are read back in onActivityResult.
     * Every menu action also collapses the floating menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_background :
                    // Tapping the background collapses the menu only when it is open, but always
                    // hides the background itself.
                    if(isMenuOpen) {
                        mActionMenu.collapse();
                    }

                    view_background.setVisibility(View.GONE);
                break;
            case R.id.action_add_gallery:
                Intent getContentIntent = new Intent();
                getContentIntent.setClass(this, GetContentActivity.class);
                startActivityForResult(getContentIntent, 121);
                mActionMenu.collapse();
                break;
            case R.id.action_add_files:
                Log.i(TAG, "action_add_files>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                // Must run before the dialog is shown, so that the shared current path already
                // points at the Locker Documents folder.
                configAddFilesEnvironment();
                FileFolderDialogFragment fileFolderDialogFragment = new FileFolderDialogFragment();
                fileFolderDialogFragment.show(getFragmentManager(), "fileFolderDialog");
                mActionMenu.collapse();
                break;
            case R.id.action_open_camera:
                takePhoto();
                mActionMenu.collapse();
                break;
            case R.id.action_add_app:
                Intent intent = new Intent(this, PrivateAppAddActivity.class);
                startActivityForResult(intent, 120);
                mActionMenu.collapse();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the application-wide current path, which other screens read, not a field of this
     * activity, so it stays in effect after this screen closes.
     */
    private void configAddFilesEnvironment() {
        if (mApplication == null) {
            mApplication = FileManagerApplication.getInstance();
        }
        mApplication.mCurrentPath = "/storage/emulated/0/Locker/Documents";

    }

    /**
     * Sets the bypass flag before launching so the camera is not locked out while it is in front.
     * onResume clears the flag again. If no activity handles the private capture action, the error
     * is only logged.
     */
    private void takePhoto() {
        SpUtil.putBoolean(getApplicationContext(),"private_zone_camera_no_lock", true);
        try {
            Intent cameraIntent = new Intent("android.media.action.PRIVATE_CAPTURE");
            startActivity(cameraIntent);
        } catch (ActivityNotFoundException e) {
            com.obdarel.filemanager.app.Log.e(TAG,
                    "Camera can not be enabled");
        }
    }

    /**
     * The positive button first asks whether fingerprint unlock is already possible. If it is, it
     * shows a toast, writes 1 to the system setting and stops. Otherwise it opens the Settings
     * enrollment screen in a fresh task. Every button path records the dialog as handled through
     * editFingerPrintDialogShowed(false).
     */
    void showFingerPrintDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(R.string.fingerprint_message)
                .setPositiveButton(R.string.link_fingerprint,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                mFpm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                                if(ApplicationLockUtils.isUnlockWithFingerprintPossible(
                                        0,mFpm,ApplicationLockActivity.this)) {
                                    Toast.makeText(ApplicationLockActivity.this, getResources().getString(R.string.already_linked), Toast.LENGTH_SHORT).show();
                                    Settings.System.putInt(getContentResolver(), "tct_fingerprint_applicationlock", 1);
                                    dialog.dismiss();
                                    SharedPreferenceUtil.editFingerPrintDialogShowed(ApplicationLockActivity.this,false);
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.setClassName("com.android.settings",
                                        "com.android.settings.fingerprint.FingerprintEnrollEnrolling");
                                // NEW_TASK with CLEAR_TASK starts enrollment in its own cleared
                                // task, and EXCLUDE_FROM_RECENTS keeps that task out of the
                                // recents list.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("enroll_fingerprint_tag", 0);
                                intent.putExtra("enroll_feature", 1);
                                startActivity(intent);
                                SharedPreferenceUtil.editFingerPrintDialogShowed(ApplicationLockActivity.this,false);
                            }
                        })
                .setNegativeButton(R.string.password_dialog_setlater,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                SharedPreferenceUtil.editFingerPrintDialogShowed(ApplicationLockActivity.this,false);
                            }
                        });
        AlertDialog mDialog = alert.create();
        mDialog.show();
    }

    /**
     * Not cancelable, so only Move out or Cancel closes it. DeleteTask receives the adapter's
     * whole list and checks each item's selected flag itself.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.move_out_title))
                .setMessage(getString(R.string.move_out_message))
                .setCancelable(false)
                .setPositiveButton(R.string.move_out,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteTask task = new DeleteTask(ApplicationLockActivity.this, mAdapterPrivateApp.getmDatas());
                                task.execute();
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Always false, so showFingerPrintDialog is never reached from onResume.
     */
    private boolean shouldShowDialog() {
        return false;
    }


    /**
     * Only the select item acts: it turns on the adapter's checkboxes, starts action mode and
     * hides Delete until something is chosen. Every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if(R.id.action_select == item.getItemId()){
            isSelected = true;
            mAdapterPrivateApp.needSelect = true;
            mAdapterPrivateApp.notifyDataSetChanged();
            startActionMode(this);
            mItemDelete.setVisible(false);
        }
       return true;
    }

    /**
     * Stores the mode and its Delete item for the count callback, and starts the title at 0 to
     * match an empty selection.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.private_app_select, menu);
        mItemDelete = menu.findItem(R.id.action_delete);
        mActionMode = actionMode;
        getSupportActionBar().setElevation(5f);
        mActionMode.setTitle("0");
        Log.e(TAG, "onCreateActionMode: ");
        return true;
    }

    /**
     * Returning false tells the system the menu was not changed, so the items inflated at creation
     * stay as they are.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        Log.e(TAG, "onPrepareActionMode: " );
        return false;
    }

    /**
     * Delete only opens the confirmation dialog. The mode stays open until LocalInfoAsync finishes
     * it after the reload.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int id = menuItem.getItemId();
        if(R.id.action_delete == id) {
            showDeleteDialog();
        }
        return false;
    }

    /**
     * Clears the adapter's selection and checkbox mode and restores the flat action bar, whether
     * the mode ended by back press or by the reload.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        getSupportActionBar().setElevation(0f);
        isSelected = false;
        mAdapterPrivateApp.clearSelect();
        mAdapterPrivateApp.needSelect = false;
        mAdapterPrivateApp.notifyDataSetChanged();
    }

    /**
     * After the base class handles the result, resets the shared category state and points the
     * current path at the Locker Documents folder with status 1.
     */
    @Override
    public void activityResult() {
        super.activityResult();
        Log.i(TAG,"activityResult");
        CategoryManager.mCurrentMode = 2;
        CategoryManager.mCurrentCategory = -1;
        mApplication.mCurrentPath = "/storage/emulated/0/Locker/Documents";
        mApplication.mCurrentStatus = 1;
        SpUtil.putBoolean(getApplicationContext(),"from_category_others", false);
    }

    /**
     * Only RESULT_OK results are handled. 120 means apps were added, so the grid is reloaded. 121
     * returns picked gallery items, read from ClipData for a multiple pick or from the single data
     * URI otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"requestCode:" + requestCode + ",resultCode:" + resultCode
                + ",data:" + data);
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 120:
                    LocalInfoAsync tTask = new LocalInfoAsync(ApplicationLockActivity.this);
                    tTask.execute();
                    break;
                case 121:
                    if(data != null) {
                        ClipData mClipData = data.getClipData();
                        // Fills the paths list inherited from the base activity, which moveFile
                        // then reads.
                        paths = new ArrayList<String>();
                        if(mClipData != null) {
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                String path = GalleryUtils.getFilePathFromUri(this, item.getUri());
                                paths.add(path);
                            }
                        } else {
                            String path = GalleryUtils.getFilePathFromUri(this, data.getData());
                            paths.add(path);
                        }
                        Log.i(TAG,"request add gallery path:" + paths.get(0));
                        // The destination is chosen from the first picked item only: all items go
                        // to the private camera folder when the first one lies under the public
                        // camera path. An item with no file path is skipped by moveFile.
                        if(paths.get(0) != null && paths.get(0).startsWith(BucketNames.PUBLIC_CAMERA_FOLDER_PATH)){
                            moveFile(BucketNames.PRIVATE_CAMERA_FOLDER_PATH);
                        } else {
                            moveFile(BucketNames.PRIVATE_FOLDER_PATH);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Lazily fills in the shared managers, turns each picked path into a FileInfo, and replaces
     * the manager's paste list with them as a cut (type 1). It then starts a move task to mDesPath
     * with that list.
     */
    private void moveFile(String mDesPath) {
        if (mMountPointManager == null) {
            mMountPointManager = MountManager.getInstance();
        }
        if (mApplication == null) {
            mApplication = FileManagerApplication.getInstance();
        }
        if (mApplication.mFileInfoManager == null) {
            mApplication.mFileInfoManager = new FileInfoManager(this);
        }
        if (paths != null && paths.size() > -1) {
            for (int i = 0; i < paths.size(); i++) {
                path = paths.get(i);
                addFileToPasteList(path);
            }
            // The manager's old list is cleared before saving, so items from an earlier copy or
            // cut are not carried into this move.
            mApplication.mFileInfoManager.clearPasteList();
            Log.d(TAG, "cutTo: mApplication.mFileInfoManager.getPasteList().size();" + mApplication.mFileInfoManager.getPasteList().size());
            mApplication.mFileInfoManager.savePasteList(-1, 1, pasteList);
            Log.d(TAG, "cutTo: mApplication.mFileInfoManager.getPasteList().size();" + mApplication.mFileInfoManager.getPasteList().size());
            // The local pasteList is emptied after it is saved, so the next move starts from
            // nothing.
            pasteList.clear();

            if (mApplication.mFileInfoManager != null) {
                CommonUtils.getBaseTaskInfo(mApplication, -1,
                        mApplication.getResources().getString(R.string.moveto), mApplication.mFileInfoManager.getPasteType(),
                        -1, -1,
                        null, null, mDesPath, null, mApplication.mFileInfoManager.getPasteList(), false, -1);
            } else {
                Log.d(TAG, "cutTo: mFileInfoManager null");
            }
        }
    }
    @Override
    public void managerTaskResult(TaskInfo mTaskInfo) {
        Log.i(TAG,"managerTaskResult");
        super.managerTaskResult(mTaskInfo);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
      super.onClick(dialog,which);
    }

    /**
     * Skips null paths, which is what a URI that could not be resolved to a file gives. The MIME
     * type is derived from the path and file name before the FileInfo is built.
     */
    private void addFileToPasteList(String mPath){
        if(mPath != null) {
            String mFileName = FileUtils.getFileName(mPath);
            String mimeType = FileUtils.getMIMEType(false, this, mPath, mFileName);
            File mFile = new File(mPath);
            Log.e(TAG, "handleIntent: add pasteList path:" + mPath + " fileName:" + mFileName
                    + " mimeType:" + mimeType + " mApplication null:" + (mApplication == null));
            FileInfo fileInfo = FileUtils.createFileInfo(this, mFile, mPath, mPath, mimeType, false, false);
            pasteList.add(fileInfo);
        }
    }

    /**
     * Builds the grid rows: every launcher activity sorted by display label, filtered down to
     * locked apps, with the preloaded gallery and files entries placed first.
     */
    private class LocalInfoAsync extends
            AsyncTask<Long, Void, ArrayList<AppInfoParams>> {

        private Context mContext;

        public LocalInfoAsync(Context context) {
            mContext = context;
        }

        @Override
        protected ArrayList<AppInfoParams> doInBackground(Long... params) {
            Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> mAllAppList = localPackageManager.queryIntentActivities(localIntent, 0);
            Collections.sort(mAllAppList, new ResolveInfo.DisplayNameComparator(
                    localPackageManager));
            Log.d(TAG, "size:"+mAllAppList.size());
            localArrayList = new ArrayList<AppInfoParams>();

            // Bounded by both lists, so a name without a matching icon (or an icon without a name)
            // is dropped, not paired wrongly.
            for(int j = 0; j < mPreLoadName.size() && j < mPreLoadIcon.size(); j++) {
                AppInfoParams mAppInfoParams = new AppInfoParams();
                mAppInfoParams.appName = mPreLoadName.get(j);
                mAppInfoParams.appIcon = mPreLoadIcon.get(j);
                mAppInfoParams.setPreLoad(true);
                localArrayList.add(mAppInfoParams);
            }

            // An app with several launcher activities appears once per activity, because rows come
            // from ResolveInfo entries, not packages.
            for (int i = 0; i < mAllAppList.size(); i++) {
                ResolveInfo appInfo = mAllAppList.get(i);
                try {
                    // skip excluded packages and apps that are not locked
                    if ("com.obdarel.privatezone".equals(appInfo.activityInfo.packageName) || "com.android.contacts".equals(appInfo.activityInfo.packageName)
                            || "com.blackberry.blackberrylauncher".equals(appInfo.activityInfo.packageName) ||"com.android.dialer".equals(appInfo.activityInfo.packageName)
                            || 0 == ApplicationLockState.getApplicationLockState(localPackageManager, appInfo.activityInfo.packageName)) {
                        continue;
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
                AppInfoParams mAppInfoParams = new AppInfoParams();
                mAppInfoParams.packageName = appInfo.activityInfo.packageName;
                mAppInfoParams.appName = appInfo.loadLabel(getPackageManager()).toString();
                mAppInfoParams.appIcon = appInfo.loadIcon(getPackageManager());
                mAppInfoParams.setPreLoad(false);
                localArrayList.add(mAppInfoParams);
            }
            return localArrayList;
        }



        /**
         * A new adapter replaces the old one on each load. Any open selection mode is finished
         * because its selection referred to the previous rows. The grid is shown for any result
         * size.
         */
        @Override
        protected void onPostExecute(ArrayList<AppInfoParams> result) {
            mProgressBar.setVisibility(View.GONE);
            mAdapterPrivateApp = new PrivateAppAdapter(mContext, result, (PrivateAppOnSelectListener) mContext);
            mRvPrivateApp.setAdapter(mAdapterPrivateApp);
            if(mActionMode != null) {
                mActionMode.finish();
            }
            if(result.size() <= 1) {
                mLayoutEmpty.setVisibility(View.GONE);
                mRvPrivateApp.setVisibility(View.VISIBLE);
            } else {
                mLayoutEmpty.setVisibility(View.GONE);
                mRvPrivateApp.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "onPostExecute");
        }
    }
    

    /**
     * Unlocks each selected app by setting its lock state to 0. When the hide-app preference is
     * on, it also sets the private state to 0. Unselected rows are only logged.
     */
    private class DeleteTask extends
            AsyncTask<AppInfoParams, Void, ArrayList<AppInfoParams>> {
        private List<AppInfoParams> mDatas;
        private Context mContext;
        public DeleteTask(Context context, List<AppInfoParams> mDatas) {
            this.mContext = context;
            this.mDatas = mDatas;
        }

        public DeleteTask(List<AppInfoParams> mDatas) {
            this.mDatas = mDatas;
        }

        @Override
        protected ArrayList<AppInfoParams> doInBackground(AppInfoParams... params) {
            Log.e(TAG,"doInBackground: mDatas.size()" + mDatas.size());
            for(int i = 0; i<mDatas.size(); i++) {
                AppInfoParams mInfo = mDatas.get(i);
                if(mInfo.getSelected()) {
                    try{
                        ApplicationLockState.setApplicationLockState(localPackageManager, mInfo.getPackageName(),0);
                        // only app hide can run here
                        if(getAppHide()){
                            ApplicationLockState.setApplicationPrivateState(localPackageManager, mInfo.getPackageName(),0);
                        }
                    } catch (java.lang.NoSuchMethodError error) {
                        error.printStackTrace();
                    }
                    Log.e(TAG,"doInBackground: delete selected" + mInfo.getPackageName());
                } else {
                    Log.e(TAG,"doInBackground: delete not selected" + mInfo.getPackageName());
                }
            }

            return localArrayList;
        }

        /**
         * Ignores its result and reloads from the package manager, so the grid shows the new lock
         * states, and the reload also ends selection mode.
         */
        @Override
        protected void onPostExecute(ArrayList<AppInfoParams> result) {
            loadData();
            Log.d(TAG, "onPostExecute");
        }
    }

    /**
     * Reads the private_zone_hide_app preference, which decides whether DeleteTask also clears an
     * app's private state. It defaults to false.
     */
    private boolean getAppHide() {
        return SpUtil.getBoolean(getApplicationContext(),"private_zone_hide_app", false);
    }

    /**
     * A password that was never stored reads as "" and counts as empty, which sends onCreate to
     * setup and makes onResume finish.
     */
    private boolean isPasswordEmpty() {
        return TextUtils.isEmpty(SpUtil.getString(getApplicationContext(),
                "private_zone_psd", ""));
    }

    /**
     * Replaces the title with the search layout and wires its back key, text watcher, settings
     * button, collapsed-box tap and back-arrow callback. ExitSearchUi and the search listeners
     * rely on the fields set here.
     */
    private void setActionBar() {
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setElevation(0f);
            actionBar.setCustomView(R.layout.search_edittext);
            actionBar.setDisplayShowCustomEnabled(true);
            final SearchEditTextLayout searchEditTextLayout =
                    (SearchEditTextLayout) actionBar.getCustomView().findViewById(
                            R.id.search_view_container);
            searchEditTextLayout.setPreImeKeyListener(mSearchEditTextLayoutListener);
            mActionBarController = new ActionBarController(this, searchEditTextLayout);
            mSearchView = (EditText) searchEditTextLayout.findViewById(R.id.search_view);
            mSearchView.addTextChangedListener(mPhoneSearchQueryTextListener);
            final ImageButton optionsMenuButton =
                    (ImageButton) searchEditTextLayout.findViewById(R.id.settings_button);
            optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ApplicationLockActivity.this,SettingsActivity.class);
                    startActivity(intent);
                    return;
                }
            });
            searchEditTextLayout
                    .findViewById(R.id.search_box_collapsed)
                    .setOnClickListener(mSearchViewOnClickListener);
            searchEditTextLayout
                    .setCallback(new SearchEditTextLayout.Callback() {
                        @Override
                        public void onBackButtonClicked() {
                            ExitSearchUi();
                        }
                        @Override
                        public void onSearchViewClicked() {
                        }
                    });
        }
    }

    /**
     * Clearing the text fires the watcher with an empty query, which sets search_hide to true and
     * clears the filter. The lines after it then set search_hide back to false and clear the
     * filter again, so the flag ends at false. Requires the adapter to have been built.
     */
    private boolean ExitSearchUi() {
        mSearchView.setText(null);
        mActionBarController.onSearchUiExited();
        getSupportActionBar().setElevation(0f);
        SpUtil.putBoolean(getApplicationContext(),"search_hide", false);
        mAdapterPrivateApp.getFilter().filter(null);
        return true;
    }

    /**
     * OK starts the move service and remembers its intent for onDestroy. Cancel only closes the
     * dialog, and because FIRSTRUN was already cleared, later launches do not offer the move
     * again.
     */
    public void popupMoveLockerRootFileDialog() {
        AlertDialog.Builder fileDialog = new AlertDialog.Builder(
                this);
        fileDialog.setTitle(R.string.find_old_files).setMessage(R.string.move_locker_root_file)
                .setPositiveButton(R.string.review_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                            isStartService = true;
                            moveService = new Intent(ApplicationLockActivity.this, MoveLockerRootFileService.class);
                            startService(moveService);
                    }
                })
                .setNegativeButton(R.string.review_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
        fileDialog.show();
    }

    /**
     * Returns this activity as a Context, for callers that want to use it under that type.
     */
    public Context getActivity() { return this; }
}
