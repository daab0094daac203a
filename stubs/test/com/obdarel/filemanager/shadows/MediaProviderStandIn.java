/*
 * Rows live in an SQLite database opened with no file name, so it is kept in memory only and lasts
 * as long as this provider instance, while the system media provider keeps its database on disk.
 */
package com.obdarel.filemanager.shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Stands for the system media provider (authority "media"), which the host has none of. It keeps
 * the Files, Images, Video and Audio tables as one SQLite table told apart by media_type, answers
 * query/insert/update/delete with selection arguments, and fills the columns the real provider
 * derives from _data (names, bucket, size, dates) when a row is written with a path.
 */
public class MediaProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int FILES = 0;
    private static final int IMAGES = 1;
    private static final int AUDIO = 2;
    private static final int VIDEO = 3;
    private static final int ID = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/file", FILES);
        MATCHER.addURI(AUTHORITY, "*/file/#", FILES + ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES + ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO + ID);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO + ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " mime_type TEXT, media_type INTEGER DEFAULT 0, datetaken INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER,"
                        + " orientation INTEGER DEFAULT 0, duration INTEGER, bucket_id TEXT,"
                        + " bucket_display_name TEXT, title TEXT, _display_name TEXT, _size INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The rows a Uri names: its table's media type and, for an item Uri, its id. */
    private String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder where = new StringBuilder();
        int table = match % ID;
        if (table != FILES) {
            where.append("media_type=").append(table);
        }
        if (match >= ID) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("_id=").append(ContentUris.parseId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query("files", projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match < 0 || match >= ID) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (match != FILES) {
            row.put("media_type", match);
        } else if (!row.containsKey("media_type")) {
            row.put("media_type", mediaType(row.getAsString("mime_type")));
        }
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (path != null) {
            derive(row, path);
            if (!row.containsKey("date_modified")) {
                File file = new File(path);
                row.put("date_modified", file.exists() ? file.lastModified() / 1000 : now);
            }
        }
        long id = mHelper.getWritableDatabase().insert("files", null, row);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null) {
            derive(row, path);
        }
        int count = mHelper.getWritableDatabase().update("files", row, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed and the files at their _data paths stay on disk, unlike the
        // system media provider, which deletes a media file together with its row.
        int count = mHelper.getWritableDatabase().delete("files", where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The columns the media provider derives from a file's path. */
    private static void derive(ContentValues row, String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File parent = file.getParentFile();
        row.put("_display_name", name);
        if (!row.containsKey("title")) {
            row.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        if (parent != null) {
            row.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
            row.put("bucket_display_name", parent.getName());
        }
        if (file.isFile()) {
            row.put("_size", file.length());
        }
    }

    static int mediaType(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return IMAGES;
        }
        if (mimeType.startsWith("video/")) {
            return VIDEO;
        }
        if (mimeType.startsWith("audio/")) {
            return AUDIO;
        }
        // Every other MIME type gives 0 (no media type), where the system media provider also has
        // further types such as playlists.
        return 0;
    }
}
