package com.obdarel.filemanager.utils.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Sorts albums by the sort type the user chose (R.array.album_sort_type, saved in the preferences
 * "album_sort_key"): 0 by the date of the newest item, newest first; 1 by name; 2 by the number of
 * items, largest first. An album of type 0 (the picker's "all" album) always stays first.
 */
public class AlbumSortUtils {
    public static final int SORT_BY_TIME = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_COUNT = 2;

    private static final String PREFS = "album_sort_key";
    private static final AlbumSortUtils sInstance = new AlbumSortUtils();

    private int mSortType = -1;

    public static AlbumSortUtils getAlbumSort() {
        return sInstance;
    }

    /** Takes the new sort type; the album sets then load again in that order. */
    public void setSortType(int sortType) {
        synchronized (this) {
            mSortType = sortType;
        }
        FileManagerApplication app = FileManagerApplication.getInstance();
        if (app != null) {
            app.getDataManager().notifyCollapseChanged();
        }
    }

    public synchronized int getSortType(Context context) {
        if (mSortType < 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            mSortType = sp.getInt(PREFS, SORT_BY_TIME);
        }
        return mSortType;
    }

    public void sort(List<MediaSet> albums, Context context) {
        if (albums == null || albums.size() < 2) {
            return;
        }
        final int type = getSortType(context);
        // Keys are read once per album, since each read may query the media store.
        final HashMap<MediaSet, Object> keys = new HashMap<MediaSet, Object>();
        for (MediaSet set : albums) {
            keys.put(set, keyOf(set, type));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(albums, new Comparator<MediaSet>() {
            @Override
            public int compare(MediaSet a, MediaSet b) {
                boolean aFirst = a.getAlbumType() == 0;
                boolean bFirst = b.getAlbumType() == 0;
                if (aFirst != bFirst) {
                    return aFirst ? -1 : 1;
                }
                Object ka = keys.get(a);
                Object kb = keys.get(b);
                if (type == SORT_BY_NAME) {
                    return collator.compare((String) ka, (String) kb);
                }
                return Long.compare((Long) kb, (Long) ka);
            }
        });
    }

    private static Object keyOf(MediaSet set, int type) {
        switch (type) {
            case SORT_BY_NAME:
                return set.getName() == null ? "" : set.getName();
            case SORT_BY_COUNT:
                return (long) set.getMediaItemCount();
            default:
                ArrayList<MediaItem> newest = set.getMediaItem(0, 1);
                return newest.isEmpty() ? 0L : newest.get(0).getDateInMs();
        }
    }
}
