/*
 * Hosts a details fragment and a map fragment from the details layout, under a toolbar whose home
 * arrow closes the activity. The window is flagged secure, which keeps its content out of
 * screenshots and non-secure displays. onCreate registers the details fragment as the map
 * fragment's ready callback. Both fragments are looked up by id, so they must be declared in the
 * inflated layout.
 */
package com.obdarel.filemanager.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.DetailsFragment;

public class DetailsActivity extends AppCompatActivity {
    public static final String DETAILS_ACTION = "com.obdarel.filemanager.gallery.DetailsAction";

    private LinearLayout mMapContainer;
    public static final String TAG = DetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.details_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            // A null title leaves only the up arrow in the toolbar.
            actionBar.setTitle(null);
        }

        FragmentManager fm = getSupportFragmentManager();
        DetailsFragment fragment = (DetailsFragment) fm
                .findFragmentById(R.id.details_fragment);

        SupportMapFragment mapFragment = (SupportMapFragment) fm
                .findFragmentById(R.id.map_fragment);
        // The map fragment calls back the details fragment once the map is ready, so
        // DetailsFragment serves as the map-ready callback.
        mapFragment.getMapAsync(fragment);
        mMapContainer = (LinearLayout) findViewById(R.id.map_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            break;
        }
        // Items other than home return false, which leaves them to other handlers.
        return result;
    }

    public void onLatLngReady() {
        if (mMapContainer == null) {
            return;
        }
    }
}
