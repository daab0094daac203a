/*
 * Runs the private zone's file jobs end to end through the screens that start them: the home's
 * gallery picker, the share target and the move target. Files are written to a scratch folder
 * under SRC, sometimes registered in the media store through TestHost.addMedia, and handed to a
 * screen as URIs. TestHost.runFileTasks() then carries out the queued work. The tests check the
 * destination folders, the media store rows, the shared progress dialog, notifications and the
 * task lists. setUp clears the source folder and prepares the host before each test, and tearDown
 * runs leftover tasks before clearing it again.
 */
package com.obdarel.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.applicationlock.ApplicationLockState;
import com.obdarel.filemanager.singleton.RunningTaskMap;
import com.obdarel.filemanager.singleton.WaitingTaskList;
import com.obdarel.filemanager.utils.FileUtils;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.utils.TaskInfo;
import com.obdarel.filemanager.utils.gallery.BucketNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The private zone's file jobs, started from its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FileTaskJobsTest {
    /**
     * Scratch source folder, deleted and recreated before each test.
     */
    private static final String SRC = "/storage/emulated/0/Pictures/taskjobs";
    private static final String PHOTOS = "/storage/emulated/0/Locker/Photos";
    /**
     * Locker folders where moved or copied photos and documents end up.
     */
    private static final String DOCUMENTS = "/storage/emulated/0/Locker/Documents";

    private Context context;

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.files();
        TestHost.media();
        TestHost.fileTasks();
        TestHost.appLockStates();
        TestHost.privateZone("135790");
        FileUtils.delete(SRC);
        new File(SRC).mkdirs();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Queued tasks are run before the source folder is deleted, so work a test leaves pending
        // does not reach the next test.
        TestHost.runFileTasks();
        FileUtils.delete(SRC);
    }

    /**
     * Writes size zero bytes into SRC, so only the length varies, e.g. 200 * 1024 gives a 200 KB
     * photo.
     */
    private static File file(String name, int size) throws IOException {
        File file = new File(SRC, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private String mimeOf(String path) {
        // Looks up the media store row whose _data column equals path and returns its mime_type;
        // no row gives null, and the cursor is closed either way.
        Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"mime_type"}, "_data=?", new String[]{path}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int notifications() {
        // Counts the notifications still posted, so 0 means the jobs cleared theirs.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    /** The home, with the gallery picker's answer for the given picks. */
    private ApplicationLockActivity pickFromGallery(ApplicationLockActivity home, Uri... picks) {
        // A null home launches a fresh home screen; passing an existing one picks again on the
        // same screen, which the queueing tests need.
        if (home == null) {
            home = TestHost.launch(ApplicationLockActivity.class, null).get();
        }
        home.findViewById(R.id.action_add_gallery).performClick();
        // The click must start the picker for a result with request code 121.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(121, request.requestCode);
        Intent data = new Intent();
        // The first pick seeds the ClipData and the rest are added as items, so picks must hold at
        // least one URI.
        ClipData clip = ClipData.newRawUri("picks", picks[0]);
        for (int i = 1; i < picks.length; i++) {
            clip.addItem(new ClipData.Item(picks[i]));
        }
        data.setClipData(clip);
        // The picker's answer is delivered as RESULT_OK and the main looper idled, so the home has
        // acted on it before this returns.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void pickedPhotosMoveIntoThePrivateZoneWithProgress() throws IOException {
        File photo = file("p1.jpg", 200 * 1024);
        File video = file("v1.mp4", 1000);
        Uri photoUri = TestHost.addMedia(photo.getPath(), "image/jpeg");
        Uri videoUri = TestHost.addMedia(video.getPath(), "video/mp4");

        pickFromGallery(null, photoUri, videoUri);
        FileManagerApplication app = FileManagerApplication.getInstance();
        // The job shows the shared progress dialog at once; its hide button dismisses it while the
        // work still completes below.
        assertTrue(app.mProgressDialog.isShowing());
        app.mProgressDialog.findViewById(R.id.progress_hide).performClick();
        TestHost.runFileTasks();

        // Both picks land in the private folder path and the source is gone, so this is a move;
        // the media store lists each file under its new path with its type and no longer under the
        // old one.
        String dest = BucketNames.PRIVATE_FOLDER_PATH;
        assertTrue(new File(dest, "p1.jpg").isFile());
        assertTrue(new File(dest, "v1.mp4").isFile());
        assertFalse(photo.exists());
        assertEquals("image/jpeg", mimeOf(new File(dest, "p1.jpg").getPath()));
        assertEquals("video/mp4", mimeOf(new File(dest, "v1.mp4").getPath()));
        assertNull(mimeOf(photo.getPath()));
        assertNull(app.mProgressDialog);
        assertEquals(0, notifications());
    }

    @Test
    public void aSecondPickWaitsAndNotificationsClearOnlyWhenBothEnd() throws IOException {
        // The first job's dialog is hidden before the second pick, and that second pick waits in
        // the waiting list instead of starting.
        ApplicationLockActivity home = pickFromGallery(null, Uri.fromFile(file("a.jpg", 10)));
        FileManagerApplication app = FileManagerApplication.getInstance();
        app.mProgressDialog.findViewById(R.id.progress_hide).performClick();
        pickFromGallery(home, Uri.fromFile(file("b.jpg", 10)));
        assertEquals(1, WaitingTaskList.getWaitingTaskSize());

        // Running the tasks drains both lists, after which notifications and the progress dialog
        // are cleared.
        TestHost.runFileTasks();
        assertEquals(0, RunningTaskMap.getRunningTaskSize());
        assertTrue(new File(PHOTOS, "a.jpg").isFile());
        assertTrue(new File(PHOTOS, "b.jpg").isFile());
        assertEquals(0, notifications());
        assertNull(app.mProgressDialog);
    }

    @Test
    public void aMissingSourceReportsItsErrorAndTheCancelButtonStopsATask() throws IOException {
        File gone = file("gone.jpg", 10);
        ApplicationLockActivity home = pickFromGallery(null, Uri.fromFile(gone));
        // The source is deleted after the pick but before the task runs, so the job fails and the
        // home's result info carries ERROR_SOURCE_MISSING.
        gone.delete();
        TestHost.runFileTasks();
        assertEquals(TaskInfo.ERROR_SOURCE_MISSING, home.mResultInfo.getErrorCode());

        File kept = file("kept.jpg", 10);
        pickFromGallery(home, Uri.fromFile(kept));
        // Cancel on the progress dialog ends the second job with RESULT_CANCELLED, leaving the
        // source in place and no copy in the photos folder.
        FileManagerApplication.getInstance().mProgressDialog.findViewById(R.id.progress_cancel).performClick();
        TestHost.runFileTasks();
        assertEquals(TaskInfo.RESULT_CANCELLED, home.mResultInfo.getResultCode());
        assertTrue(kept.exists());
        assertFalse(new File(PHOTOS, "kept.jpg").exists());
    }

    @Test
    public void sharedFilesAreCopiedIntoThePrivateZone() throws IOException {
        File photo = file("s.png", 10);
        Uri uri = TestHost.addMedia(photo.getPath(), "image/png");
        // A single-stream share of a media store URI.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);

        ShareWithActivity activity = TestHost.launch(ShareWithActivity.class, share).get();
        TestHost.runFileTasks();

        // Sharing copies: the source stays, the copy sits in the photos folder with its media
        // store type, and the share screen closes.
        assertTrue(photo.exists());
        assertTrue(new File(PHOTOS, "s.png").isFile());
        assertEquals("image/png", mimeOf(PHOTOS + "/s.png"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMoveWhileLockedGoesThroughTheLockScreenAndTheHome() throws IOException {
        ApplicationLockState.setApplicationLockState(context.getPackageManager(), "com.obdarel.privatezone", 1);
        File photo = file("m.jpg", 10);
        File doc = file("m.txt", 10);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(photo));
        uris.add(Uri.fromFile(doc));
        Intent move = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // With the private zone's lock state at 1, the move screen finishes, sets
        // private_zone_move_to_activity and starts the lock screen, and nothing has moved yet.
        MoveToActivity first = TestHost.launch(MoveToActivity.class, move).get();
        assertTrue(first.isFinishing());
        assertTrue(SpUtil.getBoolean(context, "private_zone_move_to_activity", false));
        Intent lock = shadowOf(first).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(photo.exists());

        // Unlocked: the lock screen lets the home through, which hands on to the move.
        ApplicationLockState.setApplicationLockState(context.getPackageManager(), "com.obdarel.privatezone", 2);
        // The home sees the stored flag, clears it and starts the move screen; that intent is
        // relaunched here to do the work.
        ApplicationLockActivity home = TestHost.launch(ApplicationLockActivity.class, null).get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MoveToActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SpUtil.getBoolean(context, "private_zone_move_to_activity", false));

        TestHost.launch(MoveToActivity.class, next);
        TestHost.runFileTasks();
        // The mixed selection is split by type: the photo goes to the photos folder and the text
        // file to the documents folder, and both sources are removed.
        assertTrue(new File(PHOTOS, "m.jpg").isFile());
        assertTrue(new File(DOCUMENTS, "m.txt").isFile());
        assertFalse(photo.exists());
        assertFalse(doc.exists());
    }
}
