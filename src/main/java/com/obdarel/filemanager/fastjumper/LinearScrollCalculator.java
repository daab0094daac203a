/*
 * Estimates a grid's scroll offset and range in pixels from the per-position heights and span
 * sizes that subclasses supply, and scrolls to a fraction of that range. heightBefore packs items
 * into rows and adds one height per row. The offset is the height above the first visible item,
 * less how far its top sits below the top padding. The range is the total height minus the visible
 * height. Only GridLayoutManager is handled; any other manager gives offset 0 and no scrolling.
 */
package com.obdarel.filemanager.fastjumper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scroll position of a grid whose rows have known heights: the rows above the first shown one
 * plus the part of it scrolled away.
 */
public abstract class LinearScrollCalculator implements SpannableCallback.ScrollCalculator {
    private final RecyclerView mRecyclerView;

    public LinearScrollCalculator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public abstract int getItemHeight(int position);

    public abstract int getSpanSize(int position);

    public abstract int getSpanCount();

    /**
     * The height of the rows before position, each row as high as its first item.
     */
    private int heightBefore(int position) {
        int height = 0;
        int span = 0;
        int spanCount = Math.max(1, getSpanCount());
        for (int i = 0; i < position; i++) {
            // Span sizes are clamped to 1..spanCount, and an item that does not fit in the spans
            // left in a row starts a new row. E.g. with 3 spans and sizes 2, 2, 1: item 0 opens
            // row 1, item 1 does not fit after 2 and opens row 2, and item 2 fills that row.
            int size = Math.min(spanCount, Math.max(1, getSpanSize(i)));
            if (span + size > spanCount) {
                span = 0;
            }
            if (span == 0) {
                height += getItemHeight(i);
            }
            span += size;
            if (span >= spanCount) {
                span = 0;
            }
        }
        return height;
    }

    private int getItemCount() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Override
    public int getScrollOffset() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (!(lm instanceof GridLayoutManager) || lm.getChildCount() == 0) {
            return 0;
        }
        int first = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
        View view = lm.findViewByPosition(first);
        int top = view == null ? 0 : view.getTop() - mRecyclerView.getPaddingTop();
        return heightBefore(first) - top;
    }

    @Override
    public int getScrollRange() {
        int visible = mRecyclerView.getHeight() - mRecyclerView.getPaddingTop()
                - mRecyclerView.getPaddingBottom();
        return Math.max(0, heightBefore(getItemCount()) - visible);
    }

    @Override
    public void scrollToProgress(float progress) {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        int count = getItemCount();
        if (!(lm instanceof GridLayoutManager) || count == 0) {
            return;
        }
        int target = (int) (getScrollRange() * Math.max(0f, Math.min(1f, progress)));
        int position = 0;
        int height = 0;
        // Walks to the last position whose row starts at or above target. The offset height -
        // target is zero or negative, which shifts that item up by the part of its row that lies
        // above target.
        while (position < count - 1) {
            int next = heightBefore(position + 1);
            if (next > target) {
                break;
            }
            height = next;
            position++;
        }
        ((GridLayoutManager) lm).scrollToPositionWithOffset(position, height - target);
    }
}
