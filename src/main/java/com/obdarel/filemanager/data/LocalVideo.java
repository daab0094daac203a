/*
 * Builds one media store video from a cursor row on top of the fields shared in LocalMediaItem,
 * adding its duration, which getDuration returns and the details page shows in whole seconds.
 */
package com.obdarel.filemanager.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;

/**
 * A video of the media store; its path is ITEM_PATH plus its _id.
 */
public class LocalVideo extends LocalMediaItem {
    public static final Path ITEM_PATH = Path.fromString("/local/video/item");

    /** The length in milliseconds. */
    public long durationInMs;

    public LocalVideo(Path path, GalleryApp application, Cursor cursor, boolean galleryProjection) {
        super(path, application, nextVersionNumber());
        loadFromCursor(cursor, galleryProjection);
        // As with a picture's orientation, INDEX_DURATION fits only the gallery projection; with
        // named columns a row without a duration gives 0.
        durationInMs = galleryProjection ? cursor.getLong(INDEX_DURATION)
                : getLong(cursor, MediaStore.Video.VideoColumns.DURATION);
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return durationInMs;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getSupportedOperations() {
        // Unlike a picture, a video never offers rotate, crop, edit or set-as, whatever its MIME
        // type.
        return SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_PLAY | SUPPORT_INFO | SUPPORT_TRIM
                | SUPPORT_COPY | SUPPORT_MOVE;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // Integer division truncates: 90,500 ms shows as 90 s.
        details.addDetail(MediaDetails.INDEX_DURATION, durationInMs / 1000);
        return details;
    }
}
