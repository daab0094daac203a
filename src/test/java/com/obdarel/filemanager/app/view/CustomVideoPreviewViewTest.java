/*
 * Drives the video story tile's menu. A temporary four-byte mp4 is set as the tile's video, and
 * the menu button opens a popup. Choosing the save item must then do three things: dismiss the
 * tile through its listener, leave a copy in the MyCreations folder under Pictures that the media
 * provider lists, and record the video as dismissed in the Gallery preferences.
 */
package com.obdarel.filemanager.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/** The Create page's video tile: its menu saves the video into My creations, or dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class CustomVideoPreviewViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveCopiesTheStoryIntoMyCreationsAndDismissesTheTile() throws Exception {
        // Prepares the test host's media side before the tile saves into it and the query below
        // reads from it.
        TestHost.media();
        File story = tmp.newFile("story.mp4");
        FileOutputStream out = new FileOutputStream(story);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomVideoPreviewView tile = new CustomVideoPreviewView(activity);
        tile.setType(CustomVideoPreviewView.TYPE_VIDEO_STORY_VIDEO_VIEW);
        tile.setVideoPath(story.getAbsolutePath(), activity, false);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the dismissed tile back to the test.
        final CustomVideoPreviewView[] dismissed = new CustomVideoPreviewView[1];
        tile.setListener(v -> dismissed[0] = v);

        tile.findViewById(R.id.menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        // The shadow's stored listener is called with the save item, as a tap on that menu entry
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.save_video_btn));

        assertEquals(tile, dismissed[0]);
        // The copy is scanned into the media store.
        Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_data"}, "_data LIKE ?", new String[]{"%/Pictures/MyCreations/story.mp4"}, null);
        assertTrue(c.moveToFirst());
        // Four bytes went into the source file, so a copy of length 4 shows the content was copied
        // and not just an empty file created.
        assertEquals(4, new File(c.getString(0)).length());
        c.close();
        // The key is used exactly as spelled. The source path, not the copy's path, must be in the
        // set.
        Set<String> gone = activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE)
                .getStringSet("video_story_dissmiss_path", null);
        assertTrue(gone.contains(story.getAbsolutePath()));
    }
}
