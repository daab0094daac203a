/*
 * Photo picker activity. It inflates the album page, registers itself with FileManagerApplication
 * unless it was started as a replacement, and adds a FilterSelectionFragment built from the intent
 * extras plus a media path. Without storage permission it asks half a second later; once
 * permission is granted it restarts with the same intent, and a denial finishes it. The fragment
 * hands picked paths to deliverPicked, which routes them by the SELECTION_TAG extra. onNewIntent
 * applies later intents to the running instance, and Back acts only on key-up.
 */
package com.obdarel.filemanager.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;
import android.widget.Toolbar;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.collage.CollageProcessActivity;
import com.obdarel.filemanager.app.fragment.CreateFragment;
import com.obdarel.filemanager.app.fragment.FilterSelectionFragment;
import com.obdarel.filemanager.utils.gallery.PermissionUtil;

import java.util.ArrayList;

public class FilterSelectionModeActivity extends AbstractGalleryActivity {
    public static final String TAG = FilterSelectionModeActivity.class.getSimpleName();
    public static final String PHOTO_COUNT = "com.ralsalia.gallery.maxcount";
    public static final String PHOTO_LIST = "com.ralsalia.gallery.imagelist";
    public static final String PHOTO_PATH_LIST = "path_list";
    public static final String ACTION = "com.ralsalia.gallery.GET_CONTENT";
    public static final String KEY_GET_CONTENT = "get-content";
    public static final String TARGET_PATH = "targetpath";
    public static final String REPLACE_PATH = "replace_path";

    public static final String SELECTED_PATH = "select_path";
    public static final String ACTIVITY_BACK = "activity_back";

    public static final String SELECTION_TAG = "SELECTION_TAG";

    public static final String ACTIVITY_FINISH = "activity_should_finish";

    public static final String ACTIVITY_REPLACE = "activity_replace";
    /**
     * Delay in milliseconds before the permission request is posted.
     */
    private static final int MESSAGE_TIME = 500;

    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.album_page);
        checkDataBase(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarShadow = findViewById(R.id.toolbar_shadow);
        setActionBar(toolbar);
        setMargin(toolbar, false);
        // Intents carrying ACTIVITY_REPLACE leave the application's reference to the current
        // picker unchanged.
        if (getApplication() instanceof FileManagerApplication
                && !getIntent().hasExtra(ACTIVITY_REPLACE)) {
            ((FileManagerApplication) getApplication())
                    .setFilterSelectionModeActivity(this);
        }
        boolean hasPermissions = PermissionUtil.checkPermissions(this,
                AbstractGalleryActivity.class.getName());
        if (!hasPermissions) {
            // The request is posted to run after the delay rather than immediately inside
            // onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionUtil.checkAndRequestPermissions(
                            FilterSelectionModeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_STORAGE_PERMISSION);
                }
            }, MESSAGE_TIME);
        } else {
            checkDataBase(this);
            addBundleAndFragment();
        }

    }

    /**
     * The fragment is added and restored under the tag "PrivateAlbumFragment", and the same string
     * is used for lookup, so the two must match.
     */
    private void addBundleAndFragment() {
        // After a recreation the fragment manager has restored the fragment; it is kept.
        AbstractGalleryFragment restored = (AbstractGalleryFragment) getSupportFragmentManager()
                .findFragmentByTag("PrivateAlbumFragment");
        if (restored != null) {
            setContent(restored);
            return;
        }
        AbstractGalleryFragment fragment = new FilterSelectionFragment();
        fragment.setHasOptionsMenu(true);
        Bundle localBundle = getIntent().getExtras();
        // Without intent extras no fragment is added and the page stays empty.
        if(localBundle == null) return;
        String strPath = getDataManager().getTopSetPath(32);
        localBundle.putString("media-path", strPath);
        // The fragment's arguments are the intent's extras plus "media-path".
        fragment.setArguments(localBundle);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.album_page_container, fragment,
                "PrivateAlbumFragment");
        ft.commit();
        setContent(fragment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            // An empty result array leaves the activity open with no action.
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // Restart the activity now that storage access is granted
                    finish();
                    Intent intent = getIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        } else {
            Log.e(TAG, "Illegal permission");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the first matching extra is acted on, checked in the order SELECTED_PATH,
        // ACTIVITY_BACK, ACTIVITY_FINISH. New paths are copied into the activity's own intent, so
        // later reads of getIntent see them.
        if (intent.hasExtra(SELECTED_PATH)) {
            boolean isShow = intent.getExtras().getBoolean(SELECTED_PATH,false);
            ArrayList<String> paths = intent.getExtras().getStringArrayList(
                    PHOTO_PATH_LIST);
            getIntent().putStringArrayListExtra(PHOTO_PATH_LIST,paths);
            setPhotoChangeState(isShow);
        } else if (intent.hasExtra(ACTIVITY_BACK)) {
            setPhotoChangeState(false);
        }
        else if (intent.hasExtra(ACTIVITY_FINISH)) {
            finish();
        }
    }

    /**
     * Done in the picker: a collage opens with the picked photos; the Create tab's face show and
     * video story pickers hand them to their app; the other pickers hand the paths back to their
     * caller ("com.ralsalia.gallery.imagelist"), once face show has at least 5 and video story 6.
     */
    public void deliverPicked(ArrayList<String> paths) {
        // Worked example: type 3 with 4 paths needs 5, so a toast shows the face show message with
        // 5 and the activity stays open. Type 1 with 6 paths passes. Any other type needs at least
        // one path.
        int type = getIntent().getIntExtra(SELECTION_TAG, 0);
        int min = type == 3 ? 5 : type == 1 ? 6 : 1;
        if (paths.size() < min) {
            int msg = type == 3 ? R.string.face_show_requires_min_num
                    : R.string.video_story_requires_min_num;
            Toast.makeText(this, String.format(getString(msg), min), Toast.LENGTH_SHORT).show();
            return;
        }
        // Every route below ends in finish, and only the too-few-paths case returns early.
        if ((type == 3 || type == 1)
                && getIntent().getBooleanExtra(CreateFragment.KEY_FROM_FACE_SHOW_BUTTON, false)) {
            // From the Create tab: the app makes the video and answers the tab itself.
            ((FilterSelectionFragment) mContent).launchDranoto(type, paths);
        } else if (type == 4) {
            Intent collage = new Intent(this, CollageProcessActivity.class);
            collage.putStringArrayListExtra(CollageProcessActivity.PICTURE_LIST, paths);
            startActivity(collage);
        } else {
            // The caller receives the paths under PHOTO_LIST with RESULT_OK.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(PHOTO_LIST, paths));
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on once, at its up event: the activity's Back hands it to the content
        // first and closes the activity when no content takes it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The down event is consumed without action, so one press of Back triggers
            // onBackPressed only once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
