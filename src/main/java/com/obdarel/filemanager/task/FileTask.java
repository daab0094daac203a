/*
 * Runs pastes on an AsyncTask background thread and chains them. start() either runs a task,
 * recording it in RunningTaskMap and in the static sTasks map that cancel() reads, or queues it;
 * finish(), on the main thread, removes it from both, clears the application's paste list, sends
 * the result and starts the next waiting task. doInBackground first sums the bytes to move, then
 * handles each source in turn, recording failures on the TaskInfo instead of stopping. Byte counts
 * flow through a shared two-element array via publish() to onProgressUpdate().
 */
package com.obdarel.filemanager.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.manager.MediaStoreHelper;
import com.obdarel.filemanager.singleton.ResultTaskHandler;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file-task engine. One task runs at a time; tasks started meanwhile wait in
 * WaitingTaskList and run in order. A paste copies (type 2) or moves (type 1) its files into the
 * destination folder, giving a clashing name a "(n)" suffix, keeps the media store in step, and
 * sends through the application's handler: 23 when it starts (the popup), 24 for progress in
 * bytes, and its own type with the result and error codes when it ends.
 */
public class FileTask extends AsyncTask<Void, ProgressInfo, Void> {
    /**
     * Running instances by creation time, so cancel() can reach the AsyncTask object; guarded by
     * its own monitor.
     */
    private static final Map<Long, FileTask> sTasks = new HashMap<Long, FileTask>();
    /**
     * The last time handed out, kept so two tasks in the same millisecond still get distinct keys.
     */
    private static long sLastCreateTime;

    private final FileManagerApplication mApplication;
    private final TaskInfo mTask;
    private final MediaStoreHelper mMediaStoreHelper;

    private FileTask(FileManagerApplication application, TaskInfo task) {
        mApplication = application;
        mTask = task;
        mMediaStoreHelper = new MediaStoreHelper(application);
    }

    /** A creation time no other task has, used as the task's key everywhere. */
    public static synchronized long newCreateTime() {
        long now = System.currentTimeMillis();
        // Example: two calls in millisecond 1000 return 1000 and then 1001; a clock that moved
        // back also gets the last value plus 1, so the times only increase.
        sLastCreateTime = now > sLastCreateTime ? now : sLastCreateTime + 1;
        return sLastCreateTime;
    }

