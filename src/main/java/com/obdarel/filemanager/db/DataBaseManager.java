/*
 * Stores the gallery's own per-item results in a SQLite database with two tables keyed by media
 * store id: a kind and a date for each item, and an address for each item that has one. Writes
 * replace any earlier row with the same id. Each method is synchronized on the manager, so calls
 * from different threads do not interleave. Reads give 0 or null for an id with no row.
 */
package com.obdarel.filemanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The gallery's own database: the kind ExifInfoFilter found for each media store item, and the
 * place PrefetchService found for the pictures that have a location.
 */
public class DataBaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "gallery.db";
    /**
     * Any version change drops both tables in onUpgrade, so the stored results are lost and must
     * be worked out again.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_EXIF = "exif_info";
    private static final String TABLE_LOCATION = "location";

    public DataBaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // media_id is TEXT and the primary key, so each id has at most one row per table and
        // lookups go by its string form.
        db.execSQL("CREATE TABLE " + TABLE_EXIF
                + " (media_id TEXT PRIMARY KEY, type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LOCATION
                + " (media_id TEXT PRIMARY KEY, address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXIF);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
        onCreate(db);
    }

    /** The kind stored for the item, 0 when it was not worked out yet. */
    public synchronized int queryType(String mediaId) {
        Cursor c = getReadableDatabase().query(TABLE_EXIF, new String[] {"type"},
                "media_id = ?", new String[] {mediaId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Stores kinds and dates (media id to {type, date}). */
    public synchronized void saveTypes(Map<String, long[]> types) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole map is written in one transaction, which commits only if the loop ends without
        // an exception and avoids a commit for each row.
        db.beginTransaction();
        try {
            for (Map.Entry<String, long[]> e : types.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("media_id", e.getKey());
                // Index 0 of each array is the kind and index 1 the date; a shorter array throws
                // ArrayIndexOutOfBoundsException inside the transaction, which then is not
                // committed.
                values.put("type", e.getValue()[0]);
                values.put("date", e.getValue()[1]);
                db.insertWithOnConflict(TABLE_EXIF, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The ids of the items of the kind, newest first. */
    public synchronized List<String> queryIdsOfType(int type) {
        List<String> ids = new ArrayList<String>();
        Cursor c = getReadableDatabase().query(TABLE_EXIF, new String[] {"media_id"},
                "type = ?", new String[] {String.valueOf(type)}, null, null, "date DESC");
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The place found for the item, or null. */
    public synchronized String queryAddress(String mediaId) {
        Cursor c = getReadableDatabase().query(TABLE_LOCATION, new String[] {"address"},
                "media_id = ?", new String[] {mediaId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void saveAddress(String mediaId, String address) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("address", address);
        getWritableDatabase().insertWithOnConflict(TABLE_LOCATION, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
