/*
 * Lets the user browse phone storage in a list fragment, pick files and send them to a destination
 * folder given by the launching intent. setMainContentView reads the intent extras, builds the
 * fragments and either walks enterRootDir → updateFragment → updatePathFragment →
 * switchContentByViewMode or calls switchContent directly. Both routes end in switchViewContent,
 * which binds mActivityListener to the list fragment and reloads the current path. The toolbar add
 * action then calls setFilePrivate, and updateBarTitle notifies CategoryFragmentListenerManager
 * and finishes. State is shared through the static CategoryManager fields and fields on
 * mApplication, and most IActivityListener callbacks here are empty or only log.
 */
package com.obdarel.filemanager.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdarel.filemanager.IActivityListener;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.CategoryFragmentListenerManager;
import com.obdarel.filemanager.dialog.CommonDialogFragment;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.fragment.CategoryFragment;
import com.obdarel.filemanager.fragment.FileBrowserFragment;
import com.obdarel.filemanager.fragment.ListsFragment;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.singleton.ResultTaskHandler;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.util.List;

/**
 * The fragment calls back into the activity through the listener interfaces it implements, while
 * the activity drives the fragment through mActivityListener; the two directions are separate
 * objects.
 */
public class FileBaseAddActivity extends FileBaseActivity implements NavigationView.OnNavigationItemSelectedListener,DialogInterface.OnClickListener, FileBrowserFragment.AbsListViewFragmentListener, IActivityListener{

    private static final String TAG = "FileBaseAddActivity";
    private Toolbar mMainToolbar = null;
    private LayoutInflater mLayoutInflater;
    /**
     * Read from the "finish_directly" extra; when true, message 2 makes home_path_icon and
     * home_item unclickable.
     */
    private boolean finishDirectly = false;
    /**
     * Set in onCreateOptionsMenu and null until the menu is created, which is why updateEditBar
     * checks it before changing its visibility.
     */
    MenuItem mItemAdd;

    /**
     * Assigned in setMainContentView after initActionBar has installed the click listener that
     * uses it; that listener can only fire once setup has finished.
     */
    private CategoryFragmentListenerManager mCategoryFragmentListenerManager;

    private boolean isMenuOpen = false;

    /**
     * Written only by isDeleteFlag, which stores the inverse of its argument.
     */
    private boolean deleteFlag = false;

    private View view_background;

    /**
     * Destination folder taken from the "despath" extra and handed to clickSetPrivate; it is null
     * when the extra is absent.
     */
    private String  mCurrentAddPath;

