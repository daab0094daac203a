/*
 * Hosts the collage screen: on creation it puts a collage fragment into the page container, with
 * the launching intent's extras as its arguments, or reuses a fragment already restored under the
 * same tag. Intents delivered later to the running screen copy one recognized extra into the
 * stored intent. Finishing plays a slide-left transition.
 */
package com.obdarel.filemanager.collage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;

public class CollageProcessActivity extends AbstractGalleryActivity {

    public static final String TAG = CollageProcessActivity.class.getSimpleName();
    public static final String PICTURE_LIST = "photo_path";
    public static final String PICTURE_PATH = "piece_path";
    public static final String BACK_TAG = "back_tag";
    public static final String PICTURE_SIZE = "piece_size";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collage_page);

        AbstractGalleryFragment collageFragment = new CollageFragment();
        // Set before the fragment is added, so it can add its own items to this screen's options
        // menu.
        collageFragment.setHasOptionsMenu(true);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A recreated screen gets its fragment back from the saved state, and keeps only that one.
        // Without extras no fragment is added, so the container stays empty and setContent is
        // never called.
        AbstractGalleryFragment restored = (AbstractGalleryFragment) getSupportFragmentManager()
                .findFragmentByTag("CollageFragment");
        if (restored != null) {
            setContent(restored);
        } else if (bundle != null) {
            // The fragment reads the same extras bundle the screen was launched with.
            collageFragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.collage_page_container, collageFragment, "CollageFragment");
            ft.commit();
            setContent(collageFragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getIntent() != null) {
            // Only the first key found is copied, checked in the order piece path, back tag, photo
            // list. The stored intent is changed in place, so later getIntent calls see the new
            // value.
            if (intent.hasExtra(PICTURE_PATH)) {
                getIntent().putExtra(PICTURE_PATH, intent.getStringExtra(PICTURE_PATH));
            } else if (intent.hasExtra(BACK_TAG)) {
                getIntent().putExtra(BACK_TAG, intent.getBooleanExtra(BACK_TAG, false));
            } else if (intent.hasExtra(PICTURE_LIST)) {
                getIntent().putExtra(PICTURE_LIST, intent.getStringExtra(PICTURE_LIST));
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after finish so this pair of animations replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
    }
}
