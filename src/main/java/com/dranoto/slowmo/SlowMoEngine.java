/*
 * Plays, seeks, trims and exports a slow-motion edit of one video file. setSourcePath reads the
 * track durations, frame rate and rotation, and sets a default slowed range of 10% to 90% of the
 * longer track. Those calls must come first: every public playback, save and trim call checks
 * isValidVideo, which needs a frame rate above 110. Preview posts an asynchronous MediaCodec video
 * decoder to "engine.thread" and an audio decoder to "audio.thread". The two share paused,
 * progress and the state fields, and whichever track is longer returns the engine to IDLE and
 * sends the final result. toOutputTime stretches source time into output time for the slowed
 * range.
 */
package com.dranoto.slowmo;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;
import com.dranoto.util.HandlerThreadPool;
import com.dranoto.slowmo.export.ExportProgress;
import com.dranoto.util.JNIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SlowMoEngine {
    private static final String TAG = SlowMoEngine.class.getName();
    /**
     * Fixed output rate of the AudioTrack; it is static, so every engine uses the same value.
     */
    private static int sampleRate = 48000;
    /**
     * Static and overwritten by each startAudio from the selected audio track's format; it sizes
     * the resampler input frame at each output buffer.
     */
    private static int channelCount;
    private Object lock = new Object();
    /**
     * Last input sample time mapped through toOutputTime; the preview, seek and audio input
     * callbacks each overwrite it on their own threads.
     */
    private long mappedTimeUs;
    private AudioTrack audioTrack;
    private String sourcePath;
    private ExportEvent exporter;
    /**
     * Bounds of the slowed range in source microseconds, inclusive at both ends in getSpeedFactor
     * and the preview render check; readVideoInfo resets them to defaults and the setters replace
     * them without checks.
     */
    private long slowMoStart;
    private long slowMoEnd;
    /**
     * Trim range in microseconds; when audio is the longer track, trimVideo treats it as being on
     * the audio timeline and rescales it for video.
     */
    private long trimStart;
    private long trimEnd;
    /**
     * Longer of the two track durations; this is the denominator for preview progress and for the
     * export region split.
     */
    private long videoDuration;
    private long videoTrackDuration;
    /**
     * Total output length, computed only by save; it stays 0 until save has run once.
     */
    private long videoOutDuration;
    /**
     * Output length measured on the video track's own timeline, used for export progress only when
     * the video track is shorter than videoDuration.
     */
    private long adjustedExportDuration;
    private ThumbnailEngine thumbnailEngine;
    /**
     * Video-side state. startPreview and seek only run while it is IDLE, and each of them sets it
     * back to IDLE on end, error or setup failure.
     */
    private PlaybackState state = PlaybackState.IDLE;
    /**
     * Audio-side state, kept apart from state so the audio decoder can still be running after
     * video has finished, or the other way round.
     */
    private PlaybackState audioState = PlaybackState.IDLE;
    /**
     * Set by pausePreview and cleared only by startPreview. Input callbacks that see it queue end
     * of stream, so pausing ends decoding and release rather than suspending it.
     */
    private boolean paused;
    private long audioTrackDuration;
    /**
     * Read from the video track format; isValidVideo compares it against 110.
     */
    private long frameRate;
    private Speed speed = Speed.SLOW_4X;
    /**
     * Kept so the next playPreview or seekPreview can remove a runnable still waiting on its
     * handler before posting a new one.
     */
    private Runnable previewRunnable;
    private Runnable audioRunnable;
    private Runnable seekRunnable;
    private boolean trimCancelled;
    private boolean muted;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    /**
     * Percent from 0 to 100 shared by the video and audio callbacks; only the side owning the
     * longer track updates it during playback.
     */
    private float progress;
    private boolean saveCancelled;

    /**
     * Returns the factor the audio is stretched by at this time: 100 / speed.speed inside the
     * inclusive slowed range and 1 outside it. For example, SLOW_4X (25) gives 4, SLOW_2X (50)
     * gives 2 and NORMAL gives 1, with integer division.
     */
    private int getSpeedFactor(long presentationTimeUs) {
        int loopCount = 1;
        if (presentationTimeUs >= slowMoStart && presentationTimeUs <= slowMoEnd) {
            loopCount = 100 / speed.speed;
        }
        return loopCount;
    }

    /**
     * Decodes the first track whose MIME contains "audio" from startTimeUs, resamples each decoded
     * block by the current speed factor and writes it to a streaming AudioTrack. Callbacks drive
     * the rest until end of stream releases the track, decoder and seeker. It only starts while
     * audioState is IDLE; if there is no audio track, it releases the seeker and returns to IDLE
     * at once.
     */
    private void startAudio(long startTimeUs, OnProgressUpdateListener listener) {
        String mime = null;
        MediaFormat audioMediaFormat = null;
        MediaSeeker audioSeeker;
        MediaCodec audioDecoder;

        Log.i(TAG, "::startAudio: audioEngineState = " + audioState);
        if (audioState == PlaybackState.IDLE) {
            // Set before any setup, so a repeat call made before this run ends or fails returns
            // without doing anything.
            audioState = PlaybackState.PLAYING;
            audioSeeker = new MediaSeeker();
            try {
                audioSeeker.setDataSource(sourcePath);
                int trackCount = audioSeeker.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    audioMediaFormat = audioSeeker.getTrackFormat(i);
                    mime = audioMediaFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.contains("audio")) {
                        audioSeeker.selectTrack(i);
                        // Stored in the static field because the output callback needs it to size
                        // each resampler frame.
                        channelCount = audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        Log.i(TAG, "::startAudio: mime = " + mime + " AUDIO_CHANNEL_COUNT = " + channelCount);
                        hasAudio = true;
                        break;
                    }
                }
                if (hasAudio) {
                    Log.i(TAG, "::startAudio: startTimeUs = " + startTimeUs);
                    Log.i(TAG, "::startAudio: slow = " + slowMoStart + "," + slowMoEnd);
                    // Seeks to the closest sync sample, which can lie before startTimeUs; the
                    // output callback drops decoded audio earlier than startTimeUs.
                    audioSeeker.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // This one resampler serves every output buffer of this decoder; it is closed
                    // and set up again only when the speed factor changes.
                    ReSampler rs = ReSampler.getInstance();
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.setCallback(new MediaCodec.Callback() {
                        // Factor the resampler is currently set up for. Starting at 0 means the
                        // first buffer at or after startTimeUs always sets it up.
                        int freq = 0;

                        public void onInputBufferAvailable(MediaCodec codec, int index) {
                            try {
                                // Once paused, no more samples are read. An empty end-of-stream
                                // buffer is queued instead, and the output callback then releases
                                // everything and reports PAUSED.
                                if (!paused) {
                                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                    int sampleSize = audioSeeker.readSampleData(inputBuffer, 0);
                                    Log.i(TAG, "::startAudio: onInputBufferAvailable: readSampleData = " + sampleSize);
                                    if (sampleSize > 0) {
                                        mappedTimeUs = toOutputTime(audioSeeker.getSampleTime());
                                        codec.queueInputBuffer(index, 0, sampleSize, audioSeeker.getSampleTime(), audioSeeker.getSampleFlags());
                                    } else {
                                        // A read size of 0 or below means the extractor has no
                                        // more samples, so end of stream is queued with no data.
                                        audioDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    }
                                    // Advances after every queued buffer, including the
                                    // end-of-stream one, so the next input callback reads the
                                    // following sample.
                                    audioSeeker.advance();
                                } else {
                                    mappedTimeUs = toOutputTime(audioSeeker.getSampleTime());
                                    audioDecoder.queueInputBuffer(index, 0, 0, audioSeeker.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                            Log.i(TAG, "::startAudio: onOutputBufferAvailable: presentationTimeUs = " + info.presentationTimeUs);
                            // Decoded blocks before startTimeUs come from the earlier sync sample.
                            // They skip resampling and writing, but their buffer is still released
                            // below.
                            if (info.presentationTimeUs >= startTimeUs) {
                                int newFreq = getSpeedFactor(info.presentationTimeUs);
                                // The factor changes only when playback crosses a slowed-range
                                // boundary. For example, with SLOW_4X, entering the range turns 1
                                // into 4 and leaving it turns 4 back into 1.
                                if (freq != newFreq) {
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: presentationTimeUs = " + info.presentationTimeUs);
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: currentSampleRate = " + freq);
                                    rs.close();
                                    AudioDataParam audioInDataParam = new AudioDataParam();
                                    AudioDataParam audioOutDataParam = new AudioDataParam();
                                    // Sets the output rate to the input rate times the factor (for
                                    // example ×4 inside the range for SLOW_4X), then sets up the
                                    // resampler again with the new pair.
                                    audioOutDataParam.sampleRate = audioInDataParam.sampleRate * newFreq;
                                    rs.init(audioInDataParam, audioOutDataParam);
                                    freq = newFreq;
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: newSampleRate = " + freq);
                                }
                                ByteBuffer buffer = codec.getOutputBuffer(index);
                                ReSamplerFrameParam frameParam = new ReSamplerFrameParam();
                                frameParam.buffer = buffer;
                                // Input size in bytes passed to the resampler, 2048 per channel;
                                // stereo gives 4096.
                                frameParam.frameSize = channelCount * 2048;

                                rs.attachFrame(frameParam);
                                Log.i(TAG, "::startAudio: onOutputBufferAvailable: frameSize in = " + frameParam.frameSize);
                                // Pulls converted chunks until the resampler reports a size of 0.
                                // Each chunk is copied into a new array and written to the
                                // AudioTrack in stream mode.
                                while (true) {
                                    rs.getFrame(frameParam);
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: frameSize out = " + frameParam.frameSize);
                                    if (frameParam.frameSize > 0) {
                                        try {
                                            ByteBuffer byteBuffer = frameParam.buffer;
                                            byte[] bytesArray = new byte[frameParam.frameSize];
                                            byteBuffer.get(bytesArray);
                                            ((Buffer) byteBuffer).clear();
                                            if (bytesArray.length > 0) {
                                                audioTrack.write(bytesArray, 0, bytesArray.length);
                                            }
                                        } catch (BufferUnderflowException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // Audio reports progress only when its track is the longer one;
                                // otherwise the video callback reports it.
                                if (audioTrackDuration > videoTrackDuration) {
                                    progress = info.presentationTimeUs * 100.0f / videoDuration;
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: audio progress = " + progress);
                                    listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                                }
                            } else {
                                if (audioTrackDuration > videoTrackDuration) {
                                    // While dropping blocks before the start, progress is held at
                                    // the start position. For example, a start of 2,000,000 in
                                    // 10,000,000 gives 20%.
                                    progress = startTimeUs * 100.0f / videoDuration;
                                }
                            }
                            // Muting only sets the volume, so samples keep being written; a
                            // setMuteAudio change takes effect at the next decoded buffer.
                            if (muted) {
                                audioTrack.setVolume(0);
                            } else {
                                audioTrack.setVolume(1);
                            }
                            codec.releaseOutputBuffer(index, false);
                            // Releases the track, decoder and seeker, and resets the audio state.
                            // When audio is the longer track it also returns the engine to IDLE so
                            // a new preview or seek can start, as the video end does otherwise. The
                            // end was either a true end of stream or the one forced by pausing, and
                            // it reports SUCCESS or PAUSED accordingly.
                            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                audioTrack.release();
                                audioDecoder.release();
                                audioSeeker.release();
                                audioState = PlaybackState.IDLE;
                                if (audioTrackDuration > videoTrackDuration) {
                                    state = PlaybackState.IDLE;
                                    Log.i(TAG, "::startAudio: engineState >>> " + state + " audioEngineState >> " + audioState);
                                    if (!paused) {
                                        listener.onProgressUpdate(OnProgressUpdateListener.SUCCESS, 100.0f);
                                        progress = 0;
                                    } else {
                                        listener.onProgressUpdate(OnProgressUpdateListener.PAUSED, progress);
                                    }
                                }
                            } else {
                                // Sent for every non-final buffer, including those before
                                // startTimeUs, carrying whatever the shared progress currently
                                // holds.
                                listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                            }
                        }

                        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                        }

                        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                            Log.i(TAG, "::onError: " + e.getMessage());
                        }
                    });
                    // No surface is given, so the decoder outputs raw PCM buffers that the
                    // callback reads back.
                    audioDecoder.configure(audioMediaFormat, null, null, 0);
                    audioDecoder.start();
                    int channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT;
                    // Uses the minimum buffer size the platform reports for this rate, channel
                    // mask and 16-bit PCM.
                    int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
                    // While the track is not initialized, waits 1, 2, 4 and then 8 ms (2^i for i
                    // from 0 to 3), at most four tries; if it is still not ready, play() is
                    // skipped.
                    for (int i = 0; audioTrack.getState() != AudioTrack.STATE_INITIALIZED && i < 4; i++) {
                        try {
                            Thread.sleep((long) Math.pow(2, i));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.play();
                    }
                } else {
                    audioSeeker.release();
                    audioState = PlaybackState.IDLE;
                }
            } catch (Exception e) {
                audioState = PlaybackState.IDLE;
                audioSeeker.release();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows one frame near seekTimeUs on the TextureView. It runs only while IDLE and sets SEEKING
     * until the first decoded frame has been rendered. Each input callback seeks back to the same
     * time and reads the same sync sample, so the decoder keeps getting that sample until it
     * outputs something. The frame shown is therefore the closest sync sample, not the exact
     * requested frame.
     */
    private void seek(TextureView textureView, PreviewParam param, long seekTimeUs, SeekListener listener) {
        Log.i(TAG, "::seek: Thread = " + Thread.currentThread().getName() + " engineState >>> " + state);
        if (state == PlaybackState.IDLE) {
            Log.i(TAG, "::seek: start seekTimeUs = " + seekTimeUs);
            long startTimeMs = System.currentTimeMillis();
            state = PlaybackState.SEEKING;
            Log.i(TAG, "::seek: engineState >>> " + state);
            MediaSeeker seeker = new MediaSeeker();
            MediaCodec seekDecoder;
            try {
                Log.i(TAG, "::seek: setDataSource++");
                seeker.setDataSource(sourcePath);
                MediaFormat format = null;
                String mime = null;
                int trackCount = seeker.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    format = seeker.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    // Picks the first track whose MIME contains "video"; the same mime is used to
                    // create the decoder.
                    if (mime.contains("video")) {
                        seeker.selectTrack(i);
                        break;
                    }
                }
                Log.i(TAG, "::seek: setDataSource--");
                Log.i(TAG, "::seek: createDecoderByType++");
                seekDecoder = MediaCodec.createDecoderByType(mime);
                Log.i(TAG, "::seek: createDecoderByType--");
                Surface mSurface = new Surface(textureView.getSurfaceTexture());
                seekDecoder.setCallback(new MediaCodec.Callback() {
                    // Set after the first output buffer, so later callbacks on the released codec
                    // do nothing.
                    boolean finished = false;

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        try {
                            if (!finished) {
                                Log.i(TAG, "::seek: onInputBufferAvailable++");
                                ByteBuffer inputBuffer = codec.getInputBuffer(index);

                                Log.i(TAG, "::seek: seektime = " + seekTimeUs);
                                // Seeks again on every input buffer and never advances, so each
                                // queued input is the same sync sample.
                                seeker.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                int sampleSize = seeker.readSampleData(inputBuffer, 0);

                                Log.i(TAG, "::seek readSampleData = " + sampleSize);
                                mappedTimeUs = toOutputTime(seeker.getSampleTime());
                                if (sampleSize > 0) {
                                    codec.queueInputBuffer(index, 0, sampleSize, seeker.getSampleTime(), seeker.getSampleFlags());
                                }
                                Log.i(TAG, "::seek: onInputBufferAvailable--");
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.i(TAG, "::seek: onOutputBufferAvailable++");
                        if (!finished) {
                            // Renders only this first frame to the surface, then releases decoder
                            // and seeker and returns to IDLE before telling the listener.
                            codec.releaseOutputBuffer(index, true);
                            seekDecoder.release();
                            seeker.release();
                            state = PlaybackState.IDLE;
                            Log.i(TAG, "::seek: engineState >>> " + state);
                            Log.i(TAG, "::seek: finish seekTimeUs = " + seekTimeUs);
                            Log.i(TAG, "::seek: finish timeTaken = " + (System.currentTimeMillis() - startTimeMs));
                            listener.onSeekCompleted();
                            finished = true;
                        }
                        Log.i(TAG, "::seek: onOutputBufferAvailable--");
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        Log.i(TAG, "::seek onOutputFormatChanged");
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        // An error also returns to IDLE so later seeks and previews are not
                        // blocked; the listener is not told in this case.
                        state = PlaybackState.IDLE;
                        seekDecoder.release();
                        seeker.release();
                        Log.i(TAG, "::seek error = " + e.getMessage());
                    }
                });
                // Decoding into a Surface built on the TextureView's SurfaceTexture lets
                // releaseOutputBuffer with render set to true draw the frame directly.
                seekDecoder.configure(format, mSurface, null, 0);
                seekDecoder.start();
            } catch (IOException e) {
                // Setup failures reset state and release the seeker; the listener gets no
                // completion call in these cases.
                state = PlaybackState.IDLE;
                seeker.release();
                e.printStackTrace();

            } catch (IllegalArgumentException e) {
                state = PlaybackState.IDLE;
                seeker.release();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                state = PlaybackState.IDLE;
                seeker.release();
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the video track from the closest sync sample to startTimeUs onto the TextureView. The
     * output callback sleeps so that frame output times, stretched by toOutputTime, keep pace with
     * the wall clock. It starts only while IDLE, clearing paused and setting PLAYING. Progress and
     * the final SUCCESS or PAUSED are reported only when the video track is at least as long as
     * the audio track.
     */
    private void startPreview(TextureView textureView, OnProgressUpdateListener listener, PreviewParam param, long startTimeUs) {
        Log.i(TAG, "::startPreview: Thread = " + Thread.currentThread().getName() + " engineState >>> " + state);
        MediaCodec decoder;
        if (state == PlaybackState.IDLE) {
            paused = false;
            state = PlaybackState.PLAYING;
            Log.i(TAG, "::startPreview: engineState >>> " + state);
            MediaSeeker seeker = new MediaSeeker();
            try {
                seeker.setDataSource(sourcePath);
                String mime = null;
                MediaFormat format = null;
                int trackCount = seeker.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    format = seeker.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.contains("video")) {
                        seeker.selectTrack(i);
                        break;
                    }
                }
                Log.i(TAG, "::startPreview: startTimeUs = " + startTimeUs);
                seeker.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.setCallback(new MediaCodec.Callback() {
                    // frameCount counts frames at or after the start and picks every fourth frame
                    // outside the range. The two -1 anchors are set at the first such frame and
                    // fix the pacing origin.
                    int frameCount;
                    long startWallClockMs = -1;
                    long firstPresentationTimeUs = -1;

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        try {
                            // Same pause handling as the audio input: a pause queues end of
                            // stream, so the decoder drains and the output callback releases
                            // everything.
                            if (!paused) {
                                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                int sampleSize = seeker.readSampleData(inputBuffer, 0);
                                Log.i(TAG, "::onInputBufferAvailable: readSampleData = " + sampleSize);
                                Log.i(TAG, "::onInputBufferAvailable: time = " + seeker.getSampleTime() + " flags = " + seeker.getSampleFlags());
                                if (sampleSize > 0) {
                                    mappedTimeUs = toOutputTime(seeker.getSampleTime());
                                    codec.queueInputBuffer(index, 0, sampleSize, seeker.getSampleTime(), seeker.getSampleFlags());
                                } else {
                                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }
                                seeker.advance();
                            } else {
                                mappedTimeUs = toOutputTime(seeker.getSampleTime());
                                decoder.queueInputBuffer(index, 0, 0, seeker.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.i(TAG, "::startPreview: presentationTimeUs = " + info.presentationTimeUs + " startTimeUs = " + startTimeUs + " flags = " + info.flags);
                        if (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            // Frames decoded from the sync sample before startTimeUs are released
                            // without rendering and leave the pacing anchors unset.
                            if (info.presentationTimeUs >= startTimeUs) {
                                if (startWallClockMs < 0) {
                                    startWallClockMs = System.currentTimeMillis();
                                    firstPresentationTimeUs = info.presentationTimeUs;
                                }
                                // For example, with SLOW_4X and a range of 1,000,000 to 9,000,000,
                                // a first frame at 2,000,000 maps to 5,000,000. The next frame at
                                // 2,008,333 maps to 5,033,332. If 10 ms have passed, the desired
                                // time is 5,010,000, so the wait is 23,332 µs and the sleep is 23
                                // ms.
                                long desiredUs = toOutputTime(firstPresentationTimeUs) + ((System.currentTimeMillis() - startWallClockMs) * 1000);
                                long outUs = toOutputTime(info.presentationTimeUs);
                                long waitTimeUs = outUs - desiredUs;
                                if (waitTimeUs > 0) {
                                    try {
                                        // Sleeps on the codec callback thread, blocking further
                                        // output until the frame is due; microseconds are
                                        // truncated to whole milliseconds.
                                        Thread.sleep(waitTimeUs / 1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                frameCount++;
                                Log.d(TAG, "::startPreview: onOutputBufferAvailable: " + info.presentationTimeUs + " " + slowMoStart + " " + slowMoEnd + " " + (System.currentTimeMillis() - startWallClockMs) + " " + waitTimeUs + " " + frameCount);
                                try {
                                    // Inside the range every frame is rendered, and toOutputTime
                                    // stretches the timing. Outside it, output time runs 1:1 with
                                    // source time, so only every fourth frame is shown; at 120 fps
                                    // that is 30 frames shown per second.
                                    if (info.presentationTimeUs >= slowMoStart && info.presentationTimeUs <= slowMoEnd) {
                                        // slow motion region
                                        codec.releaseOutputBuffer(index, true);
                                        // Progress is measured in source time against the longer
                                        // track, and is owned here only when video is at least as
                                        // long as audio.
                                        if (videoTrackDuration >= audioTrackDuration) {
                                            progress = info.presentationTimeUs * 100.0f / videoDuration;
                                        }
                                    } else {
                                        // outside slow motion region: render only every fourth frame
                                        codec.releaseOutputBuffer(index, frameCount % 4 == 0);
                                        if (videoTrackDuration >= audioTrackDuration) {
                                            progress = info.presentationTimeUs * 100.0f / videoDuration;
                                        }
                                    }
                                    if (videoTrackDuration >= audioTrackDuration) {
                                        listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    codec.releaseOutputBuffer(index, false);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // At end of stream, a run that was not paused resets progress to 0; a
                            // paused run keeps its value for the PAUSED report below.
                            if (!paused) {
                                progress = 0;
                            }
                        }
                        Log.i(TAG, "::startPreview: progress = " + progress + " pause = " + paused);
                        // Releases decoder and seeker on every end of stream. The video side moves
                        // the engine to IDLE only if it owns the longer track; otherwise the audio
                        // end does that.
                        if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            decoder.release();
                            seeker.release();
                            if (videoTrackDuration >= audioTrackDuration) {
                                state = PlaybackState.IDLE;
                                Log.i(TAG, "::startPreview: engineState >>> " + state);
                                if (paused) {
                                    listener.onProgressUpdate(OnProgressUpdateListener.PAUSED, progress);
                                } else {
                                    listener.onProgressUpdate(OnProgressUpdateListener.SUCCESS, 100f);
                                    progress = 0;
                                }
                            }
                        }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        // Resets state so the engine is not stuck in PLAYING, and reports FAILED
                        // with the last progress.
                        state = PlaybackState.IDLE;
                        decoder.release();
                        seeker.release();
                        listener.onProgressUpdate(OnProgressUpdateListener.FAILED, progress);
                    }
                });
                decoder.configure(format, new Surface(textureView.getSurfaceTexture()), null, 0);
                // Only logs each rendered frame with a running count; it does not affect playback.
                decoder.setOnFrameRenderedListener(new MediaCodec.OnFrameRenderedListener() {
                    int renderedFrames;

                    @Override
                    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
                        Log.i(TAG, "::onFrameRendered: " + presentationTimeUs + " frames = " + renderedFrames++);
                    }
                }, null);
                decoder.start();
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaybackState.IDLE;
                seeker.release();
                listener.onProgressUpdate(OnProgressUpdateListener.FAILED, progress);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = PlaybackState.IDLE;
                seeker.release();
                listener.onProgressUpdate(OnProgressUpdateListener.FAILED, progress);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                state = PlaybackState.IDLE;
                seeker.release();
                listener.onProgressUpdate(OnProgressUpdateListener.FAILED, progress);
            }
        }
    }

    /**
     * Copies compressed samples from trimStart to trimEnd into a new MP4, without re-encoding. One
     * extractor is used for both passes, video first and then audio. Output times are rebased so
     * each track starts at 0, and the source rotation is kept as the orientation hint. Progress
     * runs from 0 to 50 for video and 50 to 100 for audio, or 0 to 100 when there is no audio
     * track. The run stops between samples when cancelTrim sets the flag.
     */
    private void trimVideo(String outputFilePath, OnProgressUpdateListener listener) {
        Log.i(TAG, "::trim: outputFilePath = " + outputFilePath);
        Log.i(TAG, "::trim: trimStart = " + trimStart + " trimEnd = " + trimEnd);
        Log.i(TAG, "::trim: videoDuration = " + videoTrackDuration + " audioDuration = " + audioTrackDuration);

        long videoTrimStart = trimStart;
        long videoTrimEnd = trimEnd;
        // When audio is the longer track, the trim bounds are scaled onto the video track. For
        // example, a trim of 2,000,000–6,000,000 with video at 8,000,000 and audio at 10,000,000
        // becomes 1,600,000–4,800,000.
        if (videoTrackDuration < audioTrackDuration) {
            videoTrimStart = (trimStart * videoTrackDuration) / audioTrackDuration;
            videoTrimEnd = (trimEnd * videoTrackDuration) / audioTrackDuration;
        }

        Log.i(TAG, "::trim: videoTrimStart = " + videoTrimStart + " videoTrimEnd = " + videoTrimEnd);

        long startTimeMs = System.currentTimeMillis();

        File outFile = new File(outputFilePath);
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        boolean hasAudioTrack = false;
        MediaFormat videoFormat = new MediaFormat();
        MediaFormat audioFormat = new MediaFormat();
        // This local shadows the field, so trimming never changes the progress that preview
        // reports.
        float progress = 0;

        MediaSeeker seeker = new MediaSeeker();
        trimCancelled = false;
        try {
            seeker.setDataSource(sourcePath);

            int trackCount = seeker.getTrackCount();
            // If a file has several video or audio tracks, the last one of each kind is the one
            // used.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = seeker.getTrackFormat(i);
                String track = format.getString(MediaFormat.KEY_MIME);
                Log.i(TAG, "::trim: track = " + track);
                if (track.startsWith("video/")) {
                    videoTrackIndex = i;
                    videoFormat = format;
                } else if (track.startsWith("audio/")) {
                    hasAudioTrack = true;
                    audioTrackIndex = i;
                    audioFormat = format;
                }
            }
            Log.i(TAG, "::trim: videoIndex = " + videoTrackIndex + " audioIndex = " + audioTrackIndex + " hasAudioTrack = " + hasAudioTrack);
            MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            int audioTrack = -1;
            muxer.setOrientationHint(rotation);
            videoTrack = muxer.addTrack(videoFormat);

            if (hasAudioTrack) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A single 16 MiB heap buffer is reused for every sample of both tracks; its position
            // is reset before each read.
            ByteBuffer sampleBuffer = ByteBuffer.allocate(16777216);
            muxer.start();
            Log.i(TAG, "::trim: video Start++");
            boolean videoEOS = false;
            seeker.selectTrack(videoTrackIndex);
            // Starts at the closest sync sample, so the copied stream begins on a decodable frame
            // even if that frame lies before videoTrimStart.
            seeker.seekTo(videoTrimStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long previousVideoSampleTime = -1;
            long previousAudioSampleTime = -1;
            long targetVideoTimeUs = 0;
            while (!videoEOS && !trimCancelled) {
                ((Buffer) sampleBuffer).position(0);
                final int size = seeker.readSampleData(sampleBuffer, 0);
                if (size < 0) {
                    videoEOS = true;
                } else {
                    final long time = seeker.getSampleTime();
                    Log.i(TAG, "::trim: sampleTime = " + time);
                    // The first sample's time becomes the zero point, and each later delta is
                    // added. For example, samples at 1,600,000 and 1,608,333 are written at 0 and
                    // 8,333.
                    if (previousVideoSampleTime < 0) {
                        previousVideoSampleTime = time;
                    }
                    targetVideoTimeUs += time - previousVideoSampleTime;

                    Log.i(TAG, "::trim: targetTimeUs = " + targetVideoTimeUs);
                    info.presentationTimeUs = targetVideoTimeUs;
                    info.flags = seeker.getSampleFlags();
                    info.size = size;
                    // Written before the end check, so the first sample at or past videoTrimEnd is
                    // still included in the output.
                    muxer.writeSampleData(videoTrack, sampleBuffer, info);
                    Log.i(TAG, "::trim: src = " + time + " out = " + info.presentationTimeUs);

                    if (time < videoTrimEnd) {
                        seeker.advance();
                        // For example, with audio present, a sample at 3,200,000 in the
                        // 1,600,000–4,800,000 range gives 25%.
                        if (hasAudioTrack) {
                            // half progress for video track
                            progress = (time - videoTrimStart) * 50.0f / (videoTrimEnd - videoTrimStart);
                        } else {

                            progress = (time - videoTrimStart) * 100.0f / (videoTrimEnd - videoTrimStart);
                        }
                        listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                    } else {
                        videoEOS = true;
                    }
                    previousVideoSampleTime = time;
                }
            }
            // Deselected so that the audio pass reads only audio samples from the same extractor.
            seeker.unselectTrack(videoTrackIndex);
            Log.i(TAG, "::trim: video Finish++");

            if (hasAudioTrack) {
                Log.i(TAG, "::trim: audio Start++");
                long targetAudioTimeUs = 0;
                boolean audioEOS = false;
                seeker.selectTrack(audioTrackIndex);
                // The audio pass uses the unscaled trimStart and trimEnd, because those bounds are
                // already on the audio timeline.
                seeker.seekTo(trimStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                while (!audioEOS && !trimCancelled) {
                    ((Buffer) sampleBuffer).position(0);
                    final int size = seeker.readSampleData(sampleBuffer, 0);
                    if (size < 0) {
                        audioEOS = true;
                        Log.i(TAG, "::trim: Finish++");
                    } else {
                        final long time = seeker.getSampleTime();
                        Log.i(TAG, "::trim: sampleTime = " + time);
                        if (previousAudioSampleTime < 0) {
                            previousAudioSampleTime = time;
                        }
                        targetAudioTimeUs += time - previousAudioSampleTime;

                        Log.i(TAG, "::trim: targetTimeUs = " + targetAudioTimeUs);
                        info.presentationTimeUs = targetAudioTimeUs;
                        info.flags = seeker.getSampleFlags();
                        info.size = size;
                        muxer.writeSampleData(audioTrack, sampleBuffer, info);
                        Log.i(TAG, "::trim: src = " + time + " out = " + info.presentationTimeUs);

                        if (time < trimEnd) {
                            seeker.advance();
                            // half progress for audio track
                            progress = 50.0f + (time - trimStart) * 50.0f / (trimEnd - trimStart);
                            listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                        } else {
                            audioEOS = true;
                            Log.i(TAG, "::trim: Finish++");
                        }
                        previousAudioSampleTime = time;
                    }
                }
                seeker.unselectTrack(audioTrackIndex);
                Log.i(TAG, "::trim: audio Finish++");
            } else {
                Log.i(TAG, "::trim: no audio track!");
            }

            try {
                // A stop or release failure is only logged; the success or cancel report below
                // still follows.
                muxer.stop();
                muxer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Cancelling deletes the partly written file and reports CANCELLED with 0.
            if (trimCancelled) {
                Log.i(TAG, "::trim: cancelled++");
                outFile.delete();
                listener.onProgressUpdate(OnProgressUpdateListener.CANCELLED, 0);
            } else {
                listener.onProgressUpdate(OnProgressUpdateListener.SUCCESS, 100.0f);
                Log.i(TAG, "::trim: timeTaken = " + (System.currentTimeMillis() - startTimeMs));
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onProgressUpdate(OnProgressUpdateListener.FAILED, progress);
        } finally {
            seeker.release();
        }
    }

    /**
     * Maps a source time to its time in the slowed output. Times up to slowMoStart are unchanged.
     * Inside the range, the distance past the start is multiplied by 100 / speed.speed. After the
     * range, the whole stretched range is added plus the remainder. For example, with SLOW_4X and
     * a range of 1,000,000–9,000,000: 500,000 stays 500,000, 3,000,000 becomes 9,000,000, and
     * 10,000,000 becomes 34,000,000. NORMAL leaves every time unchanged.
     */
    private long toOutputTime(long input) {
        int loopCount = 100 / speed.speed;
        long outputTimeUs = input;
        if (outputTimeUs > slowMoStart) {
            if (input > slowMoStart && input <= slowMoEnd) {
                outputTimeUs = slowMoStart + loopCount * (outputTimeUs - slowMoStart);
            } else {
                outputTimeUs = slowMoStart + loopCount * (slowMoEnd - slowMoStart) + (outputTimeUs - slowMoEnd);
            }
        }
        return outputTimeUs;
    }

    /**
     * Reads the track durations and the video frame rate, then sets the default slowed range to
     * 10%–90% of the longer track. For example, 10,000,000 gives 1,000,000–9,000,000. Only
     * hasAudio and audioTrackDuration are reset first, so an audio-less file does not keep the
     * previous file's audio length.
     */
    private void readVideoInfo() {
        MediaSeeker seeker = new MediaSeeker();
        hasAudio = false;
        audioTrackDuration = 0;
        try {
            seeker.setDataSource(sourcePath);
            int trackCount = seeker.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = seeker.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.contains("video")) {
                    videoTrackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    Log.i(TAG, "::readVideoInfo videoTrackDuration = " + videoTrackDuration);
                    Log.i(TAG, "::readVideoInfo videoFrameRate = " + frameRate);

                } else if (mime.contains("audio")) {
                    audioTrackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    Log.i(TAG, "::readVideoInfo audioTrackDuration = " + audioTrackDuration);
                    hasAudio = true;
                }
            }
            videoDuration = Math.max(videoTrackDuration, audioTrackDuration);
            Log.i(TAG, "::readVideoInfo videoDuration = " + videoDuration);
            slowMoStart = Math.round(videoDuration * 0.1f);
            slowMoEnd = Math.round(videoDuration * 0.9f);
            Log.i(TAG, "::readVideoInfo slowMoStart = " + slowMoStart + " slowMoEnd = " + slowMoEnd);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            seeker.release();
        }
    }

    /**
     * Set by readVideoInfo and by startAudio when an audio track is found; save passes it to the
     * exporter as calcFromDuration.
     */
    boolean hasAudio = false;

    /**
     * Reads the width, height and rotation strings from the file's metadata. If any one fails to
     * parse, the exception is caught; width and height are stored only after all three parse,
     * while rotation is stored as soon as it parses.
     */
    private void readMetaData() {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(sourcePath);
            String w = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String r = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Log.i(TAG, "::readMetaData: width = " + w + " height = " + h + " rotation = " + r);
            int width = Integer.parseInt(w);
            int height = Integer.parseInt(h);
            rotation = Integer.parseInt(r);

            videoWidth = width;
            videoHeight = height;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For example, 120 fps passes and 60 fps fails. Before setSourcePath, frameRate is 0, so every
     * call gated on this check does nothing.
     */
    private boolean isValidVideo() {
        return frameRate > 110;
    }

    /**
     * Reads the frame rate through the separate native MediaReader; it uses no engine state and
     * can be called before setSourcePath.
     */
    public static int getVideoFrameRate(String sourcePath) {
        Log.i(TAG, "::getVideoFrameRate: sourcePath = " + sourcePath);
        MediaReader mediaReader = new MediaReader();
        StreamInfo streamInfo = new StreamInfo();
        mediaReader.getStreamInfo(sourcePath, streamInfo);
        int videoFrameRate = streamInfo.videoFPS;
        Log.i(TAG, "::getVideoFrameRate: videoFrameRate = " + videoFrameRate);
        return videoFrameRate;
    }

    /**
     * The flag only changes the final report in save's POST event to CANCELLED. It relies on init
     * having created the exporter.
     */
    public void cancelSave() {
        saveCancelled = true;
        exporter.cancel();
    }

    /**
     * trimVideo checks this flag between samples, so cancelling takes effect after the current
     * sample is written.
     */
    public void cancelTrim() {
        trimCancelled = true;
    }

    /**
     * Returns null for a file that fails the frame-rate check, even after init created the engine.
     */
    public ThumbnailEngine getThumbnailEngine() {
        if (isValidVideo()) {
            return thumbnailEngine;
        } else {
            Log.i(TAG, "::getThumbnailEngine Invalid video file!");
            return null;
        }
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    /**
     * Width and height are swapped for 90 and 270 rotations, so the sizes match the displayed
     * picture. For example, 1920x1080 at rotation 90 reports a width of 1080 and a height of 1920.
     */
    public int getVideoHeight() {
        return isPortraitVideo() ? videoWidth : videoHeight;
    }

    public long getVideoOutDuration() {
        return videoOutDuration;
    }

    public int getVideoWidth() {
        return isPortraitVideo() ? videoHeight : videoWidth;
    }

    /**
     * Creates the exporter and thumbnail engine; save, cancelSave and getThumbnailEngine need
     * these.
     */
    public void init(Context context) {
        Log.i(TAG, "::init version = SlowMoSDK_VERSION_20170511_0510PM");
        JNIUtil.init();
        exporter = new ExportEvent();
        thumbnailEngine = new ThumbnailEngine(context);
    }

    public boolean isPortraitVideo() {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Only sets the flag. Each decoder sees it at its next input buffer, ends its stream and
     * reports PAUSED from whichever side owns the longer track.
     */
    public void pausePreview() {
        Log.i(TAG, "::pausePreview: PAUSE");
        paused = true;
    }

    /**
     * Drops start runnables still waiting on either thread, then posts the video start to
     * "engine.thread" and the audio start to "audio.thread". Both report through the same
     * listener. A start that finds its side not IDLE does nothing, so playback already running
     * continues.
     */
    public void playPreview(TextureView textureView, OnProgressUpdateListener listener, PreviewParam previewParam, long startTime) {
        Log.i(TAG, "::playPreview startTime " + startTime + " engineState = " + state);
        if (isValidVideo()) {
            HandlerThreadPool.getHandler("engine.thread").removeCallbacks(previewRunnable);
            HandlerThreadPool.getHandler("audio.thread").removeCallbacks(audioRunnable);

            previewRunnable = new Runnable() {
                @Override
                public void run() {
                    OnProgressUpdateListener progressListener = new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int result, float progress) {
                            Log.i(TAG, "::onProgressUpdate result = " + result + " progress = " + progress);
                            listener.onProgressUpdate(result, progress);
                        }
                    };
                    startPreview(textureView, progressListener, previewParam, startTime);
                }
            };

            audioRunnable = new Runnable() {
                @Override
                public void run() {
                    OnProgressUpdateListener progressListener = new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int result, float progress) {
                            Log.i(TAG, "::onProgressUpdate result = " + result + " progress = " + progress);
                            listener.onProgressUpdate(result, progress);
                        }
                    };
                    startAudio(startTime, progressListener);
                }
            };

            HandlerThreadPool.post("engine.thread", previewRunnable);
            HandlerThreadPool.post("audio.thread", audioRunnable);
        } else {
            Log.i(TAG, "::playPreview Invalid video file!");
        }
    }

    /**
     * Describes a three-region export to the exporter: normal speed before the range, the slowed
     * range, and normal speed after it. Each region gets its speed factor and its share of the
     * output length. The output file is deleted first if it exists.
     */
    public void save(final String outputFilePath, OnProgressUpdateListener listener) {
        Log.i(TAG, "::save start");
        if (isValidVideo()) {
            saveCancelled = false;
            SimpleExportParam param = new SimpleExportParam();
            param.outputVideoPath = outputFilePath;
            param.sourceVideoFile = sourcePath;
            param.calcFromDuration = hasAudio;
            param.outputWidth = videoWidth;
            param.outputHeight = videoHeight;
            param.rotation = rotation;
            // Speed of each region relative to normal; for SLOW_4X this is {1, 0.25, 1}.
            param.outputMotionFactor = new float[]{1, speed.speed / 100f, 1};

            long duration1 = slowMoStart;
            long duration2 = (long) ((slowMoEnd - slowMoStart) * 100f / speed.speed);
            long duration3 = videoDuration - slowMoEnd;

            // For example, 10,000,000 µs with a range of 1,000,000–9,000,000 at SLOW_4X gives
            // 1,000,000 + 32,000,000 + 1,000,000 = 34,000,000. The region shares are then about
            // 0.029, 0.941 and 0.029.
            videoOutDuration = duration1 + duration2 + duration3;

            float region1 = duration1 * 1f / videoOutDuration;
            float region2 = duration2 * 1f / videoOutDuration;
            float region3 = duration3 * 1f / videoOutDuration;

            Log.i(TAG, "::save: slowMoStart = " + slowMoStart + " slowMoEnd = " + slowMoEnd + " videoDuration = " + videoDuration);
            Log.i(TAG, "::save: duration1 = " + duration1 + " duration2 = " + duration2 + " duration3 = " + duration3);
            Log.i(TAG, "::save: region1 = " + region1 + " region2 = " + region2 + " region3 = " + region3);

            param.startTimeUs = slowMoStart;
            param.endTimeUs = slowMoEnd;
            param.speedPercent = speed.speed;
            param.outputMotionIntervalFactor = new float[]{region1, region2, region3};
            param.outputDurationUs = videoOutDuration;
            Log.i(TAG, "::save: W X H = " + videoWidth + "x" + videoHeight);

            Log.i(TAG, "::save: videoOutDuration = " + videoOutDuration);
            File outputVideoFile = new File(outputFilePath);
            if (outputVideoFile.exists()) {
                outputVideoFile.delete();
            }
            // When the video track is shorter, the same split is done on its own timeline. For
            // example, video of 8,000,000 in a 10,000,000 file gives bounds of 800,000–7,200,000
            // and a length of 800,000 + 25,600,000 + 800,000 = 27,200,000.
            if (videoTrackDuration < videoDuration) {
                long startVideoTime = (slowMoStart * videoTrackDuration / videoDuration);
                long endVideoTime = (slowMoEnd * videoTrackDuration / videoDuration);
                adjustedExportDuration = startVideoTime + (long) ((endVideoTime - startVideoTime) * 100f / speed.speed) + (videoTrackDuration - endVideoTime);
            }
            // PRE records the start time, POST reports CANCELLED or SUCCESS depending on
            // cancelSave, and PROGRESS turns the first extra argument, a Long in microseconds,
            // into a percent. Progress of 0 or below is not reported.
            param.listener = new ExportListener() {
                private long startTimeMs;

                @Override
                public void onEvent(ExportEvent event, ExportProgress status, Object... objects) {
                    Log.i(TAG, "::save onProgress: status = " + status);
                    switch (status) {
                        case PRE: {
                            startTimeMs = System.currentTimeMillis();
                            break;
                        }
                        case POST: {
                            if (saveCancelled) {
                                listener.onProgressUpdate(OnProgressUpdateListener.CANCELLED, 0);
                            } else {
                                listener.onProgressUpdate(OnProgressUpdateListener.SUCCESS, 100.0f);
                            }
                            Log.i(TAG, String.format("::save onProgress: timeTakenForExport = %d", (System.currentTimeMillis() - startTimeMs)));
                            break;
                        }
                        case PROGRESS: {
                            float progress = ((Long) objects[0]) * 100.0f / videoOutDuration;
                            if (videoTrackDuration < videoDuration) {
                                progress = ((Long) objects[0]) * 100.0f / adjustedExportDuration;
                            }
                            if (progress > 0) {
                                listener.onProgressUpdate(OnProgressUpdateListener.IN_PROGRESS, progress);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            exporter.start(param);
        } else {
            Log.i(TAG, "::save Invalid video file!");
        }
    }

    /**
     * Runs trimVideo on the AsyncTask thread pool. Listener calls therefore come from that
     * background thread, not the main thread.
     */
    public void saveTrim(final String outputFilePath, OnProgressUpdateListener listener) {
        Log.i(TAG, "::saveTrim start");
        if (isValidVideo()) {
            new AsyncTask() {
                int result = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return trimInBackground((Void[]) params);
                }

                protected Integer trimInBackground(Void... params) {
                    trimVideo(outputFilePath, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int result, float progress) {
                            Log.i(TAG, "::saveTrim: onProgressUpdate state = " + result + " progress = " + progress);
                            listener.onProgressUpdate(result, progress);
                        }
                    });
                    // Always returns the field's initial 0; the trim's outcome reaches the caller
                    // only through the listener.
                    return result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    onTrimFinished((Integer) result);
                }

                protected void onTrimFinished(Integer result) {
                    super.onPostExecute(result);
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            Log.i(TAG, "::saveTrim Invalid video file!");
        }
    }

    /**
     * Removes any waiting preview or seek runnable and posts only the newest seek on
     * "engine.thread". A seek that runs while the video decoder is still PLAYING returns without
     * doing anything.
     */
    public void seekPreview(TextureView textureView, SeekListener listener, PreviewParam previewParam, long seek) {
        Log.i(TAG, "::seekPreview seek = " + seek);
        if (isValidVideo()) {
            HandlerThreadPool.getHandler("engine.thread").removeCallbacks(previewRunnable);
            HandlerThreadPool.getHandler("engine.thread").removeCallbacks(seekRunnable);
            seekRunnable = new Runnable() {
                @Override
                public void run() {
                    seek(textureView, previewParam, seek, listener);
                }
            };

            HandlerThreadPool.getHandler("engine.thread").post(seekRunnable);
        } else {
            Log.i(TAG, "::seekPreview Invalid video file!");
        }
    }

    /**
     * Applied by the audio output callback at its next decoded buffer.
     */
    public void setMuteAudio(boolean muteAudio) {
        muted = muteAudio;
    }

    /**
     * No check against slowMoStart or the duration. toOutputTime and getSpeedFactor read the new
     * value on their next call, including during playback.
     */
    public void setSlowMoEnd(long slowMoEnd) {
        Log.i(TAG, "::setSlowMoEnd: slowMoEnd = " + slowMoEnd);
        this.slowMoEnd = slowMoEnd;
    }

    public void setSlowMoSpeed(Speed speed) {
        this.speed = speed;
    }

    public void setSlowMoStart(long slowMoStart) {
        Log.i(TAG, "::setSlowMoStart: slowMoStart = " + slowMoStart);
        this.slowMoStart = slowMoStart;
    }

    /**
     * Reads the track info and metadata synchronously on the caller's thread, replacing the
     * duration, frame rate and default slowed range.
     */
    public void setSourcePath(String sourcePath) {
        Log.i(TAG, "::setSourcePath: sourcePath = " + sourcePath);
        this.sourcePath = sourcePath;
        readVideoInfo();
        readMetaData();
    }

    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    /**
     * Result codes passed with progress, which is a percent from 0 to 100; IN_PROGRESS is sent
     * many times, followed by one final code.
     */
    public interface OnProgressUpdateListener {
        int SUCCESS = 1;
        int FAILED = 2;
        int CANCELLED = 3;
        int PAUSED = 4;
        int IN_PROGRESS = 0;

        void onProgressUpdate(int result, float progress);
    }

    /**
     * IDLE allows a preview or seek to start; PLAYING and SEEKING make new starts on that side
     * return without doing anything.
     */
    public enum PlaybackState {
        IDLE, PLAYING, SEEKING
    }

    /**
     * Each value holds the playback speed as a percent of normal; 100 divided by it gives the
     * stretch factor: 1, 4 or 2.
     */
    public enum Speed {
        NORMAL(100), SLOW_4X(25), SLOW_2X(50);

        int speed;

        Speed(int speed) {
            this.speed = speed;
        }
    }

    /**
     * Called once from the decoder callback thread, after the frame is released for rendering and
     * the engine is back to IDLE.
     */
    public interface SeekListener {
        void onSeekCompleted();
    }
}
