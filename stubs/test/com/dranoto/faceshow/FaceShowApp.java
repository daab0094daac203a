package com.dranoto.faceshow;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;

import com.obdarel.filemanager.shadows.MediaContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands for the outside face show app, which is not rebuilt here. It answers
 * "com.dranoto.faceshow.FACE_SHOW" (and FACE_SHOW_AUTO, by which the gallery knows it is there):
 * it writes a video of the pictures it is handed ("com.dranoto.faceshow.imagelist"), one second
 * each, into its folder and answers with that file as its result's data. Nothing more.
 */
public class FaceShowApp extends Activity {
    public static final String ACTION = "com.dranoto.faceshow.FACE_SHOW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> pictures = pictures();
        File video = new File(folder(), "video_" + System.currentTimeMillis() + ".mp4");
        MediaContainer.Track track = new MediaContainer.Track(
                MediaFormat.createVideoFormat("video/avc", 720, 720));
        try {
            for (int i = 0; i < pictures.size(); i++) {
                track.samples.add(new MediaContainer.Sample(i * 1000000L, MediaExtractor.SAMPLE_FLAG_SYNC,
                        Files.readAllBytes(new File(pictures.get(i)).toPath())));
            }
            video.getParentFile().mkdirs();
            MediaContainer.write(video, Collections.singletonList(track));
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The pictures handed in. */
    protected List<String> pictures() {
        String[] list = getIntent().getStringArrayExtra("com.dranoto.faceshow.imagelist");
        return list == null ? Collections.<String>emptyList() : Arrays.asList(list);
    }

    /** Where the app keeps its videos. */
    protected String folder() {
        return "/storage/emulated/0/Movies/FaceShow";
    }
}
