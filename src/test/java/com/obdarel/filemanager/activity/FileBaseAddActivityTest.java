/*
 * Follows a file into the private documents folder: the documents screen's file action opens a
 * source dialog, a tapped source starts FileBaseAddActivity for a result, and the add screen moves
 * the selected files. The helpers and the DOCS folder come from FileBaseMainActivityTest, whose
 * host() prepares the environment. Each test creates files in a new folder under the phone storage
 * root, named with System.nanoTime() so that runs do not collide, and tearDown deletes that
 * folder.
 */
package com.obdarel.filemanager.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static com.obdarel.filemanager.activity.FileBaseMainActivityTest.DOCS;
import static com.obdarel.filemanager.activity.FileBaseMainActivityTest.file;
import static com.obdarel.filemanager.activity.FileBaseMainActivityTest.idle;
import static com.obdarel.filemanager.activity.FileBaseMainActivityTest.row;
import static com.obdarel.filemanager.activity.FileBaseMainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding files to the private documents: the documents screen's FAB, the source dialog, the add screen. */
@RunWith(RobolectricTestRunner.class)
public class FileBaseAddActivityTest {
    private final File source = new File(CommonUtils.getStorageRootPath("phone", null), "FilesAdd" + System.nanoTime());
    private FileBaseMainActivity main;

    @Before
    public void setUp() {
        FileBaseMainActivityTest.host();
        // The documents screen opens on CommonUtils.LOCKER_DOCUMENTS, the folder the add screen
        // must then target.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBaseMainActivity.class)
                .putExtra("foldername", CommonUtils.LOCKER_DOCUMENTS).putExtra("finish_directly", true);
        main = Robolectric.buildActivity(FileBaseMainActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        FileUtils.delete(source.getAbsolutePath());
    }

    /** Taps the FAB's "Add files", then the source at position in the dialog; starts the add screen it asks for. */
    private FileBaseAddActivity pick(int position) {
        main.findViewById(R.id.action_file).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("fileFolderDialog");
        // The dialog's list lives in its own window, so it is found in that window's decor view
        // and laid out at 800x800 before getChildAt can return rows.
        RecyclerView list = (RecyclerView) FileBaseMainActivityTest.find(
                dialog.getDialog().getWindow().getDecorView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.getChildAt(position).performClick();
        idle();
        // The source must start the add screen with request code 100 and "despath" set to the
        // documents folder. Robolectric does not start it, so the test builds the add screen from
        // that intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(CommonUtils.LOCKER_DOCUMENTS, started.intent.getStringExtra("despath"));
        FileBaseAddActivity add = Robolectric.buildActivity(FileBaseAddActivity.class, started.intent).setup().get();
        idle();
        return add;
    }

    @Test
    public void addsFilesPickedOnThePhoneStorageIntoThePrivateFolder() throws Exception {
        File picked = file(source, "pick.txt", 10);
        // Source 0 browses phone storage: the new folder appears, opening it lists only pick.txt,
        // and selecting that file sets the toolbar title to the count "1" and shows the add
        // action.
        FileBaseAddActivity add = pick(0);
        Toolbar toolbar = (Toolbar) add.findViewById(R.id.toolbar);
        assertEquals(add.getString(R.string.add_to_private_zone), toolbar.getTitle().toString());
        assertTrue(shown(add).contains(source.getName()));
        row(add, source.getName()).performClick();
        idle();
        assertEquals(Arrays.asList("pick.txt"), shown(add));
        row(add, "pick.txt").performClick();
        assertEquals("1", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_add).isVisible());

        // The move runs as a file task that runFileTasks completes. Afterwards the add screen is
        // finishing, the source file is gone and a file with the same name is in DOCS; idling lets
        // the documents screen reload and show it.
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        TestHost.runFileTasks();
        assertTrue(add.isFinishing());
        assertFalse(picked.exists());
        assertTrue(new File(DOCS, "pick.txt").exists());
        idle();
        assertEquals(Arrays.asList("pick.txt"), shown(main));
    }

    @Test
    public void aCategoryListsItsFilesFromTheMediaProviderAndBackCloses() throws Exception {
        File doc = file(source, "notes.txt", 1);
        File song = file(source, "song.mp3", 1);
        // Source 1 lists files from the media provider rather than from the folder: both files are
        // registered, but only notes.txt, the text/plain one, is shown.
        TestHost.addMedia(doc.getAbsolutePath(), "text/plain");
        TestHost.addMedia(song.getAbsolutePath(), "audio/mpeg");
        FileBaseAddActivity add = pick(1);
        assertEquals(Arrays.asList("notes.txt"), shown(add));
        // Back on the category list closes the add screen.
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }
}
