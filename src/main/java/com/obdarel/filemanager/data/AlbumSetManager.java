package com.obdarel.filemanager.data;

import java.util.ArrayList;

/**
 * Holds the full, sorted album list last worked out by MediaSet.checkCollapse, collapsed albums
 * included.
 */
public class AlbumSetManager {
    private static final AlbumSetManager sInstance = new AlbumSetManager();

    private ArrayList<MediaSet> mAll = new ArrayList<MediaSet>();

    public static AlbumSetManager getInstance() {
        return sInstance;
    }

    public synchronized void setAll(ArrayList<MediaSet> all) {
        mAll = new ArrayList<MediaSet>(all);
    }

    public synchronized ArrayList<MediaSet> getAll() {
        return new ArrayList<MediaSet>(mAll);
    }
}
