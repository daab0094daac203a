/*
 * One process-wide instance caches, per category number, the file list last put for it, while the
 * mode and the current and last category are static fields, shared by all code and readable
 * without the instance.
 */
package com.obdarel.filemanager.manager;

import android.content.Context;

import com.obdarel.filemanager.utils.FileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which category the file screens show (-1 none, browsing by path; 7 phone storage) and, per
 * category, the files last listed.
 */
public class CategoryManager {
    /** 1 category mode, 2 path mode. */
    public static int mCurrentMode = 2;
    /**
     * Starts at -1, so the screens begin browsing by path with no category chosen.
     */
    public static int mCurrentCategory = -1;
    public static int mLastCategory = -1;

    private static CategoryManager sInstance;
    private final Map<Integer, List<FileInfo>> mCategoryMap = new HashMap<Integer, List<FileInfo>>();

    private CategoryManager() {
    }

    /**
     * The context is not used; the first call creates the instance and every later call returns
     * that same one.
     */
    public static synchronized CategoryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CategoryManager();
        }
        return sInstance;
    }

    public static void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }

    /**
     * Null when nothing was put for the category since the last clearMap().
     */
    public List<FileInfo> getCategoryList(int category) {
        return mCategoryMap.get(category);
    }

    /**
     * Stores the caller's list itself, not a copy; a second put for the same category replaces the
     * first.
     */
    public void putCategoryList(int category, List<FileInfo> list) {
        mCategoryMap.put(category, list);
    }

    public void clearMap() {
        mCategoryMap.clear();
    }
}
