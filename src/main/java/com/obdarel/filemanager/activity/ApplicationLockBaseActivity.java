/*
 * Serves as the base activity for the file manager screens, with a secure window, slide
 * transitions, storage permission handling and shared application setup. onCreate stores the mount
 * manager, file info manager, result handler and saved preferences on the FileManagerApplication
 * singleton, which every later step reads and writes. Task results reach managerTaskResult, which
 * filters them by task type and posts them to mTaskResultHandler. handleMessage then opens or
 * updates the progress popup and notifications, ends tasks through onTaskComplete, or refreshes
 * the list through refreshAdapter. Per-task state lives in static maps keyed by the task's
 * creation time. Dialog button presses go through onClick, which dispatches on the
 * CommonDialogFragment tag to mActivityListener.
 */
package com.obdarel.filemanager.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.IActivityListener;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.CategoryFragmentListenerManager;
import com.obdarel.filemanager.dialog.CommonDialogFragment;
import com.obdarel.filemanager.dialog.ProgressNotification;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.listener.CategoryFragmentListener;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.manager.FileInfoManager;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.singleton.ExecuteTaskMap;
import com.obdarel.filemanager.singleton.NotificationMap;
import com.obdarel.filemanager.singleton.ResultTaskHandler;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.TaskInfoMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.RunningTaskInfo;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most IActivityListener methods here are empty or return false, 0 or null, so subclasses override
 * the ones they need. The handler calls refreshAdapter on this object, so an overriding subclass
 * receives those refreshes through normal virtual dispatch.
 */
