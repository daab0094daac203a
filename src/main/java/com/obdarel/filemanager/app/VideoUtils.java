/*
 * Rewrites an MPEG-4 video in place with every audio track removed, keeping a 12-byte trailer
 * whose bytes 4 to 7 spell "smse". startMute reads that trailer from the source first, since the
 * source is replaced at the end. It then copies each kept track's samples through a MediaExtractor
 * into a MediaMuxer that writes a hidden temporary file. The trailer is appended after the muxer
 * stops, and the temporary file is renamed over the source.
 */
package com.obdarel.filemanager.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.obdarel.filemanager.utils.gallery.SaveVideoFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video file rewrites.
 */
public class VideoUtils {
    /**
     * Length of the tail readTrailer inspects and startMute re-appends.
     */
    private static final int TRAILER_SIZE = 12;

    /**
     * Rewrites the saved video at filePath without its audio tracks, in place. A slow-motion
     * trailer ("smse") at the end of the file is kept.
     */
    public static void startMute(String filePath, SaveVideoFileInfo info) throws IOException {
        File src = new File(filePath);
        // The temporary file sits in the source's folder, so the final renameTo stays in one
        // directory; the leading dot marks it hidden by the usual Unix convention.
        File tmp = new File(src.getParentFile(), "." + src.getName() + ".mute");
        // This must be read before the rewrite, while the source still has its original tail.
        byte[] trailer = readTrailer(src);
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(filePath);
            muxer = new MediaMuxer(tmp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            List<Integer> tracks = new ArrayList<Integer>();
            List<Integer> outTracks = new ArrayList<Integer>();
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of the kept tracks, so
            // any sample fits the single reused buffer.
            int maxSize = 1024 * 1024;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks with no MIME type are dropped along with the audio tracks.
                if (mime == null || mime.startsWith("audio/")) {
                    continue;
                }
                // The rotation must reach the muxer before muxer.start(), which is why it is set
                // inside this loop.
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxSize = Math.max(maxSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                extractor.selectTrack(i);
                tracks.add(i);
                // tracks and outTracks are parallel lists. For example, with audio at extractor
                // track 0 and video at 1, tracks is [1] and outTracks is [0].
                outTracks.add(muxer.addTrack(format));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int size;
            // readSampleData returns a negative size at the end of the data. Only selected tracks
            // yield samples, so indexOf always finds the track.
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                int track = outTracks.get(tracks.indexOf(extractor.getSampleTrackIndex()));
                // The extractor's sync flag is translated to the muxer's key-frame flag; every
                // other flag is dropped.
                int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Offset 0 because readSampleData wrote the sample at the start of the buffer.
                bufferInfo.set(0, size, extractor.getSampleTime(), flags);
                muxer.writeSampleData(track, buffer, bufferInfo);
                if (!extractor.advance()) {
                    break;
                }
            }
            muxer.stop();
        } catch (IllegalStateException | IllegalArgumentException e) {
            tmp.delete();
            throw new IOException("cannot mute " + filePath, e);
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
        // The trailer is appended after muxer.stop() has written the whole MP4, so it ends the new
        // file as it ended the source.
        if (trailer != null) {
            RandomAccessFile out = new RandomAccessFile(tmp, "rw");
            try {
                out.seek(out.length());
                out.write(trailer);
            } finally {
                out.close();
            }
        }
        // If the rename fails, the temporary file is deleted and the source keeps its audio.
        if (!tmp.renameTo(src)) {
            tmp.delete();
            throw new IOException("cannot replace " + filePath);
        }
        if (info != null) {
            info.mFile = src;
        }
    }

    /**
     * Returns the file's last 12 bytes when bytes 4 to 7 are "smse", otherwise null; files shorter
     * than 12 bytes also give null.
     */
    private static byte[] readTrailer(File file) throws IOException {
        if (file.length() < TRAILER_SIZE) {
            return null;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] trailer = new byte[TRAILER_SIZE];
            in.seek(file.length() - TRAILER_SIZE);
            in.readFully(trailer);
            boolean smse = trailer[4] == 's' && trailer[5] == 'm' && trailer[6] == 's' && trailer[7] == 'e';
            return smse ? trailer : null;
        } finally {
            in.close();
        }
    }
}
