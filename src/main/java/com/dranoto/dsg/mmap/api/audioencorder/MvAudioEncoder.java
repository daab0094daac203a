/*
 * Buffers raw audio bytes from the caller and encodes them through the native AudioEncoder in
 * 4096-byte chunks. Each encoded frame is handed, with its presentation time, to an
 * MvAudioEncoderCallBack. prepare must run first: it stores the callback, posts a one-time format
 * announcement to a per-instance handler thread and allocates the buffers. Each addAudioFrame call
 * appends bytes and encodes every full chunk, keeping the remainder at the front of inBuffer. A
 * null frame instead sends end of stream, closes the encoder and quits the thread.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.util.HandlerThreadPool;

import java.nio.ByteBuffer;

public class MvAudioEncoder {

    private static final String AUDIO_ENCODER_THREAD = "audio.encoder.thread";
    /**
     * 4 MiB, used for the input, output and scratch buffers. Pending input plus a new frame must
     * fit, or the put into inBuffer throws BufferOverflowException.
     */
    private static final int CAPACITY = 4096 * 1024;
    private static final String TAG = MvAudioEncoder.class.getSimpleName();
    private String audioEncoderThread;
    private AudioEncoder audioEncoder = new AudioEncoder();
    /**
     * Scratch copy used to move the unencoded tail of inBuffer back to index 0.
     */
    private byte[] buffer;
    private MvAudioEncoderCallBack callBack;
    private ByteBuffer inBuffer;
    /**
     * Index where the next frame is appended; the chunk loop leaves inBuffer's own position at 0,
     * so this value restores it.
     */
    private int inBufferCurrentPosition;
    /**
     * Bytes appended but not yet encoded; it moves in step with inBufferCurrentPosition.
     */
    private int inBufferCurrentSize;
    private ByteBuffer outBuffer;
    private MediaFormat outputFormat;
    private long timeUs;
    private long frameCount;

    public MvAudioEncoder() {
        // The settings are applied before init and match the 44100 Hz, 2-channel, 128000 bps
        // values that initOutputFormat reports.
        audioEncoder.setNoOfChannels(2);
        audioEncoder.setSampleRate(44100);
        audioEncoder.setBitRate(128000);
        audioEncoder.addADTSHeader(false);
        this.audioEncoder.init();
        Log.i(TAG, "native AudioEncoder init: Done");
    }

    /**
     * Synchronized because both the posted task and addAudioFrame call it. The format is built
     * once, so a later prepare with a new callback is not told of it again.
     */
    protected synchronized void initOutputFormat(MvAudioEncoderCallBack callBack) {
        if (outputFormat == null) {
            outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            final byte[] data = new byte[]{(byte) 0x12, (byte) 0x10};
            ByteBuffer csd0 = ByteBuffer.wrap(data);
            outputFormat.setByteBuffer("csd-0", csd0);
            Log.i(TAG, "++initAudioEncoder: outputFormat:" + outputFormat.toString());
            if (callBack != null) {
                callBack.onOutputFormatChanged(outputFormat);
            }
        }
    }

    /**
     * currentSample and noSamples act as a byte offset and byte count into audioFrame. buffer and
     * outBuffer are only allocated in prepare, so prepare must come first.
     */
    public void addAudioFrame(byte[] audioFrame, int currentSample, int noSamples) {
        Log.d(MvAudioEncoder.TAG, "addAudioFrame " + audioFrame + " " + noSamples + " " + timeUs);
        initOutputFormat(callBack);
        AudioEncoderEncodeFrameParams encoderEncodeFrameParams;
        // A null frame marks the end; any pending bytes, fewer than 4096, are not encoded.
        if (audioFrame == null) {
            if (callBack != null) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                info.offset = 0;
                info.size = 0;
                info.presentationTimeUs = 0;
                // The end-of-stream buffer has size 0 and time 0, so it carries no data.
                callBack.onOutputBufferAvailable(outputFormat, outBuffer, info);
            }
            if (audioEncoder != null)
                audioEncoder.close();
            HandlerThreadPool.quit(audioEncoderThread);
        } else {
            if (inBuffer == null) {
                inBuffer = ByteBuffer.allocateDirect(CAPACITY);
            }
            // The loop below leaves the position at 0, so it is set back to the end of the pending
            // data before appending.
            inBuffer.position(inBufferCurrentPosition);
            inBuffer.put(audioFrame, currentSample, noSamples);
            inBufferCurrentPosition += noSamples;
            inBufferCurrentSize += noSamples;

            if (audioEncoder == null) {
                Log.i(TAG, "addAudioFrame: audioEncoder NULL");
                return;
            } else {

                // encodeFrame is handed inBuffer positioned at 0, where the oldest pending bytes
                // start.
                inBuffer.position(0);

                final int AUDIO_CHUNK_SIZE = 4096;
                // Example: with 10000 bytes pending, one chunk is encoded leaving 5904, then a
                // second leaving 1808, which wait for the next call.
                while (inBufferCurrentSize >= AUDIO_CHUNK_SIZE) {

                    encoderEncodeFrameParams = new AudioEncoderEncodeFrameParams();
                    encoderEncodeFrameParams.inBuffer = inBuffer;
                    encoderEncodeFrameParams.outBuffer = outBuffer;
                    // Narrowed to int microseconds, so the stamp wraps once timeUs passes
                    // 2147483647, about 35.8 minutes.
                    encoderEncodeFrameParams.timeStamp = new Long(timeUs).intValue();
                    audioEncoder.encodeFrame(encoderEncodeFrameParams);

                    AudioEncoderGetFrameParams encoderGetFrameParams = new AudioEncoderGetFrameParams();
                    // The same outBuffer is passed every time and refilled by the next chunk, so a
                    // callback that keeps the bytes must copy them.
                    encoderGetFrameParams.out = outBuffer;
                    audioEncoder.getFrame(encoderGetFrameParams);
                    Log.i(TAG, "addAudioFrame: encoderGetFrameParams.size" + encoderGetFrameParams.size);

                    // A chunk that yields no output is not delivered, but timeUs still advances
                    // below.
                    if (callBack != null && encoderGetFrameParams.size > 0) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.flags = 0;
                        info.offset = 0;
                        info.size = encoderGetFrameParams.size;
                        info.presentationTimeUs = timeUs;
                        callBack.onOutputBufferAvailable(outputFormat, outBuffer, info);
                    }
                    // advance by the duration of one AAC frame (1024 samples at 44.1 kHz), counted
                    // from the start so the rounding does not add up
                    timeUs = ++frameCount * 1024 * 1000000L / 44100;
                    // Both counters drop by one chunk, so the write index stays at the end of the
                    // data that is moved down next.
                    inBufferCurrentSize -= AUDIO_CHUNK_SIZE;
                    inBufferCurrentPosition -= AUDIO_CHUNK_SIZE;
                    // shift the remaining bytes to the start of the input buffer
                    inBuffer.position(AUDIO_CHUNK_SIZE);
                    inBuffer.get(buffer, 0, inBufferCurrentSize);
                    inBuffer.position(0);
                    inBuffer.put(buffer, 0, inBufferCurrentSize);
                    inBuffer.position(0);
                }
            }
        }
    }

    public void prepare(final MvAudioEncoderCallBack callBack) {
        this.callBack = callBack;
        // hashCode gives each instance its own thread name, which addAudioFrame quits at end of
        // stream.
        audioEncoderThread = AUDIO_ENCODER_THREAD + this.hashCode();
        // Only the format announcement runs on the handler thread; encoding runs on whichever
        // thread calls addAudioFrame.
        HandlerThreadPool.post(audioEncoderThread, new Runnable() {
            @Override
            public void run() {
                try {
                    initOutputFormat(callBack);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // The posted task only touches outputFormat, so allocating here after posting is enough.
        // Calling prepare again drops any pending input and restarts timestamps at 0.
        inBuffer = ByteBuffer.allocateDirect(CAPACITY);
        outBuffer = ByteBuffer.allocateDirect(CAPACITY);
        buffer = new byte[CAPACITY];
        timeUs = 0;
        frameCount = 0;
        inBufferCurrentPosition = 0;
        inBufferCurrentSize = 0;

    }
}
