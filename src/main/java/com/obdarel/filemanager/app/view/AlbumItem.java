/*
 * Shows one album as a grid cell whose cover is sized square to the cell's width, with the text
 * beneath it. onFinishInflate looks up the child views, so the setters that touch them work only
 * on an inflated item. initAlbumSet fills the name and marks the item initialized. The slot index
 * and selection state are kept for the grid that reuses the cell.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.data.MediaSet;

/**
 * One album of the album grid: the cover, the name, the item count and the selection mark.
 */
public class AlbumItem extends LinearLayout {
    private ImageView mCover;
    private TextView mName;
    private TextView mCount;
    private ImageView mSelectIcon;
    /**
     * Stays -1 until the grid assigns a slot through setSlotIndex.
     */
    private int mSlotIndex = -1;
    /**
     * Set by initAlbumSet, so getInitialized tells whether a name has been filled in yet.
     */
    private boolean mInitialized;

    public AlbumItem(Context context) {
        super(context);
    }

    public AlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCover = (ImageView) findViewById(R.id.album_cover);
        mName = (TextView) findViewById(R.id.album_name);
        mCount = (TextView) findViewById(R.id.album_count);
        mSelectIcon = (ImageView) findViewById(R.id.album_select);
    }

    /**
     * The cover is square and the names go below it, whatever height the grid offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width left inside the padding; e.g. a 300-pixel spec with 10 pixels of padding on
        // each side gives a 280-pixel cover side.
        int side = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        View coverFrame = (View) mCover.getParent();
        // Writing the height before super.onMeasure lets this same pass measure the frame at the
        // new size; the check skips the write when the height already matches.
        if (coverFrame.getLayoutParams().height != side) {
            coverFrame.getLayoutParams().height = side;
        }
        // An unspecified height lets the children take their own height below the cover instead of
        // being squeezed into what the grid offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public ImageView getCover() {
        return mCover;
    }

    public void initAlbumSet(MediaSet mediaSet) {
        mName.setText(mediaSet.getName());
        mInitialized = true;
    }

    public boolean getInitialized() {
        return mInitialized;
    }

    public void setAlbumItemCount(int count) {
        mCount.setText(String.valueOf(count));
    }

    public int getSlotIndex() {
        return mSlotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        mSlotIndex = slotIndex;
    }

    public void showSelected(boolean show) {
        mSelectIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // mSelectIcon stays null until onFinishInflate has run.
        if (mSelectIcon != null) {
            mSelectIcon.setSelected(selected);
        }
    }
}
