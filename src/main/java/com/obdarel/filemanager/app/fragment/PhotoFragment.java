/*
 * Shows the items of one media set in a horizontal pager, starting at the tapped item, with a
 * toolbar for details, slow-motion editing and sharing. onCreate loads the items and decides
 * whether a slideshow runs. onCreateView then builds the pager inside a frame that feeds each
 * touch it intercepts or handles to the swipe helper. A main-thread handler turns the page every
 * interval, wrapping from the last page to the first, until a touch stops it; pausing only removes
 * the pending step, and resuming posts it again while the slideshow is still on. Every page change
 * refreshes the toolbar, and Back, the arrow and a finished swipe all go through close().
 */
package com.obdarel.filemanager.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.dranoto.slowmo.SlowMoEngine;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.app.AbstractGalleryActivity;
import com.obdarel.filemanager.app.AbstractGalleryFragment;
import com.obdarel.filemanager.app.DetailsActivity;
import com.obdarel.filemanager.app.GalleryApp;
import com.obdarel.filemanager.app.VideoEditActivity;
import com.obdarel.filemanager.data.MediaItem;
import com.obdarel.filemanager.data.MediaObject;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.data.Path;
import com.obdarel.filemanager.patches.SwipeCancelPatch;

import java.util.ArrayList;

/**
 * The photo page, over the page that opened it: the tapped item full screen, its neighbours by
 * swiping sideways, closed by Back, the arrow or a swipe down. A slideshow turns the pages by
 * itself until the page is touched.
 */
