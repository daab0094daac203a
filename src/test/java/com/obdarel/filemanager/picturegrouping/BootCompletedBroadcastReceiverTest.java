/*
 * Sends the boot completed action through TestHost.broadcast and checks that the next service the
 * application was asked to start is PrefetchService.
 */
package com.obdarel.filemanager.picturegrouping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdarel.filemanager.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedBroadcastReceiverTest {

    @Test
    public void bootStartsThePrefetchService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The shadow only records the start intent, so the class name of its component is checked
        // without running the service.
        assertEquals(PrefetchService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
