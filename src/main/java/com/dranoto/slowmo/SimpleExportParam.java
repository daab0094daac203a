/*
 * Mutable holder of export settings with defaults. calculateOutputVideoBitRate derives the audio
 * share and the video bit rate from the current fields, and toString prints the main settings for
 * logging.
 */
package com.dranoto.slowmo;

import android.util.Log;

import java.util.Arrays;

public class SimpleExportParam {

    private static final String TAG = SimpleExportParam.class.getName();

    public ExportListener listener;

    public String sourceVideoFile;
    public String outputVideoPath;

    public long sourceDurationUs;

    public int outputWidth = 320;
    public int outputHeight = 240;
    public long outputMaxFileSizeBytes = 500000000;
    public long outputStartUs = 0;//us
    /**
     * Six seconds, in microseconds.
     */
    public long outputDurationUs = 6 * 1000 * 1000;//us
    public long outputFrameRate = 24;//fps

    public float[] outputMotionFactor = {1.5f, 0.5f, 1.0f};

    public float[] outputMotionIntervalFactor = {2.0f, 2.0f, 2.0f};

    public int rotation;

    public int bitsPerSample;

    public int sampleRate;

    public long startTimeUs;
    public long endTimeUs;

    /**
     * Stays -1 until calculateOutputVideoBitRate sets it.
     */
    public long outputVideoBitRate = -1;

    public float tolerance = 0.1f;
    public boolean useMotion = true;

    public boolean calcFromDuration = false;

    public int quality;

    public int speedPercent;

    public int audioBitRateShare = 16100;
    public long sourceAudioBitRate = 128000l;
    public long audioChannelCount = 2l;
    public boolean includeAudio = true;

    /**
     * Package-private, unlike the other settings, so only code in com.dranoto.slowmo can set the
     * crop offsets.
     */
    int cropX;
    int cropY;

    public String titleAtom = "titl";
    public String appTag = "examplewechat";

    /**
     * Reads the current fields, so set sourceAudioBitRate, audioChannelCount and the output size
     * first. With the defaults, 128000 / 2 / 2 gives an audioBitRateShare of 32000, and 320 * 240
     * * 8 gives an outputVideoBitRate of 614400. An audioChannelCount of 0 throws
     * ArithmeticException.
     */
    public void calculateOutputVideoBitRate() {
        Log.i(TAG, String.format("::%s: outSourceAudioBitRate=%d", "calculateOutputVideoBitRate", sourceAudioBitRate));
        audioBitRateShare = (int) (sourceAudioBitRate / audioChannelCount / 2l);
        if (calcFromDuration) {
            long audioFileSize = audioBitRateShare * outputDurationUs / 1000000l / 8l;
        }

        outputVideoBitRate = outputWidth * outputHeight * 8;

        Log.i(TAG, String.format("::%s: inOutputVideoBitRate=%d", "calculateOutputVideoBitRate", outputVideoBitRate));
    }

    @Override
    public String toString() {
        return "SimpleExportParam [inSourceVideoFile=" + sourceVideoFile + ", inOutputVideoPath=" + outputVideoPath + ", inOutputWidth=" + outputWidth + ", inOutputHeight="
                + outputHeight + ", inOutputMaxFileSizeBytes=" + outputMaxFileSizeBytes + ", inOutputStartUs=" + outputStartUs + ", inOutputDurationUs=" + outputDurationUs
                + ", inOutputFrameRate=" + outputFrameRate + ", inOutputMotionFactor=" + Arrays.toString(outputMotionFactor) + ", inOutputMotionIntervalFactor="
                + Arrays.toString(outputMotionIntervalFactor) + ", inOutputVideoBitRate=" + outputVideoBitRate + "]";
    }
}
