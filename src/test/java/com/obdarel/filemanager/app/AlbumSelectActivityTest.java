/*
 * Checks the folder picker and the collapsed-album pages reached from it. setUp clears the
 * "CollapseAlbumData" preferences, then makes two albums, Beach and Work, of two small PNGs each
 * under the Locker Photos folder, and registers them as media. open builds an activity and fails
 * unless its list reaches the given row count. The rows and album helpers then find views to tap.
 * A chosen folder comes back as the "path-return" extra, with a trailing slash.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.view.AlbumItem;
import com.obdarel.filemanager.app.view.CollapseAlbumItem;
import com.obdarel.filemanager.data.MediaSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectActivityTest {
    private static final String PHOTOS = "/storage/emulated/0/Locker/Photos/";

    @Before
    public void setUp() throws Exception {
        TestHost.storage();
        TestHost.media();
        // Wiping these preferences means no album starts out collapsed. The manage test relies on
        // this, since it expects Work to be unchecked at first.
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("CollapseAlbumData", 0).edit().clear().commit();
        for (String album : new String[] {"Beach", "Work"}) {
            for (int i = 0; i < 2; i++) {
                String path = TestHost.picture(PHOTOS + album + "/" + i + ".png", 6, 6,
                        Color.YELLOW).getPath();
                // Both albums get the same pair of timestamps, the base value plus 0 and plus 1.
                TestHost.addMedia(path, "image/png", 1700000000000L + i, 6, 6);
            }
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent, int rows)
            throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The assertion fails the test when waitForRows reports that the list never reached the
        // expected number of rows.
        assertTrue(TestHost.waitForRows(activity, rows));
        return activity;
    }

    private static List<View> rows(Activity activity) {
        return TestHost.rows((RecyclerView) activity.findViewById(R.id.recycler_view), View.class);
    }

    private static View album(Activity activity, String name) {
        // Skips any AlbumItem with a negative slot index and any other row type, then matches the
        // album_name label exactly.
        for (View row : rows(activity)) {
            if (row instanceof AlbumItem && ((AlbumItem) row).getSlotIndex() >= 0
                    && name.equals(((android.widget.TextView) row.findViewById(R.id.album_name))
                    .getText().toString())) {
                return row;
            }
        }
        // Failing here names the missing album, rather than letting a null reach the click later.
        throw new AssertionError("no album " + name);
    }

    private static Intent picker() {
        // Picker mode covers the whole "/local/all" set with get-content off, so a tap returns a
        // folder instead of items.
        return new Intent().putExtra("media-path", "/local/all").putExtra("get-content", false);
    }

    @Test
    public void tappingAnAlbumReturnsItsFolder() throws Exception {
        // Three rows: the new-album header first, then the two albums.
        AlbumSelectActivity activity = open(AlbumSelectActivity.class, picker(), 3);
        assertEquals(R.id.new_album_header, rows(activity).get(0).getId());
        album(activity, "Work").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(PHOTOS + "Work/",
                shadowOf(activity).getResultIntent().getStringExtra("path-return"));
    }

    @Test
    public void theNewAlbumHeaderMakesTheTargetFirst() throws Exception {
        AlbumSelectActivity activity = open(AlbumSelectActivity.class, picker(), 3);
        rows(activity).get(0).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The header starts NewAlbumDialogActivity for a result with request code 104, asking to
        // create an album without the select step. The path it returns is passed back unchanged as
        // the picker's own result.
        assertEquals(104, request.requestCode);
        assertTrue(request.intent.getBooleanExtra(NewAlbumDialogActivity.KEY_CREATE_NEW_ALBUM,
                false));
        assertFalse(request.intent.getBooleanExtra(
                NewAlbumDialogActivity.KEY_NEED_SELECT_FRAGMENT, true));

        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("path-return", PHOTOS + "Party/"));
        assertTrue(activity.isFinishing());
        assertEquals(PHOTOS + "Party/", shadow.getResultIntent().getStringExtra("path-return"));
    }

    @Test
    public void recreatedPagesKeepTheirOnePage() {
        // Each of the four pages is built with the same picker Intent and then recreated. The type
        // name in the message shows which page ended up with more than one fragment.
        for (Class<? extends FragmentActivity> type : Arrays.asList(
                CollapseAlbumsManageActivity.class, AlbumSelectActivity.class,
                CollapseAlbumsActivity.class, GetContentActivity.class)) {
            ActivityController<? extends FragmentActivity> page = Robolectric.buildActivity(
                    type, picker()).setup();
            page.recreate();
            assertEquals(type.getName(), 1,
                    page.get().getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void collapsedAlbumsAreManagedAndPickedFromTheirOwnPage() throws Exception {
        ActivityController<CollapseAlbumsManageActivity> manage = Robolectric.buildActivity(
                CollapseAlbumsManageActivity.class).setup();
        LinearLayout boxes = (LinearLayout) manage.get().findViewById(R.id.collapse_manage_list);
        assertEquals(2, boxes.getChildCount());
        // The test does not fix the order of the two check boxes, so Work is found by its text.
        CheckBox work = (CheckBox) boxes.getChildAt(0);
        if (!"Work".contentEquals(work.getText())) {
            work = (CheckBox) boxes.getChildAt(1);
        }
        assertFalse(work.isChecked());
        // Checking Work collapses it. After the manage page is paused, stopped and destroyed, the
        // reloaded "/local/collapsed" set must hold Work alone.
        work.performClick();
        manage.pause().stop().destroy();
        MediaSet set = FileManagerApplication.getInstance().getDataManager()
                .getMediaSet("/local/collapsed");
        set.reload();
        assertEquals(1, set.getSubMediaSetCount());
        assertEquals("Work", set.getSubMediaSet(0).getName());

        // The picker now shows Beach and the collapsed entry, which opens the collapsed page.
        AlbumSelectActivity activity = open(AlbumSelectActivity.class, picker(), 3);
        View collapsed = null;
        for (View row : rows(activity)) {
            // The last CollapseAlbumItem row is kept. Tapping it must start CollapseAlbumsActivity
            // for a result with request code 106 and select-path set.
            if (row instanceof CollapseAlbumItem) {
                collapsed = row;
            }
        }
        collapsed.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity)
                .getNextStartedActivityForResult();
        assertEquals(106, request.requestCode);
        assertTrue(request.intent.getBooleanExtra("select-path", false));

        // The collapsed page is opened with that same request Intent and shows two rows. Tapping
        // Work there returns its folder, and handing that result to the picker makes the picker
        // return the same path.
        CollapseAlbumsActivity page = open(CollapseAlbumsActivity.class, request.intent, 2);
        album(page, "Work").performClick();
        assertEquals(PHOTOS + "Work/",
                shadowOf(page).getResultIntent().getStringExtra("path-return"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(page).getResultIntent());
        assertEquals(PHOTOS + "Work/",
                shadowOf(activity).getResultIntent().getStringExtra("path-return"));
    }
}
