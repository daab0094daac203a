/*
 * Runs move and copy tasks through the file-task engine, with a Host subclass of the base activity
 * that records every TaskInfo handed to managerTaskResult. Each test writes fixture files under
 * SRC and queues tasks with CommonUtils.getBaseTaskInfo. It drains them with TestHost.runFileTasks
 * and then checks the files on disk, the media-store rows, the result and error codes, the running
 * and waiting task registries, the progress popup and the notifications. Tasks are matched across
 * all of these by their create time.
 */
package com.obdarel.filemanager.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.activity.ApplicationLockBaseActivity;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file-task engine's rules, seen through the base activity that routes its messages. */
@RunWith(RobolectricTestRunner.class)
public class FileTaskTest {
    /**
     * SRC is deleted and made again before each test and deleted after it.
     */
    private static final String SRC = "/storage/emulated/0/DCIM/tasktest";
    private static final String PHOTOS = "/storage/emulated/0/Locker/Photos";

    /** The base activity, recording the messages it is handed. */
    public static class Host extends ApplicationLockBaseActivity {
        /**
         * Holds the messages in the order they arrive.
         */
        final List<TaskInfo> messages = new ArrayList<TaskInfo>();

        @Override
        public void managerTaskResult(TaskInfo info) {
            // Recorded first, then passed to the base activity so its own handling of popup and
            // notifications still runs.
            messages.add(info);
            super.managerTaskResult(info);
        }

        /**
         * Filters on getBaseTaskType. Move results are found under TYPE_PASTE, copy results under
         * PASTE_COPY, and progress steps under TYPE_PROGRESS.
         */
        List<TaskInfo> ofType(int type) {
            List<TaskInfo> list = new ArrayList<TaskInfo>();
            for (TaskInfo info : messages) {
                if (info.getBaseTaskType() == type) {
                    list.add(info);
                }
            }
            return list;
        }
    }

