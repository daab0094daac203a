/*
 * Wraps an Android MediaExtractor so that seeks on a video track land on a sync-frame time looked
 * up in a per-file table, then step forward sample by sample to that time. Every public method
 * locks the wrapped extractor. Sync tables live in a static cache keyed by track, modification
 * time, size and path, so instances opened on the same unchanged file share one. A SyncTableSeeker
 * first asks MediaReader for the table and, if that yields nothing, hands off to an
 * ExtractorSeeker that scans samples itself; both fill their tables on a background HandlerThread
 * started at construction.
 */
package com.dranoto.slowmo;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSeeker {
    private final static String TAG = MediaSeeker.class.getSimpleName();
    /**
     * Shared by all instances; entries are only ever added, so a seeker and its table stay cached
     * once created.
     */
    private static final Map<String, SyncSeeker> seekerCache = new HashMap<String, SyncSeeker>();
    private MediaExtractor extractor;
    private String sourcePath;
    private boolean isVideoTrack = false;
    private int videoTrack;
    private String cacheKey;

    /**
     * Returns the cached seeker for the key, or creates a SyncTableSeeker, which immediately
     * starts loading its table on a background thread.
     */
    private static SyncSeeker getOrCreateSeeker(String path, int trackIndex, String cacheKey) {
        SyncSeeker seeker = seekerCache.get(cacheKey);
        if (seeker == null) {
            seeker = new SyncTableSeeker(path, trackIndex);
            seekerCache.put(cacheKey, seeker);
        }

        return seeker;
    }

    /**
     * Because the key includes modification time and length, a file rewritten in place gets a new
     * key and a fresh table rather than the old one.
     */
    private static String buildCacheKey(String path, int track) {
        final File file = new File(path);
        return track + "_" + file.lastModified() + "_" + file.length() + "_" + file.getAbsolutePath();
    }

    public MediaSeeker() {
        extractor = new MediaExtractor();
    }

    /**
     * Each delegate locks the extractor object, so these calls cannot interleave with seekTo's
     * seek-and-advance sequence.
     */
    public int readSampleData(ByteBuffer byteBuffer, int offset) {
        synchronized (extractor) {
            return extractor.readSampleData(byteBuffer, offset);
        }
    }

    public MediaFormat getTrackFormat(int index) {
        synchronized (extractor) {
            return extractor.getTrackFormat(index);
        }
    }

    /**
     * Resolves timeUs to a sync time through the cached seeker, seeks to that key frame, then
     * advances to the first sample at or after it. For example, with sync times 0 and 2000000 µs,
     * a request for 2500000 is at or past the last entry, so it resolves to 2000000 and the
     * extractor stops on that sample.
     */
    public synchronized void seekTo(long timeUs, int mode) {
        synchronized (extractor) {
            if (!isVideoTrack)
                extractor.seekTo(timeUs, mode);

            // The key is still null when no video track has been selected; it is then built from
            // videoTrack's current value, which defaults to 0.
            if (cacheKey == null)
                cacheKey = buildCacheKey(sourcePath, videoTrack);

            SyncSeeker seeker = getOrCreateSeeker(sourcePath, videoTrack, cacheKey);

            // This can wait while the seeker's background loading thread holds its lock, because
            // resolveSeekUs is synchronized.
            final long toSeekUs = seeker.resolveSeekUs(timeUs, mode);

            extractor.seekTo(toSeekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // getSampleTime returns -1 at end of stream, which ends the loop, as does advance
            // returning false.
            while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < toSeekUs && extractor.advance())
                ;

            Log.d(TAG, "seekTo: toSeekUs = = " + toSeekUs + " " + timeUs + " " + mode + " " + extractor.getSampleTime());
        }
    }

    public void setDataSource(String sourceFile) throws IOException {
        synchronized (extractor) {
            extractor.setDataSource(sourceFile);
            sourcePath = sourceFile;
        }
    }

    public boolean advance() {
        synchronized (extractor) {
            return extractor.advance();
        }
    }

    public long getSampleTime() {
        synchronized (extractor) {
            return extractor.getSampleTime();
        }
    }

    /**
     * The video flag is cleared first, so selecting a non-video track resets it. For a MIME type
     * containing "video", the method records the index and builds the key, which needs sourcePath
     * from setDataSource. Creating the seeker here starts table loading before the first seekTo.
     */
    public void selectTrack(int i) {
        synchronized (extractor) {
            isVideoTrack = false;
            extractor.selectTrack(i);
            MediaFormat format = extractor.getTrackFormat(i);
            if (format != null) {
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType != null) {
                    if (mimeType.contains("video")) {
                        isVideoTrack = true;
                        videoTrack = i;
                        cacheKey = buildCacheKey(sourcePath, videoTrack);

                        getOrCreateSeeker(sourcePath, videoTrack, cacheKey);
                    }
                }
            }
        }
    }

    public int getSampleFlags() {
        synchronized (extractor) {
            return extractor.getSampleFlags();
        }
    }

    public void unselectTrack(int index) {
        synchronized (extractor) {
            extractor.unselectTrack(index);
        }
    }

    public int getTrackCount() {
        synchronized (extractor) {
            return extractor.getTrackCount();
        }
    }

    public void release() {
        synchronized (extractor) {
            extractor.release();
        }
    }

    /**
     * Holds sync sample times in microseconds for one file track; subclasses fill syncTimes and
     * answer seeks through findSyncPoint.
     */
    private static abstract class SyncSeeker {

        protected List<Long> syncTimes = new ArrayList<Long>();
        protected String path;
        protected int trackIndex;

        protected SyncSeeker(String path, int trackIndex) {
            this.path = path;
            this.trackIndex = trackIndex;
        }

        public abstract long resolveSeekUs(long timeUs, int mode);

        /**
         * Expects syncTimes to be non-empty and ascending; get(0) throws on an empty list. Below
         * the first entry it returns the first, at or past the last it returns the last, otherwise
         * it finds prev <= timeUs < next and applies the mode. E.g. with {0, 1000000, 2000000} and
         * timeUs 1300000, PREVIOUS gives 1000000, NEXT gives 2000000, and CLOSEST compares 300000
         * <= 700000 and gives 1000000.
         */
        protected synchronized long findSyncPoint(long timeUs, int mode) {
            long toSeekUs;
            if (timeUs < syncTimes.get(0)) {
                toSeekUs = syncTimes.get(0);
            } else if (timeUs < syncTimes.get(syncTimes.size() - 1)) {
                toSeekUs = timeUs;
                for (int i = 1; i < syncTimes.size(); i++) {
                    final long prev = syncTimes.get(i - 1);
                    final long next = syncTimes.get(i);
                    if (timeUs >= prev && timeUs < next) {
                        switch (mode) {
                            case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
                                toSeekUs = prev;
                                break;
                            case MediaExtractor.SEEK_TO_NEXT_SYNC:
                                toSeekUs = next;
                                break;
                            case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                                // Ties go to the earlier sync time.
                                if (timeUs - prev <= next - timeUs) {
                                    toSeekUs = prev;
                                } else {
                                    toSeekUs = next;
                                }
                                break;
                            // Any other mode keeps whatever toSeekUs held before the matching pair
                            // was found.
                            default:
                                //noop
                        }
                        break;
                    }
                    toSeekUs = prev;
                }
            } else {
                toSeekUs = syncTimes.get(syncTimes.size() - 1);
            }
            return toSeekUs;
        }
    }

    /**
     * Builds its table by reading the track with its own MediaExtractor and recording the times of
     * samples flagged SAMPLE_FLAG_SYNC, scanning only as far as requested times need.
     */
    private static class ExtractorSeeker extends SyncSeeker {

        private MediaExtractor fallbackExtractor = null;
        /**
         * Holds the furthest time requested so far; the background task asks one second beyond it,
         * so the scan keeps ahead of foreground seeks.
         */
        private long lastSeekUs = 0L;
        /**
         * Set once the scan reaches end of stream; after that, resolveSeekUs only searches the
         * existing table.
         */
        private boolean finished = false;

        private ExtractorSeeker(final String path, final int trackIndex) {
            super(path, trackIndex);

            // The posted task reposts itself until finished, each pass extending the scan to the
            // first sync sample past lastSeekUs plus one second, then quits its thread.
            final String threadName = ExtractorSeeker.class.getSimpleName() + "_" + hashCode();
            final HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resolveSeekUs(lastSeekUs + 1000000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    if (!finished)
                        handler.post(this);
                    else
                        thread.quit();
                }
            });
        }

        @Override
        public synchronized long resolveSeekUs(long timeUs, int mode) {
            if (lastSeekUs < timeUs)
                lastSeekUs = timeUs;

            if (!finished) {
                // The reader is opened lazily and positioned at the start, then kept between calls
                // so each scan resumes where the previous one stopped.
                if (fallbackExtractor == null) {
                    try {
                        fallbackExtractor = new MediaExtractor();
                        fallbackExtractor.setDataSource(path);
                        fallbackExtractor.selectTrack(trackIndex);
                        fallbackExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            long curSampleTimeUs = -1L;
            while (!finished && (curSampleTimeUs = fallbackExtractor.getSampleTime()) >= 0) {
                Log.d(TAG, "getToSeekUs: " + fallbackExtractor.getSampleFlags() + " " + curSampleTimeUs);
                if ((fallbackExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    // The loop breaks without advancing, so the next call starts on the same sync
                    // sample; the contains check keeps that time from being added twice.
                    if (!syncTimes.contains(curSampleTimeUs))
                        syncTimes.add(curSampleTimeUs);
                    if (curSampleTimeUs > timeUs)
                        break;
                }
                fallbackExtractor.advance();
            }

            // A negative sample time means the track has ended, so the reader is released and the
            // table is complete.
            if (!finished && curSampleTimeUs < 0) {
                fallbackExtractor.release();
                fallbackExtractor = null;
                finished = true;
            }

            Log.d(TAG, "getToSeekUs: " + finished + " " + syncTimes + " " + this);

            return findSyncPoint(timeUs, mode);
        }
    }

    /**
     * Loads the whole sync table with one MediaReader.getVideoSyncTable call and answers from it;
     * if that returns null or an empty array, every later seek goes to an ExtractorSeeker.
     */
    private static class SyncTableSeeker extends SyncSeeker {

        private boolean syncTableLoaded;
        private ExtractorSeeker fallbackSeeker;

        protected SyncTableSeeker(String path, int trackIndex) {
            super(path, trackIndex);
            final String threadName = SyncTableSeeker.class.getSimpleName() + "_" + hashCode();
            final HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            // Preloads the table in the background with a throwaway seek to 0, then quits the
            // thread; foreground calls block on the lock until it finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resolveSeekUs(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    thread.quit();
                }
            });
        }

        @Override
        public synchronized long resolveSeekUs(long timeUs, int mode) {
            long toSeekUs;
            // When a fallback exists, this seeker's own syncTimes stay empty and every answer
            // comes from the fallback.
            if (fallbackSeeker != null) {
                toSeekUs = fallbackSeeker.resolveSeekUs(timeUs, mode);
            } else {

                if (!syncTableLoaded) {
                    long time = System.currentTimeMillis();

                    long[] syncTable;
                    syncTable = new MediaReader().getVideoSyncTable(path);
                    if (syncTable == null || syncTable.length <= 0) {
                        if (fallbackSeeker == null)
                            fallbackSeeker = new ExtractorSeeker(path, trackIndex);

                        return fallbackSeeker.resolveSeekUs(timeUs, mode);
                    }

                    // Values are appended in the order returned; findSyncPoint's scan relies on
                    // them being ascending.
                    for (int i = 0; i < syncTable.length; i++) {
                        Log.d(TAG, "getToSeekUs: " + syncTable[i]);
                        syncTimes.add(syncTable[i]);
                    }

                    // Set only after a non-empty table is read, so a load that falls back never
                    // marks the table as loaded.
                    syncTableLoaded = true;

                    time = System.currentTimeMillis() - time;
                    Log.d(TAG, "getToSeekUs: " + time  + " " + syncTimes);
                }

                toSeekUs = findSyncPoint(timeUs, mode);
            }

            return toSeekUs;
        }
    }
}
