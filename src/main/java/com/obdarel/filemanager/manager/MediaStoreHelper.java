package com.obdarel.filemanager.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Keeps the media store's rows in step with file moves.
 */
public class MediaStoreHelper {
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private final Context mContext;

    public MediaStoreHelper(Context context) {
        mContext = context;
    }

    /** Deletes the rows of the file at path. */
    public void deleteFileInMediaStore(String path) {
        try {
            mContext.getContentResolver().delete(FILES_URI,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the row of oldPath at newPath; when there is none, the new file is scanned so it
     * gets one.
     */
    public void updateInMediaStore(String newPath, String oldPath, String mimeType) {
        int rows = 0;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, newPath);
            rows = resolver.update(FILES_URI, values,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{oldPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rows <= 0) {
            scanPath(newPath, mimeType);
        }
    }

    /** Hands a new file to the media scanner. */
    public void scanPath(String path, String mimeType) {
        MediaScannerConnection.scanFile(mContext, new String[]{path},
                mimeType == null ? null : new String[]{mimeType}, null);
    }
}
