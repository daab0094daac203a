package com.obdarel.filemanager.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.AlbumSelectFragment;
import com.obdarel.filemanager.app.fragment.AlbumSetFragment;

/**
 * The albums collapsed into one entry ("media-path" /local/collapsed, _image or _video). With
 * "select-path" it is a target picker like AlbumSelectActivity and returns "path-return";
 * otherwise an album opens as on the album list, and a get-content pick is handed back.
 */
public class CollapseAlbumsActivity extends AbstractGalleryActivity {
    public static final String TAG = CollapseAlbumsActivity.class.getSimpleName();
    private static final int REQUEST_PICK = 107;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarShadow = findViewById(R.id.toolbar_shadow);
        setActionBar(toolbar, false);
        Bundle data = getIntent().getExtras();
        if (data == null) {
            data = new Bundle();
        }
        AbstractGalleryFragment fragment = data.getBoolean("select-path", false)
                ? new AlbumSelectFragment() : new AlbumSetFragment();
        fragment.setHasOptionsMenu(true);
        fragment.setArguments(data);
        // After a recreation the fragment manager has restored the page; it is kept.
        AbstractGalleryFragment restored = (AbstractGalleryFragment)
                getSupportFragmentManager().findFragmentByTag(TAG);
        if (restored != null) {
            fragment = restored;
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.album_select_container, fragment, TAG);
            transaction.commit();
        }
        setContent(fragment);
    }

    @Override
    public int getCurrentPage() {
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