    /** Runs the task now, or queues it while another runs. Call on the main thread. */
    public static void start(FileManagerApplication application, TaskInfo task) {
        // Any running task means this one waits; the running task's finish() polls it later.
        if (RunningTaskMap.getRunningTaskSize() > 0) {
            WaitingTaskList.addWaitingTask(task);
            return;
        }
        // Registered before execution, so a start() made right after sees it and queues.
        RunningTaskMap.addRunningTask(task.getCreateTaskTime(), task);
        FileTask fileTask = new FileTask(application, task);
        synchronized (sTasks) {
            sTasks.put(task.getCreateTaskTime(), fileTask);
        }
        // The pool executor lets the work run beside other AsyncTasks; the queue above still keeps
        // file tasks to one at a time.
        fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cancels the task created at createTime, running or waiting. */
    public static boolean cancel(long createTime) {
        FileTask fileTask;
        synchronized (sTasks) {
            fileTask = sTasks.get(createTime);
        }
        if (fileTask != null) {
            // cancel(false) does not interrupt the thread; the loops poll isCancelled() and stop
            // at their next check, and onCancelled then runs instead of onPostExecute.
            return fileTask.cancel(false);
        }
        // A task not started yet is only dropped from the queue; no result message is sent for it.
        return WaitingTaskList.removeWaitingTask(createTime);
    }

    @Override
    protected void onPreExecute() {
        // Sent on the main thread before any work, so the popup shows first.
        send(mTask.message(TaskInfo.TYPE_SHOW_DIALOG));
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<FileInfo> list = mTask.getList();
        // Counts file bytes only, summed through folders, and is the total that progress is
        // measured against.
        long total = 0;
        for (FileInfo info : list) {
            total += sizeOf(info.getFile());
        }
        File destDir = new File(mTask.getDestPath());
        // A destination that neither is a folder nor can be created fails the whole task before
        // any source is touched.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            fail(TaskInfo.ERROR_IO);
            return null;
        }
        // done[0] is the bytes done so far and done[1] the total; move, copy and publish share the
        // array so they add to one count.
        long[] done = new long[]{0, total};
        for (FileInfo info : list) {
            // Cancel is checked between sources here; inside a source, copy() checks it itself.
            if (isCancelled()) {
                break;
            }
            File src = info.getFile();
            if (!src.exists()) {
                // The loop goes on with the other sources; a later failure overwrites the error
                // code, so the last one is reported.
                fail(TaskInfo.ERROR_SOURCE_MISSING);
                continue;
            }
            // Example: pasting folder /a into /a/b gives "/a/b/", which starts with "/a/", so the
            // folder would be copied into itself and is skipped.
            if (src.isDirectory() && isInside(destDir, src)) {
                fail(TaskInfo.ERROR_INTO_ITSELF);
                continue;
            }
            if (mTask.getTaskType() == TaskInfo.PASTE_CUT
                    && destDir.getAbsolutePath().equals(src.getParentFile().getAbsolutePath())) {
                // Moving a file into its own folder leaves it where it is.
                continue;
            }
            File dest = FileUtils.getUniqueFile(destDir, src.getName());
            try {
                if (mTask.getTaskType() == TaskInfo.PASTE_CUT) {
                    move(src, dest, done);
                } else {
                    copy(src, dest, done);
                    // After a cancel the copy is partial, so it is not handed to the scanner.
                    if (!isCancelled()) {
                        mMediaStoreHelper.scanPath(dest.getAbsolutePath(), info.getMime());
                    }
                }
                // Only destinations that exist are recorded; a file copy deleted after a cancel is
                // left out.
                if (dest.exists()) {
                    mTask.getDonePaths().add(dest.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O error fails the task, but the loop moves on to the next source.
                fail(TaskInfo.ERROR_IO);
            }
        }
        return null;
    }

    private void move(File src, File dest, long[] done) throws IOException {
        String oldPath = src.getAbsolutePath();
        long size = sizeOf(src);
        // A rename moves the whole tree at once, so its full size is added in one step; when
        // rename fails, as it can across filesystems, the source is copied and then deleted.
        if (src.renameTo(dest)) {
            done[0] += size;
            publish(dest.getName(), done);
        } else {
            copy(src, dest, done);
            // On a cancel the source is kept and the media store is left alone.
            if (isCancelled()) {
                return;
            }
            FileUtils.delete(oldPath);
        }
        // Runs after either route so the store's rows follow the new location.
        updateMediaStore(dest, oldPath);
    }

    private void updateMediaStore(File dest, String oldPath) {
        // Each file in the moved tree has its row moved; a child's old path is the old folder path
        // plus its name, since names inside the tree do not change.
        if (dest.isDirectory()) {
            File[] children = dest.listFiles();
            if (children != null) {
                for (File child : children) {
                    updateMediaStore(child, oldPath + "/" + child.getName());
                }
            }
            return;
        }
        mMediaStoreHelper.updateInMediaStore(dest.getAbsolutePath(), oldPath,
                FileUtils.getMIMEType(false, mApplication, dest.getAbsolutePath(), dest.getName()));
    }

    /** Copies a file or folder; a cancel stops it and removes the part written. */
    private void copy(File src, File dest, long[] done) throws IOException {
        if (src.isDirectory()) {
            // A folder that cannot be made fails this source as an I/O error.
            if (!dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (isCancelled()) {
                        return;
                    }
                    copy(child, new File(dest, child.getName()), done);
                }
            }
            return;
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (isCancelled()) {
                    break;
                }
                out.write(buffer, 0, n);
                // Each chunk of up to 64 KiB adds its size and publishes, so progress moves once
                // per buffer.
                done[0] += n;
                publish(src.getName(), done);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        // Runs after both streams are closed; only this plain file's partial copy is deleted here.
        if (isCancelled()) {
            dest.delete();
        }
    }

    private void publish(String name, long[] done) {
        // publishProgress delivers the value to onProgressUpdate on the main thread; the bytes
        // done are cast to int while the total stays a long.
        publishProgress(new ProgressInfo(name, (int) done[0], done[1], 1, mTask.getTaskType(),
                mTask.getCreateTaskTime()));
    }

    /**
     * Marks failure without stopping the loop; a later call replaces the error code.
     */
    private void fail(int errorCode) {
        mTask.setResultCode(TaskInfo.RESULT_FAILED);
        mTask.setErrorCode(errorCode);
    }

    private static boolean isInside(File dir, File folder) {
        // The trailing slashes make it a whole-name test: /a/bc is not inside /a/b, since "/a/bc/"
        // does not start with "/a/b/"; a folder pasted into itself also counts as inside.
        String d = dir.getAbsolutePath() + "/";
        return d.startsWith(folder.getAbsolutePath() + "/");
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            // A plain file gives its length; a missing one gives 0.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    @Override
    protected void onProgressUpdate(ProgressInfo... values) {
        TaskInfo info = mTask.message(TaskInfo.TYPE_PROGRESS);
        // Several values may arrive in one call; only the last, the newest count, is sent.
        info.setProgressInfo(values[values.length - 1]);
        send(info);
    }

    @Override
    protected void onPostExecute(Void result) {
        finish();
    }

    @Override
    protected void onCancelled(Void result) {
        // A cancel replaces any earlier failure codes before the common finish.
        mTask.setResultCode(TaskInfo.RESULT_CANCELLED);
        mTask.setErrorCode(TaskInfo.ERROR_CANCELLED);
        finish();
    }

    /** Ends this task: it leaves the running map, sends its result, and the next waiting one starts. */
    private void finish() {
        // Both completion paths end here on the main thread; the task leaves the running map
        // before the next one starts, or start() would queue that one again.
        long createTime = mTask.getCreateTaskTime();
        synchronized (sTasks) {
            sTasks.remove(createTime);
        }
        RunningTaskMap.removeRunningTask(createTime);
        if (mApplication.mFileInfoManager != null) {
            // The paste list saved for this task is done with (a folder's title waits for it).
            mApplication.mFileInfoManager.clearPasteList();
        }
        send(mTask.message(mTask.getTaskType()));
        // Only one waiting task starts here; its own finish() starts the one after it.
        TaskInfo next = WaitingTaskList.pollWaitingTask();
        if (next != null) {
            start(mApplication, next);
        }
    }

    private void send(TaskInfo info) {
        Handler handler = mApplication.getAppHandler();
        // The application's handler may be the shared ResultTaskHandler or another; either way the
        // TaskInfo travels as the message's obj with what 0.
        if (handler instanceof ResultTaskHandler) {
            ((ResultTaskHandler) handler).sendTaskInfo(info);
        } else if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0, info));
        }
    }

}
