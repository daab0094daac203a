package com.obdarel.filemanager.data;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * The details of a media object shown on the details page, keyed by the INDEX_ constants and kept
 * in key order.
 */
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_LOCATION = 4;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_DURATION = 8;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;
    public static final int INDEX_PATH = 200;
    /** The name of a media set. */
    public static final int INDEX_NAME = 401;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        return mDetails.get(index);
    }

    public int size() {
        return mDetails.size();
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        return mDetails.entrySet().iterator();
    }
}
