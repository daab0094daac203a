/*
 * Holds a snapshot of one file taken when the entry is built. Path, name, parent, folder flag,
 * size and time are read once from the File and never refreshed. Type, source path, DRM, private
 * and checked flags are set later by callers. Equality and hash use only the absolute path.
 */
package com.obdarel.filemanager.utils;

import java.io.File;
import java.io.Serializable;

/**
 * One file or folder as the file screens and the task engine handle it.
 */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File mFile;
    private final String mFileAbsolutePath;
    private final String mFileName;
    private final String mFileParentPath;
    private final boolean mIsDir;
    private final long mFileSize;
    private final long mLastModifiedTime;
    private String mMime;
    private String mSrcPath;
    private boolean mIsDrm;
    private boolean mIsPrivate;
    private boolean mChecked;

    public FileInfo(File file) {
        mFile = file;
        mFileAbsolutePath = file.getAbsolutePath();
        mFileName = file.getName();
        // Null when the path names no parent, as File.getParent returns.
        mFileParentPath = file.getParent();
        mIsDir = file.isDirectory();
        // Folders get size 0 instead of whatever File.length reports for them.
        mFileSize = mIsDir ? 0 : file.length();
        // Zero when the file does not exist or its time can't be read, as File.lastModified
        // returns.
        mLastModifiedTime = file.lastModified();
    }

    public File getFile() {
        return mFile;
    }

    public String getFileAbsolutePath() {
        return mFileAbsolutePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileParentPath() {
        return mFileParentPath;
    }

    public boolean isDirectory() {
        return mIsDir;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getFileLastModifiedTime() {
        return mLastModifiedTime;
    }

    public String getMime() {
        return mMime;
    }

    public void setMime(String mime) {
        mMime = mime;
    }

    /** The path the file was picked from (a share may name another). */
    public String getSrcPath() {
        return mSrcPath;
    }

    public void setSrcPath(String srcPath) {
        mSrcPath = srcPath;
    }

    public boolean isDrm() {
        return mIsDrm;
    }

    public void setDrm(boolean drm) {
        mIsDrm = drm;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries for the same path are equal even when their flags differ, so a list or set
        // lookup finds an entry by its path alone.
        return o instanceof FileInfo && mFileAbsolutePath.equals(((FileInfo) o).mFileAbsolutePath);
    }

    @Override
    public int hashCode() {
        // Matches equals, so entries work as HashMap or HashSet keys.
        return mFileAbsolutePath.hashCode();
    }
}
