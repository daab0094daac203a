/*
 * Ties a SelectionManager to the activity's contextual action bar and carries out the chosen
 * operations on the selected media. Selection changes come in through refreshSelectedCount and
 * updateSupportedOperation, which rewrite the title and show or enable menu items by page state.
 * The menu exists only between onCreateActionMode and onDestroyActionMode, so menu updates made
 * outside that span do nothing. Clicks go first to an optional listener, then to share, a delete
 * confirmation, an album picker for copy or move, or the pick result. Copy, move and delete run
 * off the main thread and each ends in onFileTaskDone, which leaves selection, closes the bar,
 * signals the media provider and refreshes the fragment.
 */
package com.obdarel.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AlbumSelectActivity;
import com.obdarel.filemanager.app.FilterSelectionModeActivity;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaObject;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.manager.MediaStoreHelper;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The action mode of a selection: its title is the selected count, and its items act on the
 * selected media (select all, share, delete, copy and move to another album, and in a picker the
 * pick itself).
 */
public class ActionModeHandler implements ActionMode.Callback {
    /**
     * Request codes for the album picker started by the copy and move items; the code used tells
     * the two apart when the result comes back.
     */
    public static final int REQUEST_COPY = 102;
    public static final int REQUEST_MOVE = 103;
    /** Page states: where the selection is made. */
    public static final int PAGE_MOMENTS = 0;
    public static final int PAGE_ALBUM_SET = 1;
    public static final int PAGE_ALBUM = 2;
    public static final int PAGE_NEW_ALBUM = 6;
    public static final int PAGE_ALBUM_SELECT = 8;
    public static final int PAGE_GET_MULTI_CONTENT = 9;

    private final AbstractGalleryActivity mActivity;
    private final GalleryFragment mFragment;
    private final SelectionManager mSelectionManager;
    private ActionModeListener mListener;
    /**
     * The shown action mode, or null; set by startActionMode and cleared on finish or destroy, so
     * it also serves as the is-shown flag.
     */
    private ActionMode mActionMode;
    /**
     * The mode's menu, held only while the mode lives; while it is null, updateSupportedOperation
     * returns at once.
     */
    private Menu mMenu;
    /**
     * The last title set, kept so that onCreateActionMode can apply it when setTitle ran before
     * the mode existed.
     */
    private String mTitle;
    private int mPageState;
    private boolean mFromThirdApk;
    private int mFaceShowMaxNum;

    public interface ActionModeListener {
        boolean onActionItemClicked(MenuItem item);
    }

    public ActionModeHandler(AbstractGalleryActivity activity, GalleryFragment fragment,
            SelectionManager selectionManager) {
        mActivity = activity;
        mFragment = fragment;
        mSelectionManager = selectionManager;
    }

    /**
     * A page whose selection is its purpose (a picker) closes when the selection is left.
     */
    public static boolean monitorCloseEvent(ActionModeHandler handler) {
        // A null handler never asks for the page to close.
        if (handler == null) {
            return false;
        }
        int state = handler.mPageState;
        return state == PAGE_GET_MULTI_CONTENT || state == 5 || state > 100;
    }

    /**
     * Date headers show their select mark in the selection of the date grids, not in the
     * one-piece collage replace.
     */
    public static boolean showDateSelect(ActionModeHandler handler) {
        // False for a null handler and for page state 105; every other state shows the mark.
        return handler != null && handler.mPageState != 105;
    }

    public void setPageState(int state) {
        mPageState = state;
    }

    public int getPageState() {
        return mPageState;
    }

    public void setActionModeListener(ActionModeListener listener) {
        mListener = listener;
    }

    public void setFromThirdApk(boolean fromThirdApk) {
        mFromThirdApk = fromThirdApk;
    }

    public void setFaceShowMaxNum(int max) {
        mFaceShowMaxNum = max;
    }

