/*
 * Loads a media item's thumbnail into an ImageView. loadImage cancels the view's previous load and
 * shows a memory-cache hit at once. Otherwise it submits a pool job and tags the view with that
 * job's Future. The job waits while work is paused, decodes a video frame or a downsampled,
 * rotated image, and caches it. The result is posted to the main thread and shown only if the
 * view's tag still holds that Future. setPauseWork and the jobs share mPauseWork under mPauseLock.
 */
package com.obdarel.filemanager.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.FutureListener;
import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * Loads thumbnails of media items into image views on the thread pool, through the memory cache.
 * A view keeps its pending load in a tag, so a recycled view can cancel it (cancelWork); while the
 * work is paused (a fling) new loads wait.
 */
public class ImageWorker {
    private final Context mContext;
    private final ThreadPool mThreadPool;
    private final ImageCache mImageCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private boolean mPauseWork;

    public ImageWorker(Context context, ThreadPool threadPool) {
        mContext = context.getApplicationContext();
        mThreadPool = threadPool;
        mImageCache = ImageCache.getInstance(context);
    }

    /**
     * Shows the item's thumbnail, at most size pixels on its longer side, in the view: at once when
     * cached, else once decoded.
     */
    public void loadImage(final MediaItem item, final ImageView view, final int size) {
        // Cancelling first keeps a recycled view from receiving its earlier item's image.
        cancelWork(view);
        if (item == null || item.getFilePath() == null) {
            view.setImageDrawable(null);
            return;
        }
        // Path, size and data version together form the key, so "/a.jpg#200#3" and "/a.jpg#400#3"
        // are separate entries, and a changed version misses the old bitmap.
        final String key = item.getFilePath() + "#" + size + "#" + item.getDataVersion();
        Bitmap cached = mImageCache.getBitmapFromMemCache(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears any older image while the decode runs.
        view.setImageDrawable(null);
        Future<Bitmap> future = mThreadPool.submit(new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                // A paused job holds its pool thread until work resumes or the job is cancelled; a
                // cancelled job returns null and caches nothing.
                waitWhilePaused(jc);
                if (jc.isCancelled()) {
                    return null;
                }
                Bitmap bitmap = decode(item, size);
                // The cache drops a null result, so a failed decode is tried again on the next
                // load.
                mImageCache.addBitmapToCache(key, bitmap);
                return bitmap;
            }
        }, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(final Future<Bitmap> done) {
                final Bitmap bitmap = done.get();
                // The view is changed only on the main thread; posting also makes the check run
                // after loadImage has set the tag below.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the newest load for the view may set its image, because a later
                        // loadImage or cancelWork replaces or clears the tag; a stale result is
                        // dropped.
                        if (view.getTag(R.id.gdata_image_work) == done && bitmap != null
                                && !done.isCancelled()) {
                            view.setTag(R.id.gdata_image_work, null);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        view.setTag(R.id.gdata_image_work, future);
    }

    private void waitWhilePaused(ThreadPool.JobContext jc) {
        synchronized (mPauseLock) {
            while (mPauseWork && !jc.isCancelled()) {
                try {
                    // Waits in 100 ms steps, so a cancellation is noticed even without notifyAll;
                    // an interrupt ends the wait.
                    mPauseLock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static Bitmap decode(MediaItem item, int size) {
        String path = item.getFilePath();
        Bitmap bitmap;
        if (item.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only pass that reads the image's width and height without allocating
            // pixels.
            GalleryUtils.decodeFile(path, options);
            int sample = 1;
            int longer = Math.max(options.outWidth, options.outHeight);
            // Doubles the sample while the downsampled longer side stays at or above size. With
            // longer 1600 and size 200, it goes 2, 4, then 8 (1600/8 = 200) and stops before 16,
            // since 1600/16 = 100 < 200. A size of 0 or less keeps full resolution.
            while (size > 0 && longer / (sample * 2) >= size) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = GalleryUtils.decodeFile(path, options);
            int degree = item.getRotation();
            if (degree == 0) {
                // An item rotation of 0 falls back to the degree read from the file itself.
                degree = GalleryUtils.readPictureDegree(path);
            }
            bitmap = GalleryUtils.adjustPhoto(null, bitmap, degree);
        }
        return bitmap;
    }

    /** Pauses new loads (true) or lets them go on (false). */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Resuming wakes waiting jobs at once; pausing needs no wake-up.
                mPauseLock.notifyAll();
            }
        }
    }

    /** Cancels the load pending for the view, if any. */
    public static void cancelWork(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Object tag = imageView.getTag(R.id.gdata_image_work);
        // Only a Future tag counts as a pending load, and clearing the tag stops the main-thread
        // callback from matching it.
        if (tag instanceof Future) {
            ((Future<?>) tag).cancel();
            imageView.setTag(R.id.gdata_image_work, null);
        }
    }
}
