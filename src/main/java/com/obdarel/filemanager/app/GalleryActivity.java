/*
 * Runs the gallery's three pages in a ViewPager fed by GalleryPagerAdapter, with a row of tab
 * views kept in step with the pager. Every page change goes through onPageShown, which marks the
 * tab, makes the page the content that the base activity hands Back and results to, shows the
 * tabs, resets the toolbar and rebuilds the options menu. The floating menu starts the camera or
 * GetContentActivity, and onActivityResult sends those results to the albums page. It sends the
 * Create tab's results to the DranotoListener. The drawer opens from the home button and is closed
 * first on Back and on any navigation choice.
 */
package com.obdarel.filemanager.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.fragment.AlbumSetFragment;
import com.obdarel.filemanager.app.fragment.CreateFragment;
import com.obdarel.filemanager.app.fragment.MomentsFragment;
import com.obdarel.filemanager.utils.NavigationUtil;
import com.obdarel.filemanager.utils.SpUtil;
import com.obdarel.filemanager.view.FloatingActionButton;
import com.obdarel.filemanager.view.FloatingGalleryActionsMenu;

/**
 * The private gallery: the moments and albums pages under tabs, the floating menu that brings
 * photos in (camera or gallery), and the drawer to the other parts of the private zone.
 */
public class GalleryActivity extends AbstractGalleryActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {
    public static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Page indices: they must match the positions GalleryPagerAdapter.getItem builds and the order
     * of the views in mTabViews.
     */
    public static final int PAGE_MOMENTS = 0;
    public static final int PAGE_ALBUMS = 1;
    public static final int PAGE_CREATE = 2;
    /**
     * Results for these three codes are routed to the albums page; any other code falls through to
     * the Create tab handling and then to the base class.
     */
    private static final int REQUEST_GET_CONTENT = 107;
    private static final int REQUEST_CAPTURE = 109;
    private static final int REQUEST_CAMERA_PREVIEW = 110;

    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private View mTopBar;
    private View mTabs;
    /**
     * Indexed by page number, so the array order is the PAGE_* order.
     */
    private View[] mTabViews;
    private FloatingGalleryActionsMenu mActionMenu;
    private View mViewBackground;
    /**
     * Stored by setMenu and returned by getMenu; nothing else in this class reads it.
     */
    private Menu mMenu;
    private GalleryPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mTopBar = findViewById(R.id.gallery_top_bar);
        mTabs = findViewById(R.id.gallery_tabs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar, true);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Order here must equal PAGE_MOMENTS, PAGE_ALBUMS, PAGE_CREATE, because onPageShown marks
        // a tab by its index.
        mTabViews = new View[] {findViewById(R.id.tab_moments), findViewById(R.id.tab_albums),
                findViewById(R.id.tab_create)};
        for (View tab : mTabViews) {
            tab.setOnClickListener(this);
        }
        mViewPager = (ViewPager) findViewById(R.id.gallery_pager);
        // A FragmentPagerAdapter looks up pages the fragment manager already holds before calling
        // getItem, so pages restored after a recreation are reused.
        mPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        initFloatingActionMenu();
        // ViewPager does not fire onPageSelected for the item it starts on, so the first page is
        // set up by hand.
        onPageShown(PAGE_MOMENTS);
    }

    private void initFloatingActionMenu() {
        mActionMenu = (FloatingGalleryActionsMenu) findViewById(R.id.multiple_actions_menu);
        mViewBackground = findViewById(R.id.view_background);
        ((FloatingActionButton) findViewById(R.id.action_camera)).setOnClickListener(this);
        ((FloatingActionButton) findViewById(R.id.action_gallery)).setOnClickListener(this);
        // The background acts as a scrim: it is shown while the menu is expanded, and a tap on it
        // collapses the menu.
        mViewBackground.setOnClickListener(this);
        mActionMenu.setOnFloatingActionsMenuUpdateListener(
                new FloatingGalleryActionsMenu.OnFloatingActionsMenuUpdateListener() {
                    @Override
                    public void onMenuExpanded() {
                        mViewBackground.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onMenuCollapsed() {
                        mViewBackground.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The page shown becomes the content that gets Back and the results, and its tab is marked.
     */
    private void onPageShown(int position) {
        for (int i = 0; i < mTabViews.length; i++) {
            mTabViews[i].setSelected(i == position);
        }
        // getPage creates and attaches the page if the pager has not built it yet, so the content
        // is never left on a stale page.
        Fragment page = mPagerAdapter.getPage(position);
        if (page instanceof AbstractGalleryFragment) {
            setContent((AbstractGalleryFragment) page);
        }
        showTabsView(false);
        resetToolBarPosition();
        invalidateOptionsMenu();
    }

    public void switchPage(int page) {
        mViewPager.setCurrentItem(page, false);
        // onPageSelected only fires when the item changes, so this direct call also refreshes
        // state when the tab already shown is tapped. setCurrentItem clamps an out-of-range value,
        // so switchPage(5) lands on page 2, the check fails and no direct call is made.
        if (mViewPager.getCurrentItem() == page) {
            onPageShown(page);
        }
    }

    @Override
    public int getCurrentPage() {
        // Before onCreate has built the pager, the moments page is reported.
        return mViewPager == null ? PAGE_MOMENTS : mViewPager.getCurrentItem();
    }

    @Override
    protected View getTopBar() {
        return mTopBar;
    }

    @Override
    public void showTabsView(boolean animate) {
        // Both show and hide switch visibility at once; the animate flag is not read.
        mTabs.setVisibility(View.VISIBLE);
    }

    public void hideTabsView(boolean animate) {
        mTabs.setVisibility(View.GONE);
    }

    @Override
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public void setActionMenuVisibility(int visible) {
        // Collapsing before a hide keeps the menu from staying expanded while it is invisible.
        if (visible != View.VISIBLE) {
            mActionMenu.collapse();
        }
        mActionMenu.setVisibility(visible);
    }

    @Override
    public void setDrawerLockMode(int lockMode) {
        mDrawerLayout.setDrawerLockMode(lockMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button opens the drawer instead of going up.
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before navigating, and returning true marks the item as handled.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        NavigationUtil.navigationClicked(item.getItemId(), this);
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_moments) {
            switchPage(PAGE_MOMENTS);
        } else if (id == R.id.tab_albums) {
            switchPage(PAGE_ALBUMS);
        } else if (id == R.id.tab_create) {
            switchPage(PAGE_CREATE);
        } else if (id == R.id.view_background) {
            mActionMenu.collapse();
            mViewBackground.setVisibility(View.GONE);
        } else if (id == R.id.action_camera) {
            mActionMenu.collapse();
            // The flag is written before the camera is started, even when no activity answers the
            // intent.
            SpUtil.putBoolean(getApplicationContext(), "private_zone_camera_no_lock", true);
            try {
                // A custom action; if no activity handles it, the error is logged and nothing else
                // happens.
                startActivityForResult(new Intent("android.media.action.PRIVATE_CAPTURE"),
                        REQUEST_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Camera can not be enabled");
            }
        } else if (id == R.id.action_gallery) {
            mActionMenu.collapse();
            startActivityForResult(new Intent(this, GetContentActivity.class), REQUEST_GET_CONTENT);
        }
    }

    /**
     * What the floating menu brought in goes into the private folder, which the albums page
     * handles whichever page is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GET_CONTENT || requestCode == REQUEST_CAPTURE
                || requestCode == REQUEST_CAMERA_PREVIEW) {
            // Going through getPage means the albums page gets the result even when another page
            // is shown and the albums page was never built.
            Fragment albums = mPagerAdapter.getPage(PAGE_ALBUMS);
            if (albums instanceof AbstractGalleryFragment) {
                ((AbstractGalleryFragment) albums).onActionResult(requestCode, resultCode, data);
            }
            // These results are not passed to the base class.
            return;
        }
        // The face show or video story app answers the Create tab's picker with its video's file.
        DranotoListener listener = getDranotoListener();
        // Needs RESULT_OK, a data Uri and a registered listener; only the Uri's path is passed on.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && listener != null) {
            if (requestCode == CreateFragment.REQUEST_FACE_SHOW) {
                listener.getFaceShowPath(data.getData().getPath());
            } else if (requestCode == CreateFragment.REQUEST_VIDEO_STORY) {
                listener.getVideoStoryPath(data.getData().getPath());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // With the drawer closed, the base class handles Back.
        super.onBackPressed();
    }

    /**
     * The pages: moments, albums, create.
     */
    private class GalleryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled by instantiateItem; its length of three is also the page count.
         */
        private final Fragment[] mPages = new Fragment[3];

        GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle data = new Bundle();
            Fragment page;
            if (position == PAGE_MOMENTS) {
                data.putString("media-path", "/local/moments");
                page = new MomentsFragment();
            } else if (position == PAGE_CREATE) {
                page = new CreateFragment();
            } else {
                data.putString("media-path", "/local/all");
                page = new AlbumSetFragment();
            }
            page.setArguments(data);
            return page;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            // The super call returns either a new fragment from getItem or one the fragment
            // manager already held; caching it lets getPage return the live instance.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            mPages[position] = page;
            return page;
        }

        Fragment getPage(int position) {
            if (mPages[position] == null) {
                // The pager keeps by default only one page on each side of the current one, so a
                // page can be missing here. finishUpdate commits the transaction that
                // instantiateItem opened. position must lie from 0 to 2.
                mPages[position] = (Fragment) instantiateItem(mViewPager, position);
                finishUpdate(mViewPager);
            }
            return mPages[position];
        }

        @Override
        public int getCount() {
            return mPages.length;
        }
    }
}
