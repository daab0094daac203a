/*
 * Runs LockService under Robolectric with a faked top task and watches the private zone's stored
 * lock state. Before each test the zone is given a password and state 2. The service is expected
 * to move the state to 1 when another app is on top. The change comes after a delay, so the tests
 * wait with timeouts or sleeps. Screen off and on broadcasts pause and resume the checks.
 */
package com.obdarel.filemanager.applicationlock.ui.settings;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private static final String ZONE = "com.obdarel.privatezone";
    private ServiceController<LockService> service;

    @Before
    public void setUp() {
        TestHost.appLockStates();
        TestHost.privateZone("abc12345");
        ApplicationLockState.setApplicationLockState(null, ZONE, 2);
    }

    @After
    public void tearDown() {
        // The second test destroys the service itself and clears the field, so the service is not
        // destroyed twice.
        if (service != null) {
            service.destroy();
        }
    }

    private static void topApp(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager then reports a single task whose top activity belongs to pkg.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static int zoneState() {
        return ApplicationLockState.getApplicationLockState(null, ZONE);
    }

    @Test
    public void anotherAppOnTopLocksThePrivateZoneAgain() throws Exception {
        topApp("com.example.mail");
        service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        assertTrue(TestHost.waitFor(() -> zoneState() == 1, 3000));
    }

    @Test
    public void noPasswordLeavesItAloneAndAnEndedServiceIsRecorded() throws Exception {
        // An empty password replaces the one set up in setUp.
        SpUtil.putString(RuntimeEnvironment.getApplication(), "private_zone_psd", "");
        topApp("com.example.mail");
        service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        // Half a second gives the service time to act before the state is checked as unchanged.
        Thread.sleep(500);
        assertEquals(2, zoneState());
        service.destroy();
        service = null;
        // Destroying the service is expected to set this flag in the app's preferences.
        assertTrue(SpUtil.getBoolean(RuntimeEnvironment.getApplication(), "private_zone_lockservice_dead", false));
    }

    @Test
    public void pollingStopsWhileTheScreenIsOff() throws Exception {
        topApp("com.example.mail");
        service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        assertTrue(TestHost.waitFor(() -> zoneState() == 1, 3000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The state is reset while the screen is off; 2.5 s later it must still be 2, showing that
        // no check ran.
        ApplicationLockState.setApplicationLockState(null, ZONE, 2);
        Thread.sleep(2500);
        assertEquals(2, zoneState());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(TestHost.waitFor(() -> zoneState() == 1, 3000));
    }
}
