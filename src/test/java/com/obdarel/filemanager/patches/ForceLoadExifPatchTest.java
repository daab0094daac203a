/*
 * Checks how ForceLoadExifPatch.apply treats a type value for one media row. Passing 4 returns 4
 * and leaves the filter's record for the picture at unknown. Passing 0 returns the picture's
 * class, and afterwards the video row is classed too.
 */
package com.obdarel.filemanager.patches;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.picturegrouping.ExifInfoFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceLoadExifPatchTest {

    @Test
    public void anUnknownTypeLoadsTheRowsAndIsClassifiedAnyOtherComesBackAsItIs() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.media();
        // The last path segment of the returned row URI is the row id, and the filter looks
        // records up by it.
        String picture = TestHost.addMedia("/storage/emulated/0/DCIM/a.jpg", "image/jpeg").getLastPathSegment();
        String video = TestHost.addMedia("/storage/emulated/0/DCIM/b.mp4", "video/mp4").getLastPathSegment();
        Uri files = MediaStore.Files.getContentUri("external");

        assertEquals(4, ForceLoadExifPatch.apply(4, picture, files, app));
        // This check must come before the call with 0, because that call stores classes for the
        // rows.
        assertEquals(ExifInfoFilter.TYPE_UNKNOWN, ExifInfoFilter.getInstance(app).queryType(picture));

        assertEquals(ExifInfoFilter.TYPE_NORMAL, ForceLoadExifPatch.apply(0, picture, files, app));
        // The video id was never passed to apply, so its class shows that the call with 0 loaded
        // every row and not just the one asked for.
        assertEquals(ExifInfoFilter.TYPE_VIDEO, ExifInfoFilter.getInstance(app).queryType(video));
    }
}
