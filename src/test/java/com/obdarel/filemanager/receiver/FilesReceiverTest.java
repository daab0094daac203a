/*
 * Sends two broadcasts through TestHost.broadcast and checks their effects. A device reset action
 * puts sort and view settings back to their defaults in two shared-preference files. A time change
 * removes only the application cache entry keyed "0" and keeps the one keyed by a folder path.
 */
package com.obdarel.filemanager.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.utils.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class FilesReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceResetPutsSortAndViewBackToTheirDefaults() throws Exception {
        // commit writes at once, so the seeded value is stored before the broadcast arrives.
        app.getSharedPreferences("com.obdarel.filemanager_preferences", Context.MODE_PRIVATE).edit()
                .putInt("sort_item", 3).commit();
        SharedPreferences fm = app.getSharedPreferences("filemanager_sp", Context.MODE_PRIVATE);
        // Values that are not defaults are seeded, so that a reset can be seen.
        fm.edit().putInt("pref_sort_by", 2).putString("pref_view_by", "gridMode")
                .putBoolean("pref_show_hidden", true).commit();

        TestHost.broadcast(new Intent("com.obdarel.filemanager.LAUNCH_DEVICE_RESET"));

        // The fallback -1 makes a missing key fail, so the reset must write 0 and not just remove
        // the key.
        assertEquals(0, app.getSharedPreferences("com.obdarel.filemanager_preferences",
                Context.MODE_PRIVATE).getInt("sort_item", -1));
        assertEquals(0, fm.getInt("pref_sort_by", -1));
        // The view setting is written back as "listMode".
        assertEquals("listMode", fm.getString("pref_view_by", null));
        // The hidden-files flag is removed, not set to false.
        assertFalse(fm.contains("pref_show_hidden"));
    }

    @Test
    public void timeSetDropsOnlyTheCacheEntryZero() throws Exception {
        FileManagerApplication application = FileManagerApplication.getInstance();
        // Empty lists are enough, since only the presence of each key is checked.
        application.mCache.put("0", new ArrayList<FileInfo>());
        application.mCache.put("/storage/emulated/0/Locker", new ArrayList<FileInfo>());

        TestHost.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));

        // The entry keyed "0" is gone after the time change.
        assertFalse(application.mCache.hasCachedPath("0"));
        // The entry keyed by the Locker path survives, so the receiver does not clear the whole
        // cache.
        assertTrue(application.mCache.hasCachedPath("/storage/emulated/0/Locker"));
    }
}
