/*
 * Holds the properties of one media stream as public fields that can be filled by field name, and
 * turns the stored creation time into a Date. invoke dispatches on params[1]; for "create" it
 * builds an instance through the constructor, which reads name/value pairs from the same array.
 */
package com.dranoto.dsg.mmap.api.mediareader;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class StreamInfo {
    /**
     * Int fields start at -1 and rotationDegree at 0; the three doubles start at 0.0.
     */
    public int audFrames = -1;
    public int audioBitRate = -1;
    public int audioCodecType = -1;
    public int audioDuration = -1;
    public int audioNoChannels = -1;
    public int audioTimeScale = -1;
    public int audioTrackNo = -1;
    public int h264Compatibility = -1;
    public int h264Profile = -1;
    public int lastSyncFrameNo = -1;
    public double creationTime;
    public double latitude;
    public double longitude;
    public int   majorBrand = -1;
    public int   numAudioTracks = -1;
    public int   numSyncSamples = -1;
    public int   numTracks = -1;
    public int   numVideoTracks = -1;
    public int   samplingRate = -1;
    public int   videoBitRate = -1;
    public int   videoCodecType = -1;
    public int   videoDuration = -1;
    public int   videoFPS = -1;
    public int   videoFrameHeight = -1;
    public int   videoFrameWidth = -1;

    public int videoTimeScale = -1;
    public int videoTrackNo = -1;
    public int rotationDegree = 0;

    public int vidFrames = -1;


    public StreamInfo() {
    }

    public StreamInfo(Object[] params) {
        Field field;
        // Entries from index 2 on are read in pairs, a public field name and then its value, so
        // {x, "create", "videoFPS", 30} sets videoFPS to 30. The value is unboxed into the field,
        // and any reflection failure is printed while the loop goes on.
        for (int i = 2; i < params.length; i++) {
            try {
                field = getClass().getField((String) params[i]);
                i++;
                field.set(this, params[i]);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (IllegalArgumentException e3) {
                e3.printStackTrace();
            }
        }
    }

    private static StreamInfo create(Object[] params) {
        return new StreamInfo(params);
    }

    public static Object invoke(Object[] params) {
        if (params[1].equals("create")) {
            return create(params);
        }
        // Any other method name returns null.
        return null;
    }

    public Date getCreationTime() {
        Log.i("com.dranoto.dsg.mmap.api.mediareader.StreamInfo",
                String.format("::getCreationTime: creationTime=%f", Double.valueOf(creationTime)));
        // The base is midnight on 1 January 1904 in GMT, and creationTime counts seconds from it.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        start.set(Calendar.YEAR, 1904);
        start.set(Calendar.MONTH, 0);
        start.set(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.ZONE_OFFSET, 0);

        System.out.println(Integer.MAX_VALUE);
        double creationTime = this.creationTime;
        // Calendar.add takes an int, so the seconds are added in chunks of at most
        // Integer.MAX_VALUE. Any fraction is dropped by the int cast, and a value of zero or below
        // returns the 1904 base unchanged.
        while (true) {
            if (!(creationTime > 0)) {
                break;
            }
            if (creationTime > Integer.MAX_VALUE) {
                start.add(Calendar.SECOND, Integer.MAX_VALUE);
                creationTime -= Integer.MAX_VALUE;
            } else {
                start.add(Calendar.SECOND, (int)creationTime);
                creationTime = 0;
            }
        }
        return start.getTime();
    }
}