public class PhotoFragment extends AbstractGalleryFragment implements SwipeCancelPatch.OnSwipeListener {
    public static final String TAG = PhotoFragment.class.getSimpleName();
    public static final String KEY_SLIDESHOW = "slideshow";
    /**
     * Milliseconds between slideshow steps, as taken by postDelayed: 3000 is three seconds.
     */
    static final long SLIDESHOW_INTERVAL = 3000;
    /**
     * Bound to the main looper, so slideshow steps run on the UI thread, where the pager may be
     * changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled once in onCreate; the pager adapter, the slideshow and getCurrentItem all index into
     * this list.
     */
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private Drawable mPlaceholder;
    private ViewPager mPager;
    private Toolbar mToolbar;
    private int mStartIndex;
    private boolean mSlideShowRunning;
    private int mOriginalWidth;
    private int mOriginalHeight;
    private int mOriginalX;
    private int mOriginalY;
    private final Runnable mSlideShowStep = new Runnable() {
        @Override
        public void run() {
            // A step still queued after the slideshow stopped, or one with nothing to show, ends
            // here without rescheduling itself.
            if (!mSlideShowRunning || mItems.isEmpty()) {
                return;
            }
            // The modulo wraps to the first page: with 3 items, page 2 moves to (2 + 1) % 3 = 0.
            mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mItems.size(), true);
            // It reposts itself, so one post keeps the slideshow going until the callback is
            // removed.
            mHandler.postDelayed(this, SLIDESHOW_INTERVAL);
        }
    };

    public void setPlaceholder(Drawable placeholder) {
        mPlaceholder = placeholder;
    }

    public boolean isSlideShow() {
        return mSlideShowRunning;
    }

    /**
     * Size and place on screen of the grid cell the page opened from.
     */
    public void setOriginalInfo(int width, int height, int x, int y) {
        mOriginalWidth = width;
        mOriginalHeight = height;
        mOriginalX = x;
        mOriginalY = y;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items are loaded first because the slideshow check below needs to know whether there are
        // any.
        loadItems();
        Bundle data = getArguments();
        // A slideshow needs both the flag and at least one item; with an empty list it never
        // starts.
        mSlideShowRunning = data != null && data.getBoolean(KEY_SLIDESHOW, false) && !mItems.isEmpty();
    }

    /**
     * The items of the set the tap came from; the page starts at the tapped one, or at
     * "index-slot" for a slideshow.
     */
    private void loadItems() {
        Bundle data = getArguments();
        AbstractGalleryActivity activity = (AbstractGalleryActivity) getActivity();
        // Without arguments or an activity the list stays empty and mStartIndex keeps its default
        // of 0.
        if (data == null || activity == null) {
            return;
        }
        MediaSet set = activity.getDataManager().getMediaSet(data.getString("media-set-path"));
        if (set == null) {
            return;
        }
        ArrayList<MediaItem> items = set.getMediaItem(0, set.getMediaItemCount());
        if (items != null) {
            mItems.addAll(items);
        }
        String itemPath = data.getString("media-item-path");
        // index-slot is the start used when no item path is given or the path matches no item.
        mStartIndex = data.getInt("index-slot", 0);
        if (itemPath != null) {
            Path path = Path.fromString(itemPath);
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getPath() == path) {
                    mStartIndex = i;
                    break;
                }
            }
        }
        // Clamps the start into the list: 5 items and an index of 7 give 4; an empty list gives
        // max(0, min(7, -1)) = 0.
        mStartIndex = Math.max(0, Math.min(mStartIndex, mItems.size() - 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Swipe helper for this activity; the fragment registers as its listener at the end of
        // this method.
        final SwipeCancelPatch swipe = SwipeCancelPatch.getInstance(getActivity());
        FrameLayout root = new FrameLayout(getActivity()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Any touch that reaches the frame ends a running slideshow before the touch is
                // handled.
                stopSlideShow();
                // The frame takes over the gesture when the swipe helper claims it; otherwise the
                // pager and toolbar receive it as usual.
                return swipe.onTouchEvent(ev, mPager) || super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                swipe.onTouchEvent(ev, mPager);
                // Returning true keeps the rest of the gesture coming here, so the swipe helper
                // sees it to the end.
                return true;
            }
        };
        root.setBackgroundResource(R.color.photo_page_background);
        root.setClickable(true);
        inflater.inflate(R.layout.photo_page, root, true);
        mPager = (ViewPager) root.findViewById(R.id.photo_pager);
        mToolbar = (Toolbar) root.findViewById(R.id.photo_toolbar);
        mToolbar.inflateMenu(R.menu.photo);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItem(item.getItemId());
            }
        });
        mPager.setAdapter(new PhotoPagerAdapter());
        // Jumps to the start page without animation before the listener is added, so no
        // page-change event fires; updateToolbar is called directly instead.
        mPager.setCurrentItem(mStartIndex, false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateToolbar();
            }
        });
        updateToolbar();
        swipe.setOnSwipeListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar stays hidden while the slideshow runs, and stopSlideShow shows it again.
        if (mSlideShowRunning) {
            mToolbar.setVisibility(View.GONE);
            mHandler.postDelayed(mSlideShowStep, SLIDESHOW_INTERVAL);
        }
    }

    @Override
    public void onPause() {
        // Removes the pending step so no page turns while paused; onResume posts a new one if the
        // slideshow is still on.
        mHandler.removeCallbacks(mSlideShowStep);
        super.onPause();
    }

    private void stopSlideShow() {
        if (mSlideShowRunning) {
            mSlideShowRunning = false;
            // The flag is cleared and the pending step removed, so no later step turns a page.
            mHandler.removeCallbacks(mSlideShowStep);
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    public MediaItem getCurrentItem() {
        if (mPager == null || mItems.isEmpty()) {
            return null;
        }
        // The pager's index fits mItems because the adapter counts exactly this list.
        return mItems.get(mPager.getCurrentItem());
    }

    /**
     * The title is the item's name; the editor opens slow-motion videos only (above 110 fps).
     */
    private void updateToolbar() {
        MediaItem item = getCurrentItem();
        mToolbar.setTitle(item == null ? null : item.getName());
        MenuItem edit = mToolbar.getMenu().findItem(R.id.action_edit);
        if (edit != null) {
            // The frame rate is read from the file again on every page change.
            edit.setVisible(item != null && item.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO
                    && SlowMoEngine.getVideoFrameRate(item.getFilePath()) > 110);
        }
    }

    boolean onMenuItem(int id) {
        MediaItem item = getCurrentItem();
        // With no current item, every menu action is declined.
        if (item == null) {
            return false;
        }
        if (id == R.id.action_details) {
            Intent intent = new Intent(DetailsActivity.DETAILS_ACTION);
            // Restricted to this app's package, so only its own details screen receives the
            // intent.
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("media-item-path", item.getPath().toString());
            startActivity(intent);
            return true;
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(getActivity(), VideoEditActivity.class);
            intent.setData(item.getContentUri());
            // The frame rate is checked again from the file rather than taken from the menu's
            // visibility.
            intent.putExtra("is-slo-mo", SlowMoEngine.getVideoFrameRate(item.getFilePath()) > 110);
            intent.putExtra("media-item-path", item.getPath().toString());
            startActivity(intent);
            return true;
        } else if (id == R.id.action_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(item.getMimeType());
            intent.putExtra(Intent.EXTRA_STREAM, item.getContentUri());
            // Lets the receiving app read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // If no activity can take the chooser, the share is dropped without a message.
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Opens a video in a player.
     */
    void play(MediaItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(item.getContentUri(), item.getMimeType());
        // Grants the player read access to the URI; a missing player is ignored below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public void close() {
        AbstractGalleryActivity activity = (AbstractGalleryActivity) getActivity();
        if (activity != null) {
            // The activity decides how the photo page is removed; without an activity nothing
            // happens.
            activity.onPhotoPageClosed();
        }
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    @Override
    public void onSwipe(float startX, float startY, float endX, float endY, boolean finish) {
        if (finish) {
            close();
        }
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is itself the key that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            View page = LayoutInflater.from(context).inflate(R.layout.photo_view_item, container, false);
            final MediaItem item = mItems.get(position);
            ImageView view = (ImageView) page.findViewById(R.id.photo_view);
            GalleryApp app = (GalleryApp) context.getApplicationContext();
            // The image is requested at the longer screen side so one size fits both orientations:
            // 1080 by 1920 gives 1920.
            int size = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
            app.getImageWorker().loadImage(item, view, size);
            // The placeholder covers only the start page, and only when the image worker has not
            // set a drawable at once.
            if (position == mStartIndex && view.getDrawable() == null && mPlaceholder != null) {
                view.setImageDrawable(mPlaceholder);
            }
            View playButton = page.findViewById(R.id.photo_play);
            // Only videos get the play button shown and wired; other items keep the visibility the
            // layout gives it.
            if (item.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(item);
                    }
                });
            }
            // The page is added to the container here; destroyItem removes the same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
