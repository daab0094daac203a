package com.obdarel.filemanager.app.section;

import android.widget.ImageView;

/**
 * A date header of a moments grid: its time text (two headers are equal when their texts are),
 * the place of its pictures once known, and the icon that marks it selected.
 */
public class SectionInfo {
    public interface AddressChangedListener {
        void onAddressChange();
    }

    private String mTime;
    private String mAddress;
    private ImageView mSelectIcon;
    private AddressChangedListener mAddressListener;

    public SectionInfo() {
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getTime() {
        return mTime;
    }

    public String getAddress() {
        return mAddress;
    }

    /** Keeps the place and tells the listener when it changed. */
    public void setAddress(String address) {
        AddressChangedListener listener;
        synchronized (this) {
            if (address == null ? mAddress == null : address.equals(mAddress)) {
                return;
            }
            mAddress = address;
            listener = mAddressListener;
        }
        if (listener != null) {
            listener.onAddressChange();
        }
    }

    public synchronized void setOnAddressChangedListener(AddressChangedListener listener) {
        mAddressListener = listener;
    }

    public void setSelectIcon(ImageView icon) {
        mSelectIcon = icon;
    }

    public ImageView getSectionIcon() {
        return mSelectIcon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SectionInfo)) {
            return false;
        }
        SectionInfo other = (SectionInfo) o;
        return mTime == null ? other.mTime == null : mTime.equals(other.mTime);
    }

    @Override
    public int hashCode() {
        return mTime == null ? 0 : mTime.hashCode();
    }
}
