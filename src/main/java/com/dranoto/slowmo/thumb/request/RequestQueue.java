package com.dranoto.slowmo.thumb.request;

import com.dranoto.slowmo.thumb.video.FrameExtractor;
import com.dranoto.util.HandlerThreadPool;

/**
 * Hands info requests to their listeners one after another on a worker thread, so the caller's
 * thread is not held.
 */
public class RequestQueue {
    private static final String THREAD = "thumb.request.thread";
    private static RequestQueue instance;

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    public void add(final InfoRequest request) {
        HandlerThreadPool.post2(THREAD, new Runnable() {
            @Override
            public void run() {
                request.infoLoader = new FrameExtractor();
                if (request.listener != null) {
                    request.listener.onInfoReady(request);
                }
            }
        });
    }
}
