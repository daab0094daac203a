/*
 * Exercises the private zone home screen: its list of gallery, files and locked-app entries,
 * search, multi-select removal, the floating action menu, and the redirects it takes on a fresh
 * install or when no password is stored. setUp prepares lock states, storage and a private zone
 * with a password. It then installs three launcher apps, locking ZETA with state 1 and ALPHA with
 * state 2 and leaving MID unlocked. Most tests call open, which launches the activity and waits
 * for its background load, and then read the RecyclerView adapter through names and entry. The
 * list loads asynchronously, so checks that follow an action that reloads it poll with
 * TestHost.waitFor rather than asserting at once.
 */
package com.obdarel.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.adapter.PrivateAppAdapter;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.applicationlock.ui.AppInfoParams;
import com.obdarel.filemanager.applicationlock.ui.settings.LockService;
import com.obdarel.filemanager.fragment.SearchEditTextLayout;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.view.FloatingGalleryActionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLockActivityTest {
    /**
     * The list shows these package names as the app names, since names() is compared with them
     * directly; ZETA is installed before ALPHA, so the sorted list reverses install order.
     */
    private static final String ZETA = "com.example.zeta";
    private static final String ALPHA = "com.example.alpha";
    private static final String MID = "com.example.mid";

    private ApplicationLockActivity activity;

    @Before
    public void setUp() {
        TestHost.appLockStates();
        TestHost.storage();
        TestHost.privateZone("abc12345");
        TestHost.launcherApp(ZETA);
        TestHost.launcherApp(ALPHA);
        TestHost.launcherApp(MID);
        // Only ZETA and ALPHA get a lock state, so the loaded list holds two apps after the
        // gallery and files entries.
        ApplicationLockState.setApplicationLockState(null, ZETA, 1);
        ApplicationLockState.setApplicationLockState(null, ALPHA, 2);
    }

    /**
     * Every UI test comes through here, so the activity is created and its list loaded before any
     * view lookup.
     */
    private void open() throws Exception {
        activity = TestHost.launch(ApplicationLockActivity.class, new Intent()).get();
        loaded();
    }

    private void loaded() throws Exception {
        // The progress bar goes GONE when the background load ends; waitFor polls up to 5000 ms,
        // and idling the main looper for 100 ms then lets posted adapter updates land.
        TestHost.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The adapter's data list is what the tests read names from, not the rows on screen.
     */
    private PrivateAppAdapter adapter() {
        return (PrivateAppAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.rv_private_app)).getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (AppInfoParams app : adapter().getmDatas()) {
            names.add(app.getAppName());
        }
        return names;
    }

    /**
     * Robolectric does no real layout, so the RecyclerView is measured and laid out at 1080x1920
     * to bind view holders. The row for name is found by its index in the adapter data, and the
     * clickable part is its layout_private_app view.
     */
    private View entry(String name) {
        android.support.v7.widget.RecyclerView rv = activity.findViewById(R.id.rv_private_app);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        int position = names().indexOf(name);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_private_app);
    }

    /**
     * With "private_zone_first_run" false, the screen starts IntroductoryActivity and finishes.
     * With it true and the password preference set to an empty string, it starts SetupActivity
     * instead.
     */
    @Test
    public void freshInstallOpensTheIntroductionAndNoPasswordOpensSetup() {
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_first_run", false);
        ApplicationLockActivity first = TestHost.launch(ApplicationLockActivity.class, new Intent()).get();
        assertEquals(IntroductoryActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_first_run", true);
        SpUtil.putString(RuntimeEnvironment.getApplication(), "private_zone_psd", "");
        ApplicationLockActivity noPassword = TestHost.launch(ApplicationLockActivity.class, new Intent()).get();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(noPassword).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsGalleryFilesAndTheLockedAppsByLabelAndStartsLockService() throws Exception {
        open();
        // The list begins with the gallery and files entries, then the locked apps in sorted
        // order: ALPHA before ZETA, though ZETA was installed first. MID is absent because it has
        // no lock state.
        assertEquals(java.util.Arrays.asList(activity.getString(R.string.private_gallery),
                activity.getString(R.string.private_files), ALPHA, ZETA), names());
        // Opening the home screen also starts LockService.
        assertEquals(LockService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void openingAnEntryLetsTheAppThroughOrOpensGalleryAndFiles() throws Exception {
        open();
        // Tapping a locked app changes its lock state from 1 to 2 and launches that package.
        entry(ZETA).performClick();
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, ZETA));
        assertEquals(ZETA, shadowOf(activity).getNextStartedActivity().getPackage());

        // The gallery entry opens GalleryActivity; the files entry opens FileBaseMainActivity on
        // the Locker/Documents folder under the emulated storage root.
        entry(activity.getString(R.string.private_gallery)).performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        entry(activity.getString(R.string.private_files)).performClick();
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileBaseMainActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("/storage/emulated/0/Locker/Documents", files.getStringExtra("foldername"));
    }

    @Test
    public void anAppThatCanNoLongerBeLaunchedOpensNothing() throws Exception {
        open();
        // Drops activity intents queued so far, so the final assertNull sees only what the later
        // taps start.
        shadowOf(activity).clearNextStartedActivities();
        // Removes ZETA's launcher entry while ZETA stays in the list, so the package can no longer
        // be resolved for launch.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ZETA), ZETA);
        // Both a direct tap and a tap on the search result must start nothing for the unlaunchable
        // app.
        entry(ZETA).performClick();
        SearchEditTextLayout box = (SearchEditTextLayout) activity.getSupportActionBar().getCustomView();
        box.findViewById(R.id.search_box_collapsed).performClick();
        ((EditText) box.findViewById(R.id.search_view)).setText("zet");
        TestHost.waitFor(() -> names().size() == 1, 5000);
        // Calls searchResultClick on the adapter directly once the filter has left a single entry.
        adapter().searchResultClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPickedItemWithNoFilePathIsSkipped() throws Exception {
        open();
        activity.findViewById(R.id.action_add_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The returned content Uri yields no file path; the screen must skip the item and stay
        // open.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://nowhere/picked/1")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAppWithNoNameSortsByItsPackageName() {
        // The unnamed entry has only a package name. The comparator, built with a null argument,
        // must order it before "Mail", so the package name takes the place of the missing label.
        AppInfoParams named = new AppInfoParams();
        named.appName = "Mail";
        AppInfoParams unnamed = new AppInfoParams();
        unnamed.packageName = ALPHA;
        List<AppInfoParams> apps = new ArrayList<>(java.util.Arrays.asList(named, unnamed));
        java.util.Collections.sort(apps, new AppInfoParams.DisplayNameComparator(null));
        assertEquals(unnamed, apps.get(0));
    }

    @Test
    public void searchFiltersIgnoringCaseHighlightsAndBackLeavesIt() throws Exception {
        open();
        SearchEditTextLayout box = (SearchEditTextLayout) activity.getSupportActionBar().getCustomView();
        // Tapping the collapsed box swaps in the expanded search layout.
        box.findViewById(R.id.search_box_collapsed).performClick();
        assertEquals(View.VISIBLE, box.findViewById(R.id.search_box_expanded).getVisibility());
        ((EditText) box.findViewById(R.id.search_view)).setText("ZET");
        TestHost.waitFor(() -> names().size() == 1, 5000);
        assertEquals(java.util.Arrays.asList(ZETA), names());
        CharSequence shown = ((TextView) entry(ZETA).findViewById(R.id.tv_name)).getText();
        // The match is marked by exactly one ForegroundColorSpan, starting where "zet" occurs in
        // the name: index 12 in "com.example.zeta".
        ForegroundColorSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ZETA.indexOf("zet"), ((Spanned) shown).getSpanStart(spans[0]));

        // Back delivered before the IME collapses the search box and restores all four entries.
        box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> names().size() == 4, 5000);
        assertEquals(4, names().size());
        assertEquals(View.VISIBLE, box.findViewById(R.id.search_box_collapsed).getVisibility());
    }

    @Test
    public void longPressSelectsAppsAndRemovingThemUnlocksAndShowsThem() throws Exception {
        // With "private_zone_hide_app" on and ZETA at private state 1, removing ZETA must also
        // clear its hiding.
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "private_zone_hide_app", true);
        ApplicationLockState.setApplicationPrivateState(null, ZETA, 1);
        open();
        // A long press on the files entry does not start selection mode; only a long press on an
        // app entry does.
        entry(activity.getString(R.string.private_files)).performLongClick();
        assertTrue(!adapter().needSelect);
        entry(ZETA).performLongClick();
        assertTrue(adapter().needSelect);
        assertTrue(activity.mItemDelete.isVisible());
        // Calls the action-mode handler directly with the delete item, then confirms the dialog
        // that follows.
        activity.onActionItemClicked(null, activity.mItemDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal runs in the background. The test waits for ZETA's lock state to reach 0, then
        // for the reload to list three entries. ZETA's private state must then be 0, while ALPHA,
        // not selected, keeps lock state 2.
        TestHost.waitFor(() -> ApplicationLockState.getApplicationLockState(null, ZETA) == 0, 5000);
        loaded();
        TestHost.waitFor(() -> names().size() == 3, 5000);
        assertEquals(0, ApplicationLockState.getApplicationPrivateState(null, ZETA));
        assertEquals(2, ApplicationLockState.getApplicationLockState(null, ALPHA));
        assertEquals(3, names().size());
    }

    @Test
    public void fabMenuDimsTheScreenAndHandsOverToCameraAddAppGalleryAndFiles() throws Exception {
        open();
        FloatingGalleryActionsMenu menu = activity.findViewById(R.id.multiple_gallery_actions_menu);
        // Expanding the menu shows the dimming view; tapping that view collapses the menu and
        // hides it again.
        menu.expand();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_background).getVisibility());
        activity.findViewById(R.id.view_background).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.view_background).getVisibility());

        activity.findViewById(R.id.action_open_camera).performClick();
        // The camera action starts "android.media.action.PRIVATE_CAPTURE" and sets
        // "private_zone_camera_no_lock".
        assertEquals("android.media.action.PRIVATE_CAPTURE", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(SpUtil.getBoolean(activity, "private_zone_camera_no_lock", false));

        activity.findViewById(R.id.action_add_app).performClick();
        ShadowActivity.IntentForResult addApp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrivateAppAddActivity.class.getName(), addApp.intent.getComponent().getClassName());
        // Add app starts PrivateAppAddActivity for a result with request code 120. MID is locked
        // before RESULT_OK comes back, so the reload that follows must list it.
        assertEquals(120, addApp.requestCode);
        ApplicationLockState.setApplicationLockState(null, MID, 1);
        shadowOf(activity).receiveResult(addApp.intent, Activity.RESULT_OK, null);
        loaded();
        TestHost.waitFor(() -> names().contains(MID), 5000);
        assertTrue(names().contains(MID));

        activity.findViewById(R.id.action_add_gallery).performClick();
        // Add gallery uses request code 121. Add files starts no activity; once the main looper
        // idles, it shows a fragment tagged "fileFolderDialog".
        assertEquals(121, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.findViewById(R.id.action_add_files).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("fileFolderDialog") != null);
    }
}
