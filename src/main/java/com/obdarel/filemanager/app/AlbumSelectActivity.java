/*
 * Hosts the album selection fragment under a toolbar, with the same setup as the album page but
 * without a floating menu. When the intent has extras, they become the fragment's arguments. A
 * fragment already restored under its tag is reused; otherwise the new one is added to the
 * container. The attached instance is then passed to setContent, and with no extras nothing is
 * attached.
 */
package com.obdarel.filemanager.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.AlbumSelectFragment;

public class AlbumSelectActivity extends AbstractGalleryActivity {
	
	@SuppressWarnings("unused")
	public static final String TAG = AlbumSelectActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_select);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		mToolbarShadow = findViewById(R.id.toolbar_shadow);
		setActionBar(toolbar);	
		setMargin(toolbar, false);
		AbstractGalleryFragment fragment = new AlbumSelectFragment();				
		fragment.setHasOptionsMenu(true);
		Bundle data = getIntent().getExtras();
		
		if(data != null) {
			fragment.setArguments(data);
			// After a recreation the fragment manager has restored the page; it is kept.
			AbstractGalleryFragment restored = (AbstractGalleryFragment)
					getSupportFragmentManager().findFragmentByTag(AlbumSelectFragment.TAG);
			if (restored != null) {
				fragment = restored;
			} else {
				FragmentTransaction transaction = 
					getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.album_select_container, fragment, AlbumSelectFragment.TAG);
				transaction.commit();
			}
			setContent(fragment);	
		}
	}
}
