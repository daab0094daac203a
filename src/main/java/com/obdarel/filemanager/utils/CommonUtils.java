package com.obdarel.filemanager.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.manager.CategoryManager;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.task.FileTask;

import java.io.File;
import java.util.List;

/**
 * Helpers shared by the private-zone and file screens: folders, installed packages, the file
 * browser's status values and the file tasks' titles and icons.
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils";

    public static final String LOCKER_ROOT = "/storage/emulated/0/Locker";
    public static final String LOCKER_PHOTOS = LOCKER_ROOT + "/Photos";
    public static final String LOCKER_DOCUMENTS = LOCKER_ROOT + "/Documents";

    /** mCurrentStatus values of the file browser. */
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_EDIT = 2;
    public static final int STATUS_SEARCH = 3;
    public static final int STATUS_COPY_NORMAL = 4;
    public static final int STATUS_CATEGORY_NORMAL = 5;

    /** Creates the private zone's folders. */
    public static void makeDirs() {
        for (String path : new String[]{LOCKER_ROOT, LOCKER_PHOTOS, LOCKER_DOCUMENTS}) {
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "makeDirs failed: " + path);
            }
        }
    }

    public static boolean isPkgInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Analytics event: there is no analytics service here, so it is logged. */
    public static void recordStatusEventForFA(Context context, String key, String value,
                                              FileManagerApplication application) {
        Log.d(TAG, "event " + key + "=" + value);
    }

    public static boolean isNormalStatus(FileManagerApplication application) {
        return application.mCurrentStatus == STATUS_NORMAL;
    }

    public static boolean isEditStatus(FileManagerApplication application) {
        return application.mCurrentStatus == STATUS_EDIT;
    }

    public static boolean isSearchStatus(FileManagerApplication application) {
        return application.mCurrentStatus == STATUS_SEARCH;
    }

    public static boolean isCopyNormalStatus(FileManagerApplication application) {
        return application.mCurrentStatus == STATUS_COPY_NORMAL;
    }

    public static boolean isCategoryNormalMode(int status) {
        return status == STATUS_CATEGORY_NORMAL;
    }

    /** 1 lists the path, 2 the category. */
    public static int getRefreshMode(String path, int category) {
        return category < 0 ? 1 : 2;
    }

    public static boolean isCategoryMode() {
        return CategoryManager.mCurrentMode == 1;
    }

    public static boolean isPathMode(String path) {
        return path != null && CategoryManager.mCurrentMode == 2;
    }

    public static boolean isPathMultiScreenChange(String tagMode, FileManagerApplication application) {
        return CategoryManager.mCurrentMode == 2;
    }

    public static boolean isPhoneTag(String tag) {
        return "phone".equals(tag);
    }

    public static String getStorageRootPath(String tag, MountManager mountManager) {
        return "/storage/emulated/0";
    }

    /** True when the browser is inside the private zone's folders. */
    public static boolean isPrivateLocation(FileManagerApplication application) {
        return application.mCurrentPath != null && application.mCurrentPath.startsWith(LOCKER_ROOT);
    }

    /** True while a file screen (which sets location 1) is in front. */
    public static boolean isFilePathLocation(FileManagerApplication application) {
        return application.mCurrentLocation == 1;
    }

    /** Paste tasks (1 move, 2 copy) show a horizontal bar with the bytes done. */
    public static boolean isShowHorizontalProgressBar(int taskType) {
        return taskType == TaskInfo.PASTE_CUT || taskType == TaskInfo.PASTE_COPY;
    }

    public static String getNotificationTitle(Context context, int taskType) {
        return context.getString(taskType == TaskInfo.PASTE_COPY ? R.string.task_copying : R.string.task_moving);
    }

    public static int getNotificationIconId(int taskType) {
        return taskType == TaskInfo.PASTE_COPY ? R.drawable.ic_task_copy : R.drawable.ic_task_move;
    }

    /**
     * Starts a file task, or queues it while another runs: baseTaskType 1 moves the list into
     * destPath, 2 copies it there. Its messages come back through the application's handler.
     * An unset filter (below 0) takes the task's type, which gives its popup the horizontal bar.
     */
    public static TaskInfo getBaseTaskInfo(FileManagerApplication application, int fileFilter, String title,
                                           int baseTaskType, int progressType, int adapterMode,
                                           String srcPath, String searchText, String destPath, String name,
                                           List<FileInfo> list, boolean isCopy, int sortType) {
        TaskInfo task = new TaskInfo(FileTask.newCreateTime(), baseTaskType, title, baseTaskType,
                fileFilter < 0 ? baseTaskType : fileFilter, adapterMode, searchText, srcPath, destPath,
                name, list, isCopy, sortType);
        FileTask.start(application, task);
        return task;
    }
}
