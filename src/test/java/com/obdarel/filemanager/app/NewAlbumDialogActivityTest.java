/*
 * Checks the album name dialog in its two modes, which are picked by intent extras. In create
 * mode, a valid name makes a folder under the private folder and hands that path to the item
 * picker. In rename mode, the album's folder, its files and its media store rows move to the new
 * name. Each test opens the activity with start, types a name and presses OK with enter, then
 * checks the error line, the disk, the started or result intent, and the media store.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The album name dialog: a new album's folder, or an album renamed with its items.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAlbumDialogActivityTest {

    @Before
    public void setUp() {
        TestHost.gallery();
    }

    private static Activity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tests look them up.
        return Robolectric.buildActivity(NewAlbumDialogActivity.class, intent).setup().get();
    }

    /**
     * The text must be set before the click, because the OK handler reads the field when it is
     * pressed.
     */
    private static void enter(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.new_album_name)).setText(name);
        activity.findViewById(R.id.new_album_ok).performClick();
    }

    @Test
    public void newAlbumRefusesEmptyAndTakenNamesThenPicksItsItems() {
        new File(BucketNames.PRIVATE_FOLDER_PATH, "Trip").mkdirs();
        Intent intent = new Intent(FileManagerApplication.getInstance(), NewAlbumDialogActivity.class);
        intent.putExtra(NewAlbumDialogActivity.KEY_CREATE_NEW_ALBUM, true);
        intent.putExtra(NewAlbumDialogActivity.KEY_NEED_SELECT_FRAGMENT, true);
        Activity activity = start(intent);
        TextView error = (TextView) activity.findViewById(R.id.new_album_error);

        // A name of only spaces is refused as empty, so the dialog checks the trimmed name.
        enter(activity, "  ");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.album_name_empty), error.getText().toString());
        // "Trip" already exists, because it was made at the start of this test.
        enter(activity, "Trip");
        assertEquals(activity.getString(R.string.album_name_exists), error.getText().toString());
        // A refused name leaves the dialog open so the user can try again.
        assertFalse(activity.isFinishing());

        enter(activity, "Party");
        assertTrue(new File(BucketNames.PRIVATE_FOLDER_PATH, "Party").isDirectory());
        assertTrue(activity.isFinishing());
        // On success the dialog starts the picker itself, with the new folder's path in the
        // "targetpath" extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obdarel.filemanager.app.NewAlbumSelectActivity",
                next.getComponent().getClassName());
        assertEquals(new File(BucketNames.PRIVATE_FOLDER_PATH, "Party").getPath(),
                next.getStringExtra("targetpath"));
    }

    @Test
    public void renameMovesTheFolderAndItsItems() throws Exception {
        File trip = new File(BucketNames.PRIVATE_FOLDER_PATH, "Trip");
        trip.mkdirs();
        File photo = new File(trip, "a.jpg");
        photo.createNewFile();
        // The file is also registered in the media store, so the album built from it holds one
        // item.
        TestHost.addMedia(photo.getPath(), "image/jpeg", 1583834400000L, 4, 3);
        // Only "Trip" holds media here, so the first sub-set of "/local/all" is that album.
        MediaSet album = FileManagerApplication.getInstance().getDataManager()
                .getMediaSet("/local/all").getSubMediaSet(0);

        Intent intent = new Intent(FileManagerApplication.getInstance(), NewAlbumDialogActivity.class);
        intent.putExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, true);
        intent.putExtra(NewAlbumDialogActivity.KEY_OLD_MEDIA_PATH, album.getPath().toString());
        Activity activity = start(intent);
        // In rename mode the field starts filled with the album's current name.
        assertEquals("Trip", ((EditText) activity.findViewById(R.id.new_album_name)).getText().toString());
        enter(activity, "Holidays");

        File holidays = new File(BucketNames.PRIVATE_FOLDER_PATH, "Holidays");
        assertTrue(new File(holidays, "a.jpg").exists());
        assertFalse(trip.exists());
        // The caller learns of the rename through RESULT_OK and the KEY_RENAME_ALBUM flag in the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent()
                .getBooleanExtra(NewAlbumDialogActivity.KEY_RENAME_ALBUM, false));
        // Only one row was added, so the first row is the moved photo, and both its path and its
        // bucket name must follow the new folder.
        Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {MediaStore.MediaColumns.DATA, "bucket_display_name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(new File(holidays, "a.jpg").getPath(), c.getString(0));
        assertEquals("Holidays", c.getString(1));
        c.close();
    }
}
