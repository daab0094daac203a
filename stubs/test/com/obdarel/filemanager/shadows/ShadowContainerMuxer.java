/*
 * Output is a MediaContainer file rather than a real MP4, so only the extractor shadow can read it
 * back.
 */
package com.obdarel.filemanager.shadows;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the platform's MP4 MediaMuxer under Robolectric: keeps the tracks and samples
 * written and, on stop, writes them as a {@link MediaContainer} file that the extractor reads back
 * (the orientation hint goes into the video formats' rotation).
 */
@Implements(MediaMuxer.class)
public class ShadowContainerMuxer {
    private File file;
    private final List<MediaContainer.Track> tracks = new ArrayList<MediaContainer.Track>();
    private int rotation;
    private boolean started;
    private boolean stopped;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().isDirectory()) {
            throw new IOException("no folder for " + path);
        }
        MediaContainer.write(file, tracks);
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + degrees);
        }
        rotation = degrees;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        tracks.add(new MediaContainer.Track(new MediaFormat(format)));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        if (started || tracks.isEmpty()) {
            throw new IllegalStateException("Can't start due to wrong state.");
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (!started || stopped) {
            throw new IllegalStateException("writeSampleData() is called in invalid state");
        }
        if (trackIndex < 0 || trackIndex >= tracks.size() || info.size < 0 || info.presentationTimeUs < 0) {
            throw new IllegalArgumentException("bad sample for track " + trackIndex);
        }
        byte[] data = new byte[info.size];
        ByteBuffer src = byteBuf.duplicate();
        src.clear();
        src.position(info.offset);
        src.get(data);
        // Every audio sample is a sync sample in MP4; video ones are when the codec marked a key frame.
        String mime = tracks.get(trackIndex).format.getString(MediaFormat.KEY_MIME);
        boolean sync = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || (mime != null && mime.startsWith("audio/"));
        int flags = sync ? android.media.MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        tracks.get(trackIndex).samples.add(new MediaContainer.Sample(info.presentationTimeUs, flags, data));
    }

    @Implementation
    protected void stop() {
        if (!started || stopped) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        stopped = true;
        for (MediaContainer.Track track : tracks) {
            String mime = track.format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                track.format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
        }
        try {
            MediaContainer.write(file, tracks);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    @Implementation
    protected void release() {
    }
}
