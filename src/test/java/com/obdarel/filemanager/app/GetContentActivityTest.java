/*
 * Robolectric tests for GetContentActivity, which answers an ACTION_GET_CONTENT intent with an
 * album list and returns the picked items as its own result. Each test builds the activity from an
 * intent and reads the arguments of the fragment tagged AlbumFragment.TAG, or clicks a row. It
 * then feeds a result for the started child activity back through ShadowActivity.receiveResult.
 * setUp prepares storage and the media store through TestHost, and pictures are added under the
 * camera folder so that a "Camera" album exists.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.fragment.AlbumFragment;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.CollapseAlbumItem;
import com.obdarel.filemanager.data.MediaSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class GetContentActivityTest {
    /**
     * Ends with a slash, so file names are appended to it directly.
     */
    private static final String CAMERA = "/storage/emulated/0/DCIM/Camera/";

    @Before
    public void setUp() throws Exception {
        TestHost.storage();
        TestHost.media();
    }

    /**
     * Needs the activity to have added a fragment under AlbumFragment.TAG; the tests call it right
     * after setup().
     */
    private static Bundle arguments(GetContentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(AlbumFragment.TAG)
                .getArguments();
    }

    @Test
    public void picturesArePickedFromTheAlbumsAndHandedBack() throws Exception {
        // Two 6x6 red PNGs, captured one second apart.
        Uri first = TestHost.addMedia(TestHost.picture(CAMERA + "g1.png", 6, 6, Color.RED)
                .getPath(), "image/png", 1700000000000L, 6, 6);
        Uri second = TestHost.addMedia(TestHost.picture(CAMERA + "g2.png", 6, 6, Color.RED)
                .getPath(), "image/png", 1700000001000L, 6, 6);
        GetContentActivity activity = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        Bundle data = arguments(activity);
        assertEquals("/local/image", data.getString("media-path"));
        assertEquals(2, data.getInt("media-id"));
        assertTrue(data.getBoolean("get-content"));
        assertTrue(data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE));

        // The list holds the "all pictures" album and the camera folder.
        assertTrue(TestHost.waitForRows(activity, 2));
        // If no row is named Camera, this stays null and performClick throws, failing the test.
        View camera = null;
        for (AlbumItem row : TestHost.rows((RecyclerView) activity.findViewById(
                R.id.recycler_view), AlbumItem.class)) {
            if ("Camera".contentEquals(((TextView) row.findViewById(R.id.album_name)).getText())) {
                camera = row;
            }
        }
        camera.performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Opening a folder starts AlbumActivity for a result with request code 107, passing
        // get-content along.
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(107, album.requestCode);
        assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        assertTrue(album.intent.getBooleanExtra("get-content", false));

        // Mimics a multi-select answer: data holds the first URI, and the clip data holds both
        // URIs.
        Intent picked = new Intent().setData(first);
        ClipData clip = ClipData.newRawUri("media", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        // On RESULT_OK the activity passes the clip data on as its own result and finishes; item 1
        // of the clip is the second URI.
        shadow.receiveResult(album.intent, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(2, shadow.getResultIntent().getClipData().getItemCount());
        assertEquals(second, shadow.getResultIntent().getClipData().getItemAt(1).getUri());
    }

    @Test
    public void theTypeChoosesTheAlbumsShown() {
        GetContentActivity videos = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")).setup().get();
        assertEquals("/local/video", arguments(videos).getString("media-path"));
        assertEquals(3, arguments(videos).getInt("media-id"));
        GetContentActivity all = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        assertEquals("/local/select/all", arguments(all).getString("media-path"));
        assertEquals(1, arguments(all).getInt("media-id"));
    }

    @Test
    public void aPickMadeThroughTheCollapsedAlbumsIsHandedBack() throws Exception {
        Uri first = TestHost.addMedia(TestHost.picture(CAMERA + "c1.png", 6, 6, Color.RED)
                .getPath(), "image/png", 1700000000000L, 6, 6);
        MediaSet all = FileManagerApplication.getInstance().getDataManager()
                .getMediaSet("/local/image");
        // Loads the sub-albums so the loop below can find Camera by name and collapse it before
        // the activity starts.
        all.reload();
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            if ("Camera".equals(all.getSubMediaSet(i).getName())) {
                all.getSubMediaSet(i).collapseMediaSet(FileManagerApplication.getInstance(), true);
            }
        }
        GetContentActivity activity = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        assertTrue(TestHost.waitForRows(activity, 2));
        // The collapsed Camera album shows as a CollapseAlbumItem. Clicking it starts a request
        // with code 106, whose returned data URI is handed back unchanged.
        TestHost.rows((RecyclerView) activity.findViewById(R.id.recycler_view),
                CollapseAlbumItem.class).get(0).performClick();
        ShadowActivity.IntentForResult collapsed = shadowOf(activity)
                .getNextStartedActivityForResult();
        assertEquals(106, collapsed.requestCode);
        shadowOf(activity).receiveResult(collapsed.intent, Activity.RESULT_OK,
                new Intent().setData(first));
        assertTrue(activity.isFinishing());
        assertEquals(first, shadowOf(activity).getResultIntent().getData());
    }
}