    public void startActionMode() {
        // Only one mode at a time; a repeated call just refreshes the title and menu of the
        // current one.
        if (mActionMode == null) {
            mActionMode = mActivity.startActionMode(this);
        }
        refreshSelectedCount();
        updateSupportedOperation();
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            // The field is cleared before finish, so a call made again while the mode is finishing
            // sees null and does not finish it a second time; onDestroyActionMode then leaves
            // selection mode.
            ActionMode mode = mActionMode;
            mActionMode = null;
            mode.finish();
        }
    }

    public boolean isActionModeShown() {
        return mActionMode != null;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mActionMode != null) {
            mActionMode.setTitle(title);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void refreshSelectedCount() {
        // The title is only the selected count, e.g. "3" for three clicked paths; under select-all
        // it is the total minus the ones clicked off.
        setTitle(String.valueOf(mSelectionManager.getSelectedCount()));
    }

    public void updateSupportedOperation(Path path, boolean selected) {
        // The whole menu is recomputed from the current count, whatever path changed.
        updateSupportedOperation();
    }

    /**
     * The operations apply only while something is selected; a picker shows only its pick.
     */
    public void updateSupportedOperation() {
        if (mMenu == null) {
            return;
        }
        boolean any = mSelectionManager.getSelectedCount() > 0;
        // The new album's page and the filter pickers (face show, video story, private,
        // collage) hand their pick on too.
        boolean picker = mPageState == PAGE_GET_MULTI_CONTENT || mPageState == PAGE_NEW_ALBUM
                || (mPageState > 100 && mPageState < 105);
        boolean operations = mPageState == PAGE_MOMENTS || mPageState == PAGE_ALBUM_SET
                || mPageState == PAGE_ALBUM;
        // Worked case: on PAGE_ALBUM_SET with nothing selected, done is hidden, select all is
        // shown and enabled, share, copy and move are hidden, and delete is shown but disabled.
        // Select all stays enabled at zero so it can fill an empty selection.
        setItem(R.id.action_done, picker, any);
        setItem(R.id.action_select_all, operations || picker, true);
        setItem(R.id.action_share, operations && mPageState != PAGE_ALBUM_SET, any);
        setItem(R.id.action_delete, operations, any);
        // The albums page carries out no copy or move (AlbumSetFragment handles no 102/103).
        setItem(R.id.action_copy, operations && mPageState != PAGE_ALBUM_SET, any);
        setItem(R.id.action_move, operations && mPageState != PAGE_ALBUM_SET, any);
    }

    private void setItem(int id, boolean visible, boolean enabled) {
        MenuItem item = mMenu.findItem(id);
        // Items missing from the inflated menu are skipped.
        if (item != null) {
            item.setVisible(visible);
            item.setEnabled(enabled);
        }
    }

    public void resume() {
        // Back on screen with a selection still open but no bar (it was finished meanwhile), the
        // bar is shown again.
        if (mSelectionManager.inSelectionMode() && mActionMode == null) {
            startActionMode();
        }
    }

    public void pause() {
    }

    public void destroy() {
        mListener = null;
        finishActionMode();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.operation, menu);
        mMenu = menu;
        // Applies a title that was set before the mode existed.
        if (mTitle != null) {
            mode.setTitle(mTitle);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is stored again on prepare before the items are updated, so the updates go to
        // the menu being prepared.
        mMenu = menu;
        updateSupportedOperation();
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A listener that returns true takes the click over, and the built-in handling below is
        // skipped.
        if (mListener != null && mListener.onActionItemClicked(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_select_all) {
            // When select-all covers everything, this clears the selection, which also leaves
            // selection mode if auto-leave is on; otherwise, including after some items were
            // clicked off a select-all, it selects all again.
            if (mSelectionManager.inSelectAllMode()) {
                mSelectionManager.deSelectAll();
            } else {
                mSelectionManager.selectAll();
            }
            refreshSelectedCount();
            updateSupportedOperation();
            mFragment.refreshUI();
            return true;
        } else if (id == R.id.action_share) {
            share();
            return true;
        } else if (id == R.id.action_delete) {
            confirmDelete();
            return true;
        } else if (id == R.id.action_copy || id == R.id.action_move) {
            // The picker opens on all local media with get-content off; the target album comes
            // back through the activity result.
            Intent intent = new Intent(mActivity, AlbumSelectActivity.class);
            intent.putExtra("media-path", "/local/all");
            intent.putExtra("get-content", false);
            mActivity.startActivityForResult(intent,
                    id == R.id.action_copy ? REQUEST_COPY : REQUEST_MOVE);
            return true;
        } else if (id == R.id.action_done) {
            returnPicked();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // However the bar closes, the back key included, selection mode ends too; the menu
        // reference is dropped so later updates do nothing.
        mActionMode = null;
        mMenu = null;
        mSelectionManager.leaveSelectionMode();
    }

    /**
     * Copies the selection into the album DataManager.getObjectPath() names.
     */
    public void copy() {
        runPasteTask(TaskInfo.PASTE_COPY, getSelectedItems(), getDataManager().getObjectPath());
    }

    /**
     * Moves the selection into the album DataManager.getObjectPath() names.
     */
    public void move() {
        runPasteTask(TaskInfo.PASTE_CUT, getSelectedItems(), getDataManager().getObjectPath());
    }

    /**
     * Moves the given media (picked elsewhere, or just taken) into targetDir.
     */
    public void actionMoveInside(int actionId, ArrayList<Path> paths, String targetDir) {
        runPasteTask(TaskInfo.PASTE_CUT, toItems(paths), targetDir);
    }

    /**
     * Deletes the given media (an album stands for its items); after runs when they are gone.
     */
    public void actionDelete(ArrayList<Path> paths, Runnable after) {
        runDeleteTask(toItems(paths), after);
    }

    private DataManager getDataManager() {
        return mActivity.getDataManager();
    }

    private List<MediaItem> getSelectedItems() {
        return toItems(mSelectionManager.getSelected());
    }

    /**
     * The items the paths stand for; an album stands for all its items.
     */
    private List<MediaItem> toItems(List<Path> paths) {
        // A null list gives an empty result; null paths and objects that are neither item nor set
        // are skipped; an album adds every item, so an item selected both alone and through its
        // album appears twice.
        List<MediaItem> items = new ArrayList<MediaItem>();
        if (paths == null) {
            return items;
        }
        for (Path path : paths) {
            if (path == null) {
                continue;
            }
            MediaObject object = getDataManager().getMediaObject(path);
            if (object instanceof MediaItem) {
                items.add((MediaItem) object);
            } else if (object instanceof MediaSet) {
                MediaSet set = (MediaSet) object;
                items.addAll(set.getMediaItem(0, set.getMediaItemCount()));
            }
        }
        return items;
    }

    private void share() {
        List<MediaItem> items = getSelectedItems();
        if (items.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (MediaItem item : items) {
            uris.add(item.getContentUri());
        }
        Intent intent;
        // One item goes as ACTION_SEND with a single stream, more as ACTION_SEND_MULTIPLE with the
        // whole list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(items.size() == 1 && items.get(0).getMimeType() != null
                ? items.get(0).getMimeType() : "*/*");
        // Lets the chosen app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(intent,
                mActivity.getString(R.string.share)));
    }

    private void confirmDelete() {
        // The count is read once for the message, but the items are read again on confirm, so what
        // gets deleted is the selection at the moment of the tap.
        final int count = mSelectionManager.getSelectedCount();
        new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getQuantityString(
                        R.plurals.delete_selection, count, count))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runDeleteTask(getSelectedItems(), null);
                    }
                }).show();
    }

    /**
     * Hands the picked items back to the page that asked for them.
     */
    private void returnPicked() {
        // Filter pickers inside a FilterSelectionModeActivity get file paths, even an empty list;
        // every other page returns content URIs to its caller as an activity result.
        if (mPageState > 100 && mPageState < 105
                && mActivity instanceof FilterSelectionModeActivity) {
            ArrayList<String> paths = new ArrayList<String>();
            for (MediaItem item : getSelectedItems()) {
                paths.add(item.getFilePath());
            }
            ((FilterSelectionModeActivity) mActivity).deliverPicked(paths);
            return;
        }
        List<MediaItem> items = getSelectedItems();
        if (items.isEmpty()) {
            return;
        }
        Intent result = new Intent();
        ClipData clip = null;
        ContentResolver resolver = mActivity.getContentResolver();
        for (MediaItem item : items) {
            // The first URI creates the ClipData, whose mime types the resolver supplies; each
            // later one is appended as an item.
            if (clip == null) {
                clip = ClipData.newUri(resolver, "media", item.getContentUri());
            } else {
                clip.addItem(new ClipData.Item(item.getContentUri()));
            }
        }
        result.setClipData(clip);
        // The first URI also goes into the data field for callers that read a single result.
        result.setData(items.get(0).getContentUri());
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.setResult(Activity.RESULT_OK, result);
        mActivity.finish();
    }

    /**
     * Copies (PASTE_COPY) or moves (PASTE_CUT) the items' files into target as a task of the
     * file-task engine, which keeps their media provider rows in step. While it runs, the
     * application's handler is this page's: the progress popup shows and follows the task, and
     * at its end closes, the selection is left and the previous handler is back.
     */
    private void runPasteTask(int pasteType, List<MediaItem> items, String target) {
        // With no target, e.g. when DataManager.getObjectPath() gives null for copy or move,
        // nothing starts and the handler is not swapped.
        if (target == null) {
            return;
        }
        List<FileInfo> files = new ArrayList<FileInfo>();
        for (MediaItem item : items) {
            // Items without a file path are left out of the task.
            if (item.getFilePath() != null) {
                FileInfo info = new FileInfo(new File(item.getFilePath()));
                info.setMime(item.getMimeType());
                files.add(info);
            }
        }
        final FileManagerApplication application = FileManagerApplication.getInstance();
        // The handler installed now is restored when the task ends.
        final Handler previous = application.getAppHandler();
        // Bound to the main looper so that the popup is built and updated on the UI thread.
        application.setAppHandler(new Handler(Looper.getMainLooper()) {
            private ProgressPopupWindow mPopup;

            @Override
            public void handleMessage(Message msg) {
                TaskInfo info = (TaskInfo) msg.obj;
                // Three message kinds: a show-dialog message creates the popup, a progress message
                // updates it, and any other base type is taken as the end of the task.
                if (info.getBaseTaskType() == TaskInfo.TYPE_SHOW_DIALOG) {
                    mPopup = ProgressPopupWindow.newInstance(mActivity, info);
                    mPopup.setCancelable(false);
                    mPopup.show();
                } else if (info.getBaseTaskType() == TaskInfo.TYPE_PROGRESS) {
                    ProgressInfo progress = info.getProgressInfo();
                    // Progress goes to the popup's static views; e.g. a total of 2000000 and a
                    // progress of 500000 fill a quarter of the bar, and the second text is built
                    // from both numbers by FileUtils.safeFileSizeToString.
                    ProgressPopupWindow.mFirstProgressbar.setMax((int) progress.getTotal());
                    ProgressPopupWindow.mFirstProgressbar.setProgress(progress.getProgress());
                    ProgressPopupWindow.mTotalProgress.setText(progress.getUpdateInfo());
                    ProgressPopupWindow.mFirstTaskProgress.setText(FileUtils.safeFileSizeToString(
                            application, progress.getProgress(), progress.getTotal()));
                } else {
                    // The popup is absent if no show-dialog message came first.
                    if (mPopup != null) {
                        mPopup.dismiss();
                    }
                    // The previous handler comes back only while this one is still installed, so a
                    // handler set since then is left in place.
                    if (application.getAppHandler() == this) {
                        application.setAppHandler(previous);
                    }
                    // Only RESULT_FAILED counts as failure; a paste has no follow-up runnable.
                    onFileTaskDone(info.getResultCode() == TaskInfo.RESULT_FAILED, null);
                }
            }
        });
        // The task is requested only after the handler is installed, so the handler is in place
        // for its messages; the notification title comes from the paste type.
        CommonUtils.getBaseTaskInfo(application, -1, CommonUtils.getNotificationTitle(application, pasteType),
                pasteType, -1, -1, null, null, target, null, files, pasteType == TaskInfo.PASTE_COPY, -1);
    }

    /**
     * Deletes the items off the main thread; when done the selection is left and the media
     * provider, which the pages watch, has the new state.
     */
    private void runDeleteTask(final List<MediaItem> items, final Runnable after) {
        // SERIAL_EXECUTOR runs delete tasks one after another.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Counts the items that could not be deleted; every item is tried, and any failure
                // gives a single toast at the end.
                int failed = 0;
                for (MediaItem item : items) {
                    if (!delete(item)) {
                        failed++;
                    }
                }
                return failed;
            }

            @Override
            protected void onPostExecute(Integer failed) {
                // onPostExecute runs on the main thread, where the UI work in onFileTaskDone
                // belongs.
                onFileTaskDone(failed > 0, after);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void onFileTaskDone(boolean failed, Runnable after) {
        if (failed) {
            Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }
        // Leaving selection first means the leaveSelectionMode call in onDestroyActionMode finds
        // nothing left to do.
        mSelectionManager.leaveSelectionMode();
        finishActionMode();
        // Signals a change on the external files URI so that observers of the media provider
        // reload.
        mActivity.getContentResolver().notifyChange(FILES_URI, null);
        mFragment.refreshUI();
        if (after != null) {
            // The runnable runs last, after the UI has been refreshed.
            after.run();
        }
    }

    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * One item's deletion: the file and its media provider row.
     */
    private boolean delete(MediaItem item) {
        String from = item.getFilePath();
        // A missing path counts as a failure.
        if (from == null) {
            return false;
        }
        // A file already gone counts as deleted and FileUtils.delete is not called; the provider
        // row is removed either way, even when deleting the file failed.
        boolean deleted = !new File(from).exists() || FileUtils.delete(from);
        new MediaStoreHelper(mActivity).deleteFileInMediaStore(from);
        return deleted;
    }
}
