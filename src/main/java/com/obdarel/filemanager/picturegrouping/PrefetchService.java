/*
 * A started, unbound service that hands all its work to one background thread and then stops
 * itself by its start id. The work runs in order: first the kinds are loaded, then, only if a
 * geocoder backend exists, each image row without a saved address is looked up by its EXIF
 * coordinates and the place name found is saved through the application's database manager. Rows
 * that already have an address are skipped, so a later run only looks up pictures still without
 * one.
 */
package com.obdarel.filemanager.picturegrouping;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.db.DataBaseManager;
import com.obdarel.filemanager.patches.ForceLoadExifPatch;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Started on boot: in the background it sorts the media store's items into kinds
 * (ForceLoadExifPatch, ExifInfoFilter), then finds the place of each picture that has a location
 * in its EXIF, at the LEVEL below, through the Geocoder, for the moments headers. It then stops.
 */
public class PrefetchService extends Service {
    private static final String TAG = "PrefetchService";
    /**
     * The finest level asked for; placeAt falls back from it through the levels declared after it
     * in AdminLevel.
     */
    static final AdminLevel LEVEL = AdminLevel.LOCALITY;

    /**
     * Made in onCreate with the default locale, so place names follow the device's locale.
     */
    Geocoder mGeocoder;

    @Override
    public void onCreate() {
        super.onCreate();
        mGeocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The queries, EXIF reads and geocoder calls block, so they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A runtime failure is logged instead of ending the process, and stopSelf
                    // below still runs.
                    prefetch();
                } catch (RuntimeException e) {
                    Log.e(TAG, "prefetch failed", e);
                }
                // stopSelf(startId) stops the service only if no later start came in meanwhile, so
                // overlapping starts do not cut each other short.
                stopSelf(startId);
            }
        }, TAG).start();
        // If the process is killed, the system does not restart the service to finish the pass.
        return START_NOT_STICKY;
    }

    void prefetch() {
        ForceLoadExifPatch.load(MediaStore.Files.getContentUri("external"), this);
        // Without a geocoder backend no place can be found, so only the kind sorting runs.
        if (!Geocoder.isPresent()) {
            return;
        }
        DataBaseManager db = FileManagerApplication.getInstance().getDataBaseManager();
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=1", null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String path = cursor.getString(1);
                // A row with no path, or with an address already saved, needs no lookup.
                if (path == null || db.queryAddress(id) != null) {
                    continue;
                }
                float[] latLong = new float[2];
                try {
                    // getLatLong returns false when the EXIF holds no position; such a picture is
                    // skipped.
                    if (!new ExifInterface(path).getLatLong(latLong)) {
                        continue;
                    }
                    // Only the single best match is asked for.
                    List<Address> addresses = mGeocoder.getFromLocation(latLong[0], latLong[1], 1);
                    String place = (addresses == null || addresses.isEmpty()) ? null
                            : placeAt(addresses.get(0), LEVEL);
                    if (place != null) {
                        db.saveAddress(id, place);
                    }
                } catch (IOException e) {
                    // A failed read or lookup, such as one without network, skips only this
                    // picture; nothing is saved, so a later run tries it again.
                    Log.w(TAG, "no place for " + id + ": " + e);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** The address's name at the level, or at the first less precise level it has. */
    static String placeAt(Address address, AdminLevel level) {
        AdminLevel[] levels = AdminLevel.values();
        // Example: with LOCALITY and an address that has no locality but a sub-admin area, the
        // loop moves on to SUBREGION and returns that name; levels before the starting one are
        // never tried.
        for (int i = level.ordinal(); i < levels.length; i++) {
            String name;
            switch (levels[i]) {
                case ADDRESS:
                    // A max address line index of -1 means the address has no lines.
                    name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                    break;
                case LOCALITY:
                    name = address.getLocality();
                    break;
                case SUBREGION:
                    name = address.getSubAdminArea();
                    break;
                case REGION:
                    name = address.getAdminArea();
                    break;
                case COUNTRY:
                    name = address.getCountryName();
                    break;
                default:
                    name = null;
                    break;
            }
            // An empty name counts as missing, so the next, less precise level is tried.
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        // No level from the starting one on had a name.
        return null;
    }
}
