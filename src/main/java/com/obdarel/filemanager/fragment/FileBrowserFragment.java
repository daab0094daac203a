/*
 * Keeps a file list for a file screen. It lists a folder from disk or a category from the media
 * provider, sorts it, tracks the checked items, and runs the screen's delete, new-folder and
 * private-zone move commands. The screen drives it through IActivityListener calls, and it answers
 * through the activity as AbsListViewFragmentListener when the activity implements that. mFileList
 * and mCheckedList are the shared state, and most changes to them end in onListChanged so the
 * subclass redraws. Moves hand the checked files to FileInfoManager and the task engine; their
 * results arrive in managerTaskResult, which shows and updates the progress popup and relists when
 * a move ends.
 */
package com.obdarel.filemanager.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.IActivityListener;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.dialog.CommonDialogFragment;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.manager.FileInfoManager;
import com.obdarel.filemanager.manager.MediaStoreHelper;
import com.obdarel.filemanager.manager.MountManager;
import com.obdarel.filemanager.task.FileTask;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.PermissionUtil;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A file list bound to a file screen: it lists a folder or a category, keeps the selection, and
 * runs the screen's commands (delete, new folder, moves in and out of the private zone through
 * the task engine). The screen hears back through AbsListViewFragmentListener.
 */
public abstract class FileBrowserFragment extends Fragment implements IActivityListener {

    /** Callbacks from the list to the screen that shows it. */
    public interface AbsListViewFragmentListener {
        /**
         * notifySelection passes the checked count and whether any checked item is a folder;
         * canShare is always true and the other flags are always false.
         */
        void updateEditBar(int count, boolean hasDir, boolean hasZip, boolean hasDrm, boolean canShare,
                           boolean hasAllPrivate, boolean isFLorSDDrm);

        void reSearch();

        void setFileActionMode(int mode);

        int getFileActionMode();

        void updateBarView();

        void updateNormalBarView();

        void changeSearchMode(boolean isSearchMode);

        void toShowForbiddenDialog();

        void pasteBtnUpdated();

        void toReleaseWakeLock();

        void HideActionbar(boolean isHide);

        void isDeleteFlag(boolean flag);

        int getSlideLimit();

        void refreshSafeFilesCategory();

        void showBottomView(String text);

        /**
         * Called with 2 after a delete and with 1 when a move ends.
         */
        void updateBarTitle(int taskType);

        void cancelScrollActionbar();

        void enableScrollActionbar();

        void updateSearch(String query);

        void setCaseNotFinish(boolean isCaseNotFinish);

        void doHideFloatButton();

        /**
         * Receives whether the list holds any file, after each relist and each menu preparation.
         */
        void updateBarviewNoFile(Boolean hasFile);
    }

    /** Categories of the add dialog, found in the media provider by mime type. */
    public static final int CATEGORY_DOCS = 0;
    public static final int CATEGORY_MUSIC = 1;
    public static final int CATEGORY_ARCHIVES = 2;
    /**
     * Each row holds the LIKE patterns for the mime_type column, indexed by the CATEGORY_
     * constants, and queryCategory joins them with OR. % is the SQL wildcard, so text/% matches
     * text/plain.
     */
    private static final String[][] CATEGORY_MIMES = {
            {"text/%", "application/pdf", "application/msword", "application/vnd.%"},
            {"audio/%"},
            {"application/zip", "application/x-rar-compressed", "application/x-7z-compressed",
                    "application/x-tar", "application/gzip"}};

    /**
     * Shared application state: mCurrentPath, mCurrentStatus, mProgressDialog and mFileInfoManager
     * live there, so other screens see the same path and progress popup.
     */
    protected final FileManagerApplication mApplication = FileManagerApplication.getInstance();
    protected final List<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * The checked items. refreshAdapter's retainAll keeps them a subset of mFileList using
     * FileInfo equality.
     */
    protected final List<FileInfo> mCheckedList = new ArrayList<FileInfo>();
    protected boolean mIsEditMode = false;
    protected boolean mPermissionDenied = false;
    protected String mViewMode;
    /** The first folder listed; Back from it closes the screen. */
    private String mRootPath;
    /**
     * The category listed, or -1 when a folder is listed. It decides how refreshCurrent relists
     * and whether Back closes the screen.
     */
    private int mCategory = -1;

