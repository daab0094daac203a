/*
 * Robolectric tests for the screen that picks apps to add to the private zone, driven as a user
 * would drive it. setUp registers five launcher apps through TestHost and marks one as locked and
 * one as private. Each test then launches the activity, waits for loading to end, and reads the
 * list through the RecyclerView's PrivateAppAdapter. The tests check which apps are offered, that
 * confirming a pick stores lock and private state and returns RESULT_OK, and that the navigation
 * button first clears a selection and only then leaves.
 */
package com.obdarel.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.adapter.PrivateAppAdapter;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateAppAddActivityTest {
    private PrivateAppAddActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.appLockStates();
        // Of these five packages, the list test expects only maps and notes, in that order. So
        // bank, hidden and com.android.dialer must all be left out.
        for (String pkg : new String[]{"com.example.notes", "com.example.maps", "com.example.bank",
                "com.example.hidden", "com.android.dialer"}) {
            TestHost.launcherApp(pkg);
        }
        // State 1 on bank and hidden covers both exclusion cases: an app that is already locked
        // and an app that is already private.
        ApplicationLockState.setApplicationLockState(null, "com.example.bank", 1);
        ApplicationLockState.setApplicationPrivateState(null, "com.example.hidden", 1);
    }

    private void open() throws Exception {
        activity = TestHost.launch(PrivateAppAddActivity.class, new Intent()).get();
        // Waits up to 5000 ms for the progress bar to be GONE. The tests treat that as the list
        // being loaded, so the adapter is read only after it.
        TestHost.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);
    }

    private PrivateAppAdapter adapter() {
        return (PrivateAppAdapter) ((RecyclerView) activity.findViewById(R.id.rv_private_app)).getAdapter();
    }

    /**
     * Positions in this list match adapter positions, which is why indexOf on it gives the
     * position to click. In these tests the app names equal the package names.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (AppInfoParams app : adapter().getmDatas()) {
            names.add(app.getAppName());
        }
        return names;
    }

    @Test
    public void listsOnlyLauncherAppsNotYetInThePrivateZone() throws Exception {
        open();
        assertEquals(Arrays.asList("com.example.maps", "com.example.notes"), names());
    }

    @Test
    public void pickedAppsAreLockedAndHiddenWhenAppsAreHidden() throws Exception {
        // With the hide-app preference on, confirming must set the private state as well as the
        // lock state.
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_hide_app", true);
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A null view plus a position stands in for a row tap. The toolbar title then shows the
        // selection count, so one pick gives "1".
        adapter().onClick(null, names().indexOf("com.example.notes"));
        assertEquals("1", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_select).isVisible());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_select));
        // Finishing happens after the states are written, so waiting for isFinishing comes before
        // the state checks.
        TestHost.waitFor(activity::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, ApplicationLockState.getApplicationLockState(null, "com.example.notes"));
        assertEquals(1, ApplicationLockState.getApplicationPrivateState(null, "com.example.notes"));
        // maps was offered but not picked, so its lock state stays 0.
        assertEquals(0, ApplicationLockState.getApplicationLockState(null, "com.example.maps"));
    }

    @Test
    public void navigationClearsTheSelectionFirstThenLeaves() throws Exception {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        adapter().onClick(null, 0);
        adapter().onClick(null, 1);
        // Two picks make the title show the count "2".
        assertEquals("2", toolbar.getTitle().toString());
        // The first press only clears the selection. The title returns to the screen's name, the
        // select action is hidden, row 0 is unselected and the activity stays open.
        navigate(toolbar);
        assertEquals(activity.getString(R.string.add_to_private_zone), toolbar.getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_select).isVisible());
        assertFalse(adapter().getmDatas().get(0).getSelected());
        assertFalse(activity.isFinishing());
        // With nothing selected, the same press now finishes the activity.
        navigate(toolbar);
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks the first ImageButton child of the toolbar, taken to be its navigation button. Fails
     * the test when the toolbar has no such child.
     */
    private static void navigate(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }
}
