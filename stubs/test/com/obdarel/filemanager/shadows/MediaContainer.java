package com.obdarel.filemanager.shadows;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for the device's MP4 container parser and writer under Robolectric: a media file here
 * starts with a header naming its entry in this in-process table of tracks and samples, followed
 * by the samples' bytes. A copied or renamed file keeps its tracks, as a real MP4 would. The tests
 * and the start write source videos with {@link #write}; {@link ShadowContainerMuxer} writes its
 * output the same way and {@link ShadowContainerExtractor} reads both.
 */
public final class MediaContainer {
    private static final String MAGIC = "RMC1:";
    private static final Map<String, List<Track>> TABLE = new ConcurrentHashMap<String, List<Track>>();

    private MediaContainer() {
    }

    public static final class Sample {
        public final long timeUs;
        public final int flags;
        public final byte[] data;

        public Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    public static final class Track {
        public final MediaFormat format;
        public final List<Sample> samples = new ArrayList<Sample>();

        public Track(MediaFormat format) {
            this.format = format;
        }
    }

    public static void write(File file, List<Track> tracks) throws IOException {
        String id = UUID.randomUUID().toString();
        TABLE.put(id, tracks);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write((MAGIC + id + "\n").getBytes(StandardCharsets.US_ASCII));
            for (Track track : tracks) {
                for (Sample sample : track.samples) {
                    out.write(sample.data);
                }
            }
        } finally {
            out.close();
        }
    }

    /** The tracks of a file written by {@link #write}, or null for any other file. */
    public static List<Track> read(String path) {
        byte[] head = new byte[MAGIC.length() + 36];
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int n = 0;
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
            String text = new String(head, 0, n, StandardCharsets.US_ASCII);
            if (n < head.length || !text.startsWith(MAGIC)) {
                return null;
            }
            return TABLE.get(text.substring(MAGIC.length()));
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
