/*
 * A header row for one moments section that shows a time label, an optional location with a pin
 * icon, and a selection icon. The selected state is kept in the icon's enabled flag, which starts
 * out false, rather than in the view's own selected state. The owning list stores an index here
 * through setPosition.
 */
package com.obdarel.filemanager.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.filemanager.R;

public class MomentsHeaderItem extends RelativeLayout {
    private ImageView mSectionSelected;
    private TextView mTime;
    private TextView mLocationText;
    private ImageView mLocationImg;
    private int mIndex;

    public MomentsHeaderItem(Context context) {
        this(context, null);
    }

    public MomentsHeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.moments_header, this, true);
        mSectionSelected = (ImageView)view.findViewById(R.id.section_selected);
        mSectionSelected.setEnabled(false);
        mTime = (TextView)view.findViewById(R.id.time);
        mLocationText = (TextView)view.findViewById(R.id.location_text);
        mLocationImg = (ImageView)view.findViewById(R.id.location_img);
    }

    public void showSelected(boolean visible) {
        mSectionSelected.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Overrides View.setSelected so that the selection shows only as the icon's enabled state;
     * isSelected reads the same flag back.
     */
    public void setSelected(boolean selected) {
        mSectionSelected.setEnabled(selected);
    }

    public boolean isSelected() {
        return mSectionSelected.isEnabled();
    }

    public void setTime(String time) {
        mTime.setText(time);
    }

    public String getTime() {
        return mTime.getText().toString();
    }

    public ImageView getSelectIcon() {
        return mSectionSelected;
    }

    /**
     * An empty or null address hides the pin with INVISIBLE, not GONE, so the text keeps its
     * position in the row.
     */
    public void updateAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            mLocationImg.setVisibility(View.VISIBLE);
        } else {
            mLocationImg.setVisibility(View.INVISIBLE);
        }
        mLocationText.setText(address);
    }

    public int getPosition() {
        return mIndex;
    }

    public void setPosition(int index) {
        mIndex = index;
    }
}
