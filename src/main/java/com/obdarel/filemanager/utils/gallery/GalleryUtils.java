package com.obdarel.filemanager.utils.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the gallery: the media store projection of its grids, screen sizes and locations,
 * URIs to paths, picture rotation and durations.
 */
public class GalleryUtils {
    private static final String FACESHOW_ACTION = "com.dranoto.faceshow.FACE_SHOW_AUTO";
    public static final String VIDEOSTORY_ACTION = "com.dranoto.videostory.VIDEO_STORY_AUTO";

    /**
     * The columns of the grids' cursors, in a fixed order: 0 _id, 1 _data, 2 mime_type,
     * 3 media_type, 4 orientation, 5 duration, 6 _size, 7 bucket_id, 8 date_modified,
     * 9 datetaken, 10 width, 11 height, 12 title.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "orientation",
            "duration",
            MediaStore.Files.FileColumns.SIZE,
            "bucket_id",
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            "datetaken",
            "width",
            "height",
            MediaStore.Files.FileColumns.TITLE};

    private GalleryUtils() {
    }

    public static String[] getProjection() {
        return PROJECTION.clone();
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** The view's top left corner on the screen. */
    public static void getLocation(View v, int[] location) {
        v.getLocationOnScreen(location);
    }

    /** "(a,b,c)", for an SQL "in" clause; "()" for an empty list. */
    public static StringBuffer buildStringByList(List<String> list) {
        StringBuffer sb = new StringBuffer("(");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(list.get(i));
            }
        }
        sb.append(')');
        return sb;
    }

    /** The media store's bucket id of a folder: the hash of its path in lower case. */
    public static int getBucketId(String path) {
        return path.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Makes the action mode's close button (the "done" arrow) leave the page: it finishes the
     * activity. Nothing happens when the button is not shown.
     */
    public static void monitorCloseButton(final Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier("action_mode_close_button", "id",
                activity.getPackageName());
        View close = id == 0 ? null : decor.findViewById(id);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /** "mm:ss" under an hour, "h:mm:ss" from an hour. */
    public static String formatDuration(Context context, int duration) {
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        if (h == 0) {
            return String.format(Locale.ROOT, "%02d:%02d", m, s);
        }
        return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
    }

    /** The rotation (0, 90, 180 or 270) the picture's EXIF asks for; 0 when unknown. */
    public static int readPictureDegree(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The picture of a file, or null; read through a stream the app opens and closes itself. */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** The bitmap turned by degree. */
    public static Bitmap adjustPhoto(Context context, Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    /** Sizes the view to fill the screen's width with its picture's aspect. */
    public static void matchImageView(Activity activity, ImageView view) {
        if (view.getDrawable() == null) {
            return;
        }
        int w = view.getDrawable().getIntrinsicWidth();
        int h = view.getDrawable().getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int screenWidth = getScreenWidth(activity);
        int screenHeight = getScreenHeight(activity);
        float scale = Math.min((float) screenWidth / w, (float) screenHeight / h);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = (int) (w * scale);
            lp.height = (int) (h * scale);
            view.setLayoutParams(lp);
        }
    }

    /**
     * The file a URI names: the path of a file:// URI, or the media store's _data of a content://
     * one; null when unknown.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            android.util.Log.w("GalleryUtils", "no path for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The media store URI of a camera result: a content:// URI as it is, a file:// one turned into
     * its media store row's URI (files table); the URI itself when the store does not know it.
     */
    public static Uri getMediaUri(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(files,
                    new String[] {MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + " = ?",
                    new String[] {new File(uri.getPath()).getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return files.buildUpon().appendPath(String.valueOf(cursor.getLong(0))).build();
            }
        } catch (RuntimeException e) {
            android.util.Log.w("GalleryUtils", "no media uri for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    public static boolean hasFaceShowAPK(Context context) {
        return hasActivityFor(context, FACESHOW_ACTION);
    }

    public static boolean hasVideoStoryAPK(Context context) {
        return hasActivityFor(context, VIDEOSTORY_ACTION);
    }

    private static boolean hasActivityFor(Context context, String action) {
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    /** Whether the activity shows in split screen. */
    public static boolean checkMultiScreen(Context context) {
        return context instanceof Activity && ((Activity) context).isInMultiWindowMode();
    }

    /** The item view of the holder most visible on the screen, or null. */
    public static View getVisibleView(List<RecyclerView.ViewHolder> holders) {
        View best = null;
        long bestArea = 0;
        Rect rect = new Rect();
        for (RecyclerView.ViewHolder holder : holders) {
            View v = holder.itemView;
            if (v.getLocalVisibleRect(rect)) {
                long area = (long) rect.width() * rect.height();
                if (best == null || area > bestArea) {
                    best = v;
                    bestArea = area;
                }
            }
        }
        return best;
    }
}
