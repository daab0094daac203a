/*
 * Fills in EXIF-derived type data for media rows that ExifInfoFilter still reports as type 0.
 * apply checks the type for one content id and, when it is 0 and the patch is enabled, runs load
 * on the given query URI and then asks the filter again for that id. load picks a column set
 * through getDRMProjection, walks the cursor, and hands each image or video row whose type is
 * still 0 to the filter before asking it to save its cache. Both the projection choice and the
 * column reads depend on the shared FileManagerApplication.sHasNewColumn flag.
 */
package com.obdarel.filemanager.patches;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.data.GappTypeInfo;
import com.obdarel.filemanager.drm.gallery.DrmManager;
import com.obdarel.filemanager.picturegrouping.ExifInfoFilter;

import java.util.ArrayList;

/**
 * Force loading EXIF Information when the original one is missing
 */
public class ForceLoadExifPatch {
    public static final String TAG = "ForceLoadExifPatch";

    /**
     * Base column set, used when sHasNewColumn is false and mCurrentDrm is neither 10 nor 20.
     */
    private final static String[] PROJECTION = new String[] {
            BaseColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN
    };

    private final static String[] PROJECTION_DRM = new String[] {
            BaseColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN, DrmManager.TCT_IS_DRM
    };

    /**
     * Adds the three gapp columns read by load when sHasNewColumn is true; the _DRM variants also
     * append DrmManager.TCT_IS_DRM.
     */
    private final static String[] NEW_PROJECTION = new String[]{
            BaseColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN,
            "gapp_media_type",
            "gapp_burst_id",
            "gapp_burst_index"
    };
    private final static String[] NEW_PROJECTION_DRM = new String[]{
            BaseColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN,
            "gapp_media_type",
            "gapp_burst_id",
            "gapp_burst_index",
            DrmManager.TCT_IS_DRM
    };
    /**
     * Kept in the gapp column indices when sHasNewColumn is false; it equals what
     * Cursor.getColumnIndex returns for a missing column.
     */
    private static int INVALID_INDEX = -1;

    private static ArrayList<Uri> mPrefetchList;

    /**
     * Assigned only here, so apply's gate depends on the type alone.
     */
    private static boolean mIsEnabled = true;

    private static boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Loads the EXIF information for the given content when its type is still 0
     * and returns the type queried again afterwards; any other type is returned unchanged.
     */
    public static int apply(int type, String contentId, Uri queryUri, Context context) {
        // Type 0 is treated as not yet loaded; any other value is returned untouched without a
        // query.
        if (isEnabled() && type == 0) {
            Log.d(TAG, "force loading exif for " + contentId);
            load(queryUri, context);
            // Re-read after load, so the result may still be 0 if the row was skipped or the query
            // failed.
            type = ExifInfoFilter.getInstance(context).queryType(contentId);
        }
        return type;
    }

    /**
     * Any exception from the query or a row read is logged and ends the whole pass, and the cursor
     * is closed in every case.
     */
    public static void load(Uri queryUri, Context context) {
        String[] projection = getDRMProjection();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(queryUri, projection,
                    null, null, null);
            // A null or empty cursor skips the pass entirely, including the cache save.
            if (cursor != null && cursor.getCount() > 0) {
                ExifInfoFilter filter = ExifInfoFilter.getInstance(context);
                int columnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int columnDateModified = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int columnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                int columnGappType = INVALID_INDEX;
                int columnBurstId = INVALID_INDEX;
                int columnBurstIndex = INVALID_INDEX;
                // The gapp columns are looked up only when getDRMProjection also requested them,
                // since both read the same flag.
                if (FileManagerApplication.sHasNewColumn) {
                    columnGappType = cursor.getColumnIndex("gapp_media_type");
                    columnBurstId = cursor.getColumnIndex("gapp_burst_id");
                    columnBurstIndex = cursor.getColumnIndex("gapp_burst_index");
                }
                int columnId = cursor.getColumnIndex(BaseColumns._ID);
                int columnMimeType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);

                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(columnMimeType);
                    // Rows without a MIME type cannot be classified and are skipped.
                    if (mimeType == null) {
                        continue;
                    }
                    // 1 and 3 are the MediaStore.Files.FileColumns image and video media type
                    // values; any other MIME family, such as audio/, is skipped.
                    int iMediaType;
                    if (mimeType.startsWith("image/")) {
                        iMediaType = 1;
                    } else if (mimeType.startsWith("video/")) {
                        iMediaType = 3;
                    } else {
                        continue;
                    }
                    long id = cursor.getLong(columnId);
                    // Rows the filter already typed are left alone, so repeated calls only process
                    // rows that are new to it.
                    int type = filter.queryType(String.valueOf(id));
                    if (type == 0) {
                        String filepath = cursor.getString(columnData);
                        // DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds, so the
                        // fallback is scaled, e.g. 1500 s becomes 1,500,000 ms; a non-null
                        // DATE_TAKEN replaces it.
                        long date = cursor.getLong(columnDateModified) * 1000L;
                        if (!cursor.isNull(columnDateTaken)) {
                            date = cursor.getLong(columnDateTaken);
                        }
                        if (FileManagerApplication.sHasNewColumn) {
                            GappTypeInfo info = new GappTypeInfo();
                            info.setType(cursor.getInt(columnGappType));
                            info.setBurstshotId(cursor.getInt(columnBurstId));
                            info.setBurstshotIndex(cursor.getInt(columnBurstIndex));
                            filter.filter(String.valueOf(id), filepath, iMediaType, date, true, false, info);
                        } else {
                            filter.filter(String.valueOf(id), filepath, iMediaType, date, true, false, null);
                        }
                    }
                }
                // Saved once after the loop rather than per row.
                filter.notifySaveExifCache();
            }
        } catch (Exception ex) {
            Log.e(TAG, "query failed.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * sHasNewColumn adds the gapp columns and an mCurrentDrm of 10 or 20 adds the DRM column, e.g.
     * flag true with mCurrentDrm 20 gives NEW_PROJECTION_DRM.
     */
    private static String[] getDRMProjection() {
        String[] projection = PROJECTION;
        if (FileManagerApplication.sHasNewColumn) {
            if ((DrmManager.mCurrentDrm == 10
                    || DrmManager.mCurrentDrm == 20)) {
                projection = NEW_PROJECTION_DRM;
            } else {
                projection = NEW_PROJECTION;
            }
        } else if (DrmManager.mCurrentDrm == 10
                || DrmManager.mCurrentDrm == 20) {
            projection = PROJECTION_DRM;
        }
        return projection;
    }

}
