/*
 * Tests the page shown after a private camera capture. capture writes a 40x30 JPEG into
 * DCIM/Camera, registers it with the given MIME type, and returns the Intent the camera hands
 * back. open puts that Intent in the "camera_preview" extra, with an optional album folder, and
 * keeps the started activity in the field. rows uses that field to count media-store rows for a
 * path. The tests check which view shows the capture, and what ensure, quit and back do to the
 * file, its media row and the result.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.view.CameraReturnVideoView;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {
    /**
     * Set by open and read by rows, so rows works only after open has run.
     */
    private CameraPreviewActivity activity;

    @Before
    public void setUp() {
        TestHost.media();
    }

    /** A fresh private capture, as the camera leaves it: a file, its media row, and the result Intent. */
    private static Intent capture(String name, String mimeType) throws Exception {
        // Video captures reuse the same JPEG bytes. Only the MIME type given to addMedia and to
        // the Intent marks them as video, and the tests rely on it alone to get the video view.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        TestHost.addMedia(file.getAbsolutePath(), mimeType);
        return new Intent().setDataAndType(Uri.fromFile(file), mimeType);
    }

    private CameraPreviewActivity open(Intent capture, String album) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class);
        intent.putExtra("camera_preview", capture);
        intent.putExtra("album_filepath", album);
        activity = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Counts rows in the external files table whose _data column equals the path. Zero after quit
     * or back means the media row went along with the file.
     */
    private int rows(String path) {
        Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                "_data=?", new String[]{path}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aPhotoIsShownAndEnsureReturnsIt() throws Exception {
        Intent capture = capture("IMG_1.jpg", "image/jpeg");
        open(capture, "/storage/emulated/0/Locker/Photos/Album");
        ImageView photo = (ImageView) activity.findViewById(R.id.camera_back_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
        // Ensure returns RESULT_OK with the capture's Uri as camera_uri and its MIME type as
        // camera_type, then finishes.
        activity.findViewById(R.id.camera_back_photo_ensure).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(capture.getData(), shadow.getResultIntent().getParcelableExtra("camera_uri"));
        assertEquals("image/jpeg", shadow.getResultIntent().getStringExtra("camera_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoPlaysInALoop() throws Exception {
        open(capture("VID_1.mp4", "video/mp4"), null);
        CameraReturnVideoView video = (CameraReturnVideoView) activity.findViewById(R.id.camera_return_videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_back_photo).getVisibility());
        ShadowVideoView shadow = shadowOf(video);
        // Calling the completion listener directly simulates the video ending. The view is
        // expected to be started again, which makes the playback loop.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void quitDeletesTheCaptureAndAsksForANewOne() throws Exception {
        Intent first = capture("IMG_2.jpg", "image/jpeg");
        open(first, "/storage/emulated/0/Locker/Photos/Album");
        // Quit deletes the file and its media row and sets private_zone_camera_no_lock to true. It
        // then starts a new private capture with request code 109.
        activity.findViewById(R.id.camera_back_photo_quit).performClick();
        assertFalse(new File(first.getData().getPath()).exists());
        assertEquals(0, rows(first.getData().getPath()));
        assertTrue(SpUtil.getBoolean(activity, "private_zone_camera_no_lock", false));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.PRIVATE_CAPTURE", request.intent.getAction());
        assertEquals(109, request.requestCode);

        Intent second = capture("VID_2.mp4", "video/mp4");
        // A successful new capture clears that preference and shows the new item, here in the
        // video view.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, second);
        assertFalse(SpUtil.getBoolean(activity, "private_zone_camera_no_lock", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_return_videoView).getVisibility());

        activity.findViewById(R.id.camera_back_photo_quit).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the new capture finishes the page, since there is nothing left to show.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDeletesTheCapture() throws Exception {
        Intent capture = capture("IMG_3.jpg", "image/jpeg");
        open(capture, null);
        // Back also deletes the capture and its row, but finishes with RESULT_CANCELED instead of
        // returning the capture.
        activity.onBackPressed();
        assertFalse(new File(capture.getData().getPath()).exists());
        assertEquals(0, rows(capture.getData().getPath()));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
