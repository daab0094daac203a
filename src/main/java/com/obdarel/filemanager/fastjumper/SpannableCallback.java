package com.obdarel.filemanager.fastjumper;

/**
 * What the fast jumper asks of its list: whether it may show, the section label of a position,
 * and how far the list is scrolled (its ScrollCalculator).
 */
public abstract class SpannableCallback {
    private ScrollCalculator mScrollCalculator;
    private boolean mIsAlbumSet;
    private boolean mPrivateModel;

    /**
     * The scroll position and range of the list in pixels, from the heights of its rows.
     */
    public interface ScrollCalculator {
        int getScrollOffset();

        int getScrollRange();

        /**
         * Scrolls the list so that progress (0..1) of its range is above the top.
         */
        void scrollToProgress(float progress);
    }

    public abstract boolean isSectionEnable();

    public abstract String getSection(int position);

    public abstract boolean isEnabled();

    public void setScrollCalculator(ScrollCalculator calculator) {
        mScrollCalculator = calculator;
    }

    public ScrollCalculator getScrollCalculator() {
        return mScrollCalculator;
    }

    public void setIsAlbumSet(boolean isAlbumSet) {
        mIsAlbumSet = isAlbumSet;
    }

    public boolean isAlbumSet() {
        return mIsAlbumSet;
    }

    public void setPrivateModel(boolean privateModel) {
        mPrivateModel = privateModel;
    }

    public boolean isPrivateModel() {
        return mPrivateModel;
    }
}
