/*
 * Only files written through MediaContainer can be opened; any other file, which the platform's
 * extractor would parse as MP4 or another real format, makes setDataSource throw IOException.
 */
package com.obdarel.filemanager.shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Stands for the platform's MediaExtractor under Robolectric: reads the tracks of a
 * {@link MediaContainer} file sample by sample (time, flags, data), interleaving the selected
 * tracks by time, and seeks to sync samples as the device does. Robolectric's own shadow keeps no
 * sample times or flags and cannot seek.
 */
@Implements(MediaExtractor.class)
public class ShadowContainerExtractor {
    private List<MediaContainer.Track> tracks;
    private boolean[] selected;
    private int[] cursor;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = MediaContainer.read(path);
        if (tracks == null) {
            throw new IOException("Failed to instantiate extractor for " + path);
        }
        selected = new boolean[tracks.size()];
        cursor = new int[tracks.size()];
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        // The headers are dropped, where the platform sends them with the request when the source
        // is a network address.
        setDataSource(path);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks == null ? 0 : tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    private int currentTrack() {
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        for (int i = 0; tracks != null && i < tracks.size(); i++) {
            List<MediaContainer.Sample> samples = tracks.get(i).samples;
            if (selected[i] && cursor[i] < samples.size() && samples.get(cursor[i]).timeUs < bestTime) {
                best = i;
                bestTime = samples.get(cursor[i]).timeUs;
            }
        }
        return best;
    }

    private MediaContainer.Sample current() {
        int track = currentTrack();
        return track < 0 ? null : tracks.get(track).samples.get(cursor[track]);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        MediaContainer.Sample sample = current();
        if (sample == null) {
            return -1;
        }
        if (buffer.capacity() - offset < sample.data.length) {
            throw new IllegalArgumentException("sample of " + sample.data.length + " bytes does not fit");
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample.data);
        buffer.limit(offset + sample.data.length);
        buffer.position(offset);
        return sample.data.length;
    }

    @Implementation
    protected long getSampleTime() {
        MediaContainer.Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        MediaContainer.Sample sample = current();
        return sample == null ? -1 : sample.flags;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return currentTrack();
    }

    @Implementation
    protected boolean advance() {
        int track = currentTrack();
        if (track < 0) {
            return false;
        }
        cursor[track]++;
        return currentTrack() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < cursor.length; t++) {
            if (!selected[t]) {
                continue;
            }
            List<MediaContainer.Sample> samples = tracks.get(t).samples;
            int previous = -1;
            int next = -1;
            for (int i = 0; i < samples.size(); i++) {
                MediaContainer.Sample s = samples.get(i);
                if ((s.flags & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) {
                    continue;
                }
                if (s.timeUs <= timeUs) {
                    previous = i;
                } else if (next < 0) {
                    next = i;
                }
            }
            int target;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                target = next >= 0 ? next : (previous >= 0 && samples.get(previous).timeUs == timeUs ? previous : samples.size());
            } else if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
                target = previous >= 0 ? previous : Math.max(next, 0);
            } else if (previous < 0 || next < 0) {
                target = previous >= 0 ? previous : Math.max(next, 0);
            } else {
                target = timeUs - samples.get(previous).timeUs <= samples.get(next).timeUs - timeUs ? previous : next;
            }
            cursor[t] = target;
        }
    }

    @Implementation
    protected void release() {
        tracks = null;
    }
}
