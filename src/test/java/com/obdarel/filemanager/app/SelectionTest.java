/*
 * Checks selection on the gallery's moments page. Setup makes three Trip items on two days and an
 * empty Party folder, then waits for three photo cells. A long press starts the action mode. Taps
 * on cells and day headers change the selection, and the handler's title shows the count. Copy,
 * move, share and delete are sent straight to the handler through act. File operations wait until
 * TestHost.runFileTasks runs them.
 */
package com.obdarel.filemanager.app;

import static com.obdarel.filemanager.app.GalleryActivityTest.DAY;
import static com.obdarel.filemanager.app.GalleryActivityTest.T0;
import static com.obdarel.filemanager.app.GalleryActivityTest.children;
import static com.obdarel.filemanager.app.GalleryActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.adapter.MomentsAdapter;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.dialog.ProgressPopupWindow;
import com.obdarel.filemanager.ui.ActionModeHandler;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Selecting on the moments page: items and whole days, the count in the action mode, and the
 * actions on the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private File mA;
    private File mB;
    private File mC;
    private GalleryActivity mActivity;
    private RecyclerView mGrid;

    @Before
    public void setUp() throws Exception {
        TestHost.gallery();
        // a falls two days after T0, while b at T0 and c one minute later share the older day.
        // That gives two day headers.
        mA = media("Trip", "a.jpg", "image/jpeg", T0 + 2 * DAY);
        mB = media("Trip", "b.jpg", "image/jpeg", T0);
        mC = media("Trip", "c.mp4", "video/mp4", T0 + 60000);
        // Party is the album that copy and move target.
        new File(BucketNames.PRIVATE_FOLDER_PATH + "Party").mkdirs();
        mActivity = GalleryActivityTest.start();
        mGrid = GalleryActivityTest.page(mActivity, GalleryActivity.PAGE_MOMENTS);
        // The wait allows up to 5000 ms for the grid to show all three cells.
        TestHost.waitFor(() -> children(mGrid, PhotoItem.class).size() == 3, 5000);
    }

    private ActionModeHandler handler() {
        return ((MomentsAdapter) mGrid.getAdapter()).getActionModeHandler();
    }

    /**
     * The handler gets a null action mode and a menu item that carries only the id.
     */
    private void act(int id) {
        handler().onActionItemClicked(null, new RoboMenuItem(id));
    }

    /**
     * Finds a cell by its item's file path. It gives null when no shown cell holds that file.
     */
    private PhotoItem cell(File file) {
        for (PhotoItem item : children(mGrid, PhotoItem.class)) {
            if (file.getPath().equals(item.getMediaItem().getFilePath())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void longPressThenDaysAndSelectAllCountInTheActionMode() {
        cell(mA).performLongClick();
        assertTrue(handler().isActionModeShown());
        assertEquals("1", handler().getTitle());
        // Once the action mode is on, the select marks appear on unselected cells too.
        assertEquals(View.VISIBLE, cell(mB).findViewById(R.id.photo_select).getVisibility());

        // The older day holds b and c: tapping its header selects both.
        List<MomentsHeaderItem> headers = children(mGrid, MomentsHeaderItem.class);
        // Header 1 is the older day. Adding b and c to a brings the count to 3, and tapping b then
        // drops it to 2.
        headers.get(1).performClick();
        assertEquals("3", handler().getTitle());
        cell(mB).performClick();
        assertEquals("2", handler().getTitle());

        // With 2 of 3 selected, select all gives 3. Pressed again with all selected, it clears the
        // selection, closes the action mode and hides the marks.
        act(R.id.action_select_all);
        assertEquals("3", handler().getTitle());
        act(R.id.action_select_all);
        assertFalse(handler().isActionModeShown());
        assertEquals(View.GONE, cell(mB).findViewById(R.id.photo_select).getVisibility());
    }

    @Test
    public void copyAndMoveGoToThePickedAlbum() {
        String party = BucketNames.PRIVATE_FOLDER_PATH + "Party/";
        cell(mA).performLongClick();
        act(R.id.action_copy);
        // Copy asks for the target through AlbumSelectActivity. The result returns the Party path
        // under "path-return".
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(AlbumSelectActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path-return", party));
        TestHost.runFileTasks();
        // The engine's progress popup showed the task and closed at its end.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressPopupWindow);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A copy leaves the source in place, and the finished action ends the action mode.
        assertTrue(mA.exists());
        assertTrue(new File(party, "a.jpg").exists());
        assertFalse(handler().isActionModeShown());

        cell(mB).performLongClick();
        act(R.id.action_move);
        pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path-return", party));
        TestHost.runFileTasks();
        // A move, unlike a copy, removes the source.
        assertFalse(mB.exists());
        assertTrue(new File(party, "b.jpg").exists());
    }

    @Test
    public void deleteAndShareTheSelection() throws Exception {
        cell(mA).performLongClick();
        cell(mC).performClick();
        act(R.id.action_share);
        // Share opens a chooser that wraps a SEND_MULTIPLE intent with one stream Uri per selected
        // item, so 2 here.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());

        act(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.runFileTasks();
        assertFalse(mA.exists());
        assertFalse(mC.exists());
        assertTrue(mB.exists());
        // The grid reloads on its own, so the test waits for it to drop to b's single cell.
        TestHost.waitFor(() -> children(mGrid, PhotoItem.class).size() == 1, 5000);
        assertEquals(1, children(mGrid, PhotoItem.class).size());
    }

    @Test
    public void backLeavesTheSelectionThenThePage() {
        cell(mA).performLongClick();
        // The first back ends the selection only, and the second one finishes the page.
        mActivity.onBackPressed();
        assertFalse(handler().isActionModeShown());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
