/*
 * Decodes a video's audio and passes each decoded buffer through the shared resampler before
 * handing the output to the caller's callback. Audio inside the export window is resampled to
 * factor times the input rate. Buffers are stamped with a clock this class advances itself. The
 * resampler is rebuilt whenever the factor for the current time changes, and each buffer is
 * drained before the next one is handled.
 */
package com.dranoto.slowmo;

import android.media.MediaCodec;
import android.util.Log;

import com.dranoto.dsg.mmap.api.audiodecoder.MvAudioDecoder;
import com.dranoto.dsg.mmap.api.audiodecoder.MvAudioDecoderCallBack;
import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private static final String TAG = AudioDecoder.class.getSimpleName();
    private MvAudioDecoder decoder;

    private ReSampler resampler;

    /**
     * Inside the inclusive [startTimeUs, endTimeUs] window the factor is 100 / speedPercent, e.g.
     * speedPercent 25 gives 4; speedPercent 0 throws ArithmeticException.
     */
    private int computeResamplerFactor(long presentationTimeUs, SimpleExportParam exportParam) {
        if (presentationTimeUs >= exportParam.startTimeUs
                && presentationTimeUs <= exportParam.endTimeUs) {
            // Integer division: speedPercent 30 gives 3, 51 to 100 give 1, and values above 100
            // give 0.
            return 100 / exportParam.speedPercent;
        } else {
            return 1;
        }
    }

    /**
     * Starts at 0, so a first factor of 1 or more makes the first buffer set up the resampler.
     */
    private int resamplerFactor = 0;
    public void stop() {
        if (decoder != null) {
            decoder.cancel();
        }
    }

    public void startDecoding(final SimpleExportParam exportParam,
                              final int startTimeMs, final MvAudioDecoderCallBack callback) {
        decoder = new MvAudioDecoder();
        resampler = ReSampler.getInstance();
        decoder.prepare(exportParam.sourceVideoFile, false, startTimeMs, new MvAudioDecoderCallBack() {
            // Starts at the decode start in microseconds, e.g. startTimeMs 2000 gives 2000000, and
            // the decoder's own timestamps are ignored.
            private long lastPresentationUs = startTimeMs * 1000L;

            @Override
            public void onFrameAvailable(ByteBuffer dstBuffer, MediaCodec.BufferInfo bufferInfo) {
                if (decoder.isDecoding()) {
                    // bufferInfo.size / 4 is the sample-frame count for 2 channels of 16 bits;
                    // 4096 bytes gives 1024 frames, divided by sampleRate and scaled to
                    // microseconds.
                    lastPresentationUs += 1.f * bufferInfo.size / 4.f / exportParam.sampleRate * 1000 * 1000;
                    bufferInfo.presentationTimeUs = lastPresentationUs;

                    int factor = computeResamplerFactor(lastPresentationUs, exportParam);
                    if (resamplerFactor != factor) {
                        Log.i(TAG, "onFrameAvailable: before resampler close");
                        AudioDataParam in = new AudioDataParam();
                        AudioDataParam out = new AudioDataParam();
                        synchronized (resampler) {
                            resampler.close();
                            // Both sides keep the default 16-bit stereo 48000 Hz format and only
                            // the output rate is scaled, e.g. factor 4 gives 192000 Hz. close must
                            // come first because init is ignored while the resampler is PLAYING.
                            out.sampleRate = in.sampleRate * factor;
                            resampler.init(in, out);

                            resamplerFactor = factor;
                        }
                    } else {
                        Log.i(TAG, "onFrameAvailable: resamplerfactor same");
                    }

                    ReSamplerFrameParam resamplerFrame = new ReSamplerFrameParam();
                    if (dstBuffer != null) {
                        // Rewinds so the resampler reads the buffer from its start; the frame size
                        // is fixed at 4096 bytes.
                        dstBuffer.position(0);
                        resamplerFrame.buffer = dstBuffer;
                        resamplerFrame.frameSize = 4096;
                        resampler.attachFrame(resamplerFrame);
                    }
                    // Drains output until the resampler reports a frame size of 0 or less, or
                    // decoding stops; each output reuses resamplerFrame.
                    while (decoder.isDecoding()) {
                        resampler.getFrame(resamplerFrame);
                        if (resamplerFrame.frameSize <= 0) {
                            break;
                        }
                        try {
                            ByteBuffer rbuf = resamplerFrame.buffer;
                            byte[] tmp = new byte[resamplerFrame.frameSize];
                            // get advances the position by frameSize and throws
                            // BufferUnderflowException if fewer bytes remain. clear then resets
                            // the position to 0 and the limit to capacity before the buffer goes
                            // to the callback with the input's bufferInfo.
                            rbuf.get(tmp);
                            rbuf.clear();
                            if (tmp.length > 0) {
                                callback.onFrameAvailable(rbuf, bufferInfo);
                            }
                        } catch (BufferUnderflowException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
    }

}
