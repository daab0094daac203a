/*
 * Robolectric tests of the gallery's Create tab, which check its entry buttons, the sample and
 * companion-app video previews, the paths kept in the "Gallery" preferences and the My creations
 * list. Each test opens GalleryActivity, clicks the Create tab and drains the main looper, then
 * looks up the CreateFragment among the support fragments. Companion-app results reach the page in
 * one of two ways: direct calls on the activity's Dranoto listener, or a full picker round trip
 * whose forwarded result is handed back with receiveResult. TestHost.dranotoApps must run before
 * the tab opens for the face show and video story rows to appear. Successive clicks on the page
 * are separated by 310 ms sleeps.
 */
package com.obdarel.filemanager.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.TestHost;
import com.obdarel.filemanager.app.CreateFaceShowDialog;
import com.obdarel.filemanager.app.FilterSelectionModeActivity;
import com.obdarel.filemanager.app.adapter.FilterSelectionAdapter;
import com.obdarel.filemanager.app.view.PhotoItem;
import com.obdarel.filemanager.app.GalleryActivity;
import com.obdarel.filemanager.app.view.CustomVideoPreviewView;
import com.obdarel.filemanager.collage.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CreateFragmentTest {
    /**
     * Folder for the story and face show video files that the tests create with TestHost.picture.
     */
    private static final String STORIES = "/storage/emulated/0/Movies/VideoStory/";

    @Before
    public void setUp() {
        TestHost.storage();
        TestHost.media();
        // listFiles returns null when the folder does not exist, so the loop guards against null.
        // Emptying the folder makes the empty creations title and the single collage in
        // myCreationsListsTheSavedCollages hold in every test.
        File[] old = FileUtil.getCreationsDir().listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static GalleryActivity openCreateTab() {
        // setup() takes the activity through create, start and resume, so the tab views exist
        // before the click.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        activity.findViewById(R.id.tab_create).performClick();
        // Drains work the tab click posted, so the Create fragment is attached and laid out before
        // any test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CreateFragment page(GalleryActivity activity) {
        // Returns the first CreateFragment the support fragment manager holds; a missing page
        // fails the test at once.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager()
                .getFragments()) {
            if (f instanceof CreateFragment) {
                return (CreateFragment) f;
            }
        }
        throw new AssertionError("no Create page");
    }

    @Test
    public void collageEntryOpensThePickerAndTheOtherEntriesNeedTheirApps() {
        // TestHost.dranotoApps is not called here, so only the collage entry shows.
        GalleryActivity activity = openCreateTab();
        View root = page(activity).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.collage_lay).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.face_show_lay).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.video_story_lay).getVisibility());
        // No creations yet: no title.
        assertEquals(View.GONE, root.findViewById(R.id.my_creations_title).getVisibility());

        root.findViewById(R.id.collage_btn).performClick();
        // The collage button starts the picker with an implicit GET_CONTENT action and selection
        // tag 4.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ralsalia.gallery.GET_CONTENT", picker.getAction());
        assertEquals(4, picker.getIntExtra("SELECTION_TAG", 0));
        // Resolving the intent through the package manager checks that the app's own
        // FilterSelectionModeActivity answers that action.
        assertEquals("com.obdarel.filemanager.app.FilterSelectionModeActivity",
                activity.getPackageManager().resolveActivity(picker, 0).activityInfo.name);
    }

    @Test
    public void withTheAppsFaceShowAndVideoStoryOpenThePickerAndSamplesArePreviewed()
            throws Exception {
        // Once the companion apps are present, both rows show and the preview list holds two
        // samples, the face show sample first.
        TestHost.dranotoApps();
        GalleryActivity activity = openCreateTab();
        CreateFragment page = page(activity);
        View root = page.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.face_show_lay).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.video_story_lay).getVisibility());
        assertEquals(2, page.mPreviewAdapter.getItemCount());

        root.findViewById(R.id.face_show_btn).performClick();
        Intent faceShow = shadowOf(activity).getNextStartedActivity();
        // The face show entry uses selection tag 3 and marks the intent as coming from the face
        // show button. The video story entry uses tag 1.
        assertEquals(3, faceShow.getIntExtra("SELECTION_TAG", 0));
        assertTrue(faceShow.getBooleanExtra(CreateFragment.KEY_FROM_FACE_SHOW_BUTTON, false));
        Thread.sleep(310);
        root.findViewById(R.id.video_story_btn).performClick();
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, story.getIntExtra("SELECTION_TAG", 0));

        // A tap on the face show sample opens its introduction; "Got it" closes it.
        Thread.sleep(310);
        // TestHost.rows collects the list's children of the given view type, in list order.
        List<CustomVideoPreviewView> previews = TestHost.rows((RecyclerView) root.findViewById(
                R.id.video_preview_recycler_view), CustomVideoPreviewView.class);
        assertTrue(previews.get(0).isSampleVideo());
        previews.get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CreateFaceShowDialog && dialog.isShowing());
        // Neither preview plays while the introduction dialog is open.
        assertFalse(previews.get(0).isPlaying() || previews.get(1).isPlaying());
        // The looper is drained after "Got it" so the dismissal and any posted playback restart
        // have run before the checks.
        dialog.findViewById(R.id.faceshow_getstart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closed, the most visible preview plays again, and only that one.
        assertTrue(previews.get(0).isPlaying() ^ previews.get(1).isPlaying());
    }

    @Test
    public void resultsHandedBackUpdateTheStoredPathsAndPreviews() throws Exception {
        TestHost.dranotoApps();
        GalleryActivity activity = openCreateTab();
        CreateFragment page = page(activity);
        SharedPreferences prefs = activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE);
        // The files only need to exist at these paths, so TestHost.picture writes them even though
        // they are named .mp4.
        String first = TestHost.picture(STORIES + "s1.mp4", 4, 4, Color.BLACK).getPath();
        String second = TestHost.picture(STORIES + "s2.mp4", 4, 4, Color.BLACK).getPath();
        String face = TestHost.picture(STORIES + "face.mp4", 4, 4, Color.BLACK).getPath();

        // A new story replaces the sample; the same story reported twice is previewed once.
        activity.getDranotoListener().getVideoStoryPath(first);
        activity.getDranotoListener().getVideoStoryPath(first);
        activity.getDranotoListener().getVideoStoryPath(second);
        // Both the sample flag and the set of story paths are persisted, not just shown.
        assertFalse(prefs.getBoolean(CreateFragment.KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW, true));
        Set<String> stored = prefs.getStringSet(CreateFragment.KEY_VIDEO_STORY_VIDEO_PATH, null);
        assertEquals(new HashSet<String>(java.util.Arrays.asList(first, second)), stored);
        assertEquals(3, page.mPreviewAdapter.getItemCount());

        // The face show video takes the face show sample's slot, so the count stays at 3.
        activity.getDranotoListener().getFaceShowPath(face);
        assertEquals(face, prefs.getString(CreateFragment.KEY_FACE_SHOW_VIDEO_PATH, null));
        assertFalse(prefs.getBoolean(CreateFragment.KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW, true));
        assertEquals(3, page.mPreviewAdapter.getItemCount());

        // The story app reports the stories it still has: the stored set follows it.
        activity.getDranotoListener().getVideoStoryValidate(new String[] {second});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<String>(java.util.Collections.singleton(second)),
                prefs.getStringSet(CreateFragment.KEY_VIDEO_STORY_VIDEO_PATH, null));

        // Called with no path, so the stored face show path is cleared.
        activity.getDranotoListener().getFaceShowValidateState();
        assertEquals(null, prefs.getString(CreateFragment.KEY_FACE_SHOW_VIDEO_PATH, null));
    }

    /**
     * Taps the Create tab's button, picks every picture in its picker and Done; the picker hands
     * the picks to the app's stand-in, whose result the device forwards to the gallery. Returns
     * the video the app wrote.
     */
    private static String roundTrip(GalleryActivity activity, int button, int pictures) throws Exception {
        // Spaces this click from any earlier click on the page.
        Thread.sleep(310);
        page(activity).getView().findViewById(button).performClick();
        // The request is kept so the companion app's result can later be delivered against it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is launched from a copy of the request, as the system would.
        FilterSelectionModeActivity picker = Robolectric.buildActivity(
                FilterSelectionModeActivity.class, new Intent(request)).setup().get();
        // Waits until the grid holds pictures + 1 rows. The loop below clicks only the PhotoItem
        // rows, selecting every picture.
        assertTrue(TestHost.waitForRows(picker, pictures + 1));
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        for (PhotoItem item : TestHost.rows(grid, PhotoItem.class)) {
            item.performClick();
        }
        ((FilterSelectionAdapter) grid.getAdapter()).getActionModeHandler().onActionItemClicked(null,
                new RoboMenuItem(R.id.action_done));
        // After Done the picker finishes and starts the companion app.
        assertTrue(picker.isFinishing());
        Intent app = shadowOf(picker).getNextStartedActivity();
        // With FLAG_ACTIVITY_FORWARD_RESULT, the app's result goes to the gallery rather than to
        // the finished picker.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        Class<? extends Activity> cls = Class.forName(activity.getPackageManager()
                .resolveActivity(app, 0).activityInfo.name).asSubclass(Activity.class);
        Activity answer = Robolectric.buildActivity(cls, app).setup().get();
        // Replays the app's result code and data to the gallery against the original request,
        // completing the forward.
        shadowOf(activity).receiveResult(request, shadowOf(answer).getResultCode(),
                shadowOf(answer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String video = shadowOf(answer).getResultIntent().getData().getPath();
        // The app made its video of every picture picked.
        assertEquals(pictures, com.obdarel.filemanager.shadows.MediaContainer.read(video).get(0).samples.size());
        // The returned path is the file named in the result's data URI.
        return video;
    }

    @Test
    public void faceShowAndVideoStoryPicksComeBackAsTheirAppsVideos() throws Exception {
        TestHost.dranotoApps();
        // Storage permissions are granted so the picker can read and the app can write.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Six 8×8 gray PNGs, each registered in the media store with a taken time one millisecond
        // apart.
        for (int i = 1; i <= 6; i++) {
            String path = TestHost.picture("/storage/emulated/0/DCIM/Camera/p" + i + ".png", 8, 8,
                    Color.GRAY).getPath();
            TestHost.addMedia(path, "image/png", 1700000000000L + i, 8, 8);
        }
        // TestHost.faces gets the same count and base time as the six pictures.
        TestHost.faces(6, 1700000000000L);
        GalleryActivity activity = openCreateTab();
        SharedPreferences prefs = activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE);

        String face = roundTrip(activity, R.id.face_show_btn, 6);
        assertTrue(new File(face).exists());
        assertEquals(face, prefs.getString(CreateFragment.KEY_FACE_SHOW_VIDEO_PATH, null));
        List<CustomVideoPreviewView> previews = TestHost.rows((RecyclerView) page(activity).getView()
                .findViewById(R.id.video_preview_recycler_view), CustomVideoPreviewView.class);
        // The app's face show video now fills the first preview slot that the sample held.
        assertEquals(face, previews.get(0).getPath());

        String story = roundTrip(activity, R.id.video_story_btn, 6);
        // The story's path joins the stored set rather than replacing it.
        assertTrue(prefs.getStringSet(CreateFragment.KEY_VIDEO_STORY_VIDEO_PATH, null).contains(story));
    }

    @Test
    public void aStoryOpensInItsAppAndDismissRemovesIt() throws Exception {
        TestHost.dranotoApps();
        GalleryActivity activity = openCreateTab();
        CreateFragment page = page(activity);
        String story = TestHost.picture(STORIES + "s1.mp4", 4, 4, Color.BLACK).getPath();
        activity.getDranotoListener().getVideoStoryPath(story);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.video_preview_recycler_view);
        CustomVideoPreviewView preview = null;
        // Keeps the last preview whose path equals the story. The click below throws if none
        // matches.
        for (CustomVideoPreviewView view : TestHost.rows(list, CustomVideoPreviewView.class)) {
            preview = story.equals(view.getPath()) ? view : preview;
        }
        Thread.sleep(310);
        preview.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // A tap on a story opens it in the story app with an explicit action, and the file path
        // goes in an extra.
        assertEquals("com.dranoto.videostory.VIDEO_STORY_AUTO", open.getAction());
        assertEquals(story, open.getStringExtra("com.dranoto.videostory.videofile"));

        int before = page.mPreviewAdapter.getItemCount();
        preview.findViewById(R.id.menu_btn).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The dismiss item is fired straight through the popup's listener, since Robolectric draws
        // no menu to tap.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.dismiss_btn));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before - 1, page.mPreviewAdapter.getItemCount());
        // The dismissed path is also stored, apart from the story path set.
        assertTrue(activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE)
                .getStringSet(CreateFragment.KEY_VIDEO_STORY_DISMISS_PATH, null).contains(story));
    }

    @Test
    public void myCreationsListsTheSavedCollages() throws Exception {
        File dir = FileUtil.getCreationsDir();
        // One collage file in the creations folder gives one item and makes the title visible.
        TestHost.picture(new File(dir, "Collage_1.jpg").getPath(), 10, 10, Color.MAGENTA);
        GalleryActivity activity = openCreateTab();
        View root = page(activity).getView();
        RecyclerView creations = (RecyclerView) root.findViewById(R.id.my_creations_view);
        assertEquals(1, creations.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.my_creations_title).getVisibility());
    }

    @Test
    public void aStoredFaceShowVideoWhoseFileIsGoneIsNotPreviewed() {
        TestHost.dranotoApps();
        // The stored face show file does not exist and the face show sample is turned off, so
        // neither is previewed.
        RuntimeEnvironment.getApplication().getSharedPreferences("Gallery", Context.MODE_PRIVATE)
                .edit().putString(CreateFragment.KEY_FACE_SHOW_VIDEO_PATH, STORIES + "gone.mp4")
                .putBoolean(CreateFragment.KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW, false).apply();
        // Only the video story sample is left.
        assertEquals(1, page(openCreateTab()).mPreviewAdapter.getItemCount());
    }

    private static List<CustomVideoPreviewView> previews(CreateFragment page) {
        return TestHost.rows((RecyclerView) page.getView().findViewById(
                R.id.video_preview_recycler_view), CustomVideoPreviewView.class);
    }

    /**
     * Paths of the previews in list order; used to check order as well as content.
     */
    private static List<String> shown(CreateFragment page) {
        List<String> paths = new ArrayList<String>();
        for (CustomVideoPreviewView view : previews(page)) {
            paths.add(view.getPath());
        }
        return paths;
    }

    @Test
    public void previewsTakenOffTheListLeaveTheScreen() throws Exception {
        TestHost.dranotoApps();
        GalleryActivity activity = openCreateTab();
        CreateFragment page = page(activity);
        String first = TestHost.picture(STORIES + "s1.mp4", 4, 4, Color.BLACK).getPath();
        String second = TestHost.picture(STORIES + "s2.mp4", 4, 4, Color.BLACK).getPath();
        activity.getDranotoListener().getVideoStoryPath(first);
        activity.getDranotoListener().getVideoStoryPath(second);
        // The order starts with the face show slot, then the stories in the order reported.
        assertEquals(Arrays.asList(CreateFragment.SAMPLE_FACE_SHOW_PATH, first, second), shown(page));

        // The first story's file is deleted: on resume, in view, it is dropped instead of played.
        new File(first).delete();
        // A pause and resume recheck the previews in view, and the deleted story is removed rather
        // than played.
        page.onPause();
        page.onResume();
        assertEquals(Arrays.asList(CreateFragment.SAMPLE_FACE_SHOW_PATH, second), shown(page));

        // The face show sample at the top is dismissed.
        previews(page).get(0).findViewById(R.id.menu_btn).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.dismiss_btn));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(second), shown(page));
    }

    @Test
    public void aFaceShowVideoTheAppNoLongerKeepsLeavesAnEmptyList() throws Exception {
        TestHost.dranotoApps();
        String face = TestHost.picture(STORIES + "face.mp4", 4, 4, Color.BLACK).getPath();
        // Both samples are off and a real face show file is stored, so the list holds only that
        // video.
        RuntimeEnvironment.getApplication().getSharedPreferences("Gallery", Context.MODE_PRIVATE)
                .edit().putString(CreateFragment.KEY_FACE_SHOW_VIDEO_PATH, face)
                .putBoolean(CreateFragment.KEY_FACE_SHOW_SAMPLE_VIDEO_SHOW, false)
                .putBoolean(CreateFragment.KEY_VIDEO_STORY_SAMPLE_VIDEO_SHOW, false).apply();
        GalleryActivity activity = openCreateTab();
        CreateFragment page = page(activity);
        assertEquals(Arrays.asList(face), shown(page));

        // Without a path the face show entry is cleared. The empty list is checked through the
        // list view's zero height.
        activity.getDranotoListener().getFaceShowValidateState();
        assertEquals(0, page.getView().findViewById(R.id.video_preview_recycler_view)
                .getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "land")
    public void theSampleDialogStacksItsBoxesInSplitScreen() throws Exception {
        TestHost.dranotoApps();
        GalleryActivity activity = openCreateTab();
        Thread.sleep(310);
        previews(page(activity)).get(0).performClick();
        CreateFaceShowDialog dialog = (CreateFaceShowDialog) ShadowDialog.getLatestDialog();
        LinearLayout container = (LinearLayout) dialog.findViewById(R.id.container);
        assertEquals(LinearLayout.HORIZONTAL, container.getOrientation());

        shadowOf(activity).setInMultiWindowMode(true);
        // resetDialog is rerun on the same dialog after multi-window mode is set, and the same
        // container turns vertical.
        CreateFaceShowDialog.resetDialog(dialog, false, activity, true);
        assertEquals(LinearLayout.VERTICAL, container.getOrientation());
    }

}
