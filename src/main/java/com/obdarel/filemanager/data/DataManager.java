package com.obdarel.filemanager.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Resolves paths and URIs to the gallery's media sets and items, and keeps the sets alive while
 * the application runs. Paths:
 * <ul>
 * <li>"/local/all": the albums of the private folder; "/local/all/BUCKET" one of its folders
 * (pictures and videos merged)</li>
 * <li>"/local/select/all", "/local/image", "/local/video": the picker's albums of the media outside
 * the private zone; "/local/image/BUCKET", "/local/video/BUCKET" a folder's pictures or videos</li>
 * <li>"/local/collapsed", "/local/collapsed_image", "/local/collapsed_video": collapsed albums</li>
 * <li>"/local/moments": everything in the private folder; "/local/moments/all": the whole media
 * store (getTopSetPath(32)); "/local/moments/public/N": the picker's "all" album</li>
 * <li>"/local/image/item/ID", "/local/video/item/ID": one item of the media store</li>
 * </ul>
 * Every set is told when the media store changes.
 */
public class DataManager {
    public static final Object LOCK = new Object();

    /** getTopSetPath filter of the set of all items of the media store. */
    public static final int INCLUDE_ALL_MOMENTS = 32;
    public static final int INCLUDE_IMAGE = 1;
    public static final int INCLUDE_VIDEO = 2;

