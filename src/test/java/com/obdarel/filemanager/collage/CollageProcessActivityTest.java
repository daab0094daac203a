/*
 * Runs CollageProcessActivity over solid-colour PNGs written into the camera folder. The photos
 * arrive as a string list extra, and the activity holds a CollageFragment under the tag
 * "CollageFragment". Its board holds one piece per photo beside a row of eight theme buttons. The
 * tests tap themes, pieces and save, idling the main looper so posted work runs. They then check
 * piece sizes, drawn pixels, the picker intent and its result, the saved JPEG's size and media
 * row, and that recreating the screen keeps a single fragment.
 */
package com.obdarel.filemanager.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CollageProcessActivityTest {
    private static final String DIR = "/storage/emulated/0/DCIM/Camera/";

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
        // The creations folder is emptied so the save test finds exactly the one file it writes.
        File[] old = FileUtil.getCreationsDir().listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static ArrayList<String> pictures(int count) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Picture i is 40+i by 30 pixels in rgb(40i, 90, 200), so each piece can be told apart
            // by colour. For example, picture 1 is 41 px wide and rgb(40, 90, 200).
            paths.add(TestHost.picture(DIR + "p" + i + ".png", 40 + i, 30, Color.rgb(40 * i, 90, 200))
                    .getAbsolutePath());
        }
        return paths;
    }

    private static CollageProcessActivity open(ArrayList<String> photos) {
        Intent intent = new Intent().putStringArrayListExtra(CollageProcessActivity.PICTURE_LIST,
                photos);
        CollageProcessActivity activity = Robolectric.buildActivity(CollageProcessActivity.class,
                intent).setup().get();
        // Idling the main looper runs the work the activity posted during setup before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CollageFragment fragment(CollageProcessActivity activity) {
        return (CollageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CollageFragment");
    }

    @Test
    public void pickedPhotosFillTheLayoutAndAThemeRearrangesThem() throws Exception {
        CollageProcessActivity activity = open(pictures(4));
        ViewGroup board = (ViewGroup) activity.findViewById(R.id.collage_board);
        assertEquals(4, board.getChildCount());
        ViewGroup themes = (ViewGroup) activity.findViewById(R.id.collage_themes);
        assertEquals(8, themes.getChildCount());
        int width = board.getChildAt(0).getLayoutParams().width;

        // The fifth button selects theme 4.
        themes.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, fragment(activity).getTheme());
        assertEquals(4, board.getChildCount());
        // Theme 4 cuts four equal columns, theme 0 a cross.
        assertNotEquals(width, board.getChildAt(0).getLayoutParams().width);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePiecesAreLaidOutAndDrawn() throws Exception {
        // Native graphics mode makes drawing produce real pixels, so the board can be rendered
        // into a bitmap and sampled.
        CollageProcessActivity activity = open(pictures(2));
        ViewGroup board = (ViewGroup) activity.findViewById(R.id.collage_board);
        Bitmap drawn = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(drawn));
        for (int i = 0; i < 2; i++) {
            View piece = board.getChildAt(i);
            // The centre of each piece must show its photo's colour; a solid picture has that
            // colour wherever it is cropped.
            assertEquals(Color.rgb(40 * i, 90, 200), drawn.getPixel(
                    (piece.getLeft() + piece.getRight()) / 2, (piece.getTop() + piece.getBottom()) / 2));
        }
    }

    @Test
    public void aTappedPieceIsReplacedByThePickedPhoto() throws Exception {
        ArrayList<String> photos = pictures(5);
        CollageProcessActivity activity = open(photos);
        ((ViewGroup) activity.findViewById(R.id.collage_board)).getChildAt(1).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Tapping piece 1 starts the picker for a result, and the test takes that intent from the
        // shadow.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.ralsalia.gallery.GET_CONTENT", picker.getAction());
        assertEquals(4, picker.getIntExtra("SELECTION_TAG", 0));
        assertTrue(picker.getBooleanExtra("activity_replace", false));
        assertEquals(photos, picker.getStringArrayListExtra("path_list"));
        // The picker action must resolve to FilterSelectionModeActivity declared in this app.
        assertEquals("com.obdarel.filemanager.app.FilterSelectionModeActivity",
                activity.getPackageManager().resolveActivity(picker, 0).activityInfo.name);

        String other = TestHost.picture(DIR + "other.png", 20, 20, Color.RED).getAbsolutePath();
        // An OK result carrying PICTURE_PATH replaces only the tapped piece's photo, while piece 0
        // keeps its own.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(CollageProcessActivity.PICTURE_PATH, other));
        assertEquals(other, fragment(activity).getPhotos().get(1));
        assertEquals(photos.get(0), fragment(activity).getPhotos().get(0));

        // Cancelled, the picker changes nothing.
        ((ViewGroup) activity.findViewById(R.id.collage_board)).getChildAt(2).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(photos.get(2), fragment(activity).getPhotos().get(2));
    }

    @Test
    public void saveWritesTheCollageIntoMyCreationsAndTheMediaStore() throws Exception {
        CollageProcessActivity activity = open(pictures(6));
        ViewGroup themes = (ViewGroup) activity.findViewById(R.id.collage_themes);
        // The sixth theme button selects theme 5 for the six photos.
        themes.getChildAt(5).performClick();
        activity.findViewById(R.id.collage_save).performClick();

        assertTrue(activity.isFinishing());
        File[] saved = FileUtil.getCreationsDir().listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decoding reads the saved image's width and height without loading its
        // pixels.
        BitmapFactory.decodeFile(saved[0].getAbsolutePath(), options);
        // Theme 5 is a tall (three by four) layout.
        assertEquals(CollageFragment.SAVE_WIDTH, options.outWidth);
        // A three by four layout makes the height the width times 4/3 with integer division; a
        // SAVE_WIDTH of 900, say, would give 1200.
        assertEquals(CollageFragment.SAVE_WIDTH * 4 / 3, options.outHeight);

        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"mime_type"},
                "_data=?", new String[] {saved[0].getAbsolutePath()}, null);
        assertTrue(cursor.moveToFirst());
        // The media provider must list the saved file as a JPEG.
        assertEquals("image/jpeg", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void aRecreatedScreenHoldsOneCollage() throws Exception {
        Intent intent = new Intent().putStringArrayListExtra(CollageProcessActivity.PICTURE_LIST,
                pictures(2));
        // recreate() tears the activity down and builds it again from saved state; a restored
        // fragment plus a newly added one would make two.
        CollageProcessActivity activity = Robolectric.buildActivity(CollageProcessActivity.class,
                intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // getContent must return the same fragment the tag lookup finds.
        assertEquals(fragment(activity), activity.getContent());
    }
}
