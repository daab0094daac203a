package com.obdarel.filemanager.shadows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;

/**
 * Stands for the media scanner: a file handed to MediaScannerConnection.scanFile gets its row in the
 * media provider (MediaProviderStandIn), replacing any row of the same path, as a scan would.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerStandIn {

    /**
     * Works synchronously: each path's row is written and its callback runs on the calling thread
     * before this method returns, unlike the platform's scanFile, which connects to the scanner
     * service and reports later from another thread.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            Uri uri = null;
            try {
                resolver.delete(files, "_data=?", new String[]{path});
                if (new File(path).isFile()) {
                    String mime = mimeTypes != null && i < mimeTypes.length && mimeTypes[i] != null
                            ? mimeTypes[i] : guessMime(path);
                    ContentValues values = new ContentValues();
                    values.put("_data", path);
                    values.put("mime_type", mime);
                    values.put("media_type", MediaProviderStandIn.mediaType(mime));
                    uri = resolver.insert(files, values);
                }
            } catch (RuntimeException e) {
                // No provider registered: the scan finds nothing to write to.
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    private static String guessMime(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
