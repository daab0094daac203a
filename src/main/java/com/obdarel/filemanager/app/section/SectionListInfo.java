package com.obdarel.filemanager.app.section;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers of a sectioned cursor: sectionList maps each header's flat position to it, and
 * locationList holds the headers in order.
 */
public class SectionListInfo<T> {
    public SparseArray<T> sectionList = new SparseArray<T>();
    public List<T> locationList = new ArrayList<T>();

    public SectionListInfo() {
    }
}
