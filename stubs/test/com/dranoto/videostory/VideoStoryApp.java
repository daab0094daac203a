package com.dranoto.videostory;

import com.dranoto.faceshow.FaceShowApp;

import java.util.Collections;
import java.util.List;

/**
 * Stands for the outside video story app, which is not rebuilt here. It answers
 * "com.dranoto.videostory.VIDEO_STORY_AUTO": as the face show stand-in, it writes a video of the
 * pictures it is handed (here under "com.ralsalia.gallery.imagelist") and answers with its file.
 */
public class VideoStoryApp extends FaceShowApp {
    public static final String ACTION = "com.dranoto.videostory.VIDEO_STORY_AUTO";

    @Override
    protected List<String> pictures() {
        List<String> list = getIntent().getStringArrayListExtra("com.ralsalia.gallery.imagelist");
        return list == null ? Collections.<String>emptyList() : list;
    }

    @Override
    protected String folder() {
        return "/storage/emulated/0/Movies/VideoStory";
    }
}
