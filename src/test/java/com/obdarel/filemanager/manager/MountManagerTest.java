/*
 * Opens the main file activity on the private Documents folder and reads the latest alert dialog
 * to see how the storage state is reported. Unmounted storage gives a dialog with the no-storage
 * message, and mounted storage gives none. MountManager.isMounted is also checked against the
 * storage state shadowed by Robolectric.
 */
package com.obdarel.filemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.activity.FileBaseMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The storage state, as the private documents screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class MountManagerTest {

    @Before
    public void setUp() {
        // Storage, file fixtures and a private zone with a set code are prepared before each test,
        // so the activity can reach the folder.
        TestHost.storage();
        TestHost.files();
        TestHost.privateZone("135790");
    }

    private AlertDialog openDocuments() {
        Intent open = new Intent().putExtra("foldername", "/storage/emulated/0/Locker/Documents")
                .putExtra("finish_directly", true);
        TestHost.launch(FileBaseMainActivity.class, open);
        // Idling the main looper runs the posted work that may build a dialog, before the latest
        // one is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric returns null here when no dialog was shown, and the mounted test relies on
        // that.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unmountedStorageIsToldByTheFileScreen() {
        // The state must be set before the launch so the activity sees it when it opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AlertDialog dialog = openDocuments();

        assertNotNull(dialog);
        assertEquals(dialog.getContext().getString(R.string.no_available_storage),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void mountedStorageShowsNoDialog() {
        // Storage is mounted unless a test changes it.
        assertNull(openDocuments());
        assertEquals(true, MountManager.getInstance().isMounted());
        // A read-only mount counts as not mounted, and the change shows at once without a
        // relaunch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(false, MountManager.getInstance().isMounted());
    }
}
