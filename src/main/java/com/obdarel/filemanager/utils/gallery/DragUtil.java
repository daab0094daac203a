package com.obdarel.filemanager.utils.gallery;

import android.app.Activity;
import android.content.ClipData;
import android.view.View;

import com.obdarel.filemanager.data.MediaItem;

/**
 * Drag and drop of a media item to the other window of a split screen.
 */
public class DragUtil {
    public static void startDrag(MediaItem item, View view, Activity activity) {
        if (item == null || view == null || item.getContentUri() == null) {
            return;
        }
        ClipData data = ClipData.newUri(activity.getContentResolver(), "media", item.getContentUri());
        view.startDragAndDrop(data, new View.DragShadowBuilder(view), null,
                View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
    }
}
