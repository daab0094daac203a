package com.obdarel.filemanager.utils;

import com.obdarel.filemanager.task.ProgressInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file task and the messages it sends: the request (type, files, destination), then copies of
 * it carrying the base type of each message (23 show the popup, 24 progress, the task's own type
 * for its result) with the result and error codes.
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Base task type of a paste (copy or cut) and of its result message. */
    public static final int TYPE_PASTE = 1;
    /** Base type of the message that opens the progress popup. */
    public static final int TYPE_SHOW_DIALOG = 23;
    /** Base type of a progress message. */
    public static final int TYPE_PROGRESS = 24;

    public static final int PASTE_CUT = 1;
    public static final int PASTE_COPY = 2;

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_CANCELLED = -2;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_SOURCE_MISSING = 1;
    public static final int ERROR_IO = 2;
    public static final int ERROR_INTO_ITSELF = 3;
    public static final int ERROR_CANCELLED = 4;

    private long mCreateTaskTime;
    private int mBaseTaskType;
    private int mTaskType;
    private String mTitleStr;
    private int mPasteType;
    private int mFileFilter;
    private int mAdapterMode;
    private String mSearchName;
    private String mSrcPath;
    private String mDestPath;
    private String mFileName;
    private List<FileInfo> mList;
    private boolean mIsSearch;
    private int mCategory;
    private int mResultCode;
    private int mErrorCode;
    private ProgressInfo mProgressInfo;
    private List<String> mDonePaths = new ArrayList<String>();

    public TaskInfo(long createTaskTime, int taskType, String title, int pasteType, int fileFilter,
                    int adapterMode, String searchName, String srcPath, String destPath,
                    String fileName, List<FileInfo> list, boolean isSearch, int category) {
        mCreateTaskTime = createTaskTime;
        mTaskType = taskType;
        mBaseTaskType = taskType;
        mTitleStr = title;
        mPasteType = pasteType;
        mFileFilter = fileFilter;
        mAdapterMode = adapterMode;
        mSearchName = searchName;
        mSrcPath = srcPath;
        mDestPath = destPath;
        mFileName = fileName;
        mList = list == null ? new ArrayList<FileInfo>() : new ArrayList<FileInfo>(list);
        mIsSearch = isSearch;
        mCategory = category;
    }

    /** A copy of this task for one message of the given base type. */
    public TaskInfo message(int baseTaskType) {
        TaskInfo info = new TaskInfo(mCreateTaskTime, mTaskType, mTitleStr, mPasteType, mFileFilter,
                mAdapterMode, mSearchName, mSrcPath, mDestPath, mFileName, mList, mIsSearch, mCategory);
        info.mBaseTaskType = baseTaskType;
        info.mResultCode = mResultCode;
        info.mErrorCode = mErrorCode;
        info.mProgressInfo = mProgressInfo;
        info.mDonePaths = new ArrayList<String>(mDonePaths);
        return info;
    }

    public long getCreateTaskTime() {
        return mCreateTaskTime;
    }

    public int getBaseTaskType() {
        return mBaseTaskType;
    }

    /** The type of the task itself, whatever message this is. */
    public int getTaskType() {
        return mTaskType;
    }

    public String getTitleStr() {
        return mTitleStr;
    }

    public int getPasteType() {
        return mPasteType;
    }

    public int getFileFilter() {
        return mFileFilter;
    }

    public int getAdapterMode() {
        return mAdapterMode;
    }

    public String getSearchName() {
        return mSearchName;
    }

    public String getSrcPath() {
        return mSrcPath;
    }

    public String getDestPath() {
        return mDestPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public List<FileInfo> getList() {
        return mList;
    }

    public boolean isSearch() {
        return mIsSearch;
    }

    public int getCategory() {
        return mCategory;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public ProgressInfo getProgressInfo() {
        return mProgressInfo;
    }

    public void setProgressInfo(ProgressInfo progressInfo) {
        mProgressInfo = progressInfo;
    }

    /** Paths of the files the task has written, in order. */
    public List<String> getDonePaths() {
        return mDonePaths;
    }
}
