/*
 * A Robolectric test for the first open of the locker home when an image and a PDF lie directly in
 * the Locker folder. It waits for the prompt, confirms it, and picks the MoveLockerRootFileService
 * start intent out of the started services. It then runs the service's onHandleIntent and the
 * queued file tasks by hand. Finally it checks that the files now sit in Photos and Documents,
 * that media store rows point at the new paths, and that a toast was shown.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.activity.ApplicationLockActivity;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The one-time migration of files lying directly in the Locker folder. */
@RunWith(RobolectricTestRunner.class)
public class MoveLockerRootFileServiceTest {
    private static final String LOCKER = "/storage/emulated/0/Locker";

    /**
     * Returns the media store's mime_type for an exact path, or null when no row matches. The
     * cursor is closed in finally even if reading fails.
     */
    private static String mimeOf(String path) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[]{"mime_type"},
                "_data=?", new String[]{path}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void oldFilesAreSortedIntoPhotosAndDocumentsOnTheFirstOpen() throws Exception {
        TestHost.storage();
        TestHost.files();
        TestHost.media();
        TestHost.fileTasks();
        TestHost.privateZone("135790");
        new File(LOCKER, "old.jpg").createNewFile();
        new File(LOCKER, "old.pdf").createNewFile();
        // Only the JPEG is registered with the media store here, while the test later expects rows
        // for both moved files.
        TestHost.addMedia(LOCKER + "/old.jpg", "image/jpeg");

        ApplicationLockActivity home = TestHost.launch(ApplicationLockActivity.class, null).get();
        // Waits up to 5 s for the prompt. By the time it shows, the FIRSTRUN flag has already been
        // set to false.
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.move_locker_root_file), shadowOf(dialog).getMessage().toString());
        assertFalse(SpUtil.getBoolean(home, "FIRSTRUN", true));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(home).getNextStartedService();
        // Skips other services started on launch. If none matches, the next call returns null and
        // the test fails on getComponent.
        while (!MoveLockerRootFileService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(home).getNextStartedService();
        }
        MoveLockerRootFileService service = Robolectric.buildService(MoveLockerRootFileService.class, start)
                .create().get();
        // Called directly, so the service's work runs on the test thread. runFileTasks then
        // executes the file operations it queued.
        service.onHandleIntent(start);
        TestHost.runFileTasks();

        assertTrue(new File(LOCKER + "/Photos/old.jpg").isFile());
        assertTrue(new File(LOCKER + "/Documents/old.pdf").isFile());
        assertFalse(new File(LOCKER, "old.jpg").exists());
        assertEquals("image/jpeg", mimeOf(LOCKER + "/Photos/old.jpg"));
        // The old path no longer has a media store row, so the entry moved rather than being
        // copied.
        assertEquals(null, mimeOf(LOCKER + "/old.jpg"));
        assertEquals("application/pdf", mimeOf(LOCKER + "/Documents/old.pdf"));
        assertEquals(home.getString(R.string.locker_file_moved), ShadowToast.getTextOfLatestToast());
    }
}
