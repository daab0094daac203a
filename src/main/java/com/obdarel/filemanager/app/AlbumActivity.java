/*
 * Hosts an album fragment under a toolbar and runs a floating action menu with two actions.
 * onCreate inflates the layout and installs the toolbar as the action bar. Only when the launching
 * intent carries extras does it pass them to the fragment, reuse a fragment restored by tag or add
 * a new one, and then wire the menu. The menu's expand and collapse listener keeps isMenuOpen and
 * a background overlay in step. Tapping the overlay collapses the menu, and each action button
 * starts another activity for a result and then collapses the menu.
 */
package com.obdarel.filemanager.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.AlbumFragment;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.view.FloatingActionButton;
import com.obdarel.filemanager.view.FloatingGalleryActionsMenu;

public class AlbumActivity extends AbstractGalleryActivity implements View.OnClickListener{
	public static final String TAG = AlbumActivity.class.getSimpleName();
	private Toolbar mToolbar;
	private FloatingGalleryActionsMenu mActionMenu;
	private FloatingActionButton mActionCamera;
	private FloatingActionButton mActionGallery;  
	private View view_background;
	/**
	 * Mirrors the menu's expanded state and is written only by the update listener; onClick reads
	 * it to decide whether a collapse call is needed.
	 */
	private boolean isMenuOpen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_page);
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mToolbarShadow = findViewById(R.id.toolbar_shadow);
		setActionBar(mToolbar);
		setMargin(mToolbar, false);
		AbstractGalleryFragment fragment = new AlbumFragment();
		fragment.setHasOptionsMenu(true);		
		Bundle data = getIntent().getExtras();
		
		// Without extras no fragment is attached and initFloatingActionMenu is not called, so the
		// menu and button fields stay null.
		if(data != null) {
			fragment.setArguments(data);
			// After a recreation the fragment manager has restored the page; it is kept.
			AbstractGalleryFragment restored = (AbstractGalleryFragment)
					getSupportFragmentManager().findFragmentByTag(AlbumFragment.TAG);
			if (restored != null) {
				fragment = restored;
			} else {
				FragmentTransaction transaction = 
					getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.album_page_container, fragment, AlbumFragment.TAG);
				transaction.commit();	
			}
			// setContent gets the instance that is actually attached, so after a recreation it is
			// the restored fragment and not the fresh one, which was never added.
			setContent(fragment);						
			initFloatingActionMenu();
		}
	}

	@Override
	public void hideToolBarView() {
		if(mToolbar != null)
			mToolbar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showToolBarView() {
		if(mToolbar != null)
			mToolbar.setVisibility(View.VISIBLE);
	}
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that leaving the page plays the short slide animations
		// instead of the default transition.
		overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_left_short);
	}
	
	private void initFloatingActionMenu(){
		mActionMenu = (FloatingGalleryActionsMenu)findViewById(R.id.multiple_actions_menu);		
		mActionCamera = (FloatingActionButton)findViewById(R.id.action_camera);
		mActionGallery = (FloatingActionButton)findViewById(R.id.action_gallery);
		view_background = findViewById(R.id.view_background);
		mActionCamera.setOnClickListener(this);
		mActionGallery.setOnClickListener(this);		
		view_background.setOnClickListener(this);
		// This listener is the only code that sets isMenuOpen, and it shows the overlay on expand
		// and removes it from layout on collapse.
		mActionMenu.setOnFloatingActionsMenuUpdateListener(new FloatingGalleryActionsMenu.OnFloatingActionsMenuUpdateListener() {				
			@Override
			public void onMenuExpanded() {
				isMenuOpen = true;
				view_background.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onMenuCollapsed() {
				isMenuOpen = false;
				view_background.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.view_background:
			if(isMenuOpen)
				mActionMenu.collapse();
			// The overlay is hidden even when the menu was already closed, so a stray visible
			// overlay is cleared on the first tap.
			view_background.setVisibility(View.GONE);
			break;
		case R.id.action_camera:
			takePhoto();
			mActionMenu.collapse();		
			break;
		case R.id.action_gallery:		
			Intent intent = new Intent();
			intent.setClass(AlbumActivity.this, GetContentActivity.class);
			startActivityForResult(intent, 107);
			mActionMenu.collapse();
			break;
		}
	}
	
	public void takePhoto() {
		// The preference is written before the intent is launched, so it stays set even when no
		// activity handles the capture action.
		SpUtil.putBoolean(getApplicationContext(), "private_zone_camera_no_lock", true);
		Intent intent;
		try {
			intent = new Intent("android.media.action.PRIVATE_CAPTURE");
			startActivityForResult(intent, 109);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Camera can not be enabled");
		}
	}

	@Override
	public void setActionMenuVisibility(int visible) {
		mActionMenu.setVisibility(visible);
	}
	
}
