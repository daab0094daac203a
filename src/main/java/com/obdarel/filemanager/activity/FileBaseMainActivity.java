/*
 * Hosts the private documents browser, a list fragment of files under a folder named by the
 * launching intent, with a toolbar, a floating menu for new files and folders, and a selection
 * action mode for moving and deleting. setMainContentView builds the views and calls
 * switchContent, which makes the list fragment the mActivityListener that later toolbar, menu,
 * dialog and back-key events are sent to. State is shared through mApplication fields
 * (mCurrentPath, mCurrentStatus, mViewMode, currentOperation) and CategoryManager's static mode
 * and category, and each resume rebuilds the list through activityResult. mBrowserHandler runs
 * dialog checks, analytics events and screen-change refreshes by message code.
 */
package com.obdarel.filemanager.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.CategoryFragmentListenerManager;
import com.obdarel.filemanager.dialog.CommonDialogFragment;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.fragment.CategoryFragment;
import com.obdarel.filemanager.fragment.FileBrowserFragment;
import com.obdarel.filemanager.fragment.FileFolderDialogFragment;
import com.obdarel.filemanager.fragment.ListsFragment;
import com.obdarel.filemanager.listener.CategoryFragmentListener;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.singleton.ExecuteTaskMap;
import com.obdarel.filemanager.singleton.ResultTaskHandler;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.view.FloatingActionButton;
import com.obdarel.filemanager.view.FloatingGalleryActionsMenu;
import com.obdarel.filemanager.view.ToastHelper;