    /** Newest first by date taken, then by path. */
    public static Comparator<MediaItem> sDateTakenComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem a, MediaItem b) {
            int c = Long.compare(b.getDateInMs(), a.getDateInMs());
            if (c != 0) {
                return c;
            }
            return b.getPath().toString().compareTo(a.getPath().toString());
        }
    };

    /** Set while a picker shows albums: the collapsed page then lists the picker's albums. */
    public boolean mNeedUpdateAlbums;

    private final GalleryApp mApplication;
    private final HashMap<Path, MediaSet> mSets = new HashMap<Path, MediaSet>();
    private final HashMap<Path, WeakReference<MediaObject>> mItems =
            new HashMap<Path, WeakReference<MediaObject>>();
    private String mObjectPath;

    public static DataManager from(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GalleryApp) {
            return ((GalleryApp) app).getDataManager();
        }
        return FileManagerApplication.getInstance().getDataManager();
    }

    public DataManager(GalleryApp application) {
        mApplication = application;
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                notifyAllSets();
            }
        };
        try {
            application.getContentResolver().registerContentObserver(MediaStore.AUTHORITY_URI,
                    true, observer);
        } catch (RuntimeException e) {
            android.util.Log.w("DataManager", "no media store: " + e);
        }
    }

    /** The set of everything of the given filter: 32 all items, 1 pictures, 2 videos. */
    public String getTopSetPath(int filter) {
        switch (filter) {
            case INCLUDE_IMAGE:
                return "/local/image";
            case INCLUDE_VIDEO:
                return "/local/video";
            case INCLUDE_ALL_MOMENTS:
                return "/local/moments/all";
            default:
                return "/local/all";
        }
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(Path.fromString(s));
    }

    public MediaObject getMediaObject(String s) {
        return getMediaObject(Path.fromString(s));
    }

    /** The object already made for the path, or null. */
    public MediaObject peekMediaObject(Path path) {
        synchronized (LOCK) {
            MediaSet set = mSets.get(path);
            if (set != null) {
                return set;
            }
            WeakReference<MediaObject> ref = mItems.get(path);
            return ref == null ? null : ref.get();
        }
    }

    /** The object of the path, made when needed; null for an item the media store lacks. */
    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject obj = peekMediaObject(path);
            if (obj != null) {
                return obj;
            }
            obj = createMediaObject(path);
            if (obj instanceof MediaSet) {
                mSets.put(path, (MediaSet) obj);
            } else if (obj != null) {
                mItems.put(path, new WeakReference<MediaObject>(obj));
            }
            return obj;
        }
    }

    private MediaObject createMediaObject(Path path) {
        String[] s = Path.split(path.toString());
        if (s.length < 2 || !"local".equals(s[0])) {
            throw new RuntimeException("unknown path: " + path);
        }
        Context context = mApplication.getAndroidContext();
        String all = context.getString(R.string.gdata_all_items);
        switch (s.length) {
            case 2:
                if ("all".equals(s[1])) {
                    return new LocalAlbumSet(path, mApplication, this, LocalAlbumSet.KIND_PRIVATE, 1);
                } else if ("image".equals(s[1])) {
                    return new LocalAlbumSet(path, mApplication, this, LocalAlbumSet.KIND_PUBLIC, 2);
                } else if ("video".equals(s[1])) {
                    return new LocalAlbumSet(path, mApplication, this, LocalAlbumSet.KIND_PUBLIC, 3);
                } else if (s[1].startsWith("collapsed")) {
                    return new LocalAlbumSet(path, mApplication, this,
                            LocalAlbumSet.KIND_COLLAPSED, 1);
                } else if ("moments".equals(s[1])) {
                    return new MomentsNewAlbum(path, mApplication, scopeClause(true),
                            new String[] {scopeArg(true)}, 0,
                            context.getString(R.string.gdata_moments), 0);
                }
                break;
            case 3:
                if ("select".equals(s[1]) && "all".equals(s[2])) {
                    return new LocalAlbumSet(path, mApplication, this, LocalAlbumSet.KIND_PUBLIC, 1);
                } else if ("moments".equals(s[1]) && "all".equals(s[2])) {
                    return new MomentsNewAlbum(path, mApplication, null, null, 0, all, 0);
                } else if ("all".equals(s[1])) {
                    int bucketId = Integer.parseInt(s[2]);
                    return new LocalMergeAlbum(path, sDateTakenComparator, new MediaSet[] {
                            getMediaSet("/local/image/" + bucketId),
                            getMediaSet("/local/video/" + bucketId)}, bucketId);
                } else if ("image".equals(s[1]) || "video".equals(s[1])) {
                    int bucketId = Integer.parseInt(s[2]);
                    return new LocalAlbum(path, mApplication, bucketId, "image".equals(s[1]),
                            queryBucketName(bucketId));
                }
                break;
            case 4:
                if ("moments".equals(s[1]) && "public".equals(s[2])) {
                    int mediaId = Integer.parseInt(s[3]);
                    int mediaType = mediaId == 2 ? 1 : mediaId == 3 ? 3 : 0;
                    return new MomentsNewAlbum(path, mApplication, scopeClause(false),
                            new String[] {scopeArg(false)}, mediaType, all, 0);
                } else if ("item".equals(s[2])) {
                    return queryItem(s[1], s[3]);
                }
                break;
            default:
                break;
        }
        throw new RuntimeException("unknown path: " + path);
    }

    private MediaItem queryItem(String kind, String id) {
        String where = MediaStore.Files.FileColumns._ID + " = ? AND "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
        Cursor cursor = LocalAlbum.query(mApplication, GalleryUtils.getProjection(), where,
                new String[] {id, "image".equals(kind) ? "1" : "3"});
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? LocalAlbum.createItem(mApplication, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private String queryBucketName(int bucketId) {
        Cursor cursor = LocalAlbum.query(mApplication, new String[] {"bucket_display_name"},
                "bucket_id = ?", new String[] {String.valueOf(bucketId)});
        if (cursor == null) {
            return "";
        }
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /** Rows inside the private folder, or outside the private zone. */
    static String scopeClause(boolean inPrivate) {
        return MediaStore.Files.FileColumns.DATA + (inPrivate ? " LIKE ?" : " NOT LIKE ?");
    }

    static String scopeArg(boolean inPrivate) {
        return (inPrivate ? BucketNames.PRIVATE_FOLDER_PATH : BucketNames.PRIVATE_ZONE_PATH + "/")
                + "%";
    }

    /**
     * The path of the item a content:// or file:// URI names, or null when the media store has no
     * such item.
     */
    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) {
            return null;
        }
        String where;
        String arg;
        if ("file".equals(uri.getScheme())) {
            where = MediaStore.Files.FileColumns.DATA + " = ?";
            arg = uri.getPath();
        } else if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            String id = uri.getLastPathSegment();
            if (id == null || !TextUtils.isDigitsOnly(id)) {
                return null;
            }
            where = MediaStore.Files.FileColumns._ID + " = ?";
            arg = id;
        } else {
            return null;
        }
        Cursor cursor = LocalAlbum.query(mApplication, new String[] {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE},
                where, new String[] {arg});
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(0);
            switch (cursor.getInt(1)) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    return LocalImage.ITEM_PATH.getChild(id);
                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    return LocalVideo.ITEM_PATH.getChild(id);
                default:
                    return null;
            }
        } finally {
            cursor.close();
        }
    }

    /** The folder the next copy or move puts the selected items in. */
    public void setObjectPath(String path) {
        mObjectPath = path;
    }

    public String getObjectPath() {
        return mObjectPath;
    }

    /** Albums were collapsed, restored or sorted anew: the album sets load again. */
    public void notifyCollapseChanged() {
        for (MediaSet set : snapshot()) {
            if (set instanceof LocalAlbumSet) {
                set.notifyContentChanged();
            }
        }
    }

    private void notifyAllSets() {
        for (MediaSet set : snapshot()) {
            set.notifyContentChanged();
        }
    }

    private ArrayList<MediaSet> snapshot() {
        synchronized (LOCK) {
            return new ArrayList<MediaSet>(mSets.values());
        }
    }
}
