/*
 * A bounded list of ItemBaseInfo entries that is filled at the back and drained from the front in
 * batches. add ignores new entries once mMaxLength is reached, and isFull reports when that limit
 * is hit.
 */
package com.obdarel.filemanager.app.vgallery;

import com.obdarel.filemanager.data.MomentsAlbum;

import java.util.ArrayList;

public class ImageProcessBuffer {
    private int mMaxLength = 0;
    private ArrayList<MomentsAlbum.ItemBaseInfo> mBuffer = new ArrayList<MomentsAlbum.ItemBaseInfo>();
    public ImageProcessBuffer(int maxLength) {
        this.mMaxLength = maxLength;
    }

    public void add(MomentsAlbum.ItemBaseInfo cell) {
        if (mBuffer.size() < mMaxLength) {
            mBuffer.add(cell);
        }
    }

    public MomentsAlbum.ItemBaseInfo  remove(int index) {
        return mBuffer.remove(index);
    }

    public MomentsAlbum.ItemBaseInfo  get(int index) {
        return mBuffer.get(index);
    }

    public boolean isFull() {
        return mBuffer.size() == mMaxLength;
    }

    public boolean isEmpty() {
        return mBuffer.isEmpty();
    }

    /**
     * Removes and returns up to length entries from the front, in the order they were added.
     * Asking for more than are held returns them all and leaves the buffer empty.
     */
    public ArrayList<MomentsAlbum.ItemBaseInfo> shed(final int length) {
        int l = length;
        if (l > mBuffer.size()) {
            l = mBuffer.size();
        }
        ArrayList<MomentsAlbum.ItemBaseInfo> subList = new ArrayList<MomentsAlbum.ItemBaseInfo>();
        for (int j = 0; j < l; j ++) {
            subList.add(mBuffer.remove(0));
        }
        return subList;
    }

    /**
     * Returns a new list, so callers can change it without changing the buffer.
     */
    public ArrayList<MomentsAlbum.ItemBaseInfo> getBuffer() {
        ArrayList<MomentsAlbum.ItemBaseInfo> cellList
                = new ArrayList<MomentsAlbum.ItemBaseInfo>(mBuffer.size());
        cellList.addAll(mBuffer);
        return cellList;
    }
}
