/*
 * Drives the private documents screen through Robolectric, opening it the way its home entry does.
 * setUp calls host() to prepare the test host and store a private-zone password, and open() builds
 * the activity from an intent naming the locker documents folder. Tests lay down real files under
 * DOCS with file(), read the visible rows through shown() and row(), and tap toolbar items with
 * tapMenu() and dialog buttons with tapDialog(). They then check the disk, the stored preferences
 * and the toolbar. Most steps end with idle(), so work the screen posts to the main looper has run
 * before anything is asserted.
 */
package com.obdarel.filemanager.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.utils.CommonUtils;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;
import com.obdarel.filemanager.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The private documents screen, started as the home's "Private files" entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileBaseMainActivityTest {
    /**
     * The locker documents folder on the test storage; tests create their files here and the
     * screen opens on it.
     */
    static final File DOCS = new File(CommonUtils.LOCKER_DOCUMENTS);
    /**
     * Set by open(); toolbar(), menu() and tapMenu() read it, so they only work after the first
     * open().
     */
    private FileBaseMainActivity activity;

    @Before
    public void setUp() {
        host();
    }

    /**
     * A non-empty private-zone password is stored so the screen stays open; closesWithoutAPassword
     * shows that an empty one makes it finish at once.
     */
    static void host() {
        TestHost.media();
        TestHost.files();
        TestHost.fileTasks();
        TestHost.privateZone("1234");
    }

    /**
     * Creates dir if needed and writes size zero bytes, so size only sets the file length, e.g.
     * size 5 gives a 5-byte file; an existing file of that name is overwritten.
     */
    static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /**
     * Runs main-looper work due within the next 100 ms, so posted list refreshes and dialog
     * changes have happened before a check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The intent carries the folder path and a finish_directly flag; setup() takes the activity
     * through create, start and resume, and idle() then lets the first listing land.
     */
    private FileBaseMainActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBaseMainActivity.class)
                .putExtra("foldername", CommonUtils.LOCKER_DOCUMENTS).putExtra("finish_directly", true);
        activity = Robolectric.buildActivity(FileBaseMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The names the list shows, top to bottom. */
    static List<String> shown(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.files_list);
        // The list is measured and laid out at a fixed 1080 by 1920 pixels because a RecyclerView
        // attaches no child rows until it is laid out; rows that would fall outside that area are
        // not attached and so are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<String>();
        // Names are read from each attached child's files_item_name text in layout order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.files_item_name)).getText().toString());
        }
        return names;
    }

    static View row(android.app.Activity activity, String name) {
        // shown() lays the list out again before the lookup; a name not on screen gives index -1,
        // for which getChildAt returns null.
        int i = shown(activity).indexOf(name);
        return ((RecyclerView) activity.findViewById(R.id.files_list)).getChildAt(i);
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private Menu menu() {
        return toolbar().getMenu();
    }

    private void tapMenu(int id) {
        // Runs the item's action as a tap on the toolbar menu would, with flags 0, then lets
        // posted work run.
        menu().performIdentifierAction(id, 0);
        idle();
    }

    static void tapDialog(android.app.Activity activity, String tag, int which) {
        // The dialog is found by its fragment tag, and the tag doubles as the assertion message so
        // a missing dialog names itself in the failure.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void opensTheFolderSortedByTheStoredOrderInTheStoredMode() throws Exception {
        // b.txt is written first and is larger (5 bytes against 1), so the first expected order,
        // Zeta then a.txt then b.txt, follows neither creation order nor size but name, with the
        // folder ahead of both files.
        file(DOCS, "b.txt", 5);
        file(DOCS, "a.txt", 1);
        new File(DOCS, "Zeta").mkdirs();
        open();
        assertEquals(Arrays.asList("Zeta", "a.txt", "b.txt"), shown(activity));
        assertEquals(activity.getString(R.string.private_documents), toolbar().getTitle().toString());
        // At the root the toolbar shows no navigation icon; inside a folder it does, as the folder
        // test checks.
        assertNull(toolbar().getNavigationIcon());
        assertTrue(menu().findItem(R.id.action_select).isVisible());

        // The first instance is finished before the stored sort and view values change, so the
        // second open() starts a new instance under the new values.
        activity.finish();
        // With sort value 2 and gridMode stored, the expected order keeps the folder first but
        // puts b.txt (5 bytes) ahead of a.txt (1 byte), and the list uses a grid layout manager.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreferenceUtils.PREFS_NAME, 0).edit()
                .putInt(SharedPreferenceUtils.PREF_SORT_BY, 2).putString(SharedPreferenceUtils.PREF_VIEW_BY, "gridMode")
                .commit();
        open();
        assertEquals(Arrays.asList("Zeta", "b.txt", "a.txt"), shown(activity));
        assertTrue(((RecyclerView) activity.findViewById(R.id.files_list)).getLayoutManager()
                instanceof GridLayoutManager);
    }

    @Test
    public void anEmptyFolderHidesSelectAndView() {
        // Removes the documents folder; open() is expected to recreate it as an empty directory.
        DOCS.delete();
        open();
        assertTrue(DOCS.isDirectory());
        assertFalse(menu().findItem(R.id.action_select).isVisible());
        assertFalse(menu().findItem(R.id.action_view).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.files_empty_view).getVisibility());
    }

    @Test
    public void closesWithoutAPassword() {
        // An empty value under private_zone_psd makes the screen finish during open().
        SpUtil.putString(RuntimeEnvironment.getApplication(), "private_zone_psd", "");
        open();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesBetweenListAndGridAndStoresTheChoice() throws Exception {
        file(DOCS, "a.txt", 1);
        open();
        // The first tap turns the list into a grid, stores gridMode and swaps the item's icon to
        // the list drawable; icons are compared by the resource they were created from, since the
        // drawable objects differ.
        tapMenu(R.id.action_view);
        assertTrue(((RecyclerView) activity.findViewById(R.id.files_list)).getLayoutManager()
                instanceof GridLayoutManager);
        assertEquals("gridMode", SharedPreferenceUtils.getPrefsViewBy(activity));
        assertEquals(shadowOf(activity.getDrawable(R.drawable.ic_list_view)).getCreatedFromResId(),
                shadowOf(menu().findItem(R.id.action_view).getIcon()).getCreatedFromResId());
        // A second tap toggles back and stores listMode.
        tapMenu(R.id.action_view);
        assertEquals("listMode", SharedPreferenceUtils.getPrefsViewBy(activity));
    }

    @Test
    public void opensAFolderAndGoesBackUpThenBackCloses() throws Exception {
        // Work holds a single file, so entering it shows exactly inner.txt.
        file(new File(DOCS, "Work"), "inner.txt", 1);
        open();
        row(activity, "Work").performClick();
        idle();
        assertEquals(Arrays.asList("inner.txt"), shown(activity));
        assertEquals("Work", toolbar().getTitle().toString());
        assertNotNull(toolbar().getNavigationIcon());

        // The first back goes up one level and restores the root title; the second, at the root,
        // finishes the screen.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Work"), shown(activity));
        assertEquals(activity.getString(R.string.private_documents), toolbar().getTitle().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtTheRootAsksWhileATaskRuns() {
        open();
        // A running task under id 1 with a null value makes back at the root ask first; the
        // finally block removes it because the static task map is shared by every test.
        RunningTaskMap.addRunningTask(1L, null);
        try {
            activity.onBackPressed();
            idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag("exitDialogTag")).getDialog();
            // The buttons say what they do: the positive one keeps the tasks and the screen.
            assertEquals("Keep running", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Stop and exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // The positive button keeps the screen; back is pressed again to bring the dialog up
            // once more, and the negative button then finishes.
            tapDialog(activity, "exitDialogTag", DialogInterface.BUTTON_POSITIVE);
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            idle();
            tapDialog(activity, "exitDialogTag", DialogInterface.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
        } finally {
            RunningTaskMap.removeRunningTask(1L);
        }
    }

    @Test
    public void selectingCountsInTheTitleAndShowsMoveAndDelete() throws Exception {
        file(DOCS, "a.txt", 1);
        file(DOCS, "b.txt", 1);
        open();
        // Select mode sets the application status to STATUS_EDIT and titles the action mode with
        // the selected count, starting at 0 with delete hidden.
        tapMenu(R.id.action_select);
        assertEquals(CommonUtils.STATUS_EDIT, FileManagerApplication.getInstance().mCurrentStatus);
        assertEquals("0", activity.deleteActionMode.getTitle().toString());
        assertFalse(activity.mMenuItemDelete.isVisible());
        // Each click here adds a row to the selection: two rows give the title 2 and show both
        // move and delete.
        row(activity, "a.txt").performClick();
        row(activity, "b.txt").performClick();
        assertEquals("2", activity.deleteActionMode.getTitle().toString());
        assertTrue(activity.mMenuItemMove.isVisible());
        assertTrue(activity.mMenuItemDelete.isVisible());

        // Ending the action mode returns the status to STATUS_NORMAL; a long click on a row then
        // opens selection with that row already counted, so the title is 1.
        activity.deleteActionMode.finish();
        idle();
        assertEquals(CommonUtils.STATUS_NORMAL, FileManagerApplication.getInstance().mCurrentStatus);
        row(activity, "a.txt").performLongClick();
        idle();
        assertEquals("1", activity.deleteActionMode.getTitle().toString());
    }

    /**
     * Needs open() first; it enters select mode and clicks the named row, leaving one file
     * selected.
     */
    private void select(String name) {
        tapMenu(R.id.action_select);
        row(activity, name).performClick();
    }

    @Test
    public void deletesTheSelectedFilesAfterTheConfirmDialog() throws Exception {
        File a = file(DOCS, "a.txt", 1);
        file(DOCS, "b.txt", 1);
        open();
        select("a.txt");
        // The delete action only shows a confirmation, so the file still exists until the dialog's
        // positive button runs.
        activity.deleteActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertTrue(a.exists());
        tapDialog(activity, "DeleteDialogTag", DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the file and refreshes the list to the one that remains.
        assertFalse(a.exists());
        assertEquals(Arrays.asList("b.txt"), shown(activity));
    }

    @Test
    public void movesTheSelectedFilesBackToPublicStorage() throws Exception {
        // The nanoTime suffix keeps the name unique, since the moved file lands in public phone
        // storage outside the locker folder; the finally block deletes it there.
        String name = "out" + System.nanoTime() + ".txt";
        // The Work folder keeps one row in the list after the file has left.
        File a = file(DOCS, name, 3000);
        file(new File(DOCS, "Work"), "inner.txt", 1);
        File out = new File(CommonUtils.getStorageRootPath("phone", null), name);
        try {
            open();
            select(name);
            activity.deleteActionMode.getMenu().performIdentifierAction(R.id.action_move, 0);
            idle();
            // The move is carried out only once TestHost.runFileTasks() runs, after the
            // confirmation.
            tapDialog(activity, "SetPublicDialogTag", DialogInterface.BUTTON_POSITIVE);
            TestHost.runFileTasks();
            idle();
            assertTrue(out.exists());
            assertFalse(a.exists());
            assertEquals(Arrays.asList("Work"), shown(activity));
            // When the move has finished, the shared progress dialog field is cleared.
            assertNull(FileManagerApplication.getInstance().mProgressDialog);
            // With the move done, a folder opened after it gets its title.
            row(activity, "Work").performClick();
            idle();
            assertEquals("Work", toolbar().getTitle().toString());
        } finally {
            out.delete();
        }
    }

    @Test
    public void makesANewFolderAndRefusesAnEmptyOrTakenName() throws Exception {
        // Taken is a plain file, yet it still blocks a folder of the same name.
        file(DOCS, "Taken", 1);
        open();
        activity.findViewById(R.id.action_folder).performClick();
        idle();
        // The new-folder dialog is read as the latest alert dialog, and its name field is found by
        // walking its view tree with find().
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
        // Tapping OK with an empty name sets an error on the field; a taken name sets another, and
        // the dialog stays up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.files_folder_name_empty), name.getError().toString());
        name.setText("Taken");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.files_folder_exists), name.getError().toString());
        assertTrue(dialog.isShowing());
        name.setText("Work");
        // A free name creates the directory and closes the dialog, and the list shows the new
        // folder above the file Taken.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(DOCS, "Work").isDirectory());
        assertEquals(Arrays.asList("Work", "Taken"), shown(activity));
    }

    /**
     * Depth-first search: returns the view itself if it has the type, else the first match among
     * its children in child order, or null when there is none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aRefusedPermissionHidesTheActionsAndShowsThePermissionView() throws Exception {
        file(DOCS, "a.txt", 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both storage permissions are denied before open(), and the denial is then delivered by
        // hand with request code 3.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // After the denial the multiple_actions_menu view is gone, select and view are hidden, the
        // permission view shows and the list has no rows.
        assertEquals(View.GONE, activity.findViewById(R.id.multiple_actions_menu).getVisibility());
        assertFalse(menu().findItem(R.id.action_select).isVisible());
        assertFalse(menu().findItem(R.id.action_view).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.files_permission_view).getVisibility());
        assertEquals(new ArrayList<String>(), shown(activity));
    }
}