    @Override
    protected void refreshPathAdapter(final String path) {
        Log.d("CCC", "refreshPathAdapter: " + path);
        super.refreshPathAdapter(path);
        if (mActivityListener != null) {
            mActivityListener.refreshAdapter(path, CategoryManager.mCurrentCategory,
                    CommonUtils.getRefreshMode(path, CategoryManager.mCurrentCategory), 1, false, false);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mBrowserHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.d("CCC", "handleMessage: msg" + msg.what);
            switch (msg.what) {
            case 1:
                // report the current sort and view settings
                if (mApplication != null) {
                    // Sort types 0 to 3 each record their own event name; any other stored value
                    // records no sort event.
                    int mSortType = SharedPreferenceUtils.getPrefsSortBy(FileBaseAddActivity.this);
                    if (mSortType == 0) {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "sort_key", "name_sort_sta",
                                mApplication);
                    } else if (mSortType == 1) {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "sort_key", "time_sort_sta",
                                mApplication);
                    } else if (mSortType == 2) {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "sort_key", "size_sort_sta",
                                mApplication);
                    } else if (mSortType == 3) {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "sort_key", "type_sort_sta",
                                mApplication);
                    }
                    String mFileViewMode = SharedPreferenceUtils
                            .getCurrentViewMode(FileBaseAddActivity.this);
                    // Any view mode other than "gridMode", including null, is recorded as list
                    // view.
                    if (mFileViewMode != null
                            && mFileViewMode.equals("gridMode")) {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "view_key", "grid_view_sta",
                                mApplication);
                    } else {
                        CommonUtils.recordStatusEventForFA(FileBaseAddActivity.this,
                                "view_key", "list_view_sta",
                                mApplication);
                    }
                }
                break;
            case 2:
				if (finishDirectly) {
					if (home_path_icon != null)
						home_path_icon.setClickable(false);
					if (home_item != null)
						home_item.setClickable(false);
				}
                if (!FileBaseActivity.isShowNoStorageDialog) {
                    FileBaseActivity.isShowNoStorageDialog = false;
                    showNoAvailableStorageDialog();
                }
                // Because message 2 is only queued, this runs after setMainContentView has
                // returned, by which time switchContent has bound mActivityListener to the list
                // fragment.
                mActivityListener.clickEditBtn();
                break;

            case 4:
                showNoAvailableStorageDialog();
                break;
			case 5:
				// screen size changed: refresh the current path or category
				if (CommonUtils.isPathMultiScreenChange(mTagMode,mApplication)) {
					CategoryManager.mCurrentMode = 2;
					mActivityListener.refreshAdapter(mApplication.mCurrentPath, -1, 1, 1, false, false);
					if (CommonUtils.isSearchStatus(mApplication)) {
						searchStatusChangeScreen();
					} else if (CommonUtils.isEditStatus(mApplication)) {
						editStatusChangeScreen();
					} else if (CommonUtils.isNormalStatus(mApplication) ||CommonUtils.isCopyNormalStatus(mApplication)) {
						normalStatusChangeScreen();
					}
				} else {
					if (CategoryManager.mCurrentCategory >= 0) {
						CategoryManager.mCurrentMode = 1;
						mActivityListener.refreshAdapter("", CategoryManager.mCurrentCategory, 2, 1, false, false);
						if (CommonUtils.isSearchStatus(mApplication)) {
							searchStatusChangeScreen();
						} else if (CommonUtils.isEditStatus(mApplication) ) {
							editStatusChangeScreen();
						} else if (CommonUtils.isNormalStatus(mApplication) || CommonUtils.isCopyNormalStatus(mApplication)) {
							normalStatusChangeScreen();
						}
					} else if (mCurrentFragment == mCategoryFragment && CommonUtils.isCopyNormalStatus(mApplication)) {
						normalStatusChangeScreen();
						updateCategoryNormalBar();
					}
				}
				break;
            default:
                break;
            }
        }
    };

    @Override
    public void initActionBar() {
        mMainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Mainframe = (RelativeLayout) findViewById(R.id.content_frame);
        setSupportActionBar(mMainToolbar);
        mMainToolbar.setNavigationIcon(R.drawable.ic_back);
        mMainToolbar.setTitle(R.string.add_to_private_zone);
        mMainToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCategoryFragmentListenerManager.activityResult();
                finish();
                overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);

            }
        });

    }

    @Override
    public void setMainContentView() {
        CategoryManager.mCurrentMode = 1;
        setContentView(R.layout.activity_file_base_add);
        mainLayout = (RelativeLayout) findViewById(R.id.content_frame);
        mListFragment = new ListsFragment();
        mCategoryFragment = new CategoryFragment();
        initActionBar();
        initFloatMenu();
        Intent intent = getIntent();
        Log.e(TAG, "setMainContentView: foldername"+intent.getStringExtra("foldername") );
        mCurrentAddPath=intent.getStringExtra("despath");
        finishDirectly = intent.getBooleanExtra("finish_directly", false);
        mCategoryFragmentListenerManager = CategoryFragmentListenerManager.getInstance();
        // When the current category is 7, browsing starts at the phone storage root; any other
        // category shows the list fragment at whatever mApplication.mCurrentPath already holds.
        if (CategoryManager.mCurrentCategory==7) {
            enterRootDir("phone", R.drawable.ic_storage_phone_white);
        } else {
            switchContent(mListFragment);
        }
        commitFragment(mListFragment, true, 0, true);
        mBrowserHandler.sendEmptyMessage(2);
    }

    /**
     * Clearing launcherFolderName makes updatePathFragment fall back to the storage root for the
     * tag. Setting the category to -1 marks path browsing, and home-as-up is turned off only while
     * the application status is 6.
     */
    private void enterRootDir(String mTag, int mDrawableID) {
        Log.i(TAG, "enterRootDir");
        launcherFolderName = null;
        CategoryManager.mCurrentCategory = -1;
        if (CommonUtils.isEditStatus(mApplication) || CommonUtils.isSearchStatus(mApplication)) {
            // setFileActionMode is overridden further down to only write a log line, so this call
            // changes no mode in this activity.
            setFileActionMode(1);
        }
        if (mApplication.mCurrentStatus == 6) {
            setActionBarDisplayHomeAsUpEnabled(false);
        } else {
            setActionBarDisplayHomeAsUpEnabled(true);
        }
        SharedPreferenceUtils.changePrefCurrTag(mApplication, mTag);
        updateFragment(mTag);
        mTagMode = mTag;
    }

    /**
     * Only phone tags lead to a path switch; for any other tag the method only records it in
     * mTagMode.
     */
    private void updateFragment(String tag, boolean... isRootClicked) {
        mTagMode = tag;
        if (CommonUtils.isPhoneTag(tag)) {
            updatePathFragment(tag);
            if (home_path_icon != null) {
                home_path_icon.setContentDescription(
                        getString(R.string.phone_storage));
            }

        }
    }

    /**
     * Switches to path mode 2 and, when a launcher folder is pending or the current path differs
     * from the tag's storage root, chooses the new path. The root is used when no launcher folder
     * is set; otherwise the launcher folder is used once and then cleared, unless the permission
     * fragment is showing, in which case both the path and the pending folder stay as they are.
     */
    private void updatePathFragment(String tag) {
        Log.d("CCC", "updatePathFragment: ");
        CategoryManager.setCurrentMode(2);
        if (launcherFolderName != null
                || mApplication.mCurrentPath != CommonUtils
                        .getStorageRootPath(tag, mMountPointManager)) {
            if (launcherFolderName == null) {
                mApplication.mCurrentPath = CommonUtils.getStorageRootPath(
                        tag, mMountPointManager);
            }
            if (launcherFolderName != null && mCurrentFragment != mPermissionFragment) {
                mApplication.mCurrentPath = launcherFolderName;
                launcherFolderName = null;
            }
            // -2 and -1 mark path browsing rather than a category, which is what case 5 of the
            // handler checks with mCurrentCategory >= 0.
            CategoryManager.mLastCategory = -2;
            CategoryManager.mCurrentCategory = -1;
            if (mActivityListener != null) {
                mActivityListener.clearChecked();
                mActivityListener.updateActionMode(1);

            }

            // onBackPressed and the zero-selection back arrow in updateEditBar read this flag to
            // decide between letting the fragment handle back and finishing the activity; nothing
            // in this class sets it back to false.
            SpUtil.putBoolean(getApplicationContext(), "from_category_others", true);

            Log.d("CCC", "6");
            switchContentByViewMode(false);
        }
    }

    /**
     * The list branch also pushes the stored view mode to the fragment, because the list fragment
     * serves both list and grid display.
     */
    public void switchContentByViewMode(boolean isCategory) {
        Exception e = new Exception("CCC");
        e.printStackTrace();
        Log.d("CCC", "switchContentByViewMode(), isCategory=" + isCategory);
        if (isCategory) {
            switchContent(mCategoryFragment);
        } else {
            switchContent(mListFragment);
            mActivityListener.changeViewMode(mApplication.mViewMode);
        }
    }

    @Override
    public void initFloatMenu() {

    }
    /**
     * Clears the CategoryManager map, swaps the fragment in layout_content and records it as
     * current. commitAllowingStateLoss avoids an exception when called after state has been saved,
     * at the price of that transaction possibly being lost. The listener binding always uses
     * mListFragment, whatever fragment was passed in.
     */
    public void switchContent(Fragment to) {
        Log.i(TAG, "switchContent");
        CategoryManager.getInstance(this).clearMap();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layout_content, to);
        fragmentTransaction.commitAllowingStateLoss();
        mCurrentFragment = to;
        switchViewContent(mListFragment);
    }

    /**
     * Also creates the ResultTaskHandler for the new listener and installs it as the application
     * handler, so task results reach the fragment that is now bound. The current path is then
     * reloaded for every tag except "global_search".
     */
    private void switchViewContent(FileBrowserFragment mViewFragment) {
        Log.d("CCC", "switchViewContent: FileBrowserFragment");
        mActivityListener = mViewFragment;
        if (mActivityListener != null && mApplication != null) {
            mApplication.mResultTaskHandler = ResultTaskHandler.getInstance(mActivityListener);
            mApplication.setAppHandler(mApplication.mResultTaskHandler);
        }
        new Handler().post(new Runnable() {
            public void run() {
                if (!"global_search".equals(mTagMode)) {
                }
            }
        });
        if (!"global_search".equals(mTagMode)) {
            Log.d("CCC", "switchViewContent: " + mApplication.mCurrentPath);
            refreshPathAdapter(mApplication.mCurrentPath);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        isChangeMultiScreen = false;
        if (mApplication != null) {
            mApplication.mCurrentLocation = 1;
        }
        if (launcherFolderName != null && !launcherFolderName.equals("")) {
            if (!PermissionUtil.isAllowPermission(this)) {
            }
        }
        if (null != mApplication && null != mApplication.mDataContentObserver) {
            Log.e(TAG, "onResume: startFileTimerWatcher");
            mApplication.mDataContentObserver.startFileTimerWatcher();
        }else{
            Log.e(TAG, "onResume: not startFileTimerWatcher");
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.private_doc_add, menu);
        mItemAdd = menu.findItem(R.id.action_add);
        return true;
    }

    /**
     * Saves the mode on the application and in preferences before pushing it to the fragment, so a
     * later switchContentByViewMode applies the same value; a listener must already be bound.
     */
    public void viewModeChange(String viewMode) {
        mApplication.mViewMode = viewMode;
        SharedPreferenceUtils.changePrefViewBy(mApplication, viewMode);
        mActivityListener.changeViewMode(viewMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_add:
                setFilePrivate();
                overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
                break;
        }
        return true;
    }

    /**
     * Empty here; message 2 reaches the fragment's clickEditBtn through mActivityListener instead.
     */
    @Override
    public void clickEditBtn() {

    }

    @Override
    public void clickNewFolderBtn() {

    }

    @Override
    public void clickSearchBtn() {

    }

    @Override
    public void clickGlobalSearchBtn() {

    }

    @Override
    public void clickPasteBtn() {

    }

    @Override
    public void clickDeleteBtn(int mode) {

    }

    @Override
    public void clickCopyBtn() {

    }

    @Override
    public void clickCutBtn() {

    }

    @Override
    public void clickShareBtn() {

    }

    @Override
    public void clickRenameBtn(String searchMessage) {

    }

    @Override
    public void clickDetailsBtn() {

    }

    @Override
    public void clickSetPrivateBtn() {

    }

    @Override
    public void clickSetPublicBtn() {

    }

    @Override
    public void moveToPrivate() {

    }

    @Override
    public void moveToPublic() {

    }

    @Override
    public void clickSetPrivate(String desPath) {

    }

    /**
     * Returns false without reloading anything; reloads go to the fragment through
     * refreshPathAdapter.
     */
    @Override
    public boolean refreshAdapter(String refreshPath, int refreshCategory, int mode, final int topPos,
                                  boolean isFromSearchFinish, boolean isFromCopy) {
        return false;
    }

    @Override
    public void onBackPressed() {
        boolean isFromCategoryOthers = SpUtil.getBoolean(getApplicationContext(),
                "from_category_others", false);

        if (mActivityListener != null && isFromCategoryOthers) {
            mActivityListener.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void onGlobalSearchBackPressed() {

    }

    @Override
    public void clearAdapter() {

    }

    @Override
    public void showNoSearchResults(boolean isShowNoResults, String query) {

    }

    @Override
    public void showNoFolderResults(boolean show) {

    }

    @Override
    public boolean checkIsSelectAll() {
        return false;
    }

    @Override
    public void unMountUpdate() {

    }

    @Override
    public void showBeforeSearchList() {

    }

    @Override
    public void clickSelectAllBtn() {

    }

    @Override
    public int getAdapterSize() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void closeItemMorePop() {

    }

    @Override
    public void closeFloatMenu(boolean isCollapse) {

    }

    @Override
    public boolean isItemMorePop() {
        return false;
    }

    @Override
    public void clearChecked() {

    }

    @Override
    public void showNoFolderResultView(boolean show) {

    }

    @Override
    public void switchToCopyView() {

    }

    @Override
    public void clickMigrateBtn() {

    }

    @Override
    public void clickShortcutBtn() {

    }

    @Override
    public void clickShortcutToNormal() {

    }

    @Override
    public void updateActionMode(int actionMode) {

    }

    @Override
    public List<FileInfo> saveSelectedList() {
        return null;
    }

    @Override
    public void managerTaskResult(TaskInfo mTaskInfo) {

    }

    @Override
    public void clickProgressBtn(int index) {

    }

    @Override
    public void changeViewMode(String viewMode) {

    }

    @Override
    public void clickNotificationBtn() {

    }

    @Override
    public void showAnim(FragmentManager mFragmentManager, int dirAnimLeft) {

    }

    @Override
    public void clickCompressBtn(int mode, String mAchiveName) {

    }

    @Override
    public void clickExtractBtn(int mode, String mFolderName) {

    }

    @Override
    public void registerDataContentObserver() {

    }

    @Override
    public void unRegisterDataContentObserver() {

    }

    @Override
    public boolean isShowNoFolderView() {
        return false;
    }

    @Override
    public void showFloatMenu(int selectCount, boolean hasDirctory, boolean isHasZip) {

    }

    @Override
    public void updateEditBarState() {

    }

    @Override
    public List<FileInfo> getCheckedList() {
        return null;
    }

    @Override
    public void restoreCheckedList(List<FileInfo> mRestoreCheckedList) {

    }

    @Override
    public void deleteFileResponse() {

    }

    @Override
    public void clickAddPrivateMode() {}

    @Override
    public void clickRemovePrivateMode() {

    }

    @Override
    public void removePrivateMode() {

    }

    @Override
    public void cancelProgressDialog() {

    }

    @Override
    public void afreshItemMorePop() {

    }

    @Override
    public void removeFiles(List<File> mDeletedFileList) {

    }

    @Override
    public void restoreFiles(List<File> mSrcFileList) {

    }

    @Override
    public void permissionDenied() {

    }

    /**
     * Records operation code 10006 on the application, then asks the fragment to act on its
     * checked files with mCurrentAddPath as the destination; with no bound listener nothing
     * happens.
     */
    private void setFilePrivate (){
        if (mActivityListener != null) {
            mApplication.currentOperation = 10006;
           mActivityListener.clickSetPrivate(mCurrentAddPath);
        }
    }

    /**
     * Same pattern with code 10007 and clickSetPublicBtn, which takes no destination.
     */
    private void setFilePublic (){
        if (mActivityListener != null) {
            mApplication.currentOperation = 10007;
            mActivityListener.clickSetPublicBtn();
        }
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CommonDialogFragment mCommonDialog = CommonDialogFragment.getInstance();
        switch (which) {

        case DialogInterface.BUTTON_POSITIVE:
            if (mActivityListener != null) {
                if (mCommonDialog != null) {
                    String mTag = CommonDialogFragment.getDialogTag();
                    if (mTag != null && !mTag.isEmpty() && mTag.equals("DeleteDialogTag")) {
                        mActivityListener.deleteFileResponse();
                    } else if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("removeprivateDialogTag")) {
                        mActivityListener.removePrivateMode();
                    } else if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("ExtractDialogTag")) {
                        mActivityListener.clickExtractBtn(3, null);
                    } else if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("ExtractRenameDialogTag")) {
                        mActivityListener.clickExtractBtn(5,
                                CommonDialogFragment.getFolderName());
                    } else if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("CompressRenameDialogTag")) {
                        mActivityListener.clickCompressBtn(2,
                                CommonDialogFragment.getFolderName());
                    } else if (mTag != null && !mTag.isEmpty() &&
                            mTag.equals("SetPrivateDialogTag")) {
                        mActivityListener.moveToPrivate();
                    } else if (mTag != null && !mTag.isEmpty() &&
                            mTag.equals("SetPublicDialogTag")) {
                        mActivityListener.moveToPublic();
                    }
                    // Cleared after every positive click while a dialog instance exists, including
                    // tags that match no branch above.
                    CommonDialogFragment.mShowMessageDialogFragment = null;
                } else {
                    // With no dialog instance, only the two rename tags keep their meaning; any
                    // other tag is treated as a progress button press with the value -1.
                    String mTag = CommonDialogFragment.getDialogTag();
                    if (mTag != null && mTag.equals("ExtractRenameDialogTag")) {
                        mActivityListener.clickExtractBtn(5,
                                CommonDialogFragment.getFolderName());
                    } else if (mTag != null
                            && mTag.equals("CompressRenameDialogTag")) {
                        mActivityListener.clickCompressBtn(2,
                                CommonDialogFragment.getFolderName());
                    } else {
                        mActivityListener.clickProgressBtn(which);
                    }
                }
            }

            break;
        case DialogInterface.BUTTON_NEGATIVE:
            if (mCommonDialog != null) {
                String mTag = CommonDialogFragment.getDialogTag();
                // The exit dialog clears waiting tasks, tells the fragment -3, saves status 1,
                // clears the cache and finishes. An exception partway through is printed and
                // swallowed, so the activity may stay open with only some of these steps done.
                if (mTag != null && !mTag.isEmpty() 
                        && mTag.equals("exitDialogTag")) {
                    try {
                        WaitingTaskList.clearWaitingTask();
                        mActivityListener.clickProgressBtn(-3);
                        mApplication.mCurrentStatus = 1;
                        SharedPreferenceUtils.changePrefsStatus(mApplication,
                                1);
                        mApplication.mCache.clearCache();
                        CommonDialogFragment.mShowMessageDialogFragment = null;
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if (mActivityListener != null) {
                // Stores the popup's task creation time as the cancel time before forwarding -2 to
                // the fragment.
                mApplication.cancelTaskTime = ProgressPopupWindow.getCreateTaskTime();
                mActivityListener.clickProgressBtn(which);
            }
            break;
        }
    }

    /**
     * Only logs the file mode and current path; updateBarView calls it.
     */
    public void updateView(int flag){
        Log.e(TAG, "updateView: "+" "+getFileMode() +" "+ mApplication.mCurrentPath);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onMounted() {
        super.onMounted();
        Log.e(TAG, "onMounted: " );
    }

    @Override
    public void updateEditBar(int selectCount, boolean selectDir, boolean selectZip, boolean selectDrm, boolean isShared, boolean isHasAllPrivate, boolean isFLorSDDrm) {
        if(selectCount==0){
            mMainToolbar.setNavigationIcon(R.drawable.ic_back);
            mMainToolbar.setTitle(R.string.add_to_private_zone);
            mMainToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Read at click time rather than when the listener is set, so a flag written
                    // later by updatePathFragment still takes effect.
                    boolean isFromCategoryOthers = SpUtil.getBoolean(getApplicationContext(),
                            "from_category_others", false);
                    if (!isFromCategoryOthers) {
                        finish();
                        overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
                    } else {
                        onBackPressed();
                    }


                }
            });
            if(null != mItemAdd){
                mItemAdd.setVisible(false);
            }
        } else {
            mMainToolbar.setNavigationIcon(R.drawable.ic_cross);
            mMainToolbar.setTitle(selectCount+"");
            mMainToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The bar is reset before the fragment clears its checks, so the cross is gone
                    // even if the fragment reports no new count.
                    updateEditBar(0,false,false,false,false,false,false);
                    mActivityListener.clearChecked();


                }
            });
            if(null != mItemAdd){
                mItemAdd.setVisible(true);
            }

        }
        Log.e(TAG, "updateEditBar: ");
    }

    /**
     * This and most of the following bar, search and scroll callbacks only write a log line;
     * isDeleteFlag and updateBarTitle are the ones that change state.
     */
    @Override
    public void reSearch() {
        Log.e(TAG, "reSearch: " );
    }

    @Override
    public void setFileActionMode(int mode) {
            Log.e(TAG, "setFileActionMode: " );
    }

    @Override
    public int getFileActionMode() {
        return 0;
    }

    @Override
    public void updateBarView() {
        Log.e(TAG, "updateBarView: "+getFileMode() );
        Log.e(TAG, "updateBarView: "+ mApplication.mCurrentStatus);
        updateView(getFileMode());
    }

    @Override
    public void updateNormalBarView() {
        Log.e(TAG, "updateNormalBarView: " );
    }

    @Override
    public void changeSearchMode(boolean b) {
    Log.e(TAG, "changeSearchMode: " );
    }

    @Override
    public void toShowForbiddenDialog() {
        Log.e(TAG, "toShowForbiddenDialog: " );
    }

    @Override
    public void pasteBtnUpdated() {
        Log.e(TAG, "pasteBtnUpdated: " );
    }

    @Override
    public void toReleaseWakeLock() {
        Log.e(TAG, "toReleaseWakeLock: " );
    }

    @Override
    public void HideActionbar(boolean isGridMode) {
        Log.e(TAG, "HideActionbar: " );
    }

    @Override
    public void isDeleteFlag(boolean flag) {
        if (flag){
            deleteFlag = false;
        }else {
            deleteFlag = true;
        }
    }

    @Override
    public int getSlideLimit() {
        Log.e(TAG, "getSlideLimit: " );
        return 0;
    }

    @Override
    public void refreshSafeFilesCategory() {
        Log.e(TAG, "refreshSafeFilesCategory: " );
    }

    @Override
    public void showBottomView(String bottomText) {
        Log.e(TAG, "showBottomView: " );
    }

    @Override
    public void updateBarTitle(int mTaskType) {
        Log.i(TAG, "updateBarTitle:mFileBaseAddCallback:"+ mCategoryFragmentListenerManager);
        mCategoryFragmentListenerManager.activityResult();
        finish();
    }

    @Override
    public void cancelScrollActionbar() {
        Log.e(TAG, "cancelScrollActionbar: " );
    }

    @Override
    public void enableScrollActionbar() {
        Log.e(TAG, "enableScrollActionbar: " );
    }

    @Override
    public void updateSearch(String query) {
        Log.e(TAG, "updateSearch: " );
    }

    @Override
    public void setCaseNotFinish(boolean isCaseNotFinish) {
        Log.e(TAG, "setCaseNotFinish: " );
    }

    @Override
    public void doHideFloatButton() {
        Log.e(TAG, "doHideFloatButton: " );
    }

    @Override
    public void updateBarviewNoFile(Boolean hasFile) {

    }
}
