/*
 * Checks the video editor on a clip the test host makes and registers in the media store. Each
 * test opens the editor as the photo page does, with data, a slow-motion flag and a media path,
 * and gives its TextureView a surface. It then waits on the thumbnail strip, the play button, the
 * trim bar and the toolbar menu. Save tests choose the save mode through the "pref_video_key"
 * preference before pressing save. They then check toasts, the media store row count, the saved
 * files on disk and their samples or trailing bytes. tearDown lets the thumbnail worker threads
 * finish so that none spills into the next test.
 */
package com.obdarel.filemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.view.TrimBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    /**
     * The source clip, its media store Uri and the editor under test are kept in fields for the
     * helpers to share.
     */
    private File video;
    private Uri uri;
    private VideoEditActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.media();
        video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/slomo.mp4");
        TestHost.video(video.getAbsolutePath(), 1500000, 240, true, 0);
        // addMedia returns the content Uri that the editor receives as its intent data.
        uri = TestHost.addMedia(video.getAbsolutePath(), "video/mp4");
    }

    /**
     * The strip's thumbnails are made on static worker threads that outlive the test: they are
     * let finish and delivered here, so none is lost with this test's main looper or lands in
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.settle(30000, "thumb.request.thread", "decoder.thread");
    }

    /** Opens the editor as the photo page does, and lets the preview's surface come up. */
    private VideoEditActivity open(Uri data, boolean sloMo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.setData(data);
        intent.putExtra("is-slo-mo", sloMo);
        // The media path is fixed, because these tests only check how the editor acts on its data
        // Uri.
        intent.putExtra("media-item-path", "/local/video/item/1");
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        TestHost.surface((TextureView) activity.findViewById(R.id.surface_view));
        return activity;
    }

    private CheckBox playButton() {
        return (CheckBox) activity.findViewById(R.id.btn_play_pause);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Idling after the menu action runs any work it posted, such as toasts or dialogs, before the
     * checks.
     */
    private void select(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(activity.getMainLooper()).idle();
    }

    private TrimBar trimBar() {
        return (TrimBar) activity.findViewById(R.id.trimbar);
    }

    @Test
    public void openingFillsTheStripAndShowsPlayAfterTheFirstFrame() throws Exception {
        open(uri, true);
        final LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.frame_thumbs);
        // A surface resize makes the strip again: each pass puts its 8 tiles in place, each an eighth wide.
        assertTrue(TestHost.waitFor(() -> thumbs.getChildCount() >= 8 && thumbs.getChildCount() % 8 == 0
                && playButton().getVisibility() == View.VISIBLE, 30000));
        // Each tile is an eighth of the strip wide: an 800 px strip gives 100 px tiles.
        assertEquals(thumbs.getMeasuredWidth() / 8, thumbs.getChildAt(0).getLayoutParams().width);
        assertEquals(1500, trimBar().getDuration());
        // With nothing edited yet, the save entry stays hidden.
        assertFalse(menu(R.id.save_slomo).isVisible());
    }

    @Test
    public void anUnreadableVideoOpensEmptyAndBackLeaves() throws Exception {
        // A three-byte file cannot be read as a video, so no frames or thumbnails come from it.
        File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/broken.mp4");
        FileOutputStream out = new FileOutputStream(broken);
        out.write(new byte[]{1, 2, 3});
        out.close();
        open(TestHost.addMedia(broken.getAbsolutePath(), "video/mp4"), true);
        // A wait whose condition is always false just lets 300 ms pass for any late work.
        TestHost.waitFor(() -> false, 300);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.frame_thumbs)).getChildCount());
        assertTrue(playButton().getVisibility() != View.VISIBLE);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playFollowsTheEngineAndPauseStopsIt() throws Exception {
        open(uri, true);
        assertTrue(TestHost.waitFor(() -> playButton().getVisibility() == View.VISIBLE, 30000));
        final int[] audioBytes = new int[1];
        // The listener adds up the bytes written to audio tracks, which shows that sound was
        // played as well as video.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes[0] += data.length);
        playButton().performClick();
        assertTrue(TestHost.waitFor(() -> trimBar().getProgress() > 0 && audioBytes[0] > 0, 30000));
        playButton().performClick();
        assertFalse(playButton().isChecked());
        // After the pause, half a second may move the progress by less than 5, which allows for a
        // frame already in flight.
        float paused = trimBar().getProgress();
        TestHost.waitFor(() -> false, 500);
        assertTrue(trimBar().getProgress() - paused < 5);
    }

    /** Waits for the preview to be ready and draws the trim bar once, so its handles have places. */
    private TrimBar drawnTrimBar() throws Exception {
        assertTrue(TestHost.waitFor(() -> playButton().getVisibility() == View.VISIBLE, 30000));
        TrimBar bar = trimBar();
        // Drawing onto a bitmap of the bar's own size runs its draw code, which places the handles
        // that the touches aim at.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        return bar;
    }

    @Test
    public void movingATrimHandleShowsSaveAndPlayStopsAtTheTrimEnd() throws Exception {
        open(uri, true);
        TrimBar bar = drawnTrimBar();
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() - 10;
        float right = bar.getWidth() - 16;
        // The touch starts on the right handle, 16 px in from the edge and 10 px above the bottom.
        // It moves left in five 20 px steps, 100 px in all.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 5; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * 20, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, right - 100, y, 0));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(bar.getTrimEnd() < 1500);
        // The bar may pull the end in, but the test expects at least 1000 of the 1500 to stay
        // between the handles.
        assertTrue(bar.getTrimEnd() - bar.getTrimStart() >= 1000);
        // Any trim counts as an edit, so the save entry shows.
        assertTrue(menu(R.id.save_slomo).isVisible());
        assertTrue(TestHost.waitFor(() -> playButton().getVisibility() == View.VISIBLE, 15000));
        TestHost.waitFor(() -> false, 500);
        playButton().performClick();
        // The preview's frames are paced by the clock, which moves here only when told.
        assertTrue(TestHost.waitFor(() -> {
            // Each check moves the clock 50 ms, so playback can reach the trim end and uncheck the
            // play button within the 40000 ms wait.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return !playButton().isChecked();
        }, 40000));
    }

    @Test
    public void muteTogglesTitleToastAndSave() throws Exception {
        open(uri, true);
        // The first toggle offers to bring sound back, toasts that audio is off, and shows save.
        // The second toggle undoes all three, because nothing is changed any more.
        select(R.id.save_mute);
        assertEquals(activity.getString(R.string.recover_audio), menu(R.id.save_mute).getTitle().toString());
        assertEquals(activity.getString(R.string.audio_off), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(R.id.save_slomo).isVisible());
        select(R.id.save_mute);
        assertEquals(activity.getString(R.string.remove_audio), menu(R.id.save_mute).getTitle().toString());
        assertEquals(activity.getString(R.string.audio_on), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(R.id.save_slomo).isVisible());
    }

    private void setVideoPreference(String value) {
        // commit() writes at once, so the save path reads the new mode. The tests use "3" to save
        // a copy, "2" to overwrite and "1" to ask.
        activity.getSharedPreferences("Settings.preference", Context.MODE_PRIVATE).edit()
                .putString("pref_video_key", value).commit();
    }

    private int videoRows() {
        // Counts every row in the external video table, one for each registered clip.
        Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void savingACopyOfAMutedVideoWritesTrimmedSilentFileAndToastsTheFolder() throws Exception {
        open(uri, true);
        setVideoPreference("3");
        select(R.id.save_mute);
        select(R.id.save_slomo);
        // In copy mode a progress dialog shows while the editor writes. The editor closes when the
        // save is done.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(TestHost.waitFor(() -> activity.isFinishing(), 30000));
        assertEquals(activity.getString(R.string.trim_save_into, "Camera"), ShadowToast.getTextOfLatestToast());
        // The copy adds a second video row and leaves the source. The saved TRIM_ file keeps only
        // one track, since sound was removed, and ends with the "smse" trailer.
        assertEquals(2, videoRows());
        assertTrue(video.exists());
        File[] saved = video.getParentFile().listFiles((d, n) -> n.startsWith("TRIM_") && n.endsWith(".mp4"));
        assertEquals(1, saved.length);
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        extractor.setDataSource(saved[0].getAbsolutePath());
        assertEquals(1, extractor.getTrackCount());
        assertTrue(readTrailer(saved[0]).startsWith("smse"));
    }

    private static String readTrailer(File file) throws Exception {
        // Reads the last 8 bytes as ASCII. A file shorter than 8 bytes makes seek throw.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] b = new byte[8];
        f.seek(file.length() - 8);
        f.readFully(b);
        f.close();
        return new String(b, "US-ASCII");
    }

    @Test
    public void overwritingRemovesTheSource() throws Exception {
        open(uri, true);
        setVideoPreference("2");
        select(R.id.save_mute);
        select(R.id.save_slomo);
        assertTrue(TestHost.waitFor(() -> activity.isFinishing(), 30000));
        // Overwriting deletes the source, so the row count stays at 1.
        assertFalse(video.exists());
        assertEquals(1, videoRows());
    }

    @Test
    public void askingOffersCopyOverwriteAndExit() throws Exception {
        open(uri, true);
        setVideoPreference("1");
        select(R.id.save_mute);
        select(R.id.save_slomo);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button exits without saving. The page finishes and no second row appears.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, videoRows());
    }

    @Test
    public void aTrimmedPlainVideoIsSavedUpToTheTrimEnd() throws Exception {
        // The slow-motion flag is off, so only the trim counts as an edit. A 20 px drag is enough
        // to pull the end below 1500.
        open(uri, false);
        TrimBar bar = drawnTrimBar();
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() - 10;
        float right = bar.getWidth() - 16;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, right - 20, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, right - 20, y, 0));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(bar.getTrimEnd() < 1500);
        setVideoPreference("3");
        select(R.id.save_slomo);
        assertTrue(TestHost.waitFor(() -> activity.isFinishing(), 30000));
        File[] saved = video.getParentFile().listFiles((d, n) -> n.startsWith("TRIM_") && n.endsWith(".mp4"));
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        extractor.setDataSource(saved[0].getAbsolutePath());
        // Walks every sample of track 0 and keeps the time of the last one. Times are in
        // microseconds, so the trim end in ms is scaled by 1000.
        extractor.selectTrack(0);
        long last = 0;
        while (extractor.readSampleData(java.nio.ByteBuffer.allocate(64), 0) >= 0) {
            last = extractor.getSampleTime();
            extractor.advance();
        }
        // The first sample at or past the trim end is the last one kept (one 240 fps frame).
        assertTrue("last sample " + last, Math.abs(last - bar.getTrimEnd() * 1000L) < 5000);
    }

    /** A second pass of thumbnails (here a surface resize) puts its tiles in place of the first's. */
    @Test
    public void theStripKeepsOneTilePerThumbnail() throws Exception {
        open(uri, true);
        final LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.frame_thumbs);
        assertTrue(TestHost.waitFor(() -> thumbs.getChildCount() >= 8, 30000));
        // The resize is called straight away with no texture. After settle, the strip must hold 8
        // tiles, not 16.
        activity.onSurfaceTextureSizeChanged(null, 720, 1280);
        TestHost.settle(30000, "thumb.request.thread", "decoder.thread");
        assertEquals(8, thumbs.getChildCount());
    }

    @Test
    public void aThumbnailAheadOfItsPredecessorsGetsItsOwnPlace() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/broken.mp4");
        FileOutputStream out = new FileOutputStream(broken);
        out.write(new byte[]{1, 2, 3});
        out.close();
        open(TestHost.addMedia(broken.getAbsolutePath(), "video/mp4"), true);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Index 1 arrives before index 0. Both tiles must still land in place, with slot 1 showing
        // the bitmap sent for index 1.
        activity.onThumbReady(1, second);
        activity.onThumbReady(0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(activity.getMainLooper()).idle();
        LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.frame_thumbs);
        assertEquals(2, thumbs.getChildCount());
        assertEquals(second, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) thumbs.getChildAt(1)).getDrawable()).getBitmap());
    }

    @Test
    public void anUnchangedVideoThatIsNotSlowMotionClosesUntouched() throws Exception {
        // The length is kept so the check can show the file was not rewritten.
        long length = video.length();
        open(uri, false);
        // With nothing edited and no slow motion, save just closes the editor.
        select(R.id.save_slomo);
        assertTrue(activity.isFinishing());
        assertEquals(length, video.length());
    }

    @Test
    public void anUnchangedVideoJustClosesWithItsSlowMotionTrailer() throws Exception {
        open(uri, true);
        // A slow-motion clip with no edits also just closes. It adds no row, and the file still
        // ends with its original trailer.
        select(R.id.save_slomo);
        assertTrue(activity.isFinishing());
        assertEquals(1, videoRows());
        assertEquals("smse1090", readTrailer(video));
    }
}
