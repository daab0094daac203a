/*
 * Builds the gallery test host, writes empty jpg files into a private folder and registers them as
 * media, then drives SelectionManager through toggles, select-all and deselect-all, and
 * ActionModeHandler through a copy and a move. The assertions check the selected counts, the order
 * of reported selection modes, the files on disk and the media-store bucket of the moved row. Each
 * test reads its items through items(), which reloads the media set first. Copy and move are
 * queued as file tasks, so TestHost.runFileTasks must run before the results are checked.
 */
package com.obdarel.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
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
 * The rules a selection rests on: what is counted as selected, when the selection is left, and
 * where copied and moved items end up.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {
    /**
     * The application's DataManager, fetched again in setUp after TestHost.gallery has prepared
     * the host, so each test reads the current one.
     */
    private DataManager mData;

    @Before
    public void setUp() {
        TestHost.gallery();
        mData = FileManagerApplication.getInstance().getDataManager();
    }

    /**
     * Creates an empty file and registers it as a 4 by 3 image/jpeg taken at the given time; the
     * taken times give the photos their order in the moments set.
     */
    private static File photo(String folder, String name, long taken) throws Exception {
        File file = new File(BucketNames.PRIVATE_FOLDER_PATH + folder, name);
        // createNewFile throws an IOException when the parent folder is missing, so the folder is
        // made first.
        file.getParentFile().mkdirs();
        file.createNewFile();
        TestHost.addMedia(file.getPath(), "image/jpeg", taken, 4, 3);
        return file;
    }

    /**
     * Reloads the set before reading it, then fetches every item from index 0 up to the current
     * count, so photos registered just before are included.
     */
    private List<MediaItem> items(String path) {
        MediaSet set = mData.getMediaSet(path);
        set.reload();
        return set.getMediaItem(0, set.getMediaItemCount());
    }

    @Test
    public void countsFollowTogglesAndSelectAll() throws Exception {
        photo("Trip", "a.jpg", 3000);
        photo("Trip", "b.jpg", 2000);
        photo("Trip", "c.jpg", 1000);
        SelectionManager selection = new SelectionManager(FileManagerApplication.getInstance(), false);
        selection.setSourceMediaSet(mData.getMediaSet("/local/moments"));
        // Records every mode passed to onSelectionModeChange in order; the last assertions read
        // the first, the second and the last entry.
        final List<Integer> modes = new ArrayList<Integer>();
        selection.setSelectionListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionModeChange(int mode) {
                modes.add(mode);
            }

            @Override
            public void onSelectionChange(Path path, boolean selected) {
            }
        });
        List<MediaItem> items = items("/local/moments");
        Path a = items.get(0).getPath();
        Path b = items.get(1).getPath();

        // With auto-leave on, removing the last selected item is expected to end selection mode.
        selection.setAutoLeaveSelectionMode(true);
        selection.toggle(a);
        selection.toggle(b);
        // Two distinct toggles give 2; toggling a again removes it, leaving 1 and a unselected.
        assertEquals(2, selection.getSelectedCount());
        selection.toggle(a);
        assertEquals(1, selection.getSelectedCount());
        assertFalse(selection.isItemSelected(a));

        selection.selectAll();
        assertEquals(3, selection.getSelectedCount());
        assertTrue(selection.inSelectAllMode());
        // In select-all mode a toggle excludes the item: 3 selected minus b gives 2, and
        // getSelected lists only the other two.
        selection.toggle(b);
        assertEquals(2, selection.getSelectedCount());
        assertEquals(2, selection.getSelected().size());
        assertFalse(selection.getSelected().contains(b));

        // The last item deselected leaves the selection when auto-leave is on.
        selection.toggle(b);
        // After b is toggled back, deSelectAll must clear everything and leave selection mode with
        // a count of 0.
        selection.deSelectAll();
        assertFalse(selection.inSelectionMode());
        assertEquals(0, selection.getSelectedCount());
        // The first reported mode must be 1 and the second SELECT_ALL_MODE, so the toggles before
        // selectAll reported only one mode change.
        assertEquals(1, (int) modes.get(0));
        assertEquals(SelectionManager.SELECT_ALL_MODE, (int) modes.get(1));
        assertEquals(SelectionManager.LEAVE_SELECTION_MODE, (int) modes.get(modes.size() - 1));
    }

    @Test
    public void copyKeepsTheOriginalAndMoveTakesTheRowIntoTheAlbum() throws Exception {
        File a = photo("Trip", "a.jpg", 3000);
        File b = photo("Trip", "b.jpg", 2000);
        // Party already holds an a.jpg, so a copy of a.jpg has to take a new name.
        File party = new File(BucketNames.PRIVATE_FOLDER_PATH + "Party");
        party.mkdirs();
        new File(party, "a.jpg").createNewFile();
        // ActionModeHandler is built on a real activity that Robolectric has taken through its
        // setup lifecycle.
        AbstractGalleryActivity activity = Robolectric.buildActivity(AbstractGalleryActivity.class).setup().get();
        GalleryFragment fragment = new GalleryFragment();
        SelectionManager selection = new SelectionManager(activity, false);
        selection.setSourceMediaSet(mData.getMediaSet("/local/moments"));
        ActionModeHandler handler = new ActionModeHandler(activity, fragment, selection);
        List<MediaItem> items = items("/local/moments");

        selection.toggle(items.get(0).getPath());
        // copy() takes its destination from the DataManager's object path, which is given here
        // with a trailing separator.
        mData.setObjectPath(party.getPath() + "/");
        handler.copy();
        TestHost.runFileTasks();
        assertTrue(a.exists());
        // These asserts only hold if the first item is a.jpg: the original stays in Trip, and the
        // clash with Party/a.jpg gives the copy the name a(1).jpg.
        assertTrue(new File(party, "a(1).jpg").exists());
        // A finished copy is expected to end selection mode.
        assertFalse(selection.inSelectionMode());

        ArrayList<Path> paths = new ArrayList<Path>();
        paths.add(items.get(1).getPath());
        // The move gets its items as an explicit path list and the destination folder, not from
        // the current selection.
        handler.actionMoveInside(R.id.action_move_inside, paths, party.getPath());
        TestHost.runFileTasks();
        assertFalse(b.exists());
        // The media-store row is looked up by the new path in Party; a bucket_display_name of
        // Party shows that the row itself followed the file, not just the file on disk.
        Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"bucket_display_name"}, MediaStore.MediaColumns.DATA + "=?",
                new String[] {new File(party, "b.jpg").getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Party", c.getString(0));
        c.close();
    }
}
