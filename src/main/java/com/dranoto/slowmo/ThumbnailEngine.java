/*
 * Produces a row of video thumbnails. generate queues an info request, onInfoReady posts one task
 * to the "decoder.thread" handler, and that task picks frame timestamps, serves what it can from
 * the bitmap cache and renders the rest. Posting a new task removes any earlier one still waiting,
 * and the task reads the latest engineRequest when it runs. Cached and rendered bitmaps arrive
 * through callbacks that share one sorted frame list under its lock, and readyCallBack receives
 * them in index order, each frame once.
 */
package com.dranoto.slowmo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.dranoto.slowmo.cache.bitmap.BitmapCache;
import com.dranoto.slowmo.thumb.request.InfoRequest;
import com.dranoto.slowmo.thumb.request.RequestQueue;
import com.dranoto.slowmo.thumb.request.ThumbRequest;
import com.dranoto.slowmo.thumb.video.FrameExtractor;
import com.dranoto.slowmo.thumb.video.TimeRange;
import com.dranoto.slowmo.thumb.video.ThumbSize;
import com.dranoto.slowmo.thumb.video.VideoSource;
import com.dranoto.slowmo.thumb.render.RenderListener;
import com.dranoto.slowmo.thumb.render.RenderManager;
import com.dranoto.slowmo.thumb.render.RenderRequest;
import com.dranoto.slowmo.thumb.render.RenderSource;
import com.dranoto.slowmo.thumb.render.RotationFilter;
import com.dranoto.slowmo.thumb.render.ScaleParams;
import com.dranoto.slowmo.thumb.request.FrameTimestamps;
import com.dranoto.util.HandlerThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ThumbnailEngine implements InfoRequest.InfoListener {
    private static final String TAG = ThumbnailEngine.class.getName();
    private VideoSource currentRequest;
    /**
     * Replaced by every generate. A task reads it when it starts, so generate calls made before
     * then leave only the last request to be used.
     */
    private ThumbRequest engineRequest;
    private String decoderThreadName = "decoder.thread";
    private OnThumbReadyCallBack readyCallBack;
    private BitmapCache cache;
    /**
     * Kept so the next post can remove it from the handler queue if it has not started yet; a task
     * already running is not stopped.
     */
    private Runnable thumbRunnable;

    protected ThumbnailEngine(Context context) {
        File cacheDir = getCacheDirectory(context);
        cache = new BitmapCache(cacheDir.getAbsolutePath());
    }

    /**
     * Prefers the app's external cache directory. When that is null, it falls back to the package
     * name plus /cache under the external storage root.
     */
    private File getCacheDirectory(Context context) {
        File cacheDir;
        cacheDir = context.getExternalCacheDir();

        if (cacheDir == null) {
            File extStore = Environment.getExternalStorageDirectory();
            cacheDir = new File(extStore, context.getApplicationContext().getPackageName() + "/cache");
        }
        return cacheDir;
    }

    public void generate(String videoPath, long start, long end, int numFrame) {
        Log.i(TAG, "::generate: path = " + videoPath);
        Log.i(TAG, "::generate: startTime = " + start + " endTime = " + end);
        currentRequest = new VideoSource();
        currentRequest.path = videoPath;
        currentRequest.timeRange = new TimeRange(start, end);

        // post request
        InfoRequest request = new InfoRequest();
        request.source = currentRequest;
        request.listener = this;
        Log.i(TAG, "::generate: frameCount = " + numFrame);
        engineRequest = new ThumbRequest();
        engineRequest.frameCount = numFrame;
        engineRequest.size = new ThumbSize(192, 192);
        engineRequest.cache = cache;
        engineRequest.source = currentRequest;
        // Posted only once engineRequest is complete, as its answer may come on another thread.
        RequestQueue.getInstance().add(request);
    }

    @Override
    public void onInfoReady(final InfoRequest request) {
        // The info load runs before the task is posted, on the thread that delivers this callback.
        request.infoLoader.getVideoInfo(request.source);
        currentRequest = request.source;
        postThumbTask();
    }

    private void postThumbTask() {
        // Removing the previous runnable first means a burst of info callbacks leaves at most one
        // task waiting.
        HandlerThreadPool.getHandler(decoderThreadName).removeCallbacks(thumbRunnable);
        thumbRunnable = new Runnable() {
            @Override
            public void run() {
                // A later generate replaces the field while this task still renders; the task keeps
                // its own request, so its frames are cached under its own video.
                final ThumbRequest engineRequest = ThumbnailEngine.this.engineRequest;
                Map<Long, Bitmap> frameTimestampsUs;
                // Without a time range the whole video is used, e.g. durationSeconds 12 gives
                // TimeRange(0, 12000).
                if (engineRequest.source.timeRange != null) {
                    frameTimestampsUs = FrameExtractor.extractFrameTimestamps(engineRequest.source.path,
                            engineRequest.source.timeRange, engineRequest.frameCount);
                } else {
                    VideoSource info = FrameExtractor.getVideoInfo(engineRequest.source);
                    frameTimestampsUs = FrameExtractor.extractFrameTimestamps(engineRequest.source.path,
                            new TimeRange(0, info.durationSeconds * 1000L), engineRequest.frameCount);
                }

                List<ThumbFrame> frameTimeUs = new ArrayList<>();
                // The map's keys are distinct, so each timestamp gets one frame before padding;
                // sorting puts the frames in ascending time.
                for (long time : frameTimestampsUs.keySet()) {
                    frameTimeUs.add(new ThumbFrame(time));
                }

                Collections.sort(frameTimeUs);
                Log.i(TAG, "::generateThumbs frameTimestampsUs size = " + frameTimestampsUs.size());
                // Pads to frameCount by repeating the last timestamp, when at least one was
                // extracted.
                if (!frameTimeUs.isEmpty() && frameTimeUs.size() < engineRequest.frameCount) {
                    long lastTimeUs = frameTimeUs.get(frameTimeUs.size() - 1).timeUs;
                    do {
                        frameTimeUs.add(new ThumbFrame(lastTimeUs));
                    } while (frameTimeUs.size() < engineRequest.frameCount);
                }
                Log.i(TAG, "::generateThumbs frameTimeUs size = " + frameTimeUs.size());
                // Indexes follow the sorted, padded list: frameCount 5 with three timestamps t1 <
                // t2 < t3 gives t1, t2, t3, t3, t3 as indexes 0 to 4.
                for (int index = 0; index < frameTimeUs.size(); index++) {
                    ThumbFrame frame = frameTimeUs.get(index);
                    frame.index = index;
                    Log.i(TAG, "::generateThumbs::setIndex index " + frame.index + " time = " + frame.timeUs);
                }

                if (engineRequest.cache != null) {
                    // Java monitors are reentrant, so a cache callback made on this thread inside
                    // tryGetCached still gets the lock. A callback from another thread waits until
                    // every lookup has been issued.
                    synchronized (frameTimeUs) {
                        for (final ThumbFrame f : frameTimeUs) {
                            final long timeUs = f.timeUs;
                            boolean found = engineRequest.cache.tryGetCached(
                                    FrameExtractor.getFrameKey(engineRequest.source.path, timeUs),
                                    engineRequest.size.width, engineRequest.size.height,
                                    new BitmapCache.BitmapCallback() {
                                        @Override
                                        public void onBitmap(final Bitmap bitmap) {
                                            synchronized (frameTimeUs) {
                                                for (ThumbFrame f : frameTimeUs) {
                                                    // Every frame with this time gets the bitmap, so the
                                                    // padded copies of the last timestamp are filled
                                                    // together.
                                                    if (f.timeUs == timeUs) {
                                                        f.bitmap = bitmap;
                                                    }
                                                }
                                                // Delivers in index order: frames already delivered
                                                // are skipped, and the walk stops at the first frame
                                                // without a bitmap. If bitmaps arrive for 2, then 0,
                                                // then 1, the first call delivers nothing, the
                                                // second delivers 0, and the third delivers 1 and 2.
                                                for (ThumbFrame f : frameTimeUs) {
                                                    if (f.rendered) {
                                                        continue;
                                                    }
                                                    if (f.bitmap == null) {
                                                        break;
                                                    }
                                                    Log.i(TAG, "::generateThumbs::onResultReady index = " + f.index + " time = " + f.timeUs);
                                                    if (readyCallBack != null) {
                                                        readyCallBack.onThumbReady(f.index, f.bitmap);
                                                    }
                                                    f.rendered = true;
                                                }
                                            }
                                        }
                                    });
                            if (found) {
                                // A cache hit removes the timestamp from the map, so it is not
                                // rendered again.
                                frameTimestampsUs.remove(f.timeUs);
                            }
                        }
                    }
                }

                // When every timestamp was cached nothing is rendered, and delivery rests on the
                // cache callbacks alone.
                if (!frameTimestampsUs.isEmpty()) {
                    RenderSource renderSource = new RenderSource();
                    renderSource.path = engineRequest.source.path;

                    RenderRequest request = new RenderRequest();
                    request.filter = new RotationFilter.FilterChain();
                    // Only 90, 180 and 270 add a rotation; any other value leaves the filter chain
                    // empty.
                    switch (engineRequest.source.rotation) {
                        case 90:
                            request.filter.addFilter(new RotationFilter.RotateFilter(RotationFilter.RotateFilter.Rotation.ROTATE_90));
                            break;
                        case 180:
                            request.filter.addFilter(new RotationFilter.RotateFilter(RotationFilter.RotateFilter.Rotation.ROTATE_180));
                            break;
                        case 270:
                            request.filter.addFilter(new RotationFilter.RotateFilter(RotationFilter.RotateFilter.Rotation.ROTATE_270));
                            break;
                    }
                    request.frameTimestamps = new FrameTimestamps(frameTimestampsUs);
                    request.scale = new ScaleParams.Dimensions(engineRequest.size.width, engineRequest.size.height);
                    RenderManager.render(renderSource, request, new RenderListener() {
                        @Override
                        public void onFrameAvailable(final Result result) {
                            Bitmap bitmap = result.getBitmap();
                            // Stores the bitmap under the same path-and-time key the lookup used,
                            // so a later request for this video at this size can find it in the
                            // cache.
                            if (engineRequest.cache != null) {
                                engineRequest.cache.store(FrameExtractor.getFrameKey(engineRequest.source.path, result.timeUs),
                                        engineRequest.size.width, engineRequest.size.height, bitmap);
                            }
                            // Same ordered delivery as for cache hits; onThumbReady runs while the
                            // list lock is held.
                            synchronized (frameTimeUs) {
                                for (ThumbFrame f : frameTimeUs) {
                                    if (f.timeUs == result.timeUs) {
                                        f.bitmap = bitmap;
                                    }
                                }
                                for (ThumbFrame f : frameTimeUs) {
                                    if (f.rendered) {
                                        continue;
                                    }
                                    if (f.bitmap == null) {
                                        break;
                                    }
                                    Log.i(TAG, "::generateThumbs::onFrameAvailable index = " + f.index + " time = " + f.timeUs);
                                    if (readyCallBack != null) {
                                        readyCallBack.onThumbReady(f.index, f.bitmap);
                                    }
                                    f.rendered = true;
                                }
                            }
                        }
                    });
                }
            }
        };

        HandlerThreadPool.post(decoderThreadName, thumbRunnable);
    }

    /**
     * Ordered by timeUs. compareTo casts its argument, so comparing with anything but a ThumbFrame
     * throws ClassCastException.
     */
    private static class ThumbFrame implements Comparable {
        private long timeUs;
        private int index;
        private Bitmap bitmap;
        private boolean rendered = false;

        public ThumbFrame(long timeUs) {
            this.timeUs = timeUs;
        }

        public int compareToFrame(ThumbFrame o) {
            // Maps the long difference to -1, 0 or 1 rather than casting it to int.
            return this.timeUs - o.timeUs == 0
                    ? 0
                    : this.timeUs - o.timeUs < 0
                    ? -1
                    : 1;
        }

        public int compareTo(Object obj) {
            return compareToFrame((ThumbFrame) obj);
        }
    }

    /**
     * index is the frame's position in the sorted, padded list, and the call runs on whichever
     * thread delivered the bitmap.
     */
    public interface OnThumbReadyCallBack {
        void onThumbReady(int index, Bitmap bitmap);
    }

    /**
     * The field is read at each delivery, so a callback set later still receives frames that are
     * pending. With none set, frames are marked rendered without any call.
     */
    public void setOnThumbReadyCallBack(OnThumbReadyCallBack callBack) {
        this.readyCallBack = callBack;
    }
}
