package com.obdarel.filemanager.app;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdarel.filemanager.R;

/**
 * The gaps of a grid: half the spacing on each side of a cell, so neighbours are one spacing
 * apart.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpacing;

    public DividerItemDecoration(Context context) {
        mSpacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
    }

    public void setSpacing(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = mSpacing / 2;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            outRect.set(half, half, mSpacing - half, mSpacing - half);
        } else {
            outRect.set(0, half, 0, mSpacing - half);
        }
    }
}
