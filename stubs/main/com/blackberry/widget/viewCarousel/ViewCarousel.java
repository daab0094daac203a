/*
 * Stands for the device vendor's carousel widget (com.blackberry.widget.viewCarousel.ViewCarousel),
 * which is not served anywhere. A small working replacement on the support ViewPager: the adapter's
 * items are the page views, an overlay at the bottom holds the page dots and the "OK got it" button
 * (id slidesOverlayButtonOkGotIt), and the pager's page-change events go to the listeners.
 */
package com.blackberry.widget.viewCarousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obdarel.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class ViewCarousel extends FrameLayout {
    /** Overlay option bits: the page dots and the "OK got it" button. */
    public static final int OVERLAY_PAGE_INDICATOR = 1;
    public static final int OVERLAY_OK_BUTTON = 2;

    public interface ViewCarouselListener {
        void close(int result);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final ViewPager mPager;
    private final LinearLayout mIndicator;
    private final TextView mOkButton;
    private final List<View> mPages = new ArrayList<>();
    private final List<ViewCarouselListener> mListeners = new ArrayList<>();

    public ViewCarousel(Context context) {
        this(context, null);
    }

    public ViewCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        overlay.setPadding(pad, pad, pad, pad);
        mIndicator = new LinearLayout(context);
        mIndicator.setOrientation(LinearLayout.HORIZONTAL);
        mIndicator.setGravity(Gravity.CENTER_HORIZONTAL);
        mIndicator.setVisibility(GONE);
        overlay.addView(mIndicator);
        mOkButton = new TextView(context);
        mOkButton.setId(R.id.slidesOverlayButtonOkGotIt);
        mOkButton.setTextColor(Color.WHITE);
        mOkButton.setGravity(Gravity.CENTER);
        mOkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mOkButton.setPadding(pad, dp(8), pad, dp(8));
        mOkButton.setVisibility(GONE);
        overlay.addView(mOkButton);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (ViewCarouselListener l : new ArrayList<>(mListeners)) {
                    l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator();
                for (ViewCarouselListener l : new ArrayList<>(mListeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (ViewCarouselListener l : new ArrayList<>(mListeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /** The adapter's items are the pages themselves. */
    public void setAdapter(ListAdapter adapter) {
        mPages.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            mPages.add((View) adapter.getItem(i));
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = mPages.get(position);
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        buildIndicator();
    }

    public void setOverlayOptions(int options) {
        mIndicator.setVisibility((options & OVERLAY_PAGE_INDICATOR) != 0 ? VISIBLE : GONE);
        mOkButton.setVisibility((options & OVERLAY_OK_BUTTON) != 0 ? VISIBLE : GONE);
    }

    public int getPageCount() {
        return mPages.size();
    }

    public void addViewCarouselListener(ViewCarouselListener listener) {
        mListeners.add(listener);
    }

    private void buildIndicator() {
        mIndicator.removeAllViews();
        for (int i = 0; i < mPages.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            mIndicator.addView(dot, lp);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == mPager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            mIndicator.getChildAt(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