    /** Shows the current list, selection and view mode. */
    protected abstract void onListChanged();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Draws the list as soon as the activity exists; it may still be empty until
        // refreshAdapter runs.
        notifyListChanged();
    }

    /** The screen's menu is built by the screen; the list only tells whether it has files. */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() instanceof AbsListViewFragmentListener) {
            ((AbsListViewFragmentListener) getActivity()).updateBarviewNoFile(!mFileList.isEmpty());
        }
    }

    /**
     * Null when detached or when the activity does not implement the callbacks, so each caller
     * checks it.
     */
    private AbsListViewFragmentListener listener() {
        return isAdded() && getActivity() instanceof AbsListViewFragmentListener
                ? (AbsListViewFragmentListener) getActivity() : null;
    }

    private void notifyListChanged() {
        // A detached fragment has no screen to update.
        if (!isAdded()) {
            return;
        }
        onListChanged();
        AbsListViewFragmentListener l = listener();
        if (l != null) {
            l.updateBarView();
            l.updateBarviewNoFile(!mFileList.isEmpty());
        }
    }

    private void notifySelection() {
        onListChanged();
        AbsListViewFragmentListener l = listener();
        if (l != null) {
            // hasDir ORs over all checked items, so a single folder among them is enough.
            boolean hasDir = false;
            for (FileInfo info : mCheckedList) {
                hasDir |= info.isDirectory();
            }
            l.updateEditBar(mCheckedList.size(), hasDir, false, false, true, false, false);
        }
    }

    /**
     * mode 1 lists the path, 2 the category, 4 the same from the cache (listed again here).
     */
    @Override
    public boolean refreshAdapter(String path, int category, int mode, int topPos,
                                  boolean isFromSearchFinish, boolean isFromCopy) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        // Without storage permission the list is emptied rather than read, and the method still
        // returns true.
        if (PermissionUtil.isAllowPermission(mApplication)) {
            // Mode 4 relists the category when one is given; otherwise it falls through to the
            // path.
            if (mode == 2 || (mode == 4 && category >= 0)) {
                list = queryCategory(category);
            } else if (path != null) {
                File[] files = new File(path).listFiles();
                // listFiles returns null for a missing or unreadable folder. The old list is then
                // kept and false is returned.
                if (files == null) {
                    return false;
                }
                for (File file : files) {
                    // Hidden entries (names starting with a dot) are left out.
                    if (!file.isHidden()) {
                        list.add(new FileInfo(file));
                    }
                }
                // Only the first folder listed becomes the root, so later openFolder calls do not
                // move it.
                if (mRootPath == null) {
                    mRootPath = path;
                }
            }
        }
        // Mode 4 with a category still sets mCategory to -1, so Back and refreshCurrent then treat
        // the list as a folder.
        mCategory = mode == 2 ? category : -1;
        sortFiles(list, SharedPreferenceUtils.getPrefsSortBy(mApplication));
        mFileList.clear();
        mFileList.addAll(list);
        // Checked items that are no longer listed are dropped.
        mCheckedList.retainAll(mFileList);
        notifyListChanged();
        return true;
    }

    private List<FileInfo> queryCategory(int category) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        // An out-of-range category gives an empty list instead of an index error.
        if (category < 0 || category >= CATEGORY_MIMES.length) {
            return list;
        }
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < CATEGORY_MIMES[category].length; i++) {
            // Builds one placeholder per pattern: music gets a single mime_type LIKE ?, archives
            // get five joined by OR. The patterns are bound as arguments.
            selection.append(i == 0 ? "" : " OR ").append("mime_type LIKE ?");
        }
        Cursor cursor = mApplication.getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[]{"_data"},
                selection.toString(), CATEGORY_MIMES[category], null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                File file = data == null ? null : new File(data);
                // Skips rows whose path is null, whose file is gone or is a folder, and files
                // under CommonUtils.LOCKER_ROOT.
                if (file != null && file.isFile() && !data.startsWith(CommonUtils.LOCKER_ROOT)) {
                    list.add(new FileInfo(file));
                }
            }
        } finally {
            // Closed in finally so that an exception while reading does not leave the cursor open.
            cursor.close();
        }
        return list;
    }

    /** Folders first, then by name, newest, largest, or extension (0, 1, 2, 3). */
    public static void sortFiles(List<FileInfo> list, final int sortBy) {
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                // Folders always come before files, whatever the sort. Ties in the chosen key fall
                // back to a case-insensitive name comparison, and sortBy 0 or any unknown value
                // sorts by name only.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                int result = 0;
                if (sortBy == 1) {
                    // Comparing b before a gives descending order: newest and largest first.
                    result = Long.compare(b.getFileLastModifiedTime(), a.getFileLastModifiedTime());
                } else if (sortBy == 2) {
                    result = Long.compare(b.getFileSize(), a.getFileSize());
                } else if (sortBy == 3) {
                    result = extension(a.getFileName()).compareTo(extension(b.getFileName()));
                }
                return result != 0 ? result
                        : a.getFileName().compareToIgnoreCase(b.getFileName());
            }
        });
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // Lowercased with Locale.ROOT so the order does not depend on the device language. A name
        // without a dot gets an empty extension, which sorts first on that key.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** A tap: a folder opens; in selection a file is checked or unchecked. */
    protected void onItemClick(FileInfo info) {
        // Folders open even in selection mode; tapping a file outside selection does nothing here.
        if (info.isDirectory()) {
            openFolder(info.getFileAbsolutePath());
        } else if (mIsEditMode) {
            toggleChecked(info);
        }
    }

    /** A long press starts the selection with this item. */
    protected void onItemLongClick(FileInfo info) {
        // Entering selection clears the checked list first, so the long-pressed item ends up as
        // the only one checked.
        if (!mIsEditMode) {
            clickEditBtn();
            AbsListViewFragmentListener l = listener();
            if (l != null) {
                l.HideActionbar(false);
            }
        }
        toggleChecked(info);
    }

    protected void toggleChecked(FileInfo info) {
        // remove returns false when the item is absent, so one call both unchecks an item and
        // detects a new check.
        if (!mCheckedList.remove(info)) {
            mCheckedList.add(info);
        }
        notifySelection();
    }

    protected boolean isChecked(FileInfo info) {
        return mCheckedList.contains(info);
    }

    private void openFolder(String path) {
        // The path is stored on the application so that refreshCurrent and Back can read it later.
        mApplication.mCurrentPath = path;
        // The selection does not carry over from one folder to another.
        mCheckedList.clear();
        refreshAdapter(path, -1, 1, 1, false, false);
        if (mIsEditMode) {
            notifySelection();
        }
    }

    @Override
    public void onBackPressed() {
        String path = mApplication.mCurrentPath;
        String parent = path == null ? null : new File(path).getParent();
        // Back closes the screen when a category is shown, when there is no parent (or no path),
        // or when the current folder is the first one listed; otherwise it goes up one level.
        if (mCategory >= 0 || parent == null || path.equals(mRootPath)) {
            getActivity().finish();
        } else {
            openFolder(parent);
        }
    }

    @Override
    public void clickEditBtn() {
        mIsEditMode = true;
        // clickEditBtn and updateActionMode keep the application's status in step with
        // mIsEditMode.
        mApplication.mCurrentStatus = CommonUtils.STATUS_EDIT;
        mCheckedList.clear();
        notifySelection();
    }

    @Override
    public void updateActionMode(int mode) {
        // Only the switch back to normal mode is handled; other modes are ignored.
        if (mode == CommonUtils.STATUS_NORMAL) {
            mIsEditMode = false;
            mApplication.mCurrentStatus = CommonUtils.STATUS_NORMAL;
            mCheckedList.clear();
            onListChanged();
        }
    }

    @Override
    public void clearChecked() {
        mCheckedList.clear();
        if (isAdded()) {
            onListChanged();
        }
    }

    @Override
    public void clickDeleteBtn(int mode) {
        // With nothing checked, no confirmation dialog is shown.
        if (!mCheckedList.isEmpty()) {
            CommonDialogFragment.getInstance(getFragmentManager(),
                    getString(R.string.files_delete_confirm), "DeleteDialogTag").showDialog();
        }
    }

    @Override
    public void deleteFileResponse() {
        MediaStoreHelper helper = new MediaStoreHelper(mApplication);
        for (FileInfo info : mCheckedList) {
            deleteAll(info.getFile(), helper);
        }
        // The list is read back from disk, so any entry that failed to delete stays listed.
        mCheckedList.clear();
        refreshCurrent();
        AbsListViewFragmentListener l = listener();
        if (l != null) {
            l.updateBarTitle(2);
        }
    }

    private static void deleteAll(File file, MediaStoreHelper helper) {
        // Depth first: children are deleted before their folder, because File.delete fails on a
        // folder that is not empty. The media store entry is removed only for paths actually
        // deleted; failures are silent and the rest carries on.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child, helper);
            }
        }
        if (file.delete()) {
            helper.deleteFileInMediaStore(file.getAbsolutePath());
        }
    }

    private void refreshCurrent() {
        // Relists the current category with mode 2 when one is set, otherwise the current folder
        // with mode 1.
        refreshAdapter(mApplication.mCurrentPath, mCategory, mCategory >= 0 ? 2 : 1, 1, false, false);
    }

    @Override
    public void clickSetPublicBtn() {
        if (!mCheckedList.isEmpty()) {
            CommonDialogFragment.getInstance(getFragmentManager(),
                    getString(R.string.files_set_public_confirm), "SetPublicDialogTag").showDialog();
        }
    }

    /** Moves the selection out of the private zone to the phone storage root. */
    @Override
    public void moveToPublic() {
        // The target is the phone storage root from MountManager; a null root makes startMove do
        // nothing.
        startMove(CommonUtils.getStorageRootPath("phone", MountManager.getInstance()));
    }

    /** Moves the selection into the private folder desPath. */
    @Override
    public void clickSetPrivate(String desPath) {
        startMove(desPath);
    }

    private void startMove(String desPath) {
        if (mCheckedList.isEmpty() || desPath == null) {
            return;
        }
        // The manager is created on first use and stored on the application, so later calls reuse
        // the same paste list.
        if (mApplication.mFileInfoManager == null) {
            mApplication.mFileInfoManager = new FileInfoManager(mApplication);
        }
        FileInfoManager manager = mApplication.mFileInfoManager;
        manager.clearPasteList();
        // The checked list is copied, so later selection changes do not alter the queued move.
        manager.savePasteList(-1, 1, new ArrayList<FileInfo>(mCheckedList));
        CommonUtils.getBaseTaskInfo(mApplication, -1, mApplication.getString(R.string.files_moving),
                manager.getPasteType(), -1, -1, null, null, desPath, null,
                manager.getPasteList(), false, -1);
    }

    /**
     * Task results: 23 opens the progress popup, 24 moves it on, 1 ends a move (the list is
     * listed again and the screen told). -3 from the exit dialog cancels the task shown.
     */
    @Override
    public void managerTaskResult(TaskInfo taskInfo) {
        switch (taskInfo.getBaseTaskType()) {
            case TaskInfo.TYPE_SHOW_DIALOG:
                // Any earlier popup is dismissed first, so the application holds at most one.
                dismissProgress();
                if (isAdded()) {
                    // newInstance records this task's creation time in a static field.
                    // TYPE_PROGRESS writes to the popup only when the times match, so another
                    // task's progress does not appear in it.
                    mApplication.mProgressDialog = ProgressPopupWindow.newInstance(getActivity(), taskInfo);
                    // Not cancelable, so the popup closes only through its Hide and Cancel buttons
                    // or by code.
                    mApplication.mProgressDialog.setCancelable(false);
                    mApplication.mProgressDialog.show();
                }
                break;
            case TaskInfo.TYPE_PROGRESS:
                ProgressInfo progress = taskInfo.getProgressInfo();
                if (mApplication.mProgressDialog != null && progress != null
                        && ProgressPopupWindow.getCreateTaskTime() == taskInfo.getCreateTaskTime()) {
                    // Writes straight into the popup's static views.
                    ProgressPopupWindow.mFirstProgressbar.setMax((int) progress.getTotal());
                    ProgressPopupWindow.mFirstProgressbar.setProgress(progress.getProgress());
                    ProgressPopupWindow.mTotalProgress.setText(progress.getUpdateInfo());
                    ProgressPopupWindow.mFirstTaskProgress.setText(FileUtils.safeFileSizeToString(
                            mApplication, progress.getProgress(), progress.getTotal()));
                }
                break;
            case TaskInfo.TYPE_PASTE:
                // A finished move closes the popup, drops the selection and relists, so the moved
                // files leave or join the list.
                dismissProgress();
                mCheckedList.clear();
                refreshCurrent();
                AbsListViewFragmentListener l = listener();
                if (l != null) {
                    l.updateBarTitle(1);
                }
                break;
            default:
                break;
        }
    }

    private void dismissProgress() {
        if (mApplication.mProgressDialog != null) {
            // dismiss can throw once the popup's window is gone; the reference is cleared either
            // way.
            try {
                mApplication.mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mApplication.mProgressDialog = null;
        }
    }

    @Override
    public void clickNewFolderBtn() {
        final EditText name = new EditText(getActivity());
        name.setSingleLine(true);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.files_new_folder)
                .setView(name)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The OK listener is replaced after show(), so an invalid name leaves the dialog open with
        // an error instead of closing it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int error = makeFolder(name.getText().toString());
                if (error == 0) {
                    dialog.dismiss();
                } else {
                    name.setError(getString(error));
                }
            }
        });
    }

    /** Makes the folder in the current path; 0 or the message of the refusal. */
    private int makeFolder(String name) {
        // Names are trimmed, so "  a " makes folder a and a blank name is refused.
        name = name.trim();
        if (name.isEmpty()) {
            return R.string.files_folder_name_empty;
        }
        File folder = new File(mApplication.mCurrentPath, name);
        if (folder.exists()) {
            return R.string.files_folder_exists;
        }
        // mkdirs also creates any missing parents, so a name containing / makes nested folders.
        if (!folder.mkdirs()) {
            return R.string.files_folder_failed;
        }
        // Relists on success so the new folder appears at once.
        refreshCurrent();
        return 0;
    }

    @Override
    public void changeViewMode(String mode) {
        mViewMode = mode;
        if (isAdded()) {
            onListChanged();
        }
    }

    @Override
    public void permissionDenied() {
        mPermissionDenied = true;
        mFileList.clear();
        mCheckedList.clear();
        if (isAdded()) {
            onListChanged();
        }
    }

    @Override
    public void clearAdapter() {
        mFileList.clear();
        mCheckedList.clear();
    }

    @Override
    public List<FileInfo> getCheckedList() {
        // Returns a copy, so callers cannot change the selection through it.
        return new ArrayList<FileInfo>(mCheckedList);
    }

    @Override
    public List<FileInfo> saveSelectedList() {
        return getCheckedList();
    }

    @Override
    public int getAdapterSize() {
        return mFileList.size();
    }

    @Override
    public boolean checkIsSelectAll() {
        // False for an empty list, even though both sizes are 0.
        return !mFileList.isEmpty() && mCheckedList.size() == mFileList.size();
    }

    @Override
    public void clickSelectAllBtn() {
        mCheckedList.clear();
        mCheckedList.addAll(mFileList);
        notifySelection();
    }

    @Override
    public void restoreCheckedList(List<FileInfo> checkedList) {
        mCheckedList.clear();
        // Does not call onListChanged; the restored checks appear on the next redraw.
        if (checkedList != null) {
            mCheckedList.addAll(checkedList);
        }
    }

    @Override
    public void clickProgressBtn(int id) {
        if (id == -3) {
            // Cancels the task of the latest popup; the popup is closed for any id.
            FileTask.cancel(ProgressPopupWindow.getCreateTaskTime());
        }
        dismissProgress();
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
    public void clickCopyBtn() {
    }

    @Override
    public void clickCutBtn() {
    }

    @Override
    public void clickShareBtn() {
    }

    @Override
    public void clickRenameBtn(String name) {
    }

    @Override
    public void clickDetailsBtn() {
    }

    @Override
    public void clickSetPrivateBtn() {
    }

    @Override
    public void moveToPrivate() {
    }

    @Override
    public void onGlobalSearchBackPressed() {
    }

    @Override
    public void showNoSearchResults(boolean isShow, String query) {
    }

    @Override
    public void showNoFolderResults(boolean isShow) {
    }

    @Override
    public void unMountUpdate() {
    }

    @Override
    public void showBeforeSearchList() {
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
    public void clickNotificationBtn() {
    }

    @Override
    public void showAnim(FragmentManager fragmentManager, int dirAnimLeft) {
    }

    @Override
    public void clickCompressBtn(int mode, String archiveName) {
    }

    @Override
    public void clickExtractBtn(int mode, String folderName) {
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
    public void showFloatMenu(int selectCount, boolean hasDirectory, boolean hasZip) {
    }

    @Override
    public void updateEditBarState() {
    }

    @Override
    public void clickAddPrivateMode() {
    }

    @Override
    public void clickRemovePrivateMode() {
    }

    @Override
    public void removePrivateMode() {
    }

    @Override
    public void cancelProgressDialog() {
        dismissProgress();
    }

    @Override
    public void afreshItemMorePop() {
    }

    @Override
    public void removeFiles(List<File> files) {
    }

    @Override
    public void restoreFiles(List<File> files) {
    }

    @Override
    public void onScannerStarted() {
    }

    @Override
    public void onScannerFinished() {
    }
}
