package com.obdarel.filemanager.app;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obdarel.filemanager.app.model.FaceShowItem;

/**
 * The face show page (declared in the manifest; nothing in the app opens it yet). Its photos are
 * FaceShowItems whose pictures FaceShowImageLoader decodes.
 */
public class FaceShowActivity extends Activity {

    /**
     * Decodes an item's photo, at most size pixels on its shorter side, into item.bitmap.
     */
    public static class FaceShowImageLoader extends AsyncTask<FaceShowItem, Void, FaceShowItem> {
        private final int mSize;

        public FaceShowImageLoader(int size) {
            mSize = size;
        }

        @Override
        protected FaceShowItem doInBackground(FaceShowItem... items) {
            FaceShowItem item = items[0];
            String path = item.item.getFilePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= mSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            item.bitmap = BitmapFactory.decodeFile(path, options);
            return item;
        }
    }
}
