/*
 * Drives the picker that gathers items for a collage, a video story, a face show or a private
 * list; the SELECTION_TAG extra chooses which. rows fills the camera folder with same-day PNGs,
 * plus a GIF and a video if asked. open grants storage permissions, starts the activity and waits
 * for a row count that includes day headers. Cells are tapped to select them, and done presses the
 * action mode's done item through the adapter's handler. Results are read from the next started
 * activity or from PHOTO_LIST in the result Intent. The caps and minimums, the permission request,
 * pinch zoom and recreation are covered too.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.adapter.FilterSelectionAdapter;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.collage.CollageProcessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilterSelectionModeActivityTest {
    private static final String DIR = "/storage/emulated/0/DCIM/Camera/";
    /**
     * Used as a base timestamp. Pictures are spaced one second apart after it, and the GIF and
     * video sit five and six seconds before it. The row counts below each assume a single day
     * header.
     */
    private static final long DAY = 1700000000000L;

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
    }

    /** count pictures taken on one day (and, if asked, a GIF and a video). */
    private static List<String> rows(int count, boolean others) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String path = TestHost.picture(DIR + "f" + i + ".png", 8, 8, Color.GRAY)
                    .getAbsolutePath();
            TestHost.addMedia(path, "image/png", DAY + i * 1000L, 8, 8);
            paths.add(path);
        }
        if (others) {
            TestHost.addMedia(TestHost.picture(DIR + "a.gif", 8, 8, Color.RED).getAbsolutePath(),
                    "image/gif", DAY - 5000L, 8, 8);
            // The video exists only as a media row; no file is written for it.
            TestHost.addMedia(DIR + "v.mp4", "video/mp4", DAY - 6000L, 8, 8);
        }
        return paths;
    }

    private static Intent picker(int type) {
        // The Intent names the activity by its action plus this app's package, not by class.
        return new Intent(FilterSelectionModeActivity.ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(FilterSelectionModeActivity.SELECTION_TAG, type);
    }

    private static FilterSelectionModeActivity open(Intent intent, int rows) throws Exception {
        // Permissions are granted before the start. The permission test skips open so that the
        // request is actually made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FilterSelectionModeActivity activity = Robolectric.buildActivity(
                FilterSelectionModeActivity.class, intent).setup().get();
        assertTrue(TestHost.waitForRows(activity, rows));
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private static FilterSelectionAdapter adapter(Activity activity) {
        return (FilterSelectionAdapter) grid(activity).getAdapter();
    }

    private static <T extends View> List<T> cells(Activity activity, Class<T> type) {
        return TestHost.rows(grid(activity), type);
    }

    private static void done(Activity activity) {
        // The done item goes straight to the action mode handler, with a fake menu item and a null
        // mode.
        adapter(activity).getActionModeHandler().onActionItemClicked(null,
                new RoboMenuItem(R.id.action_done));
    }

    @Test
    public void collagePicksStillPicturesAndOpensTheCollageWithThem() throws Exception {
        List<String> paths = rows(3, true);
        // Tag 4 is the collage picker.
        FilterSelectionModeActivity activity = open(picker(4), 4);
        // One day header and the three pictures: no GIF, no video.
        assertEquals(4, adapter(activity).getItemCount());
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        assertEquals(3, photos.size());
        // The first and third pictures are picked. Done then starts CollageProcessActivity with
        // exactly those two paths in PICTURE_LIST and finishes the picker.
        photos.get(0).performClick();
        photos.get(2).performClick();
        done(activity);

        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollageProcessActivity.class.getName(), collage.getComponent().getClassName());
        ArrayList<String> picked = collage.getStringArrayListExtra(
                CollageProcessActivity.PICTURE_LIST);
        assertEquals(2, picked.size());
        assertTrue(paths.containsAll(picked));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privatePickerListsPicturesAndVideosAndReturnsThePaths() throws Exception {
        rows(2, true);
        // Tag 2 keeps the GIF and the video. Two PNGs plus both give four cells, and five rows
        // with the header. One tap and done return RESULT_OK with a one-path PHOTO_LIST.
        FilterSelectionModeActivity activity = open(picker(2), 5);
        assertEquals(4, cells(activity, PhotoItem.class).size());
        cells(activity, PhotoItem.class).get(1).performClick();
        done(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(FilterSelectionModeActivity.PHOTO_LIST).size());
    }

    @Test
    public void tapsStopAtTheCapsWithTheirToastsAndASectionOverTheCapIsRefused() throws Exception {
        // Thirty-one pictures give 32 rows with the day header. For the collage, ten taps stop at
        // 9 selected, the title reads "9", and a toast names the cap.
        rows(31, false);
        FilterSelectionModeActivity collage = open(picker(4), 32);
        for (PhotoItem item : cells(collage, PhotoItem.class).subList(0, 10)) {
            item.performClick();
        }
        assertEquals(9, selected(collage));
        assertEquals("9", adapter(collage).getActionModeHandler().getTitle());
        assertEquals("A collage takes at most 9 pictures", ShadowToast.getTextOfLatestToast());

        // For the video story (tag 1), tapping all 31 stops at 30 selected, with its own cap
        // toast.
        FilterSelectionModeActivity story = open(picker(1), 32);
        for (PhotoItem item : cells(story, PhotoItem.class)) {
            item.performClick();
        }
        assertEquals(30, selected(story));
        assertEquals("Pick at most 30 items", ShadowToast.getTextOfLatestToast());

        // Reset so the last toast can only come from the header tap below.
        ShadowToast.reset();
        FilterSelectionModeActivity whole = open(picker(4), 32);
        // Tapping the day header would select all 31 pictures, above the collage cap of 9. So
        // nothing is selected and the cap toast shows instead.
        cells(whole, MomentsHeaderItem.class).get(0).performClick();
        assertEquals(0, selected(whole));
        assertEquals("A collage takes at most 9 pictures", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the PhotoItem cells that TestHost.rows returns which are currently marked selected.
     */
    private static int selected(Activity activity) {
        int count = 0;
        for (PhotoItem item : cells(activity, PhotoItem.class)) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void videoStoryWantsSixPicturesBeforeHandingThemBack() throws Exception {
        rows(6, false);
        FilterSelectionModeActivity activity = open(picker(1), 7);
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        // Five taps and done give the minimum toast, and the picker stays open. A sixth tap lets
        // done return all six paths.
        for (int i = 0; i < 5; i++) {
            photos.get(i).performClick();
        }
        done(activity);
        assertEquals("Pick at least 6 items", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        photos.get(5).performClick();
        done(activity);
        assertEquals(6, shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(FilterSelectionModeActivity.PHOTO_LIST).size());
    }

    @Test
    public void faceShowListsTheFacePicturesAndWantsFiveOfThem() throws Exception {
        rows(7, false);
        // Six pictures are known to show faces (the picture grouping's index says so).
        TestHost.faces(6, DAY);
        FilterSelectionModeActivity activity = open(picker(3), 7);
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        assertEquals(6, photos.size());
        for (int i = 0; i < 4; i++) {
            photos.get(i).performClick();
        }
        // Four is below the face show minimum of five, so only a toast appears. The fifth tap lets
        // done return five paths.
        done(activity);
        assertEquals("Pick at least 5 photos", ShadowToast.getTextOfLatestToast());
        photos.get(4).performClick();
        done(activity);
        assertEquals(5, shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(FilterSelectionModeActivity.PHOTO_LIST).size());
    }

    @Test
    public void faceShowFromTheCreateTabPicksAndCountsTheTappedPicture() throws Exception {
        rows(3, false);
        TestHost.faces(3, DAY);
        // With KEY_FROM_FACE_SHOW_BUTTON set, each tap must select its picture, and the title must
        // count up 1, 2, 3.
        FilterSelectionModeActivity activity = open(picker(3)
                .putExtra(com.obdarel.filemanager.app.fragment.CreateFragment.KEY_FROM_FACE_SHOW_BUTTON, true), 4);
        List<PhotoItem> photos = cells(activity, PhotoItem.class);
        for (int i = 0; i < 3; i++) {
            photos.get(i).performClick();
            assertTrue(photos.get(i).isSelected());
            assertEquals(String.valueOf(i + 1), adapter(activity).getActionModeHandler().getTitle());
        }
    }

    @Test
    public void fromTheCreateTabWithoutTheVideoStoryAppDoneSaysSo() throws Exception {
        rows(6, false);
        // checkActivities(true) makes starting an Intent that no installed activity resolves fail.
        // Done must then show the no_dranoto_app_toast string.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FilterSelectionModeActivity activity = open(picker(1)
                .putExtra(com.obdarel.filemanager.app.fragment.CreateFragment.KEY_FROM_FACE_SHOW_BUTTON, true), 7);
        for (PhotoItem item : cells(activity, PhotoItem.class)) {
            item.performClick();
        }
        done(activity);
        assertEquals(activity.getString(R.string.no_dranoto_app_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionIsAskedAndTheAnswerRestartsOrClosesThePicker() {
        Intent intent = picker(4);
        FilterSelectionModeActivity activity = Robolectric.buildActivity(
                FilterSelectionModeActivity.class, intent).setup().get();
        // Idling 600 ms of looper time lets a posted permission request run. Until it is answered,
        // no PrivateAlbumFragment is added.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, activity.getSupportFragmentManager()
                .findFragmentByTag("PrivateAlbumFragment"));

        // Request code 2 with a grant finishes the picker and restarts it with the same action,
        // and FLAG_ACTIVITY_NEW_TASK as the only flag. A denial just finishes it.
        activity.onRequestPermissionsResult(2,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterSelectionModeActivity.ACTION, restart.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());

        FilterSelectionModeActivity refused = Robolectric.buildActivity(
                FilterSelectionModeActivity.class, picker(4)).setup().get();
        refused.onRequestPermissionsResult(2,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void pinchesSwitchTheViewOnceTheActionModeIsClosed() throws Exception {
        rows(3, false);
        FilterSelectionModeActivity activity = open(picker(4), 4);
        RecyclerView grid = grid(activity);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // The platform's close button ends the action mode and with it selection mode.
        activity.getWindow().getDecorView().findViewById(Resources.getSystem()
                .getIdentifier("action_mode_close_button", "id", "android")).performClick();
        // Day has 4 columns, month and staggered 6.
        pinch(grid, 400, 100);
        // Traced spans: closing the fingers from 400 to 100 takes the grid from 4 to 6 columns.
        // Spreading from 100 to 400 brings it back to 4, and spreading again reaches 6.
        assertTrue(spans(layout, 6));
        pinch(grid, 100, 400);
        assertTrue(spans(layout, 4));
        pinch(grid, 100, 400);
        assertTrue(spans(layout, 6));
        assertTrue(!activity.isFinishing());
    }

    private static boolean spans(final GridLayoutManager layout, final int count)
            throws Exception {
        // Polls until the span count matches, with 10000 as the limit passed to waitFor, since the
        // layout may change after the gesture returns.
        return TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return layout.getSpanCount() == count;
            }
        }, 10000);
    }

    /** Two fingers moving from one distance apart to another, then lifted. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Both pointers start at (100, 500). Each move sets the second pointer's x to 100 plus the
        // distance, so the two moves set the start spread and then the end spread.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100;
            at[i].y = 500;
        }
        // Down and up are single-pointer events. The two move events in between carry both
        // pointers, with a pointer count of 2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (float distance : new float[] {from, to}) {
            at[1].x = 100 + distance;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2, ids,
                    at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 500, 0));
        // Runs work posted by the gesture before the span checks begin.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecreatedPickerKeepsOnePageAndOneBackPressReachesItOnce() throws Exception {
        rows(1, false);
        // A first picker is opened and its two rows are waited for. Only then is the picker under
        // test built and recreated.
        open(picker(4), 2);
        ActivityController<FilterSelectionModeActivity> controller = Robolectric.buildActivity(
                FilterSelectionModeActivity.class, picker(4)).setup();
        controller.recreate();
        FilterSelectionModeActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // After recreation, getContent must be the very fragment restored under the tag
        // "PrivateAlbumFragment".
        assertTrue(activity.getContent() == activity.getSupportFragmentManager()
                .findFragmentByTag("PrivateAlbumFragment"));

        final int[] backs = new int[1];
        // This content fragment counts back presses and consumes them. One key down and up must
        // reach it exactly once.
        activity.setContent(new AbstractGalleryFragment() {
            @Override
            public boolean onBackPressed() {
                backs[0]++;
                return true;
            }
        });
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
    }
}
