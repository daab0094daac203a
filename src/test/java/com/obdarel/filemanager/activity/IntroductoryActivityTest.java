/*
 * Checks the first-run introduction screen, which ends in the setup screen once storage write
 * permission is held and otherwise offers the app settings or exit. Tests build the activity and
 * grant or withhold the permission through the application shadow. They then press the skip or OK
 * button or swipe the slide carousel, and feed permission results by hand. Each path is judged by
 * the first-run flag in preferences, the last screen started and whether the activity is
 * finishing.
 */
package com.obdarel.filemanager.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.blackberry.widget.viewCarousel.ViewCarousel;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroductoryActivityTest {

    private static IntroductoryActivity open() {
        return Robolectric.buildActivity(IntroductoryActivity.class).setup().get();
    }

    private static void grantStorage() {
        // Grants write access on the shared application, so it also holds for later activities in
        // the same test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A finished introduction has stored private_zone_first_run as true, started the setup screen
     * last and is finishing.
     */
    private static void assertClosedToSetup(IntroductoryActivity activity) {
        assertTrue(SpUtil.getBoolean(activity, "private_zone_first_run", false));
        Intent next = lastStarted(activity);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The last screen started, past the system's permission request. */
    private static Intent lastStarted(IntroductoryActivity activity) {
        Intent last = null;
        // Drains the started-activity queue, keeping the last intent that is not a permission
        // request, so a second call returns null; null also means nothing but permission requests
        // was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                last = next;
            }
        }
        return last;
    }

    @Test
    public void skipWithStorageGrantedOpensSetup() {
        grantStorage();
        IntroductoryActivity activity = open();
        activity.findViewById(R.id.intro_skip_button).performClick();
        assertClosedToSetup(activity);
    }

    @Test
    public void okGotItAsksForStorageAndAGrantOpensSetup() {
        IntroductoryActivity activity = open();
        // Without the permission the button only requests write access and leaves the screen open;
        // the grant then arrives under the request's own code.
        activity.findViewById(R.id.slidesOverlayButtonOkGotIt).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        grantStorage();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertClosedToSetup(activity);
    }

    @Test
    public void deniedStorageOffersTheAppSettingsOrExit() {
        IntroductoryActivity activity = open();
        activity.findViewById(R.id.intro_skip_button).performClick();
        // Skip without the permission requests it; the denial raises an alert whose positive
        // button opens this app's details in settings, closes the screen and leaves first run
        // unset.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = lastStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(SpUtil.getBoolean(activity, "private_zone_first_run", false));

        // A fresh instance denied again and answered with the negative button just closes,
        // starting nothing besides the permission request.
        IntroductoryActivity again = open();
        again.findViewById(R.id.intro_skip_button).performClick();
        again.onRequestPermissionsResult(shadowOf(again).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(lastStarted(again));
    }

    @Test
    public void swipingPastTheLastSlideCloses() {
        grantStorage();
        IntroductoryActivity activity = open();
        ViewCarousel carousel = activity.findViewById(R.id.carousel_intro);
        ViewPager pager = (ViewPager) carousel.getChildAt(0);
        // The carousel holds a ViewPager as its first child and has two pages; jumping to the last
        // without animation must not close the screen.
        assertEquals(2, carousel.getPageCount());
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // A fake drag of 100 px to the left from the last page pulls past the end, which closes
        // the screen into setup.
        pager.beginFakeDrag();
        pager.fakeDragBy(-50);
        pager.fakeDragBy(-50);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertClosedToSetup(activity);
    }
}
