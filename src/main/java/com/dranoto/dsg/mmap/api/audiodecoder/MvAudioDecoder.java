package com.dranoto.dsg.mmap.api.audiodecoder;

import android.media.MediaCodec;
import android.util.Log;

import com.dranoto.util.HandlerThreadPool;

import java.nio.ByteBuffer;

/**
 * Decodes one file on a handler thread named per instance and hands each frame to a callback.
 */
public class MvAudioDecoder {
    private static final int CAPACITY = 16384;
    private static final String DECODER_THREAD = "audio.decoder.thread";
    private static final String TAG = MvAudioDecoder.class.getSimpleName();
    private volatile boolean decoding = false;

    /**
     * Each pass creates, drains and closes its own AudioDecoder. Every frame lands in the same
     * direct buffer, so the callback must consume it before returning.
     */
    protected void decodeAndDeliver(String audioFile, boolean loop, MvAudioDecoderCallBack codecCallBack, int startTimeMs) {
        Log.d(TAG, "AudioDecoder Test Starts");
        AudioDecoder audioDecoder = new AudioDecoder();
        audioDecoder.init(audioFile, startTimeMs, 0);
        ByteBuffer buffer = ByteBuffer.allocateDirect(CAPACITY);
        AudioDecoderDecodeFrameParams decodeFrameParams = new AudioDecoderDecodeFrameParams();
        decodeFrameParams.inBuffer = null;
        decodeFrameParams.outBuffer = buffer;
        int retVal;
        boolean delivered = false;
        do {
            // On input this gives the buffer capacity, set again for each frame. After getFrame it
            // is read back as the frame length.
            decodeFrameParams.sizeInBytes = buffer.capacity();
            retVal = audioDecoder.getFrame(decodeFrameParams);
            if (retVal == 0) {
                delivered = true;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.size = decodeFrameParams.sizeInBytes;
                bufferInfo.offset = 0;
                bufferInfo.flags = 0;
                codecCallBack.onFrameAvailable(buffer, bufferInfo);
            } else {
                // When looping, a non-zero status ends the pass with no end-of-stream frame, and
                // prepare starts a new pass from startTimeMs. A pass that gave no frame at all (the
                // file cannot be opened or decoded) ends the looping instead of starting again.
                if (!delivered) {
                    decoding = false;
                }
                if (!loop) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.size = decodeFrameParams.sizeInBytes;
                    bufferInfo.offset = 0;
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    codecCallBack.onFrameAvailable(buffer, bufferInfo);
                }
            }
            Log.d(TAG, "Obtained a frame of size " + decodeFrameParams.sizeInBytes + " from the Audio Decoder " + retVal);
        } while (retVal == 0 && decoding);
        audioDecoder.close();
        Log.d(TAG, "AudioDecoder Test Ends");

    }

    public void cancel() {
        decoding = false;
    }

    public boolean isDecoding() {
        return this.decoding;
    }

    public void onCompleted() {
        decoding = false;
    }

    public void prepare(final String audioFile, final boolean loop, final int startTime, final MvAudioDecoderCallBack codecCallBack) {
        decoding = true;
        // Adding hashCode gives each instance its own thread name. The same name is used for
        // cancelQuit, post and quit.
        HandlerThreadPool.cancelQuit(DECODER_THREAD + this.hashCode());
        HandlerThreadPool.post(DECODER_THREAD + this.hashCode(), new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        decodeAndDeliver(audioFile, loop, codecCallBack, startTime);
                    } while (loop && decoding);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        HandlerThreadPool.quit(DECODER_THREAD + this.hashCode());
    }

    public void setDecoding(boolean decoding) {
        this.decoding = decoding;
    }
}
