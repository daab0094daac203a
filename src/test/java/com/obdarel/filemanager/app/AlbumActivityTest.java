/*
 * Drives the album page under Robolectric, with setUp filling a "Trip" album with a JPEG and, one
 * DAY later, an MP4. The static open helper reloads the "/local/all" set, finds the sub-set with
 * the given name, and starts AlbumActivity with that set's path, name and album folder as extras.
 * The tests then press menu items and buttons and feed results back through the activity shadow.
 * They run queued file work with TestHost.runFileTasks, then check files on disk and whether the
 * page finishes.
 */
package com.obdarel.filemanager.app;

import static com.obdarel.filemanager.app.GalleryActivityTest.DAY;
import static com.obdarel.filemanager.app.GalleryActivityTest.T0;
import static com.obdarel.filemanager.app.GalleryActivityTest.children;
import static com.obdarel.filemanager.app.GalleryActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.Toolbar;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The album page as a tap in the albums grid opens it: its items, rename, delete, adding from the
 * gallery and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * The two media files made in setUp; the delete test checks that both are gone afterwards.
     */
    private File mA;
    private File mB;

    @Before
    public void setUp() throws Exception {
        TestHost.gallery();
        // Two items in one album, so the grid is expected to hold exactly two PhotoItem cells.
        mA = media("Trip", "a.jpg", "image/jpeg", T0);
        mB = media("Trip", "b.mp4", "video/mp4", T0 + DAY);
    }

    /**
     * Loops over every sub-set and keeps the last one whose name equals album. If none matches,
     * set stays null and set.getPath() throws, so the album must already have media in it. The
     * reload runs first so that media created earlier in the test, such as the Camera picture, is
     * part of the list.
     */
    static ActivityController<AlbumActivity> open(String album) {
        MediaSet all = FileManagerApplication.getInstance().getDataManager().getMediaSet("/local/all");
        all.reload();
        MediaSet set = null;
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            if (album.equals(all.getSubMediaSet(i).getName())) {
                set = all.getSubMediaSet(i);
            }
        }
        Intent intent = new Intent(FileManagerApplication.getInstance(), AlbumActivity.class);
        intent.putExtra("media-path", set.getPath().toString());
        intent.putExtra("media-name", set.getName());
        intent.putExtra("album_filepath", set.getAlbumFilePath());
        // setup() takes the activity through create, start and resume. The controller itself is
        // returned so tests can pause, resume or recreate the page.
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup();
    }

    static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void albumPageShowsItsItemsAndRenameClosesIt() {
        AlbumActivity activity = open("Trip").get();
        assertEquals(2, children(grid(activity), PhotoItem.class).size());
        assertEquals("Trip", activity.getActionBar().getTitle());

        // Rename starts NewAlbumDialogActivity for a result with the rename flag set. Receiving
        // RESULT_OK with that flag back is expected to finish the album page.
        shadowOf(activity).clickMenuItem(R.id.action_rename_album);
        Intent rename = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewAlbumDialogActivity.class.getName(), rename.getComponent().getClassName());
        assertTrue(rename.getBooleanExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, false));
        shadowOf(activity).receiveResult(rename, Activity.RESULT_OK,
                new Intent().putExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCameraAlbumCanBeDeletedButNotRenamed() throws Exception {
        media("DCIM/Camera", "c.jpg", "image/jpeg", T0);
        AlbumActivity activity = open("Camera").get();
        // Idling the main looper runs work posted during setup before the toolbar menu's enabled
        // states are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // An album in DCIM/Camera keeps delete enabled but has rename disabled.
        assertTrue(menu.findItem(R.id.action_delete_album).isEnabled());
        assertFalse(menu.findItem(R.id.action_rename_album).isEnabled());
    }

    @Test
    public void aRecreatedAlbumPageKeepsOnePage() {
        // recreate() destroys and rebuilds the activity. Exactly one fragment afterwards means the
        // page does not add a second one beside the restored one.
        AlbumActivity activity = open("Trip").recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void deleteAlbumRemovesItsItemsAndCloses() {
        AlbumActivity activity = open("Trip").get();
        // The confirmation is the latest dialog, and tapping its positive button starts the
        // delete. The file work then runs through runFileTasks before anything is checked.
        shadowOf(activity).clickMenuItem(R.id.action_delete_album);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.runFileTasks();
        assertFalse(mA.exists());
        assertFalse(mB.exists());
        // Besides both media files, the album's own folder under BucketNames.PRIVATE_FOLDER_PATH
        // must be removed.
        assertFalse(new File(BucketNames.PRIVATE_FOLDER_PATH, "Trip").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemsFromTheGalleryAndTheCameraMoveIntoTheAlbum() throws Exception {
        // A picture outside the album, in DCIM, is registered with the media store. The Uri it
        // gets back can then be returned as if picked in the gallery.
        File outside = new File("/storage/emulated/0/DCIM/c.jpg");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        Uri picked = TestHost.addMedia(outside.getPath(), "image/jpeg", T0, 4, 3);
        AlbumActivity activity = open("Trip").get();

        activity.findViewById(R.id.action_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GetContentActivity.class.getName(), pick.getComponent().getClassName());
        // Returning the picked Uri moves the file: it disappears from DCIM and appears under the
        // same name in the album folder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        TestHost.runFileTasks();
        assertFalse(outside.exists());
        assertTrue(new File(BucketNames.PRIVATE_FOLDER_PATH + "Trip", "c.jpg").exists());

        activity.findViewById(R.id.action_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.PRIVATE_CAPTURE", capture.getAction());
        // The camera result carries no data of its own. The page answers by opening
        // CameraPreviewActivity for a result, passing the album folder as album_filepath.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(BucketNames.PRIVATE_FOLDER_PATH + "Trip", preview.getStringExtra("album_filepath"));

        File shot = new File("/storage/emulated/0/DCIM/Camera/d.jpg");
        shot.getParentFile().mkdirs();
        shot.createNewFile();
        TestHost.addMedia(shot.getPath(), "image/jpeg", T0, 4, 3);
        // The preview's OK result names the shot through camera_uri and camera_type. After the
        // file tasks run, the shot is found in the album folder.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, new Intent()
                .putExtra("camera_uri", Uri.fromFile(shot)).putExtra("camera_type", "image/jpeg"));
        TestHost.runFileTasks();
        assertTrue(new File(BucketNames.PRIVATE_FOLDER_PATH + "Trip", "d.jpg").exists());
    }

    @Test
    public void pageClosesWhenItsFolderWasDeleted() {
        ActivityController<AlbumActivity> controller = open("Trip");
        // The folder is deleted while the page is paused. The resume is where the page must notice
        // this and finish.
        controller.pause();
        com.obdarel.filemanager.utils.FileUtils.delete(BucketNames.PRIVATE_FOLDER_PATH + "Trip");
        controller.resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pickerAlbumReturnsTheItemsPickedWithDone() {
        // Opens the picker mode: get-content with multiple selection, on the first sub-set of
        // "/local/all". Tapping every cell must give a count of 2, so this set has to hold setUp's
        // two items.
        MediaSet set = FileManagerApplication.getInstance().getDataManager().getMediaSet("/local/all").getSubMediaSet(0);
        Intent intent = new Intent(FileManagerApplication.getInstance(), AlbumActivity.class)
                .putExtra("media-path", set.getPath().toString()).putExtra("get-content", true)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // In picker mode each tap selects a cell, and the action mode title shows the running
        // count.
        for (PhotoItem cell : children(grid(activity), PhotoItem.class)) {
            cell.performClick();
        }
        com.obdarel.filemanager.ui.ActionModeHandler handler =
                ((com.obdarel.filemanager.app.adapter.AlbumDataAdapter) grid(activity).getAdapter()).getActionModeHandler();
        assertEquals("2", handler.getTitle());
        // Done is sent straight to the action mode handler, with a fake menu item and a null mode.
        // The page then finishes with RESULT_OK and one ClipData item per selected entry.
        handler.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getClipData().getItemCount());
    }
}