    private Host host;
    private FileManagerApplication app;

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
        TestHost.fileTasks();
        // Leftovers from an earlier run are deleted before the folder is made again.
        FileUtils.delete(SRC);
        new File(SRC).mkdirs();
        // setup() brings the host to the resumed state, so it is there to receive task messages.
        host = Robolectric.buildActivity(Host.class).setup().get();
        app = FileManagerApplication.getInstance();
    }

    @After
    public void tearDown() {
        // Remaining tasks are drained before SRC is deleted, so that none runs against missing
        // files or spills into the next test.
        TestHost.runFileTasks();
        FileUtils.delete(SRC);
    }

    private static File file(String name, int size) throws IOException {
        File file = new File(SRC, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private static List<FileInfo> infos(File... files) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (File f : files) {
            // Each FileInfo uses the file's path for both path arguments, with the other arguments
            // null or false.
            list.add(FileUtils.createFileInfo(null, f, f.getPath(), f.getPath(), null, false, false));
        }
        return list;
    }

    private TaskInfo move(String dest, File... files) {
        // The call also starts or queues the task, as the ordering test shows: after three calls
        // one runs and two wait. The returned TaskInfo serves only for its create time.
        return CommonUtils.getBaseTaskInfo(app, -1, "move", TaskInfo.PASTE_CUT, -1, -1, null, null,
                dest, null, infos(files), false, -1);
    }

    private String mediaName(String path) {
        // Looks up the bucket name of the row whose _data equals the path, and gives null when no
        // row has that path.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[]{"bucket_display_name"},
                "_data=?", new String[]{path}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void moveRenamesOnClashAndItsMediaRowFollows() throws IOException {
        File a = file("a.jpg", 3000);
        TestHost.addMedia(a.getPath(), "image/jpeg");
        new File(PHOTOS).mkdirs();
        // An empty file with the same name forces a name clash at the destination.
        new File(PHOTOS, "a.jpg").createNewFile();

        move(PHOTOS, a);
        TestHost.runFileTasks();

        // The clash is resolved by adding "(1)" before the extension, so "a.jpg" becomes
        // "a(1).jpg". The existing empty file stays at length 0.
        File moved = new File(PHOTOS, "a(1).jpg");
        assertTrue(moved.isFile());
        assertEquals(3000, moved.length());
        assertEquals(0, new File(PHOTOS, "a.jpg").length());
        assertFalse(a.exists());
        // The row at the old path is gone, and the moved file's row takes the destination folder's
        // name as its bucket.
        assertNull(mediaName(a.getPath()));
        assertEquals("Photos", mediaName(moved.getPath()));
        TaskInfo result = host.ofType(TaskInfo.TYPE_PASTE).get(0);
        assertEquals(TaskInfo.RESULT_OK, result.getResultCode());
        // getDonePaths lists the final paths after any renaming.
        assertEquals(Arrays.asList(moved.getPath()), result.getDonePaths());
    }

    @Test
    public void copyInsertsARowAndKeepsTheSource() throws IOException {
        File b = file("b.mp4", 10);
        // PASTE_COPY leaves the source in place and adds a row for the new file.
        CommonUtils.getBaseTaskInfo(app, -1, "copy", TaskInfo.PASTE_COPY, -1, -1, null, null,
                PHOTOS, null, infos(b), false, -1);
        TestHost.runFileTasks();

        assertTrue(b.exists());
        assertTrue(new File(PHOTOS, "b.mp4").isFile());
        assertEquals("Photos", mediaName(PHOTOS + "/b.mp4"));
        assertEquals(TaskInfo.PASTE_COPY, host.ofType(TaskInfo.PASTE_COPY).get(0).getBaseTaskType());
    }

    @Test
    public void missingSourceReportsItsErrorAndTheRestStillMoves() throws IOException {
        File gone = file("gone.txt", 5);
        File kept = file("kept.txt", 5);
        move(PHOTOS, gone, kept);
        // The file is deleted after queuing but before running, so the source check is made at run
        // time.
        gone.delete();
        TestHost.runFileTasks();

        TaskInfo result = host.ofType(TaskInfo.TYPE_PASTE).get(0);
        // One missing source fails the whole task with the source-missing error, yet kept.txt is
        // still moved.
        assertEquals(TaskInfo.RESULT_FAILED, result.getResultCode());
        assertEquals(TaskInfo.ERROR_SOURCE_MISSING, result.getErrorCode());
        assertTrue(new File(PHOTOS, "kept.txt").isFile());
    }

    @Test
    public void aFolderIsNotMovedIntoItself() throws IOException {
        File dir = new File(SRC, "dir");
        dir.mkdirs();
        // The destination lies inside the folder being moved.
        move(dir.getPath() + "/inner", dir);
        TestHost.runFileTasks();

        assertEquals(TaskInfo.ERROR_INTO_ITSELF, host.ofType(TaskInfo.TYPE_PASTE).get(0).getErrorCode());
        // The refused folder stays where it was.
        assertTrue(dir.isDirectory());
    }

    @Test
    public void tasksWaitAndRunInOrderWhileThePopupFollowsTheRunningOne() throws IOException {
        TaskInfo first = move(PHOTOS, file("1.txt", 5));
        TaskInfo second = move(PHOTOS, file("2.txt", 5));
        TaskInfo third = move(PHOTOS, file("3.txt", 5));
        // The first task runs at once, the later ones wait in creation order, and peek shows the
        // oldest waiting task.
        assertEquals(1, RunningTaskMap.getRunningTaskSize());
        assertEquals(2, WaitingTaskList.getWaitingTaskSize());
        assertEquals(second.getCreateTaskTime(), WaitingTaskList.peekWaitingTask().getCreateTaskTime());

        // Idling shows the popup, which follows the running first task.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.mProgressDialog.isShowing());
        assertEquals(first.getCreateTaskTime(), ProgressPopupWindow.getCreateTaskTime());

        // Drained tasks report in creation order.
        TestHost.runFileTasks();
        List<TaskInfo> results = host.ofType(TaskInfo.TYPE_PASTE);
        assertEquals(3, results.size());
        assertEquals(first.getCreateTaskTime(), results.get(0).getCreateTaskTime());
        assertEquals(second.getCreateTaskTime(), results.get(1).getCreateTaskTime());
        assertEquals(third.getCreateTaskTime(), results.get(2).getCreateTaskTime());
        // The popup's create time is left at the last task, while mProgressDialog is cleared once
        // all tasks end.
        assertEquals(third.getCreateTaskTime(), ProgressPopupWindow.getCreateTaskTime());
        assertNull(app.mProgressDialog);
        assertEquals(0, RunningTaskMap.getRunningTaskSize());
    }

    @Test
    public void hiddenPopupLeavesProgressToNotificationsClearedOnlyWhenAllEnd() throws IOException {
        // A second task is queued, so that notifications are cleared only after both tasks end.
        move(PHOTOS, file("big.bin", 300 * 1024));
        move(PHOTOS, file("next.bin", 10));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Hiding the popup sets mCurrentProgressMode to 2, from which progress goes to
        // notifications instead of the popup.
        app.mProgressDialog.findViewById(R.id.progress_hide).performClick();
        assertEquals(2, app.mCurrentProgressMode);

        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.runFileTasks();

        List<TaskInfo> progress = host.ofType(TaskInfo.TYPE_PROGRESS);
        ProgressInfo last = progress.get(0).getProgressInfo();
        // The first progress message recorded already reports 307200 of 307200 bytes for big.bin.
        assertEquals(300 * 1024, last.getProgress());
        assertEquals(300 * 1024, last.getTotal());
        assertEquals("big.bin", last.getUpdateInfo());
        // No notification is left once every task has ended.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void notificationShowsPercentAndSizes() throws IOException {
        move(PHOTOS, file("half.bin", 256 * 1024));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app.mProgressDialog.findViewById(R.id.progress_hide).performClick();
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);

        // One progress step by hand: 45 of 180 bytes is 25%.
        TaskInfo step = RunningTaskMap.getRunningTask(ProgressPopupWindow.getCreateTaskTime())
                .message(TaskInfo.TYPE_PROGRESS);
        // The arguments are the name, 45 bytes done of 180, then 1, PASTE_CUT and the create time
        // of the running task, which is found through the popup's create time.
        step.setProgressInfo(new ProgressInfo("half.bin", 45, 180, 1, TaskInfo.PASTE_CUT, step.getCreateTaskTime()));
        // Passed straight to the host, the way the engine hands over its own messages.
        host.managerTaskResult(step);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("25%", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Both sizes get units: 45 and 180 stay in bytes, 1536 * 1024 = 1572864 bytes shows as 1.5
        // MB, and 4 * 1024 * 1024 shows as 4.0 MB, so units step by 1024 and show one decimal.
        assertEquals("45 B/180 B", FileUtils.safeFileSizeToString(host, 45, 180));
        assertEquals("1.5 MB/4.0 MB", FileUtils.safeFileSizeToString(host, 1536 * 1024, 4 * 1024 * 1024));
        TestHost.runFileTasks();
        // The notification is cleared once the task ends.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void cancelFromThePopupStopsTheTaskAndDropsAWaitingOne() throws IOException {
        File c = file("c.bin", 100);
        TaskInfo first = move(PHOTOS, c);
        TaskInfo waiting = move(PHOTOS, file("w.bin", 5));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The popup's cancel button acts on the running task, and FileTask.cancel with the waiting
        // task's create time removes it from the queue and returns true.
        app.mProgressDialog.findViewById(R.id.progress_cancel).performClick();
        assertTrue(FileTask.cancel(waiting.getCreateTaskTime()));
        assertEquals(0, WaitingTaskList.getWaitingTaskSize());
        TestHost.runFileTasks();

        TaskInfo result = host.ofType(TaskInfo.TYPE_PASTE).get(0);
        assertEquals(first.getCreateTaskTime(), result.getCreateTaskTime());
        assertEquals(TaskInfo.RESULT_CANCELLED, result.getResultCode());
        // Only the cancelled running task reports a paste result, and the dropped waiting task
        // reports none.
        assertEquals(1, host.ofType(TaskInfo.TYPE_PASTE).size());
        // The cancelled move leaves c.bin at its source and nothing at the destination.
        assertTrue(c.exists());
        assertFalse(new File(PHOTOS, "c.bin").exists());
        assertNull(app.mProgressDialog);
    }
}
