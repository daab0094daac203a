package com.obdarel.filemanager.picturegrouping;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.os.Environment;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.data.GappTypeInfo;
import com.obdarel.filemanager.db.DataBaseManager;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sorts the media store's items into kinds (a picture with faces, another picture, a burst shot, a
 * video) and keeps the kinds in the gallery's database, for the face show picker and the private
 * mode picker. Kinds are worked out by filter() and stored by notifySaveExifCache(), which tells
 * the FilterSourceListeners.
 */
public class ExifInfoFilter {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FACE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_BURST = 4;

    private static final int MAX_FACES = 3;
    private static final int DETECT_SIZE = 320;

    public interface FilterSourceListener {
        void onSourceChanged();
    }

    private static ExifInfoFilter sInstance;

    private final Context mContext;
    private final DataBaseManager mDataBase;
    /** Kinds worked out but not stored yet: media id to {type, date}. */
    private final HashMap<String, long[]> mPending = new HashMap<String, long[]>();
    private final CopyOnWriteArrayList<FilterSourceListener> mListeners =
            new CopyOnWriteArrayList<FilterSourceListener>();

    public static synchronized ExifInfoFilter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ExifInfoFilter(app);
        }
        return sInstance;
    }

    private ExifInfoFilter(Context context) {
        mContext = context;
        mDataBase = context instanceof GalleryApp ? ((GalleryApp) context).getDataBaseManager()
                : new DataBaseManager(context);
    }

    public void registerFilterSourceListener(FilterSourceListener listener) {
        mListeners.addIfAbsent(listener);
    }

    /** The kind of the item; TYPE_UNKNOWN when not worked out yet. */
    public int queryType(String mediaId) {
        synchronized (mPending) {
            long[] pending = mPending.get(mediaId);
            if (pending != null) {
                return (int) pending[0];
            }
        }
        return mDataBase.queryType(mediaId);
    }

    /**
     * Works out the kind of an item: mediaType 3 is a video; a picture the camera marked as part of
     * a burst is a burst shot; a picture in which faces are found is a face picture. With cache
     * the kind waits for notifySaveExifCache(), else it is stored at once; notify tells the
     * listeners at once.
     */
    public void filter(String mediaId, String filePath, int mediaType, long dateMillis,
            boolean cache, boolean notify, GappTypeInfo info) {
        int type;
        if (mediaType == 3) {
            type = TYPE_VIDEO;
        } else if (info != null && info.getBurstshotId() > 0) {
            type = TYPE_BURST;
        } else {
            type = hasFaces(filePath) ? TYPE_FACE : TYPE_NORMAL;
        }
        synchronized (mPending) {
            mPending.put(mediaId, new long[] {type, dateMillis});
        }
        if (!cache) {
            notifySaveExifCache();
        } else if (notify) {
            notifyListeners();
        }
    }

    private static boolean hasFaces(String filePath) {
        if (filePath == null) {
            return false;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            GalleryUtils.decodeFile(filePath, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            if (longer <= 0) {
                return false;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, longer / DETECT_SIZE);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = GalleryUtils.decodeFile(filePath, options);
            if (bitmap == null) {
                return false;
            }
            // FaceDetector needs an even width.
            int width = bitmap.getWidth() & ~1;
            if (width != bitmap.getWidth()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
            }
            FaceDetector detector = new FaceDetector(width, bitmap.getHeight(), MAX_FACES);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            return detector.findFaces(bitmap, faces) > 0;
        } catch (Throwable t) {
            // No face detector on this host: the picture counts as one without faces.
            return false;
        }
    }

    /** Stores the kinds worked out so far and tells the listeners. */
    public void notifySaveExifCache() {
        HashMap<String, long[]> pending;
        synchronized (mPending) {
            if (mPending.isEmpty()) {
                return;
            }
            pending = new HashMap<String, long[]>(mPending);
        }
        mDataBase.saveTypes(pending);
        synchronized (mPending) {
            mPending.keySet().removeAll(pending.keySet());
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (FilterSourceListener listener : mListeners) {
            listener.onSourceChanged();
        }
    }

    /** The media ids of the face pictures, newest first, from startIndex on. */
    public ArrayList<String> queryFaceshow(Context context, int startIndex) {
        notifySaveExifCache();
        List<String> ids = mDataBase.queryIdsOfType(TYPE_FACE);
        ArrayList<String> result = new ArrayList<String>();
        for (int i = Math.max(0, startIndex); i < ids.size(); i++) {
            result.add(ids.get(i));
        }
        return result;
    }

    /** The media ids of the pictures and videos on the device's own storage, not a SD card. */
    public List<String> queryNoSdcard(Context context) {
        List<String> ids = new ArrayList<String>();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] {MediaStore.Files.FileColumns._ID},
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=1 OR "
                            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=3) AND "
                            + MediaStore.Files.FileColumns.DATA + " LIKE ?",
                    new String[] {root + "%"}, null);
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            android.util.Log.w("ExifInfoFilter", "media store query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}
