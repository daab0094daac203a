/*
 * Holds one face-show entry: its list position and media item, plus a bitmap and
 * FaceShowImageLoader that the constructor leaves null for callers to fill.
 */
package com.obdarel.filemanager.app.model;

import android.graphics.Bitmap;

import com.obdarel.filemanager.app.FaceShowActivity;
import com.obdarel.filemanager.data.LocalMediaItem;

public class FaceShowItem {
    public int position;
    public LocalMediaItem item;
    public Bitmap bitmap;
    public FaceShowActivity.FaceShowImageLoader loader;

    public FaceShowItem(int position, LocalMediaItem item) {
        this.position = position;
        this.item = item;
        bitmap = null;
        loader = null;
    }
}