public class FileBaseMainActivity extends FileBaseActivity implements
        ActionMode.Callback, DialogInterface.OnClickListener,
        FileBrowserFragment.AbsListViewFragmentListener, CategoryFragmentListener {
    private static final String TAG = "FileBaseMainActivity";
    private Toolbar mMainToolbar = null;
    private MenuItem mMenuItemView;
    private MenuItem mMenuItemSelect;
    private CategoryFragmentListenerManager mCategoryFragmentListenerManager;
    private FloatingActionButton mActionFile;
    private FloatingActionButton mActionFolder;
    private View view_background;
    /**
     * Read from the "finish_directly" intent extra; when true, message 2 makes the home path icon
     * and item unclickable, and back at the documents root or a WirelessTool path finishes the
     * activity instead of navigating up.
     */
    private boolean finishDirectly = false;
    /**
     * Kept in step with the floating menu by its update listener, so a tap on the background
     * overlay collapses the menu only while it is expanded.
     */
    private boolean isMenuOpen = false;
    private FloatingGalleryActionsMenu mActionMenu;
    /**
     * The selection action mode, captured in onPrepareActionMode; its title shows the selected
     * count, and HideActionbar(true) or updateBarTitle finish it.
     */
    public ActionMode deleteActionMode;
    /**
     * Holds the negation of the flag passed to isDeleteFlag.
     */
    private boolean deleteFlag = false;
    private LayoutInflater mLayoutInflater;
    /**
     * Looked up in onPrepareActionMode and null before it; updateEditBar shows or hides these
     * together with mMenuItemDelete.
     */
    public MenuItem mMenuItemMove;
    public MenuItem mMenuItemDelete;
    private final String DOCUMENT_ADD_PATH = "";
    int mDrawerClicked = 0;
    /**
     * Snapshot of mApplication.mCurrentPath taken when the new-file button is tapped;
     * activityResult copies it back into mApplication and nulls it, and back in the list fragment
     * also nulls it.
     */
    private String mCurrentPath = null;

    @Override
    protected void refreshPathAdapter(String path) {
        Log.d("CCC", "refreshPathAdapter: " + path);
        super.refreshPathAdapter(path);
        if (mActivityListener != null) {
            Log.d("FileBaseMainActivity", "refreshPathAdapter: 2");
            mActivityListener.refreshAdapter(path,
                    CategoryManager.mCurrentCategory, CommonUtils.getRefreshMode(path, CategoryManager.mCurrentCategory)
                    , 1,
                    false, false);
        }
    }

    @Override
    public void initActionBar() {
        // Also called from updateBarView when the documents root is reached, so it resets the
        // title and removes the back arrow that deeper folders add.
        mMainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mMainToolbar.setTitle(R.string.private_documents);
        mMainToolbar.setNavigationIcon(null);
        mLayoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        Mainframe = (RelativeLayout) findViewById(R.id.content_frame);
        setSupportActionBar(mMainToolbar);
    }

    @Override
    public void setMainContentView() {
        Log.i(TAG, "setMainContentView");
        // The shared mode is set to 2 before any fragment work; activityResult, onActivityResult
        // and refreshAfterPermission set the same value, while handler message 5 switches between
        // 2 for path views and 1 for category views.
        CategoryManager.mCurrentMode = 2;
        setContentView(R.layout.activity_private_doc_main);
        mainLayout = (RelativeLayout) findViewById(R.id.content_frame);
        mListFragment = new ListsFragment();
        mCategoryFragment = new CategoryFragment();
        initActionBar();
        initFloatMenu();
        // Folders are created only when storage permission is already granted; otherwise
        // onRequestPermissionsResult creates them once request 3 is granted.
        if (PermissionUtil.isAllowPermission(this)) {
            CommonUtils.makeDirs();
        }
        Log.e(TAG, "setMainContentView: ");
        Intent intent = getIntent();
        Log.e(TAG, "setMainContentView: foldername" + intent.getStringExtra("foldername"));
        // A saved view mode is copied into the application; when none is saved, only the
        // preference is written as "listMode" and mApplication.mViewMode is left as it was.
        if (SharedPreferenceUtils.getPrefsViewBy(this) != null &&
                !SharedPreferenceUtils.getPrefsViewBy(this).equals("")) {
            mApplication.mViewMode = SharedPreferenceUtils.getPrefsViewBy(this);
        } else {
            SharedPreferenceUtils.changePrefViewBy(this, "listMode");
        }
        mCategoryFragmentListenerManager = CategoryFragmentListenerManager.getInstance();
        // Registers this activity as the category fragment listener held by the shared manager, so
        // category events reach this instance.
        mCategoryFragmentListenerManager.setCategoryFragmentListener(this);
        // The folder to show comes from the "foldername" extra and may be null; it has to be set
        // before switchContent, which refreshes the list from mApplication.mCurrentPath.
        mApplication.mCurrentPath = intent.getStringExtra("foldername");
        Log.i(TAG, "mApplication.mCurrentPath:" + mApplication.mCurrentPath);
        // Read after the folder so message 2, queued below, already sees whether home navigation
        // must be disabled.
        finishDirectly = intent.getBooleanExtra("finish_directly", false);
        // switchContent replaces the fragment and wires the listener; commitFragment then passes
        // the same fragment to the base activity.
        switchContent(mListFragment);
        commitFragment(mListFragment, true, 0, true);
        // Message 2 runs after this method returns, on the next pass of the main looper.
        mBrowserHandler.sendEmptyMessage(2);
        Log.e(TAG, "onActivityResult: mApplication.currentOperation:" + mApplication.currentOperation);
    }

    @Override
    public void initFloatMenu() {
        // Looks up the floating action button container, the expandable menu, its file and folder
        // buttons and a background overlay, and routes taps on all three to onClick(View).
        floatingActionButtonContainer = findViewById(R.id.floating_action_button_container);
        mActionMenu = (FloatingGalleryActionsMenu) findViewById(R.id.multiple_actions_menu);
        mActionFile = (FloatingActionButton) findViewById(R.id.action_file);
        mActionFolder = (FloatingActionButton) findViewById(R.id.action_folder);
        view_background = findViewById(R.id.view_background);
        mActionFile.setOnClickListener(this);
        mActionFolder.setOnClickListener(this);
        view_background.setOnClickListener(this);
        // Expanding the menu shows the overlay behind it and collapsing hides it, so a tap outside
        // the buttons lands on the overlay and closes the menu.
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
     * Replaces whatever is in layout_content with the given fragment; commitAllowingStateLoss lets
     * this run from onResume or onActivityResult without an exception if state was already saved.
     * The listener is wired to mListFragment whatever fragment is passed.
     */
    public void switchContent(Fragment to) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_content, to);
        transaction.commitAllowingStateLoss();
        mCurrentFragment = to;
        switchViewContent(mListFragment);
    }

    /**
     * Makes the fragment the target of activity events and binds the shared ResultTaskHandler to
     * it, registering that handler with the application so background task results reach this
     * fragment; the list is then refreshed unless the tag mode is global search.
     */
    private void switchViewContent(final FileBrowserFragment mViewFragment) {
        Log.d("CCC", "switchViewContent: FileBrowserFragment");
        mActivityListener = mViewFragment;
        if (mActivityListener != null && mApplication != null) {
            mApplication.mResultTaskHandler = ResultTaskHandler
                    .getInstance(mActivityListener);
            mApplication.setAppHandler(mApplication.mResultTaskHandler);
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mTagMode != "global_search") {
                }
            }
        });
        // if search status jump other activity, it doesn't need to update the
        // view.
        if (mTagMode != "global_search") {
            Log.d("CCC", "switchViewContent: " + mApplication.mCurrentPath);
            refreshPathAdapter(mApplication.mCurrentPath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Without a stored private-zone password the activity finishes and the rest of onResume
        // is skipped.
        if (isPasswordEmpty()) {
            finish();
            return;
        }
        // Each successful resume writes false to the "private_zone_files_no_lock" flag.
        SpUtil.putBoolean(getApplicationContext(), "private_zone_files_no_lock", false);
        isChangeMultiScreen = false;

        // Marks the application's current location as 1 while this screen is in front.
        if (mApplication != null)
            mApplication.mCurrentLocation = 1;
        if (launcherFolderName != null && !launcherFolderName.equals("")) {

            if (!PermissionUtil.isAllowPermission(this)) {

            }
        }
        if (mApplication != null) {
            if (mApplication.mDataContentObserver != null) {
                Log.e(TAG, "onResume: startFileTimerWatcher");
                // The file watcher of the shared content observer is restarted on each resume when
                // one exists.
                mApplication.mDataContentObserver.startFileTimerWatcher();
            }
        }
        // activityResult rebuilds the list fragment on every resume: it resets the category to -1,
        // restores a path saved by the new-file button and clears the selection.
        activityResult();

        mBrowserHandler.sendEmptyMessage(2);
    }

    /**
     * Handles codes 1, 2, 4 and 5 on the main thread; other codes are ignored.
     */
    Handler mBrowserHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("CCC", "handleMessage: msg" + msg.what);
            switch (msg.what) {
                case 1:
                    if (mApplication != null) {
                        // Sort types 0 to 3 each record one "sort_key" analytics event; any other
                        // stored value records nothing.
                        int mSortType = SharedPreferenceUtils
                                .getPrefsSortBy(FileBaseMainActivity.this);
                        if (mSortType == 0) {
                            // sort by name
                            CommonUtils.recordStatusEventForFA(FileBaseMainActivity.this,
                                    "sort_key", "name_sort_sta",
                                    mApplication);
                        } else if (mSortType == 1) {
                            // sort by time
                            CommonUtils.recordStatusEventForFA(FileBaseMainActivity.this,
                                    "sort_key", "time_sort_sta",
                                    mApplication);
                        } else if (mSortType == 2) {
                            // sort by size
                            CommonUtils.recordStatusEventForFA(FileBaseMainActivity.this,
                                    "sort_key", "size_sort_sta",
                                    mApplication);
                        } else if (mSortType == 3) {
                            // sort by type
                            CommonUtils.recordStatusEventForFA(FileBaseMainActivity.this,
                                    "sort_key", "type_sort_sta",
                                    mApplication);
                        }
                        String mFileViewMode = SharedPreferenceUtils
                                .getCurrentViewMode(FileBaseMainActivity.this);
                        // A null or non-"gridMode" view mode is recorded as a list view.
                        if (mFileViewMode != null
                                && mFileViewMode.equals("gridMode")) {
                            CommonUtils.recordStatusEventForFA(FileBaseMainActivity.this, "view_key",
                                    "grid_view_sta", mApplication);
                        } else {
                            CommonUtils.recordStatusEventForFA(
                                    FileBaseMainActivity.this, "view_key",
                                    "list_view_sta", mApplication);
                        }
                    }
                    break;
                case 2:
                    // Home navigation is locked while the activity was opened to finish directly;
                    // onBackPressed makes it clickable again before finishing.
                    if (finishDirectly) {
                        if (home_path_icon != null) {
                            home_path_icon.setClickable(false);
                        }
                        if (home_item != null) {
                            home_item.setClickable(false);
                        }
                    }
                    // The no-storage dialog is shown only while isShowNoStorageDialog is false,
                    // and the flag is left false here.
                    if (!isShowNoStorageDialog) {
                        isShowNoStorageDialog = false;
                        showNoAvailableStorageDialog();
                    }
                    Log.e(TAG, "handleMessage: mApplication.mViewMode:" + mApplication.mViewMode);

                    break;
                case 4:
                    showNoAvailableStorageDialog();
                    break;
                case 5://页面切换
                    // Three cases: a path view after a multi-screen change reloads the current
                    // path with category -1; a category view (category 0 or more) reloads the
                    // category with an empty path; otherwise only the category fragment in
                    // copy-normal status gets its bars redrawn. The first two also reapply the bar
                    // for search, edit or normal status.
                    if (CommonUtils.isPathMultiScreenChange(mTagMode,
                            mApplication)) {
                        CategoryManager.mCurrentMode = 2;
                        mActivityListener.refreshAdapter(mApplication.mCurrentPath,
                                -1, 1, 1,
                                false, false);
                        if (CommonUtils.isSearchStatus(mApplication)) {
                            searchStatusChangeScreen();
                        } else if (CommonUtils.isEditStatus(mApplication)) {
                            editStatusChangeScreen();
                        } else if (CommonUtils.isNormalStatus(mApplication)
                                || CommonUtils
                                .isCopyNormalStatus(mApplication)) {
                            normalStatusChangeScreen();
                        }
                    } else if (CategoryManager.mCurrentCategory >= 0) {
                        CategoryManager.mCurrentMode = 1;
                        mActivityListener.refreshAdapter("", CategoryManager.mCurrentCategory,
                                2, 1, false, false);
                        if (CommonUtils.isSearchStatus(mApplication)) {
                            searchStatusChangeScreen();
                        } else if (CommonUtils.isEditStatus(mApplication)) {
                            editStatusChangeScreen();
                        } else if (CommonUtils.isNormalStatus(mApplication)
                                || CommonUtils
                                .isCopyNormalStatus(mApplication)) {
                            normalStatusChangeScreen();
                        }
                    } else {
                        if ((mCurrentFragment == mCategoryFragment)
                                && CommonUtils
                                .isCopyNormalStatus(mApplication)) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The view item's icon shows the mode a tap switches to: in grid mode it shows the list
        // icon and otherwise the grid icon. Both items are kept for updateBarviewNoFile and
        // onRequestPermissionsResult.
        getMenuInflater().inflate(R.menu.private_doc_main, menu);
        MenuItem itemView = menu.findItem(R.id.action_view);
        mMenuItemView = itemView;
        Log.e(TAG, "onCreateOptionsMenu: mApplication.mViewMode" + mApplication.mViewMode);
        if (mApplication.mViewMode.equals("gridMode")) {
            itemView.setIcon(R.drawable.ic_list_view);
        } else {
            itemView.setIcon(R.drawable.ic_grid_view);
        }
        mMainToolbar.setTitle(R.string.private_documents);
        mMenuItemSelect = menu.findItem(R.id.action_select);
        return true;
    }

    /**
     * change view mode
     *
     * @param viewMode
     */
    public void viewModeChange(String viewMode) {
        // Keeps the application field, the saved preference and the fragment's layout in
        // agreement; the fragment is called last and must already be wired as mActivityListener.
        mApplication.mViewMode = viewMode;
        SharedPreferenceUtils.changePrefViewBy(mApplication, viewMode);
        mActivityListener.changeViewMode(viewMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_view == item.getItemId()) {
            // Toggles between "gridMode" and "listMode"; any value other than "gridMode" counts as
            // list, so the first tap from an unknown value switches to grid.
            if (mApplication.mViewMode.equals("gridMode")) {
                viewModeChange("listMode");
                item.setIcon(R.drawable.ic_grid_view);
            } else {
                viewModeChange("gridMode");
                item.setIcon(R.drawable.ic_list_view);
            }
        } else if (R.id.action_select == item.getItemId()) {
            // The fragment enters edit mode before the action mode starts, and the floating menu
            // is hidden until onDestroyActionMode shows it again.
            if (mActivityListener != null) {
                mActivityListener.clickEditBtn();
            }
            startActionMode(this);
            mActionMenu.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only for a finish-directly launch outside edit and search: at the documents root, or
        // anywhere under the WirelessTool path, back either asks to stop running tasks or resets
        // shared state and finishes. Other paths fall through to normal handling.
        if (finishDirectly && mApplication != null &&
                mApplication.mCurrentPath != null &&
                !CommonUtils.isEditStatus(mApplication) && !CommonUtils.isSearchStatus(mApplication)) {
            if (mApplication.mCurrentPath.equals("/storage/emulated/0/Locker/Documents") ||
                    mApplication.mCurrentPath.startsWith("/storage/emulated/0/WirelessTool")) {
                // With tasks still running, the exit dialog is shown instead; its negative button
                // clears waiting tasks and finishes from onClick(DialogInterface, int).
                if (RunningTaskMap.getRunningTaskSize() > 0) {
                    mExitDialog = CommonDialogFragment.getInstance(
                            getFragmentManager(), getString(R.string.exit_dialog_content),
                            "exitDialogTag");
                    mExitDialog.showDialog();
                    Log.e(TAG, "onBackPressed:1");
                    return;
                } else {
                    // Clears the shared path, launcher folder and cache, and re-enables home
                    // navigation, so the next screen does not inherit this folder.
                    mApplication.mCurrentPath = null;
                    launcherFolderName = null;
                    finishDirectly = false;
                    if (home_path_icon != null) {
                        home_path_icon.setClickable(true);
                    }
                    if (home_item != null) {
                        home_item.setClickable(true);
                    }
                    if (mApplication.mCache != null) {
                        mApplication.mCache.clearCache();
                    }
                    if (mActivityListener != null) {
                        mActivityListener.clearAdapter();
                    }
                    this.finish();
                    Log.e(TAG, "onBackPressed:2");
                    return;
                }
            } else {
                Log.e(TAG, "onBackPressed:3");
            }
        }
        // The app bar is expanded without animation before any further back handling.
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, false);
        }
        if (mActivityListener != null) {
            mActivityListener.showNoSearchResults(false, null);
            mActivityListener.showNoFolderResultView(false);
            // Leaving from the category fragment resets the shared status to 1, clears finished
            // tasks, active notifications and the cache, unless tasks are running, in which case
            // the exit dialog is shown.
            if (mCurrentFragment == mCategoryFragment) {
                Log.e(TAG, "onBackPressed:4");
                if (RunningTaskMap.getRunningTaskSize() > 0) {
                    mExitDialog = CommonDialogFragment.getInstance(
                            getFragmentManager(),
                            getString(R.string.exit_dialog_content),
                            "exitDialogTag");
                    mExitDialog.showDialog();
                    return;
                }
                mApplication.mCurrentStatus = 1;
                SharedPreferenceUtils.changePrefsStatus(mApplication, 1);
                isShowNoStorageDialog = false;
                ExecuteTaskMap.clearFinishTask();
                if (mApplication.mNotiManager != null) {
                    if (mApplication.mNotiManager.getActiveNotifications().length > 0) {
                        mApplication.mNotiManager.cancelAll();
                    }
                }
                mApplication.mCache.clearCache();
            }
        }
        isSearchingDone = false;
        // In edit or search status with pending paste items, back returns to the copy view and
        // clears the selection instead of navigating; the null check only stops the second
        // getPasteCount call.
        if ((CommonUtils.isEditStatus(mApplication)
                || CommonUtils.isSearchStatus(mApplication))
                && (mApplication == null || mApplication.mFileInfoManager
                .getPasteCount() != 0)) {
            mActivityListener.switchToCopyView();
            mActivityListener.clearChecked();
        } else {
            if (mCurrentFragment == mListFragment) {
                Log.e(TAG, "onBackPressed:5");
                mCurrentPath = null;
                // In category normal mode back is consumed with nothing else done; otherwise the
                // fragment navigates up itself.
                if (CommonUtils.isCategoryNormalMode(mApplication.mCurrentStatus)) {
                    Log.e(TAG, "onBackPressed:6");
                } else if (mActivityListener != null) {
                    Log.e(TAG, "onBackPressed:7");
                    mActivityListener.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the selection menu that holds the move and delete actions.
        mode.getMenuInflater().inflate(R.menu.private_doc_select, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The title starts at "0" and updateEditBar replaces it with the live count; the menu
        // items are kept so updateEditBar can hide them when nothing is selected.
        deleteActionMode = mode;
        deleteActionMode.setTitle("0");
        mMenuItemMove = menu.findItem(R.id.action_move);
        mMenuItemDelete = menu.findItem(R.id.action_delete);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Move sends the selection out of the private area through setFilePublic; returning false
        // leaves the action mode open until it is finished through HideActionbar or
        // updateBarTitle.
        if (R.id.action_move == id) {
            setFilePublic();
        } else if (R.id.action_delete == id) {
            deleteFiles();
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the action mode, by the user or by finish(), clears the fragment's selection,
        // passes 1 to its updateActionMode and brings back the floating menu hidden when selection
        // began.
        if (mActivityListener != null) {
            mActivityListener.clearChecked();
            mActivityListener.updateActionMode(1);
        }
        mActionMenu.setVisibility(View.VISIBLE);
    }

    private void deleteFiles() {
        if (mActivityListener != null) {
            // The operation code is stored in the application before the fragment starts the
            // delete, so it is already set for whatever later reads it.
            mApplication.currentOperation = 10001;
            mActivityListener.clickDeleteBtn(5);
        }
    }

    private void setFilePrivate() {
        if (mActivityListener != null) {
            // Same pattern as deleteFiles: code 10006 is recorded, then the fragment runs its
            // set-private action.
            mApplication.currentOperation = 10006;
            mActivityListener.clickSetPrivateBtn();
        }
    }

    private void setFilePublic() {
        if (mActivityListener != null) {
            // Code 10007 is recorded, then the fragment runs its set-public action.
            mApplication.currentOperation = 10007;
            mActivityListener.clickSetPublicBtn();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String mTag = null;
        // Picks the action by the tag of the current common dialog; with no common dialog instance
        // the click is treated as coming from the progress popup.
        CommonDialogFragment mCommonDialog = CommonDialogFragment
                .getInstance();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (mActivityListener != null) {
                    if (mCommonDialog != null) {
                        mTag = CommonDialogFragment.getDialogTag();
                        // Each known tag maps to one fragment action: delete, remove private mode,
                        // extract, extract or compress under the name typed in the dialog, or move
                        // to or out of private storage. Unknown tags do nothing except release the
                        // dialog below.
                        if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("DeleteDialogTag")) {
                            mActivityListener.deleteFileResponse();
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("removeprivateDialogTag")) {
                            mActivityListener.removePrivateMode();
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("ExtractDialogTag")) {
                            mActivityListener.clickExtractBtn(3, null);
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("ExtractRenameDialogTag")) {
                            mActivityListener.clickExtractBtn(5, CommonDialogFragment.getFolderName());
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("CompressRenameDialogTag")) {
                            mActivityListener.clickCompressBtn(2, CommonDialogFragment.getFolderName());
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("SetPrivateDialogTag")) {
                            mActivityListener.moveToPrivate();
                        } else if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("SetPublicDialogTag")) {
                            new ToastHelper(this).showToast(R.string.toast_move_out_of_options);
                            mActivityListener.moveToPublic();
                        }
                        // Clears the static dialog reference after any positive click on a common
                        // dialog.
                        CommonDialogFragment.mShowMessageDialogFragment = null;
                    } else {
                        mTag = CommonDialogFragment.getDialogTag();
                        // With no common dialog, the two rename tags still run; any other positive
                        // click goes to the progress popup handler.
                        if (mTag != null && mTag.equals("ExtractRenameDialogTag")) {
                            mActivityListener.clickExtractBtn(5, CommonDialogFragment.getFolderName());
                        } else if (mTag != null && mTag.equals("CompressRenameDialogTag")) {
                            mActivityListener.clickCompressBtn(2, CommonDialogFragment.getFolderName());
                        } else {
                            mActivityListener.clickProgressBtn(which);
                        }
                    }
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (mCommonDialog != null) {
                    mTag = CommonDialogFragment.getDialogTag();
                    // The exit dialog's negative button empties the waiting task list, passes -3
                    // to the progress handler, resets the shared status to 1 and clears the cache
                    // before finishing; a failure is printed and the method still returns.
                    if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("exitDialogTag")) {
                        try {
                            WaitingTaskList.clearWaitingTask();
                            mActivityListener.clickProgressBtn(-3);
                            mApplication.mCurrentStatus = 1;
                            SharedPreferenceUtils.changePrefsStatus(mApplication, 1);
                            mApplication.mCache.clearCache();
                            CommonDialogFragment.mShowMessageDialogFragment = null;
                            this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } else {
                    if (mActivityListener != null) {
                        // A negative click from the progress popup records the popup's task
                        // creation time as the cancel time before passing the click on.
                        mApplication.cancelTaskTime = ProgressPopupWindow
                                .getCreateTaskTime();
                        mActivityListener.clickProgressBtn(which);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void updateView(int uiStatus) {
        // Logs the file mode and current path; the status argument is not used.
        Log.e(TAG, "updateView:  " + getFileMode() + " " + mApplication.mCurrentPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_background:
                // Tapping the overlay collapses the menu only if it is open, and hides the overlay
                // either way.
                if (isMenuOpen) {
                    mActionMenu.collapse();
                }
                view_background.setVisibility(View.GONE);
                break;
            case R.id.action_file:
                // The current path is saved before the new-file dialog opens, so activityResult on
                // the next resume can restore the folder.
                mCurrentPath = mApplication.mCurrentPath;
                FileFolderDialogFragment fileFolderDialogFragment = new FileFolderDialogFragment();
                fileFolderDialogFragment.show(getFragmentManager(), "fileFolderDialog");
                mActionMenu.collapse();
                break;
            case R.id.action_folder:
                if (mActivityListener != null) {
                    mActivityListener.clickNewFolderBtn();
                }
                mActionMenu.collapse();
                break;
            default:
                break;
        }
        // Every tap, matched or not, is also passed to the base activity's handler.
        super.onClick(v);
    }

    @Override
    public void onMounted() {
        super.onMounted();
        Log.e(TAG, "onMounted: ");
    }

    @Override
    public void updateEditBar(int count, boolean isHasDir, boolean isHasZip, boolean isHasDrm, boolean canShare, boolean isHasAllPrivate, boolean isFLorSDDrm) {
        // The title shows the selected count, e.g. 3 selected items give "3"; the other arguments
        // are not used here.
        if (deleteActionMode != null) {
            deleteActionMode.setTitle(count + "");
        }
        // Before the action mode is prepared the items are null, so only the title can change.
        if (mMenuItemDelete == null || mMenuItemMove == null) {
            return;
        }
        // With zero items selected, move and delete are hidden; any positive count shows both.
        if (count == 0) {
            mMenuItemMove.setVisible(false);
            mMenuItemDelete.setVisible(false);
        } else {
            mMenuItemMove.setVisible(true);
            mMenuItemDelete.setVisible(true);
        }
    }

    @Override
    public void reSearch() {
        Log.e(TAG, "reSearch: ");
    }

    @Override
    public void setFileActionMode(int mActionMode) {
        Log.e(TAG, "setFileActionMode: ");
    }

    @Override
    public int getFileActionMode() {
        return 0;
    }

    @Override
    public void updateBarView() {
        Log.e(TAG, "updateBarView: " + this.getFileMode());
        Log.e(TAG, "updateBarView path: " + mApplication.mCurrentPath);
        String path = mApplication.mCurrentPath;

        if (mApplication.mCurrentPath.equals("/storage/emulated/0/Locker/Documents")) {
            initActionBar();
        } else {
            mMainToolbar.setNavigationIcon(R.drawable.ic_back);
            mMainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // The title changes only when no paste is pending; it is the text after the last
            // MountManager.SEPARATOR, or the whole path when the separator is absent.
            if (!TextUtils.isEmpty(path) && mApplication.mFileInfoManager.getPasteCount() == 0) {
                if (path.contains(MountManager.SEPARATOR)) {
                    String result = path.substring(path.lastIndexOf(MountManager.SEPARATOR) + 1);
                    mMainToolbar.setTitle(result);
                    Log.e(TAG, "updateBarTitle: result:" + result);
                } else {
                    mMainToolbar.setTitle(path);
                }
            }
        }
    }

    @Override
    public void updateNormalBarView() {
        Log.e(TAG, "updateNormalBarView: ");
    }

    @Override
    public void changeSearchMode(boolean isSearchMode) {
        Log.e(TAG, "changeSearchMode: ");
    }

    @Override
    public void toShowForbiddenDialog() {
        Log.e(TAG, "toShowForbiddenDialog: ");
    }

    @Override
    public void pasteBtnUpdated() {
        Log.e(TAG, "pasteBtnUpdated: ");
    }

    @Override
    public void toReleaseWakeLock() {
        Log.e(TAG, "toReleaseWakeLock: ");
    }

    @Override
    public void HideActionbar(boolean isHide) {
        // true ends the current selection mode, which runs onDestroyActionMode; false starts a new
        // one with this activity as callback.
        if (isHide) {
            if (deleteActionMode != null) {
                deleteActionMode.finish();
            }
        } else {
            startActionMode(this);
        }
        Log.e(TAG, "HideActionbar: ");
    }

    @Override
    public void isDeleteFlag(boolean deleteFlag) {
        // The stored value is always the opposite of the argument.
        if (deleteFlag) {
            this.deleteFlag = false;
        } else {
            this.deleteFlag = true;
        }
    }

    @Override
    public int getSlideLimit() {
        Log.e(TAG, "getSlideLimit: ");
        return 0;
    }

    @Override
    public void refreshSafeFilesCategory() {
        Log.e(TAG, "refreshSafeFilesCategory: ");
    }

    @Override
    public void showBottomView(String msg) {
        Log.e(TAG, "showBottomView: ");
    }

    @Override
    public void updateBarTitle(int mode) {
        Log.e(TAG, "updateBarTitle: ");
        // Finishing the mode runs onDestroyActionMode, which clears the selection and restores the
        // floating menu; the mode argument is not used.
        if (mApplication != null && deleteActionMode != null) {
            deleteActionMode.finish();
        }
    }

    @Override
    public void cancelScrollActionbar() {
        Log.e(TAG, "cancelScrollActionbar: ");
    }

    @Override
    public void enableScrollActionbar() {
        Log.e(TAG, "enableScrollActionbar: ");
    }

    @Override
    public void updateSearch(String search_text) {
        Log.e(TAG, "updateSearch: ");
    }

    @Override
    public void notifyCategoryDone(boolean categoryDone) {

    }

    @Override
    public void setCaseNotFinish(boolean needListener) {
        Log.e(TAG, "setCaseNotFinish: ");
    }

    @Override
    public void doHideFloatButton() {
        Log.e(TAG, "doHideFloatButton: ");
    }

    @Override
    public void switchContentByViewMode(boolean albumBeExited) {

    }

    @Override
    public void updateCategoryNormalBarView() {
    }

    @Override
    public void refreshStorageInfoUiForLand(View v) {
    }

    @Override
    public void updateBarviewNoFile(Boolean hasFile) {
        // The two preference reads have no effect on what follows; only the menu items' visibility
        // changes.
        SharedPreferenceUtils.getCurrentViewMode(this);
        SharedPreferenceUtils.getPrefsViewBy(this);
        // Before onCreateOptionsMenu the items are null and nothing is changed.
        if (mMenuItemSelect == null || mMenuItemView == null) {
            return;
        }
        // With no files in the folder, the select and view items are hidden, since there is
        // nothing to select or lay out.
        if (hasFile) {
            mMenuItemSelect.setVisible(true);
            mMenuItemView.setVisible(true);
        } else {
            mMenuItemSelect.setVisible(false);
            mMenuItemView.setVisible(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        // Request 100 resets to the documents root: mode 2, category -1, status 1, then the list
        // is rebuilt and its selection cleared; resultCode 1 or 2 is only logged.
        if (requestCode == 100) {
            CategoryManager.mCurrentMode = 2;
            CategoryManager.mCurrentCategory = -1;
            mApplication.mCurrentStatus = 1;
            mApplication.mCurrentPath = "/storage/emulated/0/Locker/Documents";
            switchContent(mListFragment);
            commitFragment(mListFragment, true, 0,
                    true);
            mBrowserHandler.sendEmptyMessage(2);
            if (mActivityListener != null) {
                mActivityListener.clearChecked();
                mActivityListener.updateActionMode(1);
            }
            Log.e(TAG, "onActivityResult: mApplication.currentOperation:" + mApplication.currentOperation);
            Log.e(TAG, "onActivityResult: mApplication.msCurrentStatus:" + mApplication.mCurrentStatus);
            switch (resultCode) {
                case 1:
                    Log.e(TAG, "onActivityResult: 1");
                    break;
                case 2:
                    Log.e(TAG, "onActivityResult: 2");
                    break;
            }
        }
    }

    /**
     * Same reset as activityResult but keeps the current path; it runs after storage permission is
     * granted so the list loads once files can be read.
     */
    private void refreshAfterPermission() {
        CategoryManager.mCurrentMode = 2;
        CategoryManager.mCurrentCategory = -1;
        mApplication.mCurrentStatus = 1;
        switchContent(mListFragment);
        commitFragment(mListFragment, true, 0,
                true);
        mBrowserHandler.sendEmptyMessage(2);
        if (mActivityListener != null) {
            mActivityListener.clearChecked();
            mActivityListener.updateActionMode(1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: requestCode:" + requestCode);
        // Logs each requested permission and each grant result.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            Log.e(TAG, "onRequestPermissionsResult: permission:" + permission);

        }
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            Log.e(TAG, "onRequestPermissionsResult: grantResult" + grantResult);

        }
        // For request 3 each permission is checked again: a denied one hides the floating menu and
        // menu items and tells the fragment; a granted one on a device where CommonUtils.hasM is
        // true creates the folders and rebuilds the list. The steps run once per permission, so
        // several permissions can rebuild the list more than once.
        if (3 == requestCode) {
            PermissionUtil.isShowPermissionDialog = false;
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    mActionMenu.setVisibility(View.GONE);
                    mMenuItemView.setVisible(false);
                    mMenuItemSelect.setVisible(false);
                    mActivityListener.permissionDenied();
                } else if (CommonUtils.hasM()) {
                    CommonUtils.makeDirs();
                    mActionMenu.setVisibility(View.VISIBLE);
                    mMenuItemView.setVisible(true);
                    mMenuItemSelect.setVisible(true);
                    refreshAfterPermission();
                }
            }
        }
    }

    private boolean isPasswordEmpty() {
        // A null or empty stored "private_zone_psd" value counts as no password; onResume then
        // finishes the activity.
        String str = SpUtil.getString(this.getApplicationContext(),
                "private_zone_psd", "");
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return false;
    }

    @Override
    public void activityResult() {
        Log.i(TAG, "activityResult");
        // Called on every resume: a path saved by the new-file button becomes the current path and
        // is then nulled so it is used only once; the status is reset to 1 and the
        // "from_category_others" flag cleared before the list fragment is rebuilt.
        CategoryManager.mCurrentMode = 2;
        CategoryManager.mCurrentCategory = -1;
        if (mCurrentPath != null) {
            mApplication.mCurrentPath = mCurrentPath;
            mCurrentPath = null;
        }
        Log.i(TAG, "mCurrentPath:" + mApplication.mCurrentPath);
        mApplication.mCurrentStatus = 1;
        SpUtil.putBoolean(this.getApplicationContext(), "from_category_others", false);
        switchContent(mListFragment);
        commitFragment(mListFragment, true, 0,
                true);
        mBrowserHandler.sendEmptyMessage(2);
        // The selection is cleared after the rebuild, so no items stay checked across a resume.
        if (mActivityListener != null) {
            mActivityListener.clearChecked();
            mActivityListener.updateActionMode(1);
        }
        Log.e(TAG, "onActivityResult: mApplication.currentOperation:" + mApplication.currentOperation);
        Log.e(TAG, "onActivityResult: mApplication.msCurrentStatus:" + mApplication.mCurrentStatus);
    }
}
