/*
 * Shows the collapsed albums as a single grid entry with four covers in a two-by-two block, a
 * fixed name and a count. onFinishInflate fills mCovers in the order of COVER_IDS, so cover index
 * i in getCover and resetCover is the view with the i-th id, from 0 to 3.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.filemanager.R;

/**
 * The entry of the collapsed albums in the album grid: up to four covers and a count.
 */
public class CollapseAlbumItem extends LinearLayout {
    private static final int[] COVER_IDS = {R.id.collapse_cover_0, R.id.collapse_cover_1,
            R.id.collapse_cover_2, R.id.collapse_cover_3};
    /**
     * Sized from COVER_IDS, so each id gets a slot; an index beyond them throws from getCover and
     * resetCover.
     */
    private final ImageView[] mCovers = new ImageView[COVER_IDS.length];
    private TextView mName;
    private TextView mCount;

    public CollapseAlbumItem(Context context) {
        super(context);
    }

    public CollapseAlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < COVER_IDS.length; i++) {
            mCovers[i] = (ImageView) findViewById(COVER_IDS[i]);
        }
        mName = (TextView) findViewById(R.id.album_name);
        mCount = (TextView) findViewById(R.id.album_count);
    }

    /**
     * Four square covers, two a row, and the names below them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each cover gets half of the inner width; e.g. 400 pixels with 20 of padding on each side
        // gives 180-pixel covers.
        int side = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()) / 2;
        for (ImageView cover : mCovers) {
            // Only the height is compared, yet both sides are written, so each cover is square
            // before super.onMeasure measures it.
            if (cover.getLayoutParams().height != side) {
                cover.getLayoutParams().width = side;
                cover.getLayoutParams().height = side;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * The entry is not selectable: it is dimmed while the grid selects.
     */
    public void enterSelectionMode(boolean selectionMode) {
        // While disabled, the entry takes no clicks during selection.
        setEnabled(!selectionMode);
        setAlpha(selectionMode ? 0.5f : 1f);
    }

    public void setAlbumItemCount(String count) {
        mCount.setText(count);
    }

    public void initAlbumSet() {
        mName.setText(R.string.collapsed_albums);
    }

    public ImageView getCover(int i) {
        return mCovers[i];
    }

    public void resetCover(int i) {
        mCovers[i].setImageDrawable(null);
    }
}
