/*
 * Fills the media provider through TestHost with rows under the private folder and the camera
 * folder, then reads them back through DataManager's path-addressed sets. /local/all lists
 * private-folder albums, /local/image and /local/select/all feed pickers, /local/collapsed holds
 * collapsed albums, and /local/moments stays empty here. The tests also cover Path interning, URI
 * lookup, and album sorting. They show a collapse entry surviving a new DataManager and a folder
 * rename, and check AlbumSetDataLoader's collapse callbacks.
 */
package com.obdarel.filemanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.LoadingListener;
import com.obdarel.filemanager.app.data.AlbumSetDataLoader;
import com.obdarel.filemanager.utils.gallery.AlbumSortUtils;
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
 * The gallery's albums, items, paths and collapse store over rows of the media provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryDataTest {
    /**
     * Milliseconds in a day, used to space item times apart.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long T0 = 1583834400000L; // 2020-03-10

    private FileManagerApplication mApp;

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
        // The application's own DataManager is used here; some tests build fresh ones to read back
        // what was kept.
        mApp = FileManagerApplication.getInstance();
    }

    private static String priv(String folder, String name) {
        return BucketNames.PRIVATE_FOLDER_PATH + folder + "/" + name;
    }

    /**
     * A linear search of the direct sub-sets by name that returns null when none matches.
     */
    private static MediaSet album(MediaSet set, String name) {
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            if (name.equals(set.getSubMediaSet(i).getName())) {
                return set.getSubMediaSet(i);
            }
        }
        return null;
    }

    @Test
    public void privateAlbumHoldsItsItemsNewestFirstWithCover() {
        TestHost.addMedia(priv("Trip", "a.jpg"), "image/jpeg", T0, 40, 30);
        TestHost.addMedia(priv("Trip", "c.jpg"), "image/jpeg", T0 + 2 * DAY, 40, 30);
        TestHost.addMedia(priv("Trip", "b.mp4"), "video/mp4", T0 + DAY, 64, 48);
        // A camera photo outside the private folder, which /local/all must not list.
        TestHost.addMedia("/storage/emulated/0/DCIM/Camera/p.jpg", "image/jpeg", T0, 40, 30);

        MediaSet all = mApp.getDataManager().getMediaSet("/local/all");
        assertEquals(1, all.getSubMediaSetCount());
        MediaSet trip = all.getSubMediaSet(0);
        assertEquals("Trip", trip.getName());
        assertEquals(3, trip.getMediaItemCount());
        assertEquals(BucketNames.PRIVATE_FOLDER_PATH + "Trip", trip.getAlbumFilePath());
        // Trip mixes photos and a video, so both type bits are set.
        assertEquals(MediaSet.MEDIASET_TYPE_IMAGE | MediaSet.MEDIASET_TYPE_VIDEO,
                trip.getMediaSetType());
        List<MediaItem> items = trip.getMediaItem(0, 10);
        // Newest first: c at T0 plus two days, then b at one day, then a.
        assertEquals(priv("Trip", "c.jpg"), items.get(0).getFilePath());
        assertEquals(priv("Trip", "b.mp4"), items.get(1).getFilePath());
        assertEquals(MediaItem.MEDIA_TYPE_VIDEO, items.get(1).getMediaType());
        assertEquals(priv("Trip", "c.jpg"), trip.getCoverMediaItem().get(0).getFilePath());
        assertEquals(1, trip.getIndexOfItem(items.get(1).getPath(), 0));
    }

    @Test
    public void pickerSetsStartWithAllAndLeaveThePrivateZoneOut() {
        TestHost.addMedia(priv("Trip", "a.jpg"), "image/jpeg", T0, 40, 30);
        TestHost.addMedia("/storage/emulated/0/DCIM/Camera/p.jpg", "image/jpeg", T0, 40, 30);
        TestHost.addMedia("/storage/emulated/0/DCIM/Camera/v.mp4", "video/mp4", T0, 40, 30);

        MediaSet images = mApp.getDataManager().getMediaSet("/local/image");
        // There are two image sets. First comes an All set of album type 0 holding only the camera
        // photo, since the private photo is left out and the video is not an image. Then comes
        // Camera.
        assertEquals(2, images.getSubMediaSetCount());
        assertEquals(0, images.getSubMediaSet(0).getAlbumType());
        assertEquals(1, images.getSubMediaSet(0).getMediaItemCount());
        assertEquals("Camera", images.getSubMediaSet(1).getName());
        assertEquals(1, images.getSubMediaSet(1).getMediaItemCount());
        // The select set's first entry holds the camera photo and the video, two items, and leaves
        // the private photo out.
        assertEquals(3, mApp.getDataManager().getMediaSet("/local/select/all")
                .getSubMediaSet(0).getMediaItemCount() + 1);
    }

    @Test
    public void pathIsOneObjectPerString() {
        Path p = Path.fromString("/local/all/42");
        assertSame(p, Path.fromString("/local/all").getChild(42));
        // Double and trailing slashes are normalised to the same interned object.
        assertSame(p, Path.fromString("/local//all/42/"));
        assertEquals("42", p.getSuffix());
        assertEquals("/local/all/42", p.toString());
        DataManager dm = mApp.getDataManager();
        // Sets are cached per path, so two lookups give one object.
        assertSame(dm.getMediaSet("/local/moments"), dm.getMediaSet("/local/moments"));
        assertTrue(dm.getMediaSet(dm.getTopSetPath(32)) instanceof MomentsNewAlbum);
    }

    @Test
    public void uriResolvesToItsItem() {
        Uri image = TestHost.addMedia(priv("Trip", "a.jpg"), "image/jpeg", T0, 40, 30);
        TestHost.addMedia(priv("Trip", "b.mp4"), "video/mp4", T0, 64, 48);
        DataManager dm = mApp.getDataManager();

        Path path = dm.findPathByUri(image, "image/jpeg");
        // A content URI resolves to the image item path whose child is the row id.
        assertSame(LocalImage.ITEM_PATH.getChild(ContentUris.parseId(image)), path);
        LocalImage item = (LocalImage) dm.getMediaObject(path);
        assertEquals(priv("Trip", "a.jpg"), item.getFilePath());
        assertEquals(40, item.getWidth());
        assertEquals(image.getLastPathSegment(), item.getContentUri().getLastPathSegment());

        // A file URI with no MIME type is resolved by its path, here to a video.
        Path video = dm.findPathByUri(Uri.fromFile(new File(priv("Trip", "b.mp4"))), null);
        assertEquals(LocalVideo.ITEM_PATH, video.getParent());
        assertTrue(dm.getMediaObject(video) instanceof LocalVideo);
        // An id with no row gives no path and no object.
        assertNull(dm.findPathByUri(Uri.parse("content://media/external/images/media/999"), null));
        assertNull(dm.getMediaObject(LocalImage.ITEM_PATH.getChild(999)));
    }

    @Test
    public void albumsSortByTimeNameOrCount() {
        TestHost.addMedia(priv("Bravo", "1.jpg"), "image/jpeg", T0, 1, 1);
        TestHost.addMedia(priv("Bravo", "2.jpg"), "image/jpeg", T0, 1, 1);
        // Bravo has two items at T0 and Alpha one item a day later. Time order puts Alpha first,
        // count order puts Bravo first, and name order puts Alpha first.
        TestHost.addMedia(priv("Alpha", "1.jpg"), "image/jpeg", T0 + DAY, 1, 1);
        MediaSet all = mApp.getDataManager().getMediaSet("/local/all");
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        albums.add(album(all, "Bravo"));
        albums.add(album(all, "Alpha"));

        AlbumSortUtils sort = AlbumSortUtils.getAlbumSort();
        sort.setSortType(AlbumSortUtils.SORT_BY_TIME);
        sort.sort(albums, mApp);
        assertEquals("Alpha", albums.get(0).getName());
        sort.setSortType(AlbumSortUtils.SORT_BY_COUNT);
        sort.sort(albums, mApp);
        assertEquals("Bravo", albums.get(0).getName());
        sort.setSortType(AlbumSortUtils.SORT_BY_NAME);
        sort.sort(albums, mApp);
        assertEquals("Alpha", albums.get(0).getName());
        // The sorter comes from a static getter, so its type is set back to time before the test
        // ends.
        sort.setSortType(AlbumSortUtils.SORT_BY_TIME);
    }

    @Test
    public void collapseAndRenameAreKeptForANewDataManager() {
        TestHost.addMedia(priv("Trip", "a.jpg"), "image/jpeg", T0, 1, 1);
        TestHost.addMedia(priv("Home", "b.jpg"), "image/jpeg", T0, 1, 1);
        MediaSet trip = album(mApp.getDataManager().getMediaSet("/local/all"), "Trip");
        trip.collapseMediaSet(mApp, true);

        // A new DataManager still sees Trip collapsed, so the state outlives the manager that set
        // it.
        DataManager fresh = new DataManager(mApp);
        MediaSet collapsed = fresh.getMediaSet("/local/collapsed");
        assertEquals(1, collapsed.getSubMediaSetCount());
        assertEquals("Trip", collapsed.getSubMediaSet(0).getName());
        assertTrue(collapsed.getSubMediaSet(0).isArchive(mApp));

        // The folder is renamed: the collapse entry follows it.
        String renamed = BucketNames.PRIVATE_FOLDER_PATH + "Voyage";
        trip.renameMediaSet(mApp, renamed);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, renamed + "/a.jpg");
        // After the set rename, the row's _data is moved to the new folder too, and a fresh
        // manager then lists the collapsed album as Voyage.
        mApp.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                "_data = ?", new String[] {priv("Trip", "a.jpg")});
        collapsed = new DataManager(mApp).getMediaSet("/local/collapsed");
        assertEquals(1, collapsed.getSubMediaSetCount());
        assertEquals("Voyage", collapsed.getSubMediaSet(0).getName());

        // Deleting the collapsed set removes its entry, so a fresh manager finds none.
        collapsed.getSubMediaSet(0).deleteMediaSet(mApp, renamed);
        assertEquals(0, new DataManager(mApp).getMediaSet("/local/collapsed")
                .getSubMediaSetCount());
    }

    @Test
    public void loaderLeavesCollapsedAlbumsToTheCollapseEntry() throws Exception {
        TestHost.addMedia(priv("Trip", "a.jpg"), "image/jpeg", T0, 1, 1);
        TestHost.addMedia(priv("Trip", "b.jpg"), "image/jpeg", T0 + DAY, 1, 1);
        TestHost.addMedia(priv("Home", "c.jpg"), "image/jpeg", T0, 1, 1);
        MediaSet all = mApp.getDataManager().getMediaSet("/local/all");
        album(all, "Home").collapseMediaSet(mApp, true);

        AbstractGalleryActivity activity =
                Robolectric.buildActivity(AbstractGalleryActivity.class).get();
        AlbumSetDataLoader loader = new AlbumSetDataLoader(activity, all, 64);
        // Arrays let the anonymous listeners, which may only capture effectively final locals,
        // report back. shown holds the size and a collapse flag, with -1 meaning no callback has
        // come yet.
        final int[] shown = {-1, 0};
        final boolean[] finished = {false};
        loader.setModelListener(new AlbumSetDataLoader.DataListener() {
            @Override
            public void onContentChanged(int index) {
            }

            @Override
            public void onSizeChanged(int size) {
            }

            @Override
            public void onCollapseChanged(int size, boolean showCollapse) {
                shown[0] = size;
                shown[1] = showCollapse ? 1 : 0;
            }
        });
        loader.setLoadingListener(new LoadingListener() {
            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingFinished(boolean loadingFailed) {
                finished[0] = true;
            }
        });
        // resume starts loading, and the test waits up to 5000 ms for the finished callback.
        loader.resume();
        assertTrue(TestHost.waitFor(() -> finished[0], 5000));
        assertEquals(1, shown[0]);
        // Home is collapsed, so one album is shown plus the collapse entry.
        assertEquals(1, shown[1]);
        assertEquals("Trip", loader.getMediaSet(0).getName());
        assertEquals(2, loader.getTotalCount(0));
        // Trip's cover is b.jpg, its newer item.
        assertEquals(priv("Trip", "b.jpg"), loader.getCoverItem(0).getFilePath());

        // Restoring the album loads the set again, now without the collapse entry.
        finished[0] = false;
        album(all, "Home").collapseMediaSet(mApp, false);
        mApp.getDataManager().notifyCollapseChanged();
        assertTrue(TestHost.waitFor(() -> finished[0], 5000));
        assertEquals(2, shown[0]);
        assertEquals(0, shown[1]);
        loader.pause();
    }

    @Test
    public void emptyStoreHasNoAlbumsNoCoverNoItem() {
        DataManager dm = mApp.getDataManager();
        assertEquals(0, dm.getMediaSet("/local/all").getSubMediaSetCount());
        MediaSet moments = dm.getMediaSet("/local/moments");
        assertEquals(0, moments.getMediaItemCount());
        // With no items, moments has no cover: null rather than an empty list.
        assertNull(moments.getCoverMediaItem());
        assertEquals(MediaSet.INDEX_NOT_FOUND,
                moments.getIndexOfItem(LocalImage.ITEM_PATH.getChild(1), 0));
        // Even on an empty store, the select set has at most one sub-set.
        assertFalse(dm.getMediaSet("/local/select/all").getSubMediaSetCount() > 1);
    }
}
