/*
 * Builds one media store picture from a cursor row and answers the MediaItem queries from the
 * fields that LocalMediaItem fills in. The constructor reads the shared columns first and then the
 * orientation, which it keeps as the rotation and adds to the details page.
 */
package com.obdarel.filemanager.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.app.GalleryApp;

/**
 * A picture of the media store; its path is ITEM_PATH plus its _id.
 */
public class LocalImage extends LocalMediaItem {
    public static final Path ITEM_PATH = Path.fromString("/local/image/item");

    public int rotation;

    public LocalImage(Path path, GalleryApp application, Cursor cursor, boolean galleryProjection) {
        super(path, application, nextVersionNumber());
        loadFromCursor(cursor, galleryProjection);
        // INDEX_ORIENTATION fits only the gallery projection; with named columns a row without an
        // orientation gives 0, so the picture is not turned.
        rotation = galleryProjection ? cursor.getInt(INDEX_ORIENTATION)
                : getInt(cursor, MediaStore.Images.ImageColumns.ORIENTATION);
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getSupportedOperations() {
        int operation = SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_SETAS | SUPPORT_INFO
                | SUPPORT_COPY | SUPPORT_MOVE;
        // A null MIME type or a GIF gets only the base operations; for example image/jpeg adds
        // rotate, crop and edit, while image/gif does not.
        if (mimeType != null && !"image/gif".equals(mimeType)) {
            operation |= SUPPORT_ROTATE | SUPPORT_CROP | SUPPORT_EDIT;
        }
        return operation;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_ORIENTATION, rotation);
        return details;
    }
}
