package com.dranoto.slowmo.thumb.request;

import android.os.Handler;
import android.os.Looper;

import com.dranoto.slowmo.thumb.video.FrameExtractor;
import com.dranoto.util.HandlerThreadPool;

/**
 * Loads info requests one after another on a worker thread and answers each listener on the
 * thread that added the request, once that thread is free again.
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
        Looper looper = Looper.myLooper();
        final Handler caller = new Handler(looper != null ? looper : Looper.getMainLooper());
        HandlerThreadPool.post(THREAD, new Runnable() {
            @Override
            public void run() {
                request.infoLoader = new FrameExtractor();
                FrameExtractor.getVideoInfo(request.source);
                caller.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.listener != null) {
                            request.listener.onInfoReady(request);
                        }
                    }
                });
            }
        });
    }
}
