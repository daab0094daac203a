/*
 * Checks the page that fills a newly made album. Setup adds three pictures to a Camera folder.
 * Each test opens the page on a fresh target folder and waits for the grid to show one day header
 * and three photo cells. Items are picked by tapping cells, tapping the day header, or dragging
 * after a long press. Done moves the picked files into the target through the queued file tasks.
 * Back asks whether to discard the empty album, and the page must keep a single content fragment
 * across recreation.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.adapter.DragSelectRecyclerViewAdapter;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewAlbumSelectActivityTest {
    /**
     * The Camera subfolder holds the source pictures. Each test's target album is another
     * subfolder of this path.
     */
    private static final String PHOTOS = "/storage/emulated/0/Locker/Photos/";

    @Before
    public void setUp() throws Exception {
        TestHost.storage();
        TestHost.media();
        TestHost.fileTasks();
        // The three timestamps are one millisecond apart, so all the pictures fall on one day and
        // the grid shows 1 header plus 3 cells, which is 4 rows.
        for (int i = 0; i < 3; i++) {
            String path = TestHost.picture(PHOTOS + "Camera/n" + i + ".png", 8, 8, Color.CYAN)
                    .getAbsolutePath();
            TestHost.addMedia(path, "image/png", 1700000000000L + i, 8, 8);
        }
    }

    private static NewAlbumSelectActivity open(File target) throws Exception {
        // The folder must exist before the activity opens, because the activity is given only its
        // path.
        target.mkdirs();
        NewAlbumSelectActivity activity = Robolectric.buildActivity(NewAlbumSelectActivity.class,
                new Intent().putExtra(NewAlbumSelectActivity.TARGET_PATH, target.getPath()))
                .setup().get();
        // The wait fails the test if the 4 rows (one header and three photos) never appear.
        assertTrue(TestHost.waitForRows(activity, 4));
        return activity;
    }

    private static <T extends View> List<T> cells(NewAlbumSelectActivity activity, Class<T> type) {
        return TestHost.rows((RecyclerView) activity.findViewById(R.id.recycler_view), type);
    }

    /**
     * Counts selection from each cell's own selected state, so it reflects what is drawn and not
     * the adapter's bookkeeping.
     */
    private static int selected(NewAlbumSelectActivity activity) {
        int count = 0;
        for (PhotoItem item : cells(activity, PhotoItem.class)) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pickedItemsMoveIntoTheNewAlbumOnDone() throws Exception {
        File album = new File(PHOTOS + "Trip");
        NewAlbumSelectActivity activity = open(album);
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        assertEquals(3, photos.size());
        photos.get(0).performClick();
        photos.get(2).performClick();
        assertEquals(2, selected(activity));
        // Tapping a selected cell again clears it, so 2 selected becomes 1.
        photos.get(2).performClick();
        assertEquals(1, selected(activity));

        // The day header toggles the whole day.
        cells(activity, MomentsHeaderItem.class).get(0).performClick();
        // With 1 of 3 selected, tapping the header selects the whole day, giving 3. A second tap
        // clears them all, giving 0.
        assertEquals(3, selected(activity));
        cells(activity, MomentsHeaderItem.class).get(0).performClick();
        assertEquals(0, selected(activity));

        cells(activity, PhotoItem.class).get(1).performClick();
        DragSelectRecyclerViewAdapter adapter = (DragSelectRecyclerViewAdapter) ((RecyclerView)
                activity.findViewById(R.id.recycler_view)).getAdapter();
        // Done is sent straight to the action mode handler, with no action mode object.
        adapter.getActionModeHandler().onActionItemClicked(null,
                new RoboMenuItem(R.id.action_done));
        // The page closes before the move is done. The move waits in the file task queue until
        // runFileTasks runs it, and then 1 file sits in Trip and 2 stay in Camera.
        assertTrue(activity.isFinishing());
        TestHost.runFileTasks();
        String[] moved = album.list();
        assertEquals(1, moved.length);
        assertEquals(2, new File(PHOTOS + "Camera").list().length);
    }

    @Test
    public void dragAfterALongPressSelectsTheItemsPassed() throws Exception {
        NewAlbumSelectActivity activity = open(new File(PHOTOS + "Drag"));
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        // The long press selects the first cell and starts drag selection. The move to the third
        // cell's centre should then select every cell up to it, including the middle one.
        photos.get(0).performLongClick();
        View last = photos.get(2);
        // The centre comes from the cell's laid-out bounds, so the touch point falls inside the
        // last cell.
        float x = last.getLeft() + last.getWidth() / 2f;
        float y = last.getTop() + last.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(3, selected(activity));
    }

    @Test
    public void backOffersToDiscardTheNewAlbum() throws Exception {
        File album = new File(PHOTOS + "Empty");
        NewAlbumSelectActivity activity = open(album);
        // Back is sent as a key down and up. It should show the discard dialog instead of closing
        // the page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // (Made again here: other runs on this machine may clear the private folder.)
        album.mkdirs();
        // The negative button keeps both the folder and the page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the button click posted, so the checks after it see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(album.exists());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(album.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneBackPressReachesThePageOnceAndBackThePageLeavesClosesIt() throws Exception {
        NewAlbumSelectActivity activity = open(new File(PHOTOS + "Once"));
        final int[] backs = new int[1];
        // The replacement content counts its back calls and returns false. One press must reach it
        // exactly once, and the false return lets the activity finish.
        activity.setContent(new AbstractGalleryFragment() {
            @Override
            public boolean onBackPressed() {
                backs[0]++;
                return false;
            }
        });
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedPageKeepsOneFragment() throws Exception {
        File album = new File(PHOTOS + "Turn");
        album.mkdirs();
        ActivityController<NewAlbumSelectActivity> controller = Robolectric.buildActivity(
                NewAlbumSelectActivity.class,
                new Intent().putExtra(NewAlbumSelectActivity.TARGET_PATH, album.getPath()))
                .setup();
        // After recreation the restored fragment must be the one getContent returns, and no second
        // copy may be added beside it.
        controller.recreate();
        NewAlbumSelectActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getContent() == activity.getSupportFragmentManager()
                .findFragmentByTag("NewAlbumFragment"));
    }
}
