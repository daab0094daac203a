/*
 * Robolectric tests of the section cursor that MomentsLoader builds for the moments grid. load
 * builds the loader from the moments album's where clause and arguments, sorts newest first, sets
 * DAY or MONTH state and runs loadInBackground on the test thread. The tests check header
 * placement and the mapping between flat positions, which count headers, and data rows, which do
 * not. Five files are added, but only the four under the private folder pass the album's filter.
 */
package com.obdarel.filemanager.app.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.data.MomentsLoader;
import com.obdarel.filemanager.app.fragment.GalleryFragment;
import com.obdarel.filemanager.data.MomentsNewAlbum;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The moments grid's cursor: items grouped by day or by month, with a header row before each
 * group.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsSectionTest {
    /**
     * One day in milliseconds; used to place photos on separate days.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long T0 = 1583834400000L; // 2020-03-10 10:00 UTC

    private FileManagerApplication mApp;

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
        mApp = FileManagerApplication.getInstance();
    }

    private SectionCursor<SectionInfo> load(GalleryFragment.State state) {
        MomentsNewAlbum moments =
                (MomentsNewAlbum) mApp.getDataManager().getMediaSet("/local/moments");
        // The sort matches the grid's own order: newest taken first, ties broken by the higher id.
        MomentsLoader loader = new MomentsLoader(mApp, MediaStore.Files.getContentUri("external"),
                GalleryUtils.getProjection(), moments.getWhereClause(), moments.getWhereArgs(),
                "datetaken DESC, _id DESC");
        loader.setState(state);
        @SuppressWarnings("unchecked")
        SectionCursor<SectionInfo> cursor = (SectionCursor<SectionInfo>) loader.loadInBackground();
        return cursor;
    }

    private void addPhotos() {
        // Two on March 12th, one on March 10th, one in January: newest first.
        TestHost.addMedia(BucketNames.PRIVATE_FOLDER_PATH + "a.jpg", "image/jpeg", T0, 4, 3);
        TestHost.addMedia(BucketNames.PRIVATE_FOLDER_PATH + "b.jpg", "image/jpeg", T0 + 2 * DAY, 4, 3);
        TestHost.addMedia(BucketNames.PRIVATE_FOLDER_PATH + "c.mp4", "video/mp4", T0 + 2 * DAY + 60000, 4, 3);
        TestHost.addMedia(BucketNames.PRIVATE_FOLDER_PATH + "d.jpg", "image/jpeg", T0 - 60 * DAY, 4, 3);
        // This file lies outside the private folder and is left out by the where clause, so only
        // four data rows result.
        TestHost.addMedia("/storage/emulated/0/DCIM/e.jpg", "image/jpeg", T0, 4, 3);
    }

    @Test
    public void momentsGroupByDay() {
        addPhotos();
        SectionCursor<SectionInfo> cursor = load(GalleryFragment.State.DAY);
        // H c b H a H d
        assertEquals(7, cursor.getCount());
        // Headers sit at 0, 3 and 5: March 12 (c, b), March 10 (a) and January (d).
        assertEquals(Arrays.asList(0, 3, 5), cursor.getSectionPositionList());
        assertEquals(3, cursor.getSectionListInfo().locationList.size());
        // getSection takes a flat position. Positions 0 and 2 fall in the March 12 group, while 1
        // and 3 fall in groups with different dates.
        assertFalse(cursor.getSection(1).getTime().equals(cursor.getSection(3).getTime()));
        assertEquals(cursor.getSection(0), cursor.getSection(2));
    }

    @Test
    public void momentsGroupByMonth() {
        addPhotos();
        SectionCursor<SectionInfo> cursor = load(GalleryFragment.State.MONTH);
        // H c b a H d
        assertEquals(6, cursor.getCount());
        // By month, March holds c, b and a after the header at 0, and January's header is at 4.
        assertEquals(Arrays.asList(0, 4), cursor.getSectionPositionList());
        assertTrue(cursor instanceof MonthSection);
    }

    @Test
    public void flatPositionsCountTheHeaders() {
        addPhotos();
        SectionCursor<SectionInfo> cursor = load(GalleryFragment.State.DAY);
        // Flat: 0 H, 1 c, 2 b, 3 H, 4 a, 5 H, 6 d.
        assertTrue(cursor.isSection(3));
        assertFalse(cursor.isSection(4));
        // getSectionCount gives the number of headers at or before a flat position: 2 → 1, 3 → 2,
        // 6 → 3.
        assertEquals(1, cursor.getSectionCount(2));
        assertEquals(2, cursor.getSectionCount(3));
        assertEquals(3, cursor.getSectionCount(6));
        // getRelPosition maps a data index to its flat position: c (0) → 1, a (2) → 4, d (3) → 6.
        assertEquals(1, cursor.getRelPosition(0));
        assertEquals(4, cursor.getRelPosition(2));
        assertEquals(6, cursor.getRelPosition(3));
        // The id list holds only data rows, four of them, with no entries for headers.
        assertEquals(4, cursor.getIDList().size());

        assertTrue(cursor.moveToPosition(4));
        assertEquals(4, cursor.getPosition());
        // Column 1 of the gallery projection holds the file path.
        assertEquals(BucketNames.PRIVATE_FOLDER_PATH + "a.jpg", cursor.getString(1));
        // A header reads as the first row of its section.
        assertTrue(cursor.moveToPosition(5));
        assertEquals(BucketNames.PRIVATE_FOLDER_PATH + "d.jpg", cursor.getString(1));
        assertEquals(cursor.getIDList().get(3).longValue(), cursor.getLong(0));
        // Two steps from the last header run past d, the final row.
        assertFalse(cursor.moveToNext() && cursor.moveToNext());
        assertTrue(cursor.isAfterLast());
    }

    @Test
    public void emptyStoreGivesAnEmptyCursor() {
        // With no matching media the cursor is still built, with no rows or headers.
        SectionCursor<SectionInfo> cursor = load(GalleryFragment.State.DAY);
        assertNotNull(cursor);
        assertEquals(0, cursor.getCount());
        assertTrue(cursor.getSectionPositionList().isEmpty());
        assertFalse(cursor.moveToFirst());
    }
}
