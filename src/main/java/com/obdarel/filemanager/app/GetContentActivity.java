/*
 * Serves a request to pick content: the launching intent's MIME type picks a media path and id,
 * which go with get-content and allow-multiple flags into the arguments of an AlbumSetFragment in
 * the page container. onCreate sets the layout and then runs initView, which sets up the toolbar
 * before placing the fragment. A fragment restored under AlbumFragment.TAG is kept in place of the
 * new one. Results from activities started with request code 106 or 107 are handed back to the
 * caller, and this activity then closes.
 */
package com.obdarel.filemanager.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.AlbumFragment;
import com.obdarel.filemanager.app.fragment.AlbumSetFragment;

public class GetContentActivity extends AbstractGalleryActivity {
    /**
     * The content fragment, either newly built or the one restored by the fragment manager, and
     * passed to setContent.
     */
    private AbstractGalleryFragment fragment;

    private static final String VIDEO_INTENT_TYPE = "video/*";
    private static final String IMAGE_INTENT_TYPE = "image/*";
    private Toolbar mToolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_get_content);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = new Bundle();
            String type = intent.getType();
            String media_path;
            int media_id;
            if (IMAGE_INTENT_TYPE.equals(type)) {
                media_path = "/local/image";
                media_id = 2;
            } else if (VIDEO_INTENT_TYPE.equals(type)) {
                media_path = "/local/video";
                media_id = 3;
            } else {
                media_path = "/local/select/all";
                media_id = 1;
            }
            data.putString("media-path", media_path);
            data.putInt("media-id", media_id);
            data.putBoolean("get-content", true);
            // Multiple selection is asked for through the standard extra key, placed in the
            // fragment's arguments rather than on the intent.
            data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, true);

            initActionBar();
            resetToolBarPosition();
            fragment = new AlbumSetFragment();
            fragment.setHasOptionsMenu(true);
            fragment.setArguments(data);
            FragmentManager fm = getSupportFragmentManager();
            // The AlbumSetFragment is added under AlbumFragment.TAG, so a lookup by that tag
            // returns this fragment. After a recreation the restored one is kept.
            AbstractGalleryFragment restored =
                    (AbstractGalleryFragment) fm.findFragmentByTag(AlbumFragment.TAG);
            if (restored != null) {
                fragment = restored;
            } else {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.album_page_container, fragment,
                        AlbumFragment.TAG);
                transaction.commit();
            }
            setContent(fragment);

        }
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // mToolbarShadow is inherited from the base activity and is only filled in here from the
        // layout.
        mToolbarShadow = findViewById(R.id.toolbar_shadow);
        setActionBar(mToolbar);
        setMargin(mToolbar, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 106:
            // A pick made in an album of the collapsed albums page is handed on too; backing out
            // of that page leaves this one open.
            if (resultCode == RESULT_OK) {
                GetContentActivity.this.setResult(resultCode, data);
                finish();
            }
            break;
        // Unlike 106, this result is passed back and the activity closes whatever the result code,
        // cancel included.
        case 107:
            GetContentActivity.this.setResult(resultCode, data);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public int getCurrentPage() {
        // This activity always reports page 1.
        return 1;
    }
}
