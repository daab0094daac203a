package com.obdarel.filemanager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.TaskInfo;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives files shared from another app (ACTION_SEND / ACTION_SEND_MULTIPLE, file or content
 * URIs) and copies them into the private zone: images and videos into Locker/Photos, the rest
 * into Locker/Documents, with the progress popup of the file tasks. While the private zone is
 * locked the share is kept, the flag set, and the lock screen shown over the private-zone home,
 * which after unlocking starts this screen again (ApplicationLockActivity.judgeFromShareAction).
 */
public class ShareWithActivity extends ApplicationLockBaseActivity {
    private static final String PACKAGE = "com.obdarel.privatezone";
    /** The share waiting for the unlock. */
    private static Intent sPendingIntent;

    protected String getFlagKey() {
        return "private_zone_share_with_activity";
    }

    /** 2 copies the files, 1 moves them. */
    protected int getTaskType() {
        return TaskInfo.PASTE_COPY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (SpUtil.getBoolean(getApplicationContext(), "private_zone_fromapplicationlockactivity", false)) {
            SpUtil.putBoolean(getApplicationContext(), "private_zone_fromapplicationlockactivity", false);
            intent = sPendingIntent;
            sPendingIntent = null;
        } else if (ApplicationLockState.getApplicationLockState(getPackageManager(), PACKAGE) == 1) {
            sPendingIntent = intent;
            SpUtil.putBoolean(getApplicationContext(), getFlagKey(), true);
            startActivities(new Intent[]{new Intent(this, ApplicationLockActivity.class),
                    new Intent(this, LockActivity.class)});
            finish();
            return;
        }
        if (intent == null || !startTasks(intent)) {
            finish();
        }
    }

    /** Starts one task per destination; false when the intent names no file that exists. */
    private boolean startTasks(Intent intent) {
        action = intent.getAction();
        uris.clear();
        if (Intent.ACTION_SEND.equals(action)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                uris.addAll(list);
            }
        }
        paths = new ArrayList<String>();
        types.clear();
        List<FileInfo> photos = new ArrayList<FileInfo>();
        List<FileInfo> documents = new ArrayList<FileInfo>();
        for (Uri item : uris) {
            path = GalleryUtils.getFilePathFromUri(this, item);
            if (path == null || !new File(path).isFile()) {
                continue;
            }
            type = FileUtils.getMIMEType(false, this, path, FileUtils.getFileName(path));
            paths.add(path);
            types.add(type);
            FileInfo info = FileUtils.createFileInfo(this, new File(path), path, path, type, false, false);
            if (type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
                photos.add(info);
            } else {
                documents.add(info);
            }
        }
        String title = getString(getTaskType() == TaskInfo.PASTE_COPY ? R.string.task_copying : R.string.task_moving);
        if (!photos.isEmpty()) {
            CommonUtils.getBaseTaskInfo(mApplication, -1, title, getTaskType(), -1, -1, null, null,
                    CommonUtils.LOCKER_PHOTOS, null, photos, false, -1);
        }
        if (!documents.isEmpty()) {
            CommonUtils.getBaseTaskInfo(mApplication, -1, title, getTaskType(), -1, -1, null, null,
                    CommonUtils.LOCKER_DOCUMENTS, null, documents, false, -1);
        }
        return !paths.isEmpty();
    }

    /** The screen closes once every task it started has ended. */
    @Override
    public void onTaskComplete(TaskInfo mResultInfo) {
        super.onTaskComplete(mResultInfo);
        if (RunningTaskMap.getRunningTaskSize() == 0 && WaitingTaskList.getWaitingTaskSize() == 0) {
            finish();
        }
    }
}
