/*
 * Works out where an edited video is written and registers or removes rows in the media store. A
 * caller first gets a SaveVideoFileInfo from getDstMp4FileInfo, then writes the video to its
 * mFile, and only then calls insertContent. insertContent reads the file's length and time from
 * disk, so it must follow the write. delete removes a source video's file and row. queryData and
 * query are the shared single-column lookups the three public methods use to read a source row.
 */
package com.obdarel.filemanager.utils.gallery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where an edited video is saved, and its media store row.
 */
public class SaveVideoFileUtils {
    private static final String TAG = SaveVideoFileUtils.class.getSimpleName();

    /**
     * The new file goes beside the source when that folder can be written, else into
     * defaultFolderName on the external storage; its name is the date formatted by
     * fileNameFormat, with ".mp4".
     */
    public static SaveVideoFileInfo getDstMp4FileInfo(String fileNameFormat, ContentResolver cr,
            Uri srcUri, String defaultFolderName, boolean isSloMo) {
        SaveVideoFileInfo info = new SaveVideoFileInfo();
        String srcPath = queryData(cr, srcUri);
        // getParentFile returns null for a path with no folder part, and the fallback folder is
        // then used.
        File dir = srcPath == null ? null : new File(srcPath).getParentFile();
        if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
            dir = new File(Environment.getExternalStorageDirectory(), defaultFolderName);
            dir.mkdirs();
        }
        info.mDirectory = dir;
        info.mFolderName = dir.getName();
        // The name comes from the clock at this call, so the same format gives a different name
        // each time the formatted fields change.
        info.mFileName = new SimpleDateFormat(fileNameFormat).format(new Date());
        info.mFile = new File(dir, info.mFileName + ".mp4");
        info.isSloMo = isSloMo;
        return info;
    }

    /**
     * Adds the saved file to the media store's videos, keeping the source's date taken; returns
     * the new row's Uri, or null.
     */
    public static Uri insertContent(SaveVideoFileInfo info, ContentResolver cr, Uri srcUri) {
        long now = System.currentTimeMillis();
        // Stays at the current time when the source URI is null, the query fails, there is no row
        // or its DATE_TAKEN is null.
        long dateTaken = now;
        Cursor cursor = query(cr, srcUri, MediaStore.Video.VideoColumns.DATE_TAKEN);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                dateTaken = cursor.getLong(0);
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, info.mFileName);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, info.mFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, info.mFile.getAbsolutePath());
        // Size and time are read from the file now, so the video must already be written;
        // java.io.File gives 0 for both when the file does not exist.
        values.put(MediaStore.Video.Media.SIZE, info.mFile.length());
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        // DATE_TAKEN is in milliseconds but DATE_ADDED and DATE_MODIFIED are in seconds, so now =
        // 1234567 ms is stored as 1234.
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, info.mFile.lastModified() / 1000);
        try {
            return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "insertContent: " + e);
            return null;
        }
    }

    /**
     * Deletes the video's file and its media store row.
     */
    public static void delete(Uri srcUri, ContentResolver cr) {
        String path = queryData(cr, srcUri);
        // The file goes first; a file that cannot be deleted is only logged, and the row is
        // deleted anyway.
        if (path != null && !new File(path).delete()) {
            Log.w(TAG, "delete: cannot delete " + path);
        }
        cr.delete(srcUri, null, null);
    }

    /**
     * Returns the first row's _data column, or null when the URI is null, the query throws or
     * finds no row.
     */
    private static String queryData(ContentResolver cr, Uri uri) {
        Cursor cursor = query(cr, uri, MediaStore.MediaColumns.DATA);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Each failure is turned into a null cursor; any cursor returned is the caller's to close.
     */
    private static Cursor query(ContentResolver cr, Uri uri, String column) {
        if (uri == null) {
            return null;
        }
        try {
            return cr.query(uri, new String[]{column}, null, null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "query " + uri + ": " + e);
            return null;
        }
    }
}
