package com.dranoto.slowmo.thumb.request;

import com.dranoto.slowmo.thumb.video.FrameExtractor;
import com.dranoto.slowmo.thumb.video.VideoSource;

/**
 * Asks for a video's information; the queue sets infoLoader and then calls the listener.
 */
public class InfoRequest {
    public VideoSource source;
    public InfoListener listener;
    public FrameExtractor infoLoader;

    public interface InfoListener {
        void onInfoReady(InfoRequest request);
    }
}
