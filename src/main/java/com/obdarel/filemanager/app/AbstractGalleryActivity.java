package com.obdarel.filemanager.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import com.dranoto.slowmo.SlowMoEngine;
import com.obdarel.filemanager.app.fragment.PhotoFragment;
import com.obdarel.filemanager.data.DataManager;

/**
 * Base of the gallery activities: it holds the page shown (mContent), the framework toolbar, the
 * photo page opened on top of the content, and hands activity results and Back to the page.
 */
public class AbstractGalleryActivity extends FragmentActivity {
    protected View mToolbarShadow;
    protected SlowMoEngine mSlowMoEngine;
    protected SystemBarTintManager mTintManager;
    protected AbstractGalleryFragment mContent;
    private Toolbar mToolbar;
    private boolean mPhotoChangeState;
    private DranotoListener mDranotoListener;

    /**
     * Results of the face-show and video-story apps, handed to the Create page.
     */
    public interface DranotoListener {
        void getFaceShowPath(String path);

        void getVideoStoryPath(String path);

        void getFaceShowValidateState();

        void getVideoStoryValidate(String[] paths);
    }

    /**
     * Told when the slow-motion engine has started.
     */
    public interface LaunchThemeListener {
    }

    public DataManager getDataManager() {
        return DataManager.from(this);
    }

    public void setContent(AbstractGalleryFragment content) {
        mContent = content;
    }

    public AbstractGalleryFragment getContent() {
        return mContent;
    }

    @Override
    public void setActionBar(Toolbar toolbar) {
        mToolbar = toolbar;
        super.setActionBar(toolbar);
    }

    public void setActionBar(Toolbar toolbar, boolean isOnCreate) {
        setActionBar(toolbar);
        setMargin(toolbar, isOnCreate);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Room for the system bars around v; the window is laid out inside them here, so no margin
     * is needed.
     */
    public void setMargin(View v, boolean isOnCreate) {
    }

    public void hideToolBarView() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.INVISIBLE);
        }
    }

    public void showToolBarView() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the floating menu of the activities that have one.
     */
    public void setActionMenuVisibility(int visible) {
    }

    /**
     * The bar that scrolls away with the content: the toolbar, or the toolbar with the tabs.
     */
    protected View getTopBar() {
        return mToolbar;
    }

    /**
     * Puts the toolbar back at the top, fully shown.
     */
    public void resetToolBarPosition() {
        View bar = getTopBar();
        if (bar != null) {
            bar.setTranslationY(0);
        }
        if (mToolbarShadow != null) {
            mToolbarShadow.setTranslationY(0);
        }
    }

    /**
     * The toolbar follows the content while it scrolls: up by dy, at most its own height.
     */
    public void onScrollPositionChanged(int dy) {
        View bar = getTopBar();
        if (bar == null) {
            return;
        }
        float y = Math.max(-bar.getHeight(), Math.min(0, bar.getTranslationY() - dy));
        bar.setTranslationY(y);
        if (mToolbarShadow != null) {
            mToolbarShadow.setTranslationY(y);
        }
    }

    /**
     * When scrolling stops, a half-hidden toolbar is shown again, a mostly hidden one hides.
     */
    public void toolbarDisplay() {
        View bar = getTopBar();
        if (bar == null) {
            return;
        }
        if (bar.getTranslationY() > -bar.getHeight() / 2f) {
            resetToolBarPosition();
        } else {
            bar.setTranslationY(-bar.getHeight());
        }
    }

    /**
     * Lock mode of the drawer (DrawerLayout.LOCK_MODE_*); only GalleryActivity has a drawer.
     */
    public void setDrawerLockMode(int lockMode) {
    }

    public void showTabsView(boolean animate) {
    }

    public void setMenu(Menu menu) {
    }

    public int getCurrentPage() {
        return 0;
    }

    public void checkDataBase(Activity activity) {
        getDataManager();
    }

    public void setPhotoChangeState(boolean state) {
        mPhotoChangeState = state;
    }

    public boolean isPhotoChangeState() {
        return mPhotoChangeState;
    }

    public void addDranotoListener(DranotoListener listener) {
        mDranotoListener = listener;
    }

    public void removeDranotoListener() {
        mDranotoListener = null;
    }

    public DranotoListener getDranotoListener() {
        return mDranotoListener;
    }

    /**
     * Creates the slow-motion engine used by the video editor.
     */
    public void initSlomoEngine(LaunchThemeListener listener) {
        mSlowMoEngine = new SlowMoEngine();
        mSlowMoEngine.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTintManager = new SystemBarTintManager(this);
    }

    public SystemBarTintManager.SystemBarConfig getConfig() {
        return mTintManager.getConfig();
    }

    private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * The system bars' first state: hidden (immersive) when hide is true, else shown.
     */
    public void initSystemBar(boolean hide) {
        getWindow().getDecorView().setSystemUiVisibility(hide ? BARS_HIDDEN : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Shows or hides the navigation bar, leaving the other system UI flags as they are.
     */
    public void setNavigationEnable(boolean show) {
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(show ? flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows a 0-100 progress dialog for a video being saved; its button stops the save and closes it.
     */
    public ProgressDialog showProgressDialog(int titleRes, int negativeButtonRes) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setTitle(titleRes);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(negativeButtonRes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (mSlowMoEngine != null) {
                            mSlowMoEngine.cancelTrim();
                        }
                        d.dismiss();
                    }
                });
        dialog.show();
        return dialog;
    }

    /**
     * Opens the photo page over the content with the tapped item; placeholder is shown until the
     * full picture is loaded.
     */
    public void startPhotoPage(Bundle data, Drawable placeholder) {
        if (getSupportFragmentManager().findFragmentByTag(PhotoFragment.TAG) != null) {
            return;
        }
        PhotoFragment photoPage = new PhotoFragment();
        photoPage.setArguments(data);
        photoPage.setPlaceholder(placeholder);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, photoPage, PhotoFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The photo page, running its slideshow from data's "index-slot".
     */
    public void startSlideShow(Bundle data) {
        data.putBoolean(PhotoFragment.KEY_SLIDESHOW, true);
        startPhotoPage(data, null);
    }

    /**
     * Called by the photo page when it closes: the page below gets its menu and floating menu
     * back.
     */
    public void onPhotoPageClosed() {
        Fragment photoPage = getSupportFragmentManager().findFragmentByTag(PhotoFragment.TAG);
        if (photoPage != null) {
            getSupportFragmentManager().beginTransaction().remove(photoPage)
                    .commitAllowingStateLoss();
        }
        setActionMenuVisibility(View.VISIBLE);
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mContent != null) {
            mContent.onActionResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(PhotoFragment.TAG) != null) {
            onPhotoPageClosed();
            return;
        }
        if (mContent != null && mContent.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