public class ApplicationLockBaseActivity extends AppCompatActivity implements
        IActivityListener, DialogInterface.OnClickListener,
        CategoryFragmentListener {
    // ~ Static fields/initializers
    // =============================================
    public static final String TAG = "LockBaseActivity";

    /**
     * Assigned in onCreate and used everywhere else; through it the activity shares the current
     * path, progress dialog, notification manager, progress mode and cache with the rest of the
     * app.
     */
    protected FileManagerApplication mApplication;
    /**
     * Overwritten by each message handled in mTaskResultHandler; updateNotificationProgress reads
     * this field rather than a parameter, so it only sees the task that is currently being
     * handled.
     */
    public TaskInfo mResultInfo;
    protected MountManager mMountPointManager;

    private CategoryFragmentListenerManager mCategoryFragmentListenerManager;

    protected List<String> paths = null;
    protected List<String> types = new ArrayList<String>();
    protected ArrayList<Uri> uris = new ArrayList<Uri>();
    protected String path = "";
    protected String type = "";
    protected String action = "";
    protected Uri uri = null;

    protected List<FileInfo> pasteList = new ArrayList<FileInfo>();
    /**
     * Receives the dialog button actions dispatched in onClick; the positive branch and the
     * progress-dialog negative branch skip the call while it is null.
     */
    protected IActivityListener mActivityListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Window features must be requested before any content view is set, which is why these
        // requests come at the start of onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setExitTransition(new Slide());
        getWindow().setEnterTransition(new Slide());
        // FLAG_SECURE stops screenshots and screen recording of this window and blanks it in the
        // recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // The folders are created immediately only when permission is already held; otherwise
        // request code 0 is sent, and onRequestPermissionsResult creates them after both grants
        // arrive.
        if (PermissionUtil.isAllowPermission(this)) {
            CommonUtils.makeDirs();
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.requestPermissions(this, permissions, 0);
        }

        mApplication = FileManagerApplication.getInstance();
        Log.i(TAG, "mApplication:" + mApplication);
        mMountPointManager = MountManager.getInstance();
        // The mount manager is initialised with the application context, so it does not hold on to
        // this activity.
        mMountPointManager.init(mApplication);
        // Every activity created from this base replaces the application's FileInfoManager with
        // one bound to itself.
        mApplication.mFileInfoManager = new FileInfoManager(this);

        if (mApplication != null) {
            // The result handler singleton is fetched with this activity and also set as the
            // application's handler, so background task results are routed through it.
            mApplication.mResultTaskHandler = ResultTaskHandler.getInstance(ApplicationLockBaseActivity.this);
            mApplication.setAppHandler(mApplication.mResultTaskHandler);
            // The current path is reset to the default on every onCreate, while status, view mode
            // and sort type are restored from saved preferences.
            mApplication.mCurrentPath = "/storage/emulated/0/Locker/Documents"; //默认路径
            mApplication.mCurrentStatus = SharedPreferenceUtils.getPrefsStatus(mApplication);
            mApplication.mViewMode = SharedPreferenceUtils.getPrefsViewBy(this);
            mApplication.mSortType = SharedPreferenceUtils.getPrefsSortBy(mApplication);

        }

        // This activity registers itself as the single category fragment listener, replacing
        // whichever activity registered before.
        mCategoryFragmentListenerManager = CategoryFragmentListenerManager.getInstance();
        mCategoryFragmentListenerManager.setCategoryFragmentListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "rest_private_zone" flag asks for the private folders to be rebuilt; it is cleared
        // right after makeDirs, so the rebuild runs once per reset and not on every resume.
        boolean isResetPZ = SpUtil.getBoolean(getApplicationContext(), "rest_private_zone", false);
        Log.i(TAG, "isResetLocker: " + isResetPZ);
        if (isResetPZ) {
            CommonUtils.makeDirs();
            SpUtil.putBoolean(getApplicationContext(), "rest_private_zone", false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the one used in onCreate; grant results arrive in the order of the
        // requested array, read then write, and both must be granted before the folders are
        // created.
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                CommonUtils.makeDirs();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Writes one task's progress into the popup's static views. Unit style 1 renders the numbers
     * as file sizes, otherwise as "progress/total" (for example 3 of 10 gives "3/10"), and the
     * text stays null when total is 0. The popup changes only if the task type uses a horizontal
     * bar and the popup was created for this task's creation time, so concurrent tasks cannot
     * overwrite each other's dialog.
     */
    private void updateDialogProgress(ProgressInfo mProgressInfo, long mTaskCreateTime, int mTotals, int mTaskType, int total, int progress) {
        // update the dialog view
        String mProgressNumberFormat = null;
        if (mProgressInfo.getUnitStyle() == 1) { //update the file size unit
            mProgressNumberFormat = FileUtils.safeFileSizeToString(mApplication, progress, total);
        } else if (total > 0) {
            mProgressNumberFormat = progress + "/" + total;
        }
        if (CommonUtils.isShowHorizontalProgressBar(mTaskType) && ProgressPopupWindow.getCreateTaskTime() == mTaskCreateTime) {
            // The maximum is set before the progress so that a new value is not clamped to the
            // previous task's maximum.
            ProgressPopupWindow.mFirstProgressbar.setMax(total);
            ProgressPopupWindow.mTotalProgress
                    .setText(mProgressInfo.getUpdateInfo());
            ProgressPopupWindow.mFirstProgressbar.setProgress(progress);
            ProgressPopupWindow.mFirstTaskProgress
                    .setText(mProgressNumberFormat);
        }
    }


    /**
     * Finds the notification builder for the current task by creation time. If there is none, a
     * builder is created and registered in NotificationMap only when the task is still in
     * RunningTaskMap and isCreateNew is true, so later updates reuse it. With isCreateNew false,
     * only tasks that already have a notification are updated.
     */
    private void updateNotificationProgress(ProgressInfo mProgressInfo, int mTotals, int total, int progress, boolean isCreateNew) {

        // The notification manager is created lazily and kept on the application, so it is shared
        // with onTaskComplete.
        if (mApplication.mNotiManager == null)
            mApplication.mNotiManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = NotificationMap.getNotification(mResultInfo.getCreateTaskTime());
        int taskType = mProgressInfo.getProgressTaskType();
        Notification mNotificationProgress = null;
        if (builder == null) {
            // The method returns without posting anything when the task has already left the
            // running map or creating a new notification is not allowed.
            if (RunningTaskMap.getRunningTask(mProgressInfo.getCreateTime()) == null || !isCreateNew)
                return;
            long createTime = mProgressInfo.getCreateTime();
            builder = ProgressNotification.newInstance(this, createTime);
            NotificationMap.addNotification(createTime, builder);

            mNotificationProgress = builder.build();

            // The title and icon are set only when the builder is first created; later updates
            // change only the progress views.
            mNotificationProgress.contentView.setTextViewText(R.id.title, CommonUtils.getNotificationTitle(this, taskType));
            // Before Android N the custom layout shows its own icon view; the small icon is set on
            // every version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                mNotificationProgress.contentView.setImageViewResource(R.id.noti_icon, CommonUtils.getNotificationIconId(taskType));
            mNotificationProgress.setSmallIcon(Icon.createWithResource(this, CommonUtils.getNotificationIconId(taskType)));
        } else {
            mNotificationProgress = builder.build();
        }


        // This follows the same rules as updateDialogProgress: file-size text for unit style 1,
        // "progress/total" when total is positive, otherwise null.
        String mProgressNumberFormat = null;
        if (mProgressInfo.getUnitStyle() == 1) {
            mProgressNumberFormat = FileUtils.safeFileSizeToString(
                    mApplication, progress, total);
        } else if (total > 0) {
            mProgressNumberFormat = progress + "/" + total;
        }
        // The headline comes from mResultInfo's progress info, not from the mProgressInfo
        // parameter.
        mNotificationProgress.contentView.setTextViewText(R.id.noti_total_title, mResultInfo.getProgressInfo().getUpdateInfo().toString());
        // mTotals is the rounded-down percentage; for 45 of 60 it is 75. A value above 100 skips
        // the whole update and no notify is sent.
        if (mTotals <= 100) {

            // The percentage subtext is only set on Android N and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setSubText(mTotals + "%");//android 版本N以上实现方法

            mNotificationProgress.contentView.setTextViewText(R.id.noti_progress_text, mProgressNumberFormat);

            // The bar always has a maximum of 100 and is determinate, driven by the percentage.
            mNotificationProgress.contentView.setProgressBar(R.id.noti_total_progress, 100, mTotals, false);

            // The notification id is the creation time cast to int; onTaskComplete cancels with
            // the same cast, so both sides use the same id.
            mApplication.mNotiManager.notify((int) mResultInfo.getCreateTaskTime(), mNotificationProgress);
        }
    }


    /**
     * call the method when task complete for update ui
     */
    public void onTaskComplete(TaskInfo mResultInfo) {

        // there are no running task in queue

        // clear all the map in the task queue


        if (RunningTaskMap.getRunningTaskSize() == 0 && WaitingTaskList.getWaitingTaskSize() == 0) {
            // This branch runs when nothing is running or waiting: every notification and task map
            // is cleared and the popup is closed for good.
            if (mApplication.mNotiManager == null)
                mApplication.mNotiManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the progress
            // ones.
            mApplication.mNotiManager.cancelAll();
            NotificationMap.clearAllNotification();
            TaskInfoMap.clearAllTaskInfo();
            if (mApplication.mProgressDialog != null) {
                if (mApplication.mProgressDialog.isShowing()) {
                    // dismiss can throw if the popup's window is already gone; the exception is
                    // printed and teardown continues.
                    try {
                        mApplication.mProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Clearing the reference lets the next TYPE_SHOW_DIALOG message build a fresh
                // popup.
                mApplication.mProgressDialog = null;
            }
            // Mode 1 is the state in which TYPE_PROGRESS updates drive the popup and a later
            // TYPE_SHOW_DIALOG may open a new one.
            mApplication.mCurrentProgressMode = 1;
        } else if (RunningTaskMap.getRunningTaskSize() > 0) {

            // When other tasks are still running, only this task's notification and map entries
            // are removed, and only if a notification manager already exists. The mode becomes 3
            // if other notifications are still active, otherwise 1.
            if (mApplication.mNotiManager != null) {
                mApplication.mNotiManager.cancel((int) mResultInfo
                        .getCreateTaskTime());
                RunningTaskMap.removeRunningTask(mResultInfo.getCreateTaskTime());
                NotificationMap.removeNotification(mResultInfo.getCreateTaskTime());
                TaskInfoMap.removeTaskInfo(mResultInfo.getCreateTaskTime());
                if (mApplication.mNotiManager.getActiveNotifications().length > 0)
                    mApplication.mCurrentProgressMode = 3;
                else
                    mApplication.mCurrentProgressMode = 1;
            }
        }

        //task is complete,remove in  Task Running List  (Finish Task  List)
        if (CommonUtils.isShowHorizontalProgressBar(mResultInfo
                .getBaseTaskType())) {
            // For horizontal-bar tasks, the record that TYPE_SHOW_DIALOG put into ExecuteTaskMap
            // is looked up by creation time and removed when it is found, so each record is
            // consumed once.
            long mCreateTime = mResultInfo.getCreateTaskTime();
            if (ExecuteTaskMap.getFinishTaskSize() > 0) {

                RunningTaskInfo mRunningInfo = ExecuteTaskMap.getFinishTask(mCreateTime);
                if (mRunningInfo != null
                        && CommonUtils.isShowHorizontalProgressBar(mResultInfo
                        .getBaseTaskType())) {
                    if (mApplication.mProgressDialog != null) {
                        // The popup is hidden only when it belongs to the finished task; a popup
                        // shown for another task stays up.
                        if (ProgressPopupWindow.getCreateTaskTime() == mResultInfo
                                .getCreateTaskTime()) {
                            // hide keeps the popup object in mProgressDialog, unlike the
                            // dismiss-and-null path used when every task has ended.
                            mApplication.mProgressDialog
                                    .hide();
                        }
                        RunningTaskMap.removeRunningTask(mCreateTime);
                        NotificationMap.removeNotification(mCreateTime);
                        TaskInfoMap.removeTaskInfo(mCreateTime);
                        if (mApplication.mNotiManager != null && mApplication.mNotiManager.getActiveNotifications().length > 0)
                            mApplication.mCurrentProgressMode = 3;
                        else
                            mApplication.mCurrentProgressMode = 1;
                    }
                    ExecuteTaskMap.removeFinishTask(mCreateTime);
                }
            }
        } else if (mApplication.mProgressDialog != null) {
            // For task types without a horizontal bar, a remaining popup is simply hidden.
            mApplication.mProgressDialog.hide();
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A non-null instance means a message dialog produced the click; null means it came from
        // the progress popup.
        CommonDialogFragment mCommonDialog = CommonDialogFragment.getInstance();

        switch (which) {

            // In the message-dialog case the dialog tag picks the listener action, and the shared
            // message-dialog reference is cleared afterwards. An unknown tag does nothing except
            // that clearing.
            case Dialog.BUTTON_POSITIVE:
                if (mActivityListener != null) {
                    if (mCommonDialog != null) {
                        String mTag = CommonDialogFragment.getDialogTag();
                        if (mTag != null && !mTag.isEmpty()
                                && mTag.equals("DeleteDialogTag")) {
                            mActivityListener.deleteFileResponse();
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("removeprivateDialogTag")) {
                            mActivityListener.removePrivateMode();
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("ExtractDialogTag")) {
                            mActivityListener.clickExtractBtn(3, null);
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("ExtractRenameDialogTag")) {
                            mActivityListener.clickExtractBtn(5, CommonDialogFragment.getFolderName());
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("CompressRenameDialogTag")) {
                            mActivityListener.clickCompressBtn(2, CommonDialogFragment.getFolderName());
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("SetPrivateDialogTag")) {
                            mActivityListener.moveToPrivate();
                        } else if (mTag != null && !mTag.isEmpty() && mTag.equals("SetPublicDialogTag")) {
                            mActivityListener.moveToPublic();
                        }
                        CommonDialogFragment.mShowMessageDialogFragment = null;
                    } else {
                        // With no message dialog, the two rename tags are still honoured, and any
                        // other positive press is forwarded as the raw button value to
                        // clickProgressBtn.
                        String mTag = CommonDialogFragment.getDialogTag();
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

            // For message dialogs only the exit tag is acted on; negative presses on any other
            // message dialog do nothing.
            case Dialog.BUTTON_NEGATIVE:
                // any dialog will call here,

                if (mCommonDialog != null) {

                    String mTag = CommonDialogFragment.getDialogTag();
                    if (mTag != null && !mTag.isEmpty()
                            && mTag.equals("exitDialogTag")) {
                        // Waiting tasks are cleared, the listener is told, status 1 is written
                        // both in memory and in preferences, and the cache is emptied. An
                        // exception at any step is printed, and the steps after it are skipped.
                        try {
                            WaitingTaskList.clearWaitingTask();
                            mActivityListener
                                    .clickProgressBtn(-3);
                            mApplication.mCurrentStatus = 1;
                            SharedPreferenceUtils.changePrefsStatus(
                                    mApplication,
                                    1);
                            mApplication.mCache.clearCache();

                            CommonDialogFragment.mShowMessageDialogFragment = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // a progress dialog have more than one button event.
                    if (mActivityListener != null) {
                        // record cancel operation
                        mApplication.cancelTaskTime = ProgressPopupWindow
                                .getCreateTaskTime();
                        // The popup's task time is stored in cancelTaskTime before the listener is
                        // called, so it is already set when clickProgressBtn runs.
                        mActivityListener.clickProgressBtn(which);
                    }
                }

                break;
        }
    }


    /**
     * This override and the following IActivityListener overrides are empty or return a fixed
     * value, so subclasses supply the real behaviour.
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

    /**
     * In this class every refresh that mTaskResultHandler asks for returns false and changes
     * nothing until a subclass overrides it.
     */
    @Override
    public boolean refreshAdapter(String path, int category, int refreshMode, int locationMode, boolean isShow, boolean isCreateFolder) {
        return false;
    }


    @Override
    public void onGlobalSearchBackPressed() {
    }


    @Override
    public void clearAdapter() {
    }


    @Override
    public void showNoSearchResults(boolean isShow, String args) {
    }


    @Override
    public void showNoFolderResults(boolean isShow) {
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


    /**
     * A fixed 0 here, so callers see an empty adapter unless a subclass reports otherwise.
     */
    @Override
    public int getAdapterSize() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {
    }

    @Override
    public void onScannerStarted() {
    }

    @Override
    public void onScannerFinished() {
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
    public void clickRenameBtn(String searchMessage) {

    }


    @Override
    public void clearChecked() {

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
    public void clickDetailsBtn() {

    }


    @Override
    public void showNoFolderResultView(boolean b) {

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
    public void clickSetPrivate(String desPath) {
    }


    @Override
    public void updateActionMode(int mode) {

    }


    /**
     * Returns null rather than an empty list, so callers must handle null when a subclass does not
     * override it.
     */
    @Override
    public List<FileInfo> saveSelectedList() {
        return null;
    }


    /**
     * Acts as a filter: task types in the first two groups are posted to mTaskResultHandler
     * unchanged, TYPE_PROGRESS only when its progress task type is in the inner list, and every
     * other type is dropped. Posting moves the handling onto the handler's thread.
     */
    @Override
    public void managerTaskResult(TaskInfo mTaskInfo) {
        int mTaskType = mTaskInfo.getBaseTaskType();
        switch (mTaskType) {
            case TaskInfo.TYPE_PASTE:
            case 2:
            case 5:
            case 34:
            case 35:
            case 38:
            case 40:

                // The TaskInfo travels as a Serializable under "TASKRESULT", the key handleMessage
                // reads; what is left at 0.
                Message queuemsg = new Message();
                Bundle mQueueBundle = new Bundle();
                mQueueBundle.putSerializable("TASKRESULT", mTaskInfo);
                queuemsg.setData(mQueueBundle);
                mTaskResultHandler.sendMessage(queuemsg);
                break;

            case 3:
            case 4:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case TaskInfo.TYPE_SHOW_DIALOG:
            case 33:

                /** here has error when you call the handler for update
                 *  in this method the this context  has changed, because in every
                 *  activity the taskhandler has diff instance.
                 */
                Message msg = new Message();
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("TASKRESULT", mTaskInfo);
                msg.setData(mBundle);
                mTaskResultHandler.sendMessage(msg);
                break;

            case TaskInfo.TYPE_PROGRESS:
                // progress updates are only forwarded for these task types
                switch (mTaskInfo.getProgressInfo().getProgressTaskType()) {
                    // Progress for any progress task type outside this list never reaches the
                    // handler, so it updates neither the popup nor a notification.
                    case 1:
                    case 2:
                    case 5:
                    case 34:
                    case 35:
                    case 38:
                    case 40:

                        Message mesg = new Message();
                        Bundle mbundle = new Bundle();
                        mbundle.putSerializable("TASKRESULT", mTaskInfo);
                        mesg.setData(mbundle);
                        mTaskResultHandler.sendMessage(mesg);
                        break;

                    default:
                        break;
                }
                break;


            default:
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity; as
     * an anonymous inner class it keeps a reference to the activity, which is what the lint
     * suppression covers.
     */
    @SuppressLint("HandlerLeak")
    public Handler mTaskResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: mTaskResultHandler:" + msg.what);
            Bundle mBundle = msg.getData();
            // A message whose bundle lacks "TASKRESULT" gives null and is ignored by the check
            // below.
            mResultInfo = (TaskInfo) mBundle.getSerializable("TASKRESULT");
            if (mResultInfo != null) {
                // A result code of -8 skips onTaskComplete for paste and for type 2, while the
                // refreshes below still run.
                int errorType = mResultInfo.getResultCode();
                mResultInfo.getErrorCode();
                Log.d(TAG, "handleMessage: mResultInfo.getBaseTaskType():" + mResultInfo.getBaseTaskType());
                switch (mResultInfo.getBaseTaskType()) {

                    case TaskInfo.TYPE_PASTE:

                        if (errorType != -8) {
                            onTaskComplete(mResultInfo);
                        }

                        // If the paste target is the folder on screen, it refreshes with mode 4
                        // when the folder is cached and mode 1 otherwise. The path or category
                        // block below may then refresh the same view a second time.
                        String mDstPath = mResultInfo.getDestPath();
                        if (mDstPath != null
                                && mApplication.mCurrentPath != null
                                && mApplication.mCurrentPath.equals(mDstPath)) {
                            if (mApplication.mCache
                                    .hasCachedPath(mDstPath)) {
                                refreshAdapter(mApplication.mCurrentPath,
                                        -1, 4,
                                        1, false, false);
                            } else {
                                refreshAdapter(mApplication.mCurrentPath,
                                        -1, 1,
                                        1, false, false);
                            }
                        }

                        // In path mode it refreshes mode 4 if cached, else 1. In category mode at
                        // a file-path location it checks the cache under the category number as
                        // text, refreshing mode 4 if cached, else 2.
                        if (CommonUtils
                                .isPathMode(mApplication.mCurrentPath)) {
                            if (mApplication.mCache
                                    .hasCachedPath(mApplication.mCurrentPath)) {
                                refreshAdapter(mApplication.mCurrentPath,
                                        CategoryManager.mCurrentCategory,
                                        4,
                                        1, false, false);
                            } else {
                                refreshAdapter(mApplication.mCurrentPath,
                                        CategoryManager.mCurrentCategory,
                                        1,
                                        1, false, false);
                            }
                        } else {
                            if (CommonUtils
                                    .isFilePathLocation(mApplication)
                                    && CommonUtils.isCategoryMode()) {
                                if (mApplication.mCache
                                        .hasCachedPath(Integer
                                                .toString(CategoryManager.mCurrentCategory))) {
                                    refreshAdapter(mApplication.mCurrentPath,
                                            CategoryManager.mCurrentCategory,
                                            4,
                                            1, false, false);
                                } else {
                                    refreshAdapter(mApplication.mCurrentPath,
                                            CategoryManager.mCurrentCategory,
                                            2,
                                            1, false, false);
                                }
                            }
                        }

                        if (mDstPath != null && errorType >= 0 && mDstPath.startsWith("/storage/emulated/0/Locker")) {
                            String message = mApplication.getResources().getString(R.string.private_folder_set_private_multi_toast) + mDstPath;
                        }

                        break;

                    case 2:
                        if (errorType != -8) {
                            onTaskComplete(mResultInfo);
                        }
                        break;

                    // Any existing popup is dismissed first and the mode is reset to 1, so in that
                    // case the condition below always holds and a new popup replaces it. If no
                    // popup existed and the mode is 2, one opens only when the task title equals
                    // the loading string.
                    case TaskInfo.TYPE_SHOW_DIALOG:

                        long createTime = mResultInfo.getCreateTaskTime();

                        if (mApplication.mProgressDialog != null) {
                            mApplication.mCurrentProgressMode = 1;

                            try {
                                mApplication.mProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mApplication.mProgressDialog = null;

                        }

                        if (mApplication.mProgressDialog == null
                                && (mApplication.mCurrentProgressMode == 1 || mApplication.mCurrentProgressMode == 3 ||
                                getString(R.string.loading)
                                        .equals(mResultInfo.getTitleStr()))) {

                            mApplication.mProgressDialog = ProgressPopupWindow
                                    .newInstance(
                                            ApplicationLockBaseActivity.this,
                                            mResultInfo);
                            // A non-cancelable popup ignores the back key, so it closes only
                            // through its buttons, onClick or onTaskComplete.
                            mApplication.mProgressDialog.setCancelable(false);
                            if (!mApplication.mProgressDialog.isShowing()) {
                                mApplication.mProgressDialog.show();
                            }
                        }
                        // Here the file filter stands in for the task type; for horizontal-bar
                        // types other than 32, one RunningTaskInfo per creation time is recorded,
                        // and onTaskComplete later consumes it.
                        if (mResultInfo.getFileFilter() != 32) { //update dialog
                            if (mApplication.mProgressDialog != null && CommonUtils.isShowHorizontalProgressBar(mResultInfo.getFileFilter())) {
                                if (!ExecuteTaskMap.isExist(createTime)) {
                                    RunningTaskInfo mSaveRunningInfo = new RunningTaskInfo(mResultInfo.getCreateTaskTime());
                                    mSaveRunningInfo.setDialogTitle(mResultInfo.getTitleStr());
                                    ExecuteTaskMap.addFinishTask(createTime, mSaveRunningInfo);
                                }
                            }
                        }
                        break;

                    case TaskInfo.TYPE_PROGRESS:
                        ProgressInfo mProgressInfo = mResultInfo.getProgressInfo();
                        int mTaskProgressType = mProgressInfo.getProgressTaskType();
                        // The percentage is computed in float and truncated, so 30 of 120 gives
                        // 25. A total of 0 yields NaN or infinity, which the int cast turns into 0
                        // or Integer.MAX_VALUE.
                        int mTotalProgress = mProgressInfo.getProgress();
                        int mTotalSize = (int) mProgressInfo.getTotal();
                        float mPercent = mTotalProgress / (float) mTotalSize;
                        int mTotals = (int) (mPercent * 100);

                        // The latest info is stored per task first. Mode 1 with a popup updates
                        // the popup, mode 2 updates only notifications, and mode 3 updates a
                        // showing popup and the notifications.
                        TaskInfoMap.addTaskInfo(mResultInfo.getCreateTaskTime(), mResultInfo);

                        // update the dialog view
                        if (mApplication.mProgressDialog != null
                                && mApplication.mCurrentProgressMode == 1) {
                            //update Dialog ui
                            updateDialogProgress(mProgressInfo, mResultInfo.getCreateTaskTime(), mTotals, mTaskProgressType, mTotalSize, mTotalProgress);
                            if (mApplication.mNotiManager == null)
                                mApplication.mNotiManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);

                            //update Notification ui
                            if (mApplication.mNotiManager.getActiveNotifications().length > 0) {
                                // With isCreateNew false, a task in mode 1 only refreshes
                                // notifications that already exist and never posts a new one.
                                updateNotificationProgress(mProgressInfo, mTotals, mTotalSize, mTotalProgress, false);
                            }
                        } else if (mApplication.mCurrentProgressMode == 2) {
                            //update Notification ui
                            updateNotificationProgress(mProgressInfo, mTotals, mTotalSize, mTotalProgress, true);
                        } else if (mApplication.mCurrentProgressMode == 3) {
                            if (mApplication.mProgressDialog != null && mApplication.mProgressDialog.isShowing()) {
                                updateDialogProgress(mProgressInfo, mResultInfo.getCreateTaskTime(), mTotals, mTaskProgressType, mTotalSize, mTotalProgress);
                            }
                            //update Notification ui
                            updateNotificationProgress(mProgressInfo, mTotals, mTotalSize, mTotalProgress, true);
                        }
                        break;

                    // Type 25 ends with no refresh at all, unlike unknown types, which fall
                    // through to the default refresh.
                    case 25:
                        break;

                    case 33:
                        // Observer results are ignored in the private location. Adapter mode 1 or
                        // 2 picks the refresh mode directly; otherwise category mode refreshes
                        // with a null path and path mode with category -1, both using mode 4.
                        if (!CommonUtils.isPrivateLocation(mApplication)) {
                            int mObserverMode = mResultInfo.getAdapterMode();
                            if (mObserverMode == 1) {
                                refreshAdapter(mApplication.mCurrentPath, CategoryManager.mCurrentCategory,
                                        1, 1, false, false);
                            } else if (mObserverMode == 2) {
                                refreshAdapter(mApplication.mCurrentPath, CategoryManager.mCurrentCategory,
                                        2, 1, false, false);
                            } else if (CommonUtils.isCategoryMode()) {
                                refreshAdapter(null, CategoryManager.mCurrentCategory,
                                        4, 1, false, false);
                            } else if (CommonUtils.isPathMode(mApplication.mCurrentPath)) {
                                refreshAdapter(mApplication.mCurrentPath, -1,
                                        4, 1, false, false);
                            }
                        }
                        break;

                    // Every unlisted task type refreshes the current path and category with mode
                    // 4.
                    default:
                        refreshAdapter(mApplication.mCurrentPath, CategoryManager.mCurrentCategory,
                                4, 1, false, false);
                        break;
                }
            }
        }
    };


    @Override
    public void changeViewMode(String mode) {
    }

    @Override
    public void cancelProgressDialog() {

    }

    @Override
    public void afreshItemMorePop() {

    }

    /**
     * onClick calls clickProgressBtn on mActivityListener, which reaches this stub only when the
     * listener is this activity and no subclass overrides it.
     */
    @Override
    public void clickProgressBtn(int id) {

    }

    @Override
    public void clickNotificationBtn() {

    }


    @Override
    public void showAnim(FragmentManager fragmentManager, int dirAnimLeft) {

    }

    /**
     * The message dialog's rename branches call this with the name from CommonDialogFragment, so a
     * subclass has to override it for those presses to take effect.
     */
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
    public void removeFiles(List<File> files) {

    }

    @Override
    public void restoreFiles(List<File> files) {

    }

    @Override
    public boolean isShowNoFolderView() {
        return false;
    }

    @Override
    public void showFloatMenu(int selectCount, boolean hasDirctory, boolean isHasZip) {

    }

    @Override
    public void permissionDenied() {

    }

    @Override
    public void updateEditBarState() {

    }

    @Override
    public void switchContentByViewMode(boolean isCategory) {

    }

    /**
     * Returns null instead of an empty list, like saveSelectedList.
     */
    @Override
    public List<FileInfo> getCheckedList() {
        return null;
    }

    @Override
    public void restoreCheckedList(List<FileInfo> mRestoreCheckedList) {

    }


    @Override
    public void refreshStorageInfoUiForLand(View progressBarAdapterView) {

    }

    /**
     * This is the target of the delete tag's positive button in onClick when the listener is this
     * activity; in this class it does nothing.
     */
    @Override
    public void deleteFileResponse() {

    }


    @Override
    public void clickAddPrivateMode() {

    }

    @Override
    public void clickRemovePrivateMode() {

    }

    /**
     * This is the target of the remove-private tag's positive button; a subclass must override it
     * for that press to have any effect.
     */
    @Override
    public void removePrivateMode() {

    }

    @Override
    public void updateCategoryNormalBarView() {

    }

    @Override
    public void notifyCategoryDone(boolean isDone) {

    }


    /**
     * Left empty here; subclasses override it if they need to react to activity results.
     */
    @Override
    public void activityResult() {

    }

}
