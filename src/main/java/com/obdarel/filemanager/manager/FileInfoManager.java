package com.obdarel.filemanager.manager;

import android.content.Context;

import com.obdarel.filemanager.utils.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the files picked for the next paste and how they are pasted (1 cut, 2 copy).
 */
public class FileInfoManager {
    private final Context mContext;
    private final List<FileInfo> mPasteList = new ArrayList<FileInfo>();
    private int mPasteType;

    public FileInfoManager(Context context) {
        mContext = context;
    }

    /** Keeps a copy of the list, so the caller may clear its own. */
    public void savePasteList(int category, int pasteType, List<FileInfo> list) {
        mPasteType = pasteType;
        mPasteList.clear();
        if (list != null) {
            mPasteList.addAll(list);
        }
    }

    public List<FileInfo> getPasteList() {
        return new ArrayList<FileInfo>(mPasteList);
    }

    public int getPasteType() {
        return mPasteType;
    }

    public int getPasteCount() {
        return mPasteList.size();
    }

    public void clearPasteList() {
        mPasteList.clear();
        mPasteType = 0;
    }
}
