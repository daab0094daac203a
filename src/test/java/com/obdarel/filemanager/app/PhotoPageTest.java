/*
 * Checks the full-screen photo page that a tap in an album grid opens. Setup puts three items in
 * Trip: a is newest, b is a video a day older, and c is oldest. The grid shows them newest first,
 * so cells 0, 1 and 2 are a, b and c. Tests drive the page through clicks, its ViewPager, raw
 * touches, the toolbar menu and the main looper's clock. Each reads the page through photoPage and
 * its toolbar title.
 */
package com.obdarel.filemanager.app;

import static com.obdarel.filemanager.app.GalleryActivityTest.DAY;
import static com.obdarel.filemanager.app.GalleryActivityTest.T0;
import static com.obdarel.filemanager.app.GalleryActivityTest.children;
import static com.obdarel.filemanager.app.GalleryActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.fragment.PhotoFragment;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The photo page a tap in a grid opens: the item full screen, its neighbours, closing it, the
 * slideshow, and the pages its menu hands on to.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPageTest {

    @Before
    public void setUp() throws Exception {
        TestHost.gallery();
        media("Trip", "a.jpg", "image/jpeg", T0 + 2 * DAY);
        media("Trip", "b.mp4", "video/mp4", T0 + DAY);
        media("Trip", "c.jpg", "image/jpeg", T0);
    }

    private static PhotoFragment photoPage(AlbumActivity activity) {
        // Idling first lets pending fragment transactions commit. The lookup then gives null once
        // the page has been closed.
        shadowOf(Looper.getMainLooper()).idle();
        return (PhotoFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotoFragment.TAG);
    }

    private static String title(PhotoFragment page) {
        // String.valueOf turns a missing title into the text "null", so a blank toolbar fails the
        // comparison instead of throwing.
        return String.valueOf(((Toolbar) page.getView().findViewById(R.id.photo_toolbar)).getTitle());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. The event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOpensTheItemAndSwipingShowsTheNextOneUntilBack() {
        AlbumActivity activity = AlbumActivityTest.open("Trip").get();
        List<PhotoItem> cells = children(AlbumActivityTest.grid(activity), PhotoItem.class);
        cells.get(0).performClick();
        PhotoFragment page = photoPage(activity);
        assertNotNull(page);
        assertEquals("a", title(page));

        ViewPager pager = (ViewPager) page.getView().findViewById(R.id.photo_pager);
        // The title follows the pager, so position 1 shows b, the second item in grid order.
        pager.setCurrentItem(1);
        assertEquals("b", title(page));
        pager.setCurrentItem(0);

        // The first back closes only the photo page. The second one finishes the album activity.
        activity.onBackPressed();
        assertNull(photoPage(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeDownClosesThePage() {
        AlbumActivity activity = AlbumActivityTest.open("Trip").get();
        children(AlbumActivityTest.grid(activity), PhotoItem.class).get(2).performClick();
        PhotoFragment page = photoPage(activity);
        assertEquals("c", title(page));
        View root = page.getView();
        // The root is measured and laid out at 1080x1920 so that the touch coordinates fall inside
        // it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        touch(root, MotionEvent.ACTION_DOWN, 500, 800);
        // A small first move of 40 px comes before the long 600 px drag from y 800 to 1400, and
        // that long drag closes the page.
        touch(root, MotionEvent.ACTION_MOVE, 500, 840);
        touch(root, MotionEvent.ACTION_MOVE, 500, 1400);
        touch(root, MotionEvent.ACTION_UP, 500, 1400);
        assertNull(photoPage(activity));
    }

    @Test
    public void menuHandsOnToDetailsAndTheVideoEditor() throws Exception {
        // A 30 fps clip, which the editor cannot open.
        String clip = BucketNames.PRIVATE_FOLDER_PATH + "Trip/b.mp4";
        TestHost.video(clip, 1000000, 30, false, 0);
        AlbumActivity activity = AlbumActivityTest.open("Trip").get();
        children(AlbumActivityTest.grid(activity), PhotoItem.class).get(1).performClick();
        PhotoFragment page = photoPage(activity);
        Toolbar toolbar = (Toolbar) page.getView().findViewById(R.id.photo_toolbar);
        String path = page.getCurrentItem().getPath().toString();
        // For this clip the edit entry is present but hidden, while delete is not in the menu at
        // all.
        assertFalse(toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        assertNull(toolbar.getMenu().findItem(R.id.action_delete));

        // A 240 fps clip opens in the editor.
        TestHost.video(clip, 1000000, 240, false, 0);
        ViewPager pager = (ViewPager) page.getView().findViewById(R.id.photo_pager);
        // Leaving b and coming back makes the page read the clip again and refresh its menu.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertTrue(toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the item's content Uri as data, its media path, and the slow-motion
        // flag.
        assertEquals(page.getCurrentItem().getContentUri(), edit.getData());
        assertEquals(path, edit.getStringExtra("media-item-path"));
        assertTrue(edit.getBooleanExtra("is-slo-mo", false));

        toolbar.getMenu().performIdentifierAction(R.id.action_details, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.DETAILS_ACTION, details.getAction());
        assertEquals(path, details.getStringExtra("media-item-path"));
    }

    @Test
    public void slideshowTurnsThePagesUntilTouched() {
        AlbumActivity activity = AlbumActivityTest.open("Trip").get();
        // The slideshow starts on the first item, a. After 3100 ms it has turned to b. A touch
        // stops it, and 6500 ms more leaves b in place.
        shadowOf(activity).clickMenuItem(R.id.action_slideshow);
        PhotoFragment page = photoPage(activity);
        assertTrue(page.isSlideShow());
        assertEquals("a", title(page));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("b", title(page));
        touch(page.getView(), MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(page.isSlideShow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals("b", title(page));
    }
}
