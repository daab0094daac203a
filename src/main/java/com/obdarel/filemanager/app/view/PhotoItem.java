/*
 * Shows one media item as a grid cell: a thumbnail, a shadow with a video mark that setMediaItem
 * shows only for videos, and a selection mark. The cell measures square by default, and setSquare
 * switches it to the height the grid offers. Position, slot and inner index are stored for the
 * grid that binds the cell and are not read inside it.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.data.MediaItem;

/**
 * One cell of a photo grid: the thumbnail, a shadow with the video mark, and the selection mark.
 */
public class PhotoItem extends FrameLayout {
    public View mShadowLayout;
    public View mVideoTime;
    private RecyclingImageView mContent;
    private ImageView mSelectIcon;
    private MediaItem mMediaItem;
    private int mPosition;
    private int mSlotIndex;
    private int mInnerIndex;
    /**
     * Square cells take their height from their width; see onMeasure.
     */
    private boolean mSquare = true;

    public PhotoItem(Context context) {
        super(context);
    }

    public PhotoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = (RecyclingImageView) findViewById(R.id.photo_content);
        mShadowLayout = findViewById(R.id.photo_shadow);
        mVideoTime = findViewById(R.id.photo_video_time);
        mSelectIcon = (ImageView) findViewById(R.id.photo_select);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSquare) {
            // The width spec is passed as the height spec too, so the cell gets the same size and
            // mode in both directions.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setSquare(boolean square) {
        // A layout is requested only on a real change, since the new shape takes effect at the
        // next measure.
        if (mSquare != square) {
            mSquare = square;
            requestLayout();
        }
    }

    public RecyclingImageView getContent() {
        return mContent;
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    /**
     * The video mark shows for a video.
     */
    public void setMediaItem(MediaItem item) {
        mMediaItem = item;
        if (mVideoTime != null) {
            // A null item hides the mark as well.
            mVideoTime.setVisibility(item != null && item.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO
                    ? View.VISIBLE : View.GONE);
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getSlotIndex() {
        return mSlotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        mSlotIndex = slotIndex;
    }

    public int getInnerIndex() {
        return mInnerIndex;
    }

    public void setInnerIndex(int innerIndex) {
        mInnerIndex = innerIndex;
    }

    /**
     * The selection mark shows while the page selects.
     */
    public void showSelected(boolean show) {
        // findViewById returns null when the layout lacks the id, hence the check here and in
        // setSelected.
        if (mSelectIcon != null) {
            mSelectIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (mSelectIcon != null) {
            mSelectIcon.setSelected(selected);
        }
    }
}
