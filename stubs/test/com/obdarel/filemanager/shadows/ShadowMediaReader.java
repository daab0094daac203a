/*
 * nativeGetStreamInfo copies the format of the first video and first audio track into the
 * StreamInfo, giving -1 for a missing key except rotation, which becomes 0, and durations, where
 * -1 divided by 1000 gives 0. It then calls nativeGetVideoSyncTable, which opens the file again,
 * to count sync samples. Each call makes and releases its own MediaExtractor, so no state is kept
 * between calls. Both init methods also return the error code.
 */
package com.obdarel.filemanager.shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.MediaReaderGetAudioFrameParams;
import com.dranoto.dsg.mmap.api.mediareader.MediaReaderGetVideoFrameParams;
import com.dranoto.dsg.mmap.api.mediareader.MediaReaderSeekToParams;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the native media reader of the vendor library mmap_jni (which cannot load here):
 * the stream information and the sync-frame table are read with the platform's MediaExtractor.
 * The frame readers, which nothing in the app reaches, answer with the library's error code.
 */
@Implements(value = MediaReader.class, isInAndroidSdk = false)
public class ShadowMediaReader {
    private static final int ERROR = -1;

    @Implementation
    protected long[] nativeGetVideoSyncTable(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = findTrack(extractor, "video/");
            if (track < 0) {
                return null;
            }
            extractor.selectTrack(track);
            List<Long> times = new ArrayList<Long>();
            long time;
            do {
                time = extractor.getSampleTime();
                // A negative sample time means the track has ended, and it also stops the loop.
                if (time >= 0 && (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    times.add(time);
                }
            } while (time >= 0 && extractor.advance());
            long[] table = new long[times.size()];
            for (int i = 0; i < table.length; i++) {
                table[i] = times.get(i);
            }
            return table;
        } catch (IOException e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    @Implementation
    protected int nativeGetStreamInfo(String path, StreamInfo info) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            info.numTracks = extractor.getTrackCount();
            info.numVideoTracks = 0;
            info.numAudioTracks = 0;
            for (int i = 0; i < info.numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    if (info.numVideoTracks++ == 0) {
                        info.videoTrackNo = i;
                        info.videoFPS = getInt(format, MediaFormat.KEY_FRAME_RATE);
                        info.videoFrameWidth = getInt(format, MediaFormat.KEY_WIDTH);
                        info.videoFrameHeight = getInt(format, MediaFormat.KEY_HEIGHT);
                        info.rotationDegree = Math.max(0, getInt(format, MediaFormat.KEY_ROTATION));
                        info.videoDuration = (int) (getLong(format, MediaFormat.KEY_DURATION) / 1000);
                        info.videoBitRate = getInt(format, MediaFormat.KEY_BIT_RATE);
                    }
                } else if (mime.startsWith("audio/")) {
                    if (info.numAudioTracks++ == 0) {
                        info.audioTrackNo = i;
                        info.samplingRate = getInt(format, MediaFormat.KEY_SAMPLE_RATE);
                        info.audioNoChannels = getInt(format, MediaFormat.KEY_CHANNEL_COUNT);
                        info.audioDuration = (int) (getLong(format, MediaFormat.KEY_DURATION) / 1000);
                        info.audioBitRate = getInt(format, MediaFormat.KEY_BIT_RATE);
                    }
                }
            }
            long[] syncTable = nativeGetVideoSyncTable(path);
            info.numSyncSamples = syncTable == null ? 0 : syncTable.length;
            return 0;
        } catch (IOException e) {
            return ERROR;
        } finally {
            extractor.release();
        }
    }

    private static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private static int getInt(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : -1;
    }

    private static long getLong(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getLong(key) : -1;
    }

    @Implementation
    protected int nativeInit(String path, StreamInfo streamInfo) {
        return ERROR;
    }

    @Implementation
    protected int nativeInitO(String path, StreamInfo streamInfo, int model, int size) {
        return ERROR;
    }

    @Implementation
    protected int nativeGetAudioFrame(MediaReaderGetAudioFrameParams param) {
        return ERROR;
    }

    @Implementation
    protected int nativeGetVideoFrame(MediaReaderGetVideoFrameParams param) {
        return ERROR;
    }

    @Implementation
    protected int nativeSeekToTime(MediaReaderSeekToParams param) {
        return ERROR;
    }

    @Implementation
    protected int nativeGoToNextSyncFrame() {
        return ERROR;
    }

    @Implementation
    protected int nativeGoToPrevSyncFrame() {
        return ERROR;
    }

    @Implementation
    protected int nativeIs3DStream() {
        return 0;
    }

    @Implementation
    protected int nativeClose() {
        return 0;
    }
}
