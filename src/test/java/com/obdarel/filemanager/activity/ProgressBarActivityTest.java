/*
 * A single Robolectric test seeds every kind of private-zone state, then starts
 * ProgressBarActivity and waits for it to finish. The seeded state covers the stored password
 * hash, the error count, the lockout time, five boolean flags, a fingerprint id in global
 * settings, lock and private states, and a photo under LOCKER_PATH with its media row. The test
 * then checks that each item was reset and that only the media row outside the Locker survives.
 * Last, it checks that the activity goes on to ApplicationLockActivity.
 */
package com.obdarel.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.Md5Util;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarActivityTest {

    /** What the reset clears: the password and zone state, app states, the Locker's files. */
    @Test
    public void resetWipesTheZoneOffTheUiThreadThenOpensTheAppAsNew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Starts from cleared lock states and fresh storage. This keeps the final media row count
        // down to what this test adds.
        ApplicationLockState.reset();
        TestHost.storage();
        TestHost.launcherApp("com.example.chat");
        ApplicationLockState.setApplicationLockState(pm, "com.example.chat", 1);
        ApplicationLockState.setApplicationPrivateState(pm, "com.example.chat", 1);
        // The zone's own package also gets a private state, which the wipe must clear as well.
        ApplicationLockState.setApplicationPrivateState(pm, "com.obdarel.privatezone", 1);
        SpUtil.putString(app, "private_zone_psd", Md5Util.encoderSHA2("secret1"));
        // These are non-default values, so reading 0 afterwards proves the wipe wrote them.
        SpUtil.putInt(app, "private_zone_psd_err", 11);
        SpUtil.putLong(app, "private_zone_lock_out", 99L);
        for (String key : new String[] {"private_zone_enter", "private_zone_use_fp",
                "private_zone_use_fp_sp", "private_zone_hide_app", "private_zone_hide_pz"}) {
            SpUtil.putBoolean(app, key, true);
        }
        // Fingerprint id 3 is expected to become -1 after the reset.
        Settings.Global.putInt(app.getContentResolver(), "my_FINGER_ID", 3);
        File photo = new File(ProgressBarActivity.LOCKER_PATH + "/Photos/a.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        TestHost.media();
        TestHost.addMedia(photo.getPath(), "image/jpeg");
        // This photo is outside the Locker. Its row must remain, so the query at the end expects
        // exactly one row.
        TestHost.addMedia("/storage/emulated/0/DCIM/b.jpg", "image/jpeg");

        ProgressBarActivity progress = Robolectric.setupActivity(ProgressBarActivity.class);
        // waitFor gives up after 5000 ms and returns false, which fails this assert.
        assertTrue(TestHost.waitFor(progress::isFinishing, 5000));

        // The default passed here is null, so getting "" back shows that the password was
        // overwritten with an empty string rather than left unset.
        assertEquals("", SpUtil.getString(app, "private_zone_psd", null));
        assertEquals(0, SpUtil.getInt(app, "private_zone_psd_err", -1));
        assertEquals(0L, SpUtil.getLong(app, "private_zone_lock_out", -1L));
        for (String key : new String[] {"private_zone_enter", "private_zone_use_fp",
                "private_zone_use_fp_sp", "private_zone_hide_app", "private_zone_hide_pz"}) {
            // The default is true, so each flag must have been written as false.
            assertFalse(key, SpUtil.getBoolean(app, key, true));
        }
        // The wipe also sets this flag to true.
        assertTrue(SpUtil.getBoolean(app, "rest_private_zone", false));
        assertEquals(-1, Settings.Global.getInt(app.getContentResolver(), "my_FINGER_ID", 0));
        assertEquals(0, ApplicationLockState.getApplicationLockState(pm, "com.example.chat"));
        assertEquals(0, ApplicationLockState.getApplicationPrivateState(pm, "com.example.chat"));
        assertEquals(0, ApplicationLockState.getApplicationPrivateState(pm, "com.obdarel.privatezone"));
        assertFalse(photo.exists());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        // The next activity started must be ApplicationLockActivity.
        User.next(progress, "com.obdarel.filemanager.activity.ApplicationLockActivity");
    }
}
