/*
 * Hosts a CollapseManageFragment below a toolbar that has only an up button. When the activity is
 * destroyed, it asks the fragment whether any checks changed and, if so, tells the application's
 * data manager through notifyCollapseChanged. The fragment is found and added under the tag
 * "AbstractGalleryFragment", so that lookup and the add have to use the same string.
 */
package com.obdarel.filemanager.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.CollapseManageFragment;

public class CollapseAlbumsManageActivity extends AppCompatActivity {
    public static final String TAG = "CollapseAlbumsManageActivity";
    private CollapseManageFragment mFragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collapse_album_manage_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(null);
        }
        // After a recreation the fragment manager has restored the fragment; it is kept.
        mFragment = (CollapseManageFragment) getSupportFragmentManager()
                .findFragmentByTag("AbstractGalleryFragment");
        if (mFragment == null) {
            mFragment = new CollapseManageFragment();
            mFragment.setHasOptionsMenu(true);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(R.id.album_page_container, mFragment,
                    "AbstractGalleryFragment");
            transaction.commit();
        }
    }

    /**
     * Only home is consumed here. Any other item returns false, so the platform passes it on to
     * the fragment, which registered an options menu.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHome = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isHome = true;
                break;
            default:
                break;
        }
        return isHome;
    }

    /**
     * mFragment is always set in onCreate. onDestroy also runs when the activity is recreated
     * after a configuration change, so the data manager can be notified then as well.
     */
    @Override protected void onDestroy() {
        boolean isChanged = mFragment.isCheckChanged();
        if (isChanged) {
            GalleryApp app = ((GalleryApp) getApplication());
            app.getDataManager().notifyCollapseChanged();
        }
        super.onDestroy();
    }
}
