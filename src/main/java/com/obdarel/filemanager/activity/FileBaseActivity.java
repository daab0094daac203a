package com.obdarel.filemanager.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.IActivityListener;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.dialog.CommonDialogFragment;
import com.obdarel.filemanager.fragment.CategoryFragment;
import com.obdarel.filemanager.fragment.FileBrowserFragment;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.manager.FileInfoManager;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;

/**
 * Base of the two file screens (private documents and "add to private zone"). It sets up the
 * shared application state, asks for the storage permission (request 3) and then lets the
 * subclass build its screen in setMainContentView. Fragments go into R.id.layout_content.
 */
public abstract class FileBaseActivity extends AppCompatActivity implements View.OnClickListener {
    /** Set once the no-storage dialog has been shown; reset when the documents screen exits. */
    protected static boolean isShowNoStorageDialog = false;

    protected FileManagerApplication mApplication;
    protected MountManager mMountPointManager;
    protected IActivityListener mActivityListener;
    protected RelativeLayout Mainframe;
    protected RelativeLayout mainLayout;
    protected FileBrowserFragment mListFragment;
    protected CategoryFragment mCategoryFragment;
    protected Fragment mCurrentFragment;
    protected Fragment mPermissionFragment;
    protected View home_path_icon;
    protected View home_item;
    protected View floatingActionButtonContainer;
    protected AppBarLayout appBarLayout;
    protected CommonDialogFragment mExitDialog;
    protected String mTagMode;
    protected String launcherFolderName;
    protected boolean isChangeMultiScreen = false;
    protected boolean isSearchingDone = false;
    private AlertDialog mNoStorageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = FileManagerApplication.getInstance();
        mMountPointManager = MountManager.getInstance();
        mMountPointManager.init(mApplication);
        if (mApplication.mFileInfoManager == null) {
            mApplication.mFileInfoManager = new FileInfoManager(this);
        }
        mApplication.mCurrentStatus = SharedPreferenceUtils.getPrefsStatus(mApplication);
        mApplication.mViewMode = SharedPreferenceUtils.getPrefsViewBy(this);
        if (mApplication.mViewMode == null || mApplication.mViewMode.isEmpty()) {
            mApplication.mViewMode = "listMode";
        }
        mApplication.mSortType = SharedPreferenceUtils.getPrefsSortBy(mApplication);
        setMainContentView();
        if (!PermissionUtil.isAllowPermission(this)) {
            PermissionUtil.isShowPermissionDialog = true;
            PermissionUtil.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /** Inflates the screen, creates the fragments and shows the first one. */
    public abstract void setMainContentView();

    public abstract void initActionBar();

    public abstract void initFloatMenu();

    /** Hook run before a subclass refreshes the list for path. */
    protected void refreshPathAdapter(String path) {
    }

    /** Hook for a storage that has been mounted. */
    public void onMounted() {
    }

    @Override
    public void onClick(View v) {
    }

    public void onScannerStarted() {
    }

    public void onScannerFinished() {
    }

    /** Puts f into R.id.layout_content unless it is already there. */
    public void commitFragment(Fragment f, boolean animate, int anim, boolean allowStateLoss) {
        getFragmentManager().executePendingTransactions();
        if (f == null || f.isAdded()) {
            return;
        }
        getFragmentManager().beginTransaction().replace(R.id.layout_content, f)
                .commitAllowingStateLoss();
    }

    /** Shows a notice when no storage is mounted; one at a time. */
    public void showNoAvailableStorageDialog() {
        if (mMountPointManager.isMounted()
                || (mNoStorageDialog != null && mNoStorageDialog.isShowing()) || isFinishing()) {
            return;
        }
        mNoStorageDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.no_available_storage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void searchStatusChangeScreen() {
        normalStatusChangeScreen();
    }

    public void editStatusChangeScreen() {
        normalStatusChangeScreen();
    }

    /** Lays the bar out again after a screen change. */
    public void normalStatusChangeScreen() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, false);
        }
    }

    public void updateCategoryNormalBar() {
        normalStatusChangeScreen();
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** 1 category, 2 path. */
    public int getFileMode() {
        return CategoryManager.mCurrentMode;
    }
}
