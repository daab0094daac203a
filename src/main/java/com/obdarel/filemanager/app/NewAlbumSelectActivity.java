package com.obdarel.filemanager.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.NewAlbumFragment;

/**
 * Hosts NewAlbumFragment and hands it the launching intent's extras as its arguments.
 */
public class NewAlbumSelectActivity extends AbstractGalleryActivity{
	 
	public static final String TAG = "AlbumSelectActivity";
	public static final String TARGET_PATH = "targetpath";
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album_select);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        setMargin(toolbar, false);
        // After a recreation the fragment manager has restored the fragment; it is kept.
        AbstractGalleryFragment fragment = (AbstractGalleryFragment) getSupportFragmentManager()
                .findFragmentByTag("NewAlbumFragment");
        if (fragment == null) {
            fragment = new NewAlbumFragment();
            // If the intent has no extras, the fragment receives null arguments.
            Bundle data = getIntent().getExtras();
            fragment.setArguments(data);

            fragment.setHasOptionsMenu(true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.new_album_select_container, fragment,"NewAlbumFragment");
            transaction.commit();
        }
        setContent(fragment);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on once, at its up event: the activity's Back hands it to the content
        // fragment first and goes on to close the activity when the fragment leaves it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
