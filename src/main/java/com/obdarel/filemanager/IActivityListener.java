/*
 * Declares what a file list must offer the screens that drive it: click handlers for edit, search,
 * clipboard, share, rename, compress, extract and private-zone actions, adapter refresh and
 * empty-state views, selection queries, and callbacks for finished tasks, permission denial and
 * media scanning. FileBaseActivity keeps one implementer in mActivityListener, so the screen
 * reaches the list only through these methods.
 */
package com.obdarel.filemanager;

import android.app.FragmentManager;

import com.obdarel.filemanager.utils.FileInfo;
import com.obdarel.filemanager.utils.TaskInfo;

import java.io.File;
import java.util.List;

/**
 * Commands from the file screens to the list they show (a file fragment or the screen itself), and
 * the task results routed back to it.
 */
public interface IActivityListener {
    void clickEditBtn();

    void clickNewFolderBtn();

    void clickSearchBtn();

    void clickGlobalSearchBtn();

    void clickPasteBtn();

    void clickDeleteBtn(int mode);

    void clickCopyBtn();

    void clickCutBtn();

    void clickShareBtn();

    void clickRenameBtn(String name);

    void clickDetailsBtn();

    void clickSetPrivateBtn();

    void clickSetPublicBtn();

    void moveToPrivate();

    void moveToPublic();

    void clickSetPrivate(String desPath);

    boolean refreshAdapter(String path, int category, int refreshMode, int topPos, boolean isFromSearchFinish,
                           boolean isFromCopy);

    void onBackPressed();

    void onGlobalSearchBackPressed();

    void clearAdapter();

    void showNoSearchResults(boolean isShow, String query);

    void showNoFolderResults(boolean isShow);

    boolean checkIsSelectAll();

    void unMountUpdate();

    void showBeforeSearchList();

    void clickSelectAllBtn();

    int getAdapterSize();

    void onConfigurationChanged();

    void closeItemMorePop();

    void closeFloatMenu(boolean isCollapse);

    boolean isItemMorePop();

    void clearChecked();

    void showNoFolderResultView(boolean show);

    void switchToCopyView();

    void clickMigrateBtn();

    void clickShortcutBtn();

    void clickShortcutToNormal();

    void updateActionMode(int mode);

    List<FileInfo> saveSelectedList();

    /**
     * TaskInfo carries the task type, such as PASTE_COPY or PASTE_CUT as ShareWithActivity uses,
     * so one callback serves every kind of task.
     */
    void managerTaskResult(TaskInfo taskInfo);

    void clickProgressBtn(int id);

    void changeViewMode(String mode);

    void clickNotificationBtn();

    void showAnim(FragmentManager fragmentManager, int dirAnimLeft);

    void clickCompressBtn(int mode, String archiveName);

    void clickExtractBtn(int mode, String folderName);

    void registerDataContentObserver();

    void unRegisterDataContentObserver();

    boolean isShowNoFolderView();

    void showFloatMenu(int selectCount, boolean hasDirectory, boolean hasZip);

    void updateEditBarState();

    /**
     * getCheckedList and saveSelectedList both return the selection as FileInfo items, and
     * restoreCheckedList takes such a list back.
     */
    List<FileInfo> getCheckedList();

    void restoreCheckedList(List<FileInfo> checkedList);

    void deleteFileResponse();

    void clickAddPrivateMode();

    void clickRemovePrivateMode();

    void removePrivateMode();

    void cancelProgressDialog();

    void afreshItemMorePop();

    /**
     * These two take plain File lists, unlike the FileInfo lists used for the selection.
     */
    void removeFiles(List<File> files);

    void restoreFiles(List<File> files);

    void permissionDenied();

    void onScannerStarted();

    void onScannerFinished();
}
