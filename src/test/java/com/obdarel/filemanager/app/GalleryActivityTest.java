/*
 * Robolectric tests for GalleryActivity. Each test seeds empty files that TestHost registers as
 * media under the private folder, then launches the activity and picks the moments or albums page.
 * Because the lists fill only after start returns, each test polls with TestHost.waitFor and only
 * then asserts on the RecyclerView rows that children() forces into layout. Apart from what
 * TestHost.gallery() prepares before every test, the helpers share no state. The same flow then
 * drives the action mode, the sort dialog, the options menu, the drawer and the tab bar.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.MomentsHeaderItem;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The private gallery as the home's "Private gallery" entry opens it: the moments and albums
 * pages, the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. Adding it to T0 moves a capture time
     * onto a later day.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Base capture time for the seeded media. Tests add DAY multiples to it, or 60000 ms, so items
     * land on different days or on the same day.
     */
    static final long T0 = 1583834400000L; // 2020-03-10 10:00 UTC

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the gallery set-up that TestHost
        // provides.
        TestHost.gallery();
    }

    /**
     * Creates an empty file in the private folder's sub-folder named by folder and registers it
     * with TestHost under the given MIME type and capture time. The folder name is what the albums
     * page shows, so "Trip" files count toward the Trip album.
     */
    static File media(String folder, String name, String mime, long taken) throws Exception {
        File file = new File(BucketNames.PRIVATE_FOLDER_PATH + folder, name);
        // The parent must exist or createNewFile throws. Both results are ignored because a second
        // file in the same folder finds the directory already made.
        file.getParentFile().mkdirs();
        file.createNewFile();
        TestHost.addMedia(file.getPath(), mime, taken, 4, 3);
        return file;
    }

    /**
     * Measures and lays out the list at an exact 1080x1920, so RecyclerView creates and binds its
     * visible rows, then returns the children that are instances of type in child order. Only
     * attached children are seen, so the tests keep their data small enough to fit on one screen.
     */
    static <T extends View> List<T> children(RecyclerView list, Class<T> type) {
        List<T> views = new ArrayList<T>();
        // Without an explicit measure and layout pass in the test, the list would report no
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (type.isInstance(list.getChildAt(i))) {
                views.add(type.cast(list.getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * setup() takes the activity through create, start and resume. The waitFor condition is always
     * false, so the call just waits out its 300 ms, giving startup work time to run before a test
     * looks at the views.
     */
    static GalleryActivity start() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestHost.waitFor(() -> false, 300);
        return activity;
    }

    /**
     * Clicks the tab for the wanted page and drains the main looper so the posted fragment change
     * takes effect. It then takes the fragment at index page and returns its recycler_view, which
     * assumes the fragment list order matches the page constants.
     */
    static RecyclerView page(GalleryActivity activity, int page) {
        // Any value other than PAGE_MOMENTS clicks the albums tab.
        activity.findViewById(page == GalleryActivity.PAGE_MOMENTS ? R.id.tab_moments : R.id.tab_albums).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager().getFragments().get(page).getView();
        return (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    @Test
    public void albumsPageShowsEachAlbumWithItsCount() throws Exception {
        media("Trip", "a.jpg", "image/jpeg", T0);
        media("Trip", "b.jpg", "image/jpeg", T0 + DAY);
        media("Party", "c.mp4", "video/mp4", T0 + 2 * DAY);
        GalleryActivity activity = start();
        RecyclerView albums = page(activity, GalleryActivity.PAGE_ALBUMS);
        assertEquals(1, activity.getCurrentPage());
        // Waits up to 5000 ms for both album rows, since the albums load after the page appears.
        TestHost.waitFor(() -> children(albums, AlbumItem.class).size() == 2, 5000);
        List<AlbumItem> items = children(albums, AlbumItem.class);
        assertEquals(2, items.size());
        List<String> texts = new ArrayList<String>();
        for (AlbumItem item : items) {
            texts.add(((TextView) item.findViewById(R.id.album_name)).getText() + ":"
                    + ((TextView) item.findViewById(R.id.album_count)).getText());
        }
        assertTrue(texts.toString(), texts.contains("Trip:2"));
        assertTrue(texts.toString(), texts.contains("Party:1"));

        // Albums are selected as a whole: a long press, then select all.
        items.get(0).performLongClick();
        com.obdarel.filemanager.ui.ActionModeHandler handler =
                ((com.obdarel.filemanager.app.adapter.AlbumSetDataAdapter) albums.getAdapter()).getActionModeHandler();
        assertEquals("1", handler.getTitle());
        // A null action mode is passed, so the handler acts on the menu item id alone.
        handler.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.action_select_all));
        assertEquals("2", handler.getTitle());
        // The albums page offers only what it carries out: delete, no share, copy or move.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.operation, menu);
        handler.onPrepareActionMode(null, menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible() || menu.findItem(R.id.action_copy).isVisible()
                || menu.findItem(R.id.action_move).isVisible());
    }

    @Test
    public void emptyGalleryShowsTheEmptyText() throws Exception {
        GalleryActivity activity = start();
        RecyclerView albums = page(activity, GalleryActivity.PAGE_ALBUMS);
        View root = (View) albums.getParent();
        // With no media seeded, the empty view becomes visible. It is found through the list's
        // parent because it sits beside the list rather than inside it.
        TestHost.waitFor(() -> root.findViewById(R.id.no_content_album_list).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_content_album_list).getVisibility());
        assertEquals(activity.getString(R.string.no_private_content_description),
                ((TextView) root.findViewById(R.id.tv_no_contents_description)).getText().toString());
    }

    @Test
    public void momentsPageShowsItemsUnderTheirDays() throws Exception {
        // The two photos are 60000 ms apart and share a day, while the video is two days later.
        // That gives 3 items under 2 day headers.
        media("Trip", "a.jpg", "image/jpeg", T0);
        media("Trip", "b.jpg", "image/jpeg", T0 + 60000);
        media("Party", "c.mp4", "video/mp4", T0 + 2 * DAY);
        GalleryActivity activity = start();
        RecyclerView moments = page(activity, GalleryActivity.PAGE_MOMENTS);
        TestHost.waitFor(() -> children(moments, PhotoItem.class).size() == 3, 5000);
        assertEquals(3, children(moments, PhotoItem.class).size());
        List<MomentsHeaderItem> headers = children(moments, MomentsHeaderItem.class);
        assertEquals(2, headers.size());
        // Newest day first: the video's day, then the two photos'.
        View first = moments.getChildAt(0);
        assertTrue(first instanceof MomentsHeaderItem);
        assertTrue(moments.getChildAt(1) instanceof PhotoItem);
        assertEquals("c.mp4", new File(((PhotoItem) moments.getChildAt(1)).getMediaItem().getFilePath()).getName());
        assertTrue(moments.getChildAt(2) instanceof MomentsHeaderItem);

        // A tap opens the photo page on the tapped item.
        moments.getChildAt(3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.obdarel.filemanager.app.fragment.PhotoFragment photo = (com.obdarel.filemanager.app.fragment.PhotoFragment)
                activity.getSupportFragmentManager().findFragmentByTag(com.obdarel.filemanager.app.fragment.PhotoFragment.TAG);
        assertEquals(((PhotoItem) moments.getChildAt(3)).getMediaItem().getFilePath(),
                photo.getCurrentItem().getFilePath());
        // Going back closes the photo page before the pinch, so the gesture reaches the grid.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Pinching the grid groups the items by month: one header for March.
        pinch(moments, 400, 100);
        TestHost.waitFor(() -> children(moments, MomentsHeaderItem.class).size() == 1, 5000);
        assertEquals(1, children(moments, MomentsHeaderItem.class).size());
        assertEquals(3, children(moments, PhotoItem.class).size());
    }

    /** Two fingers moving from distance from to distance to, then lifted. */
    static void pinch(View view, float from, float to) {
        // One timestamp serves as both down time and event time for every event of the gesture.
        long t = android.os.SystemClock.uptimeMillis();
        // The first finger goes down at (500, 800), the centre the two pointers are later placed
        // around.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 500, 800, 0));
        // The distance steps through from, the midpoint and to. For pinch(moments, 400, 100) that
        // is 400, 250, 100.
        for (float d : new float[] {from, (from + to) / 2, to}) {
            android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[2];
            android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                props[i] = new android.view.MotionEvent.PointerProperties();
                props[i].id = i;
                coords[i] = new android.view.MotionEvent.PointerCoords();
                coords[i].x = 500;
                // The two pointers sit on one vertical line, d apart and centred on y = 800. For d
                // = 400 that is y = 600 and y = 1000.
                coords[i].y = 800 + (i == 0 ? -d / 2 : d / 2);
            }
            // Pointer count 2. The trailing zeros and ones fill metaState, buttonState,
            // xPrecision, yPrecision, deviceId, edgeFlags, source and flags in that order.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE,
                    2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifting the pointer ends the gesture so the grid can apply the new grouping.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 500, 800, 0));
    }

    @Test
    public void albumsMenuSortsAddsSwitchesAndOpensTheOtherPages() throws Exception {
        // Beta's file is newer than Alpha's. After the sort option at index 1 is picked, the test
        // expects Alpha in the first row.
        media("Beta", "a.jpg", "image/jpeg", T0 + DAY);
        media("Alpha", "b.jpg", "image/jpeg", T0);
        GalleryActivity activity = start();
        RecyclerView albums = page(activity, GalleryActivity.PAGE_ALBUMS);
        TestHost.waitFor(() -> children(albums, AlbumItem.class).size() == 2, 5000);

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Clicks list position 1 with id 1 in the sort dialog.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The choice is stored under album_sort_key in a preferences file of the same name, with 0
        // read when it is absent.
        assertEquals(1, activity.getSharedPreferences("album_sort_key", 0).getInt("album_sort_key", 0));
        TestHost.waitFor(() -> "Alpha".equals(((TextView) children(albums, AlbumItem.class).get(0)
                .findViewById(R.id.album_name)).getText().toString()), 5000);
        assertEquals("Alpha", ((TextView) children(albums, AlbumItem.class).get(0)
                .findViewById(R.id.album_name)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_add);
        // Each getNextStartedActivity call consumes one started intent, so every menu click is
        // checked against the intent it started.
        android.content.Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAlbumDialogActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra(NewAlbumDialogActivity.KEY_CREATE_NEW_ALBUM, false));
        shadowOf(activity).clickMenuItem(R.id.action_collapse);
        assertEquals(CollapseAlbumsManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("com.ralsalia.gallery.SettingsAction", shadowOf(activity).getNextStartedActivity().getAction());
        // The view-change item switches from the albums page back to moments.
        shadowOf(activity).clickMenuItem(R.id.action_view_change);
        assertEquals(GalleryActivity.PAGE_MOMENTS, activity.getCurrentPage());
    }

    @Test
    public void drawerOpensTheOtherPartsButNotTheGalleryAgain() throws Exception {
        GalleryActivity activity = start();
        android.support.design.widget.NavigationView nav =
                (android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view);
        // Choosing the gallery entry while already in the gallery is expected to start nothing.
        nav.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        // Advances the main looper clock by 300 ms, so tasks the drawer posts with a delay also
        // run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The documents entry starts FileBaseMainActivity on the Locker Documents folder and
        // finishes this activity.
        nav.getMenu().performIdentifierAction(R.id.nav_doc, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        android.content.Intent doc = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.obdarel.filemanager.activity.FileBaseMainActivity.class.getName(),
                doc.getComponent().getClassName());
        assertEquals("/storage/emulated/0/Locker/Documents", doc.getStringExtra("foldername"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchBetweenMomentsAlbumsAndCreate() throws Exception {
        GalleryActivity activity = start();
        // The activity opens on moments. The create tab then swaps the content to CreateFragment
        // and marks its own tab selected.
        assertEquals(GalleryActivity.PAGE_MOMENTS, activity.getCurrentPage());
        activity.findViewById(R.id.tab_create).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(GalleryActivity.PAGE_CREATE, activity.getCurrentPage());
        assertTrue(activity.getContent() instanceof com.obdarel.filemanager.app.fragment.CreateFragment);
        assertTrue(activity.findViewById(R.id.tab_create).isSelected());
        page(activity, GalleryActivity.PAGE_ALBUMS);
        assertTrue(activity.getContent() instanceof com.obdarel.filemanager.app.fragment.AlbumSetFragment);
    }
}
