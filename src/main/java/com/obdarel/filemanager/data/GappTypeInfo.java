package com.obdarel.filemanager.data;

/**
 * The camera's own media type and burst-shot position of a picture, read from the media store's
 * "gapp_*" columns when it has them.
 */
public class GappTypeInfo {
    private int mType;
    private int mBurstshotId;
    private int mBurstshotIndex;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getBurstshotId() {
        return mBurstshotId;
    }

    public void setBurstshotId(int burstshotId) {
        mBurstshotId = burstshotId;
    }

    public int getBurstshotIndex() {
        return mBurstshotIndex;
    }

    public void setBurstshotIndex(int burstshotIndex) {
        mBurstshotIndex = burstshotIndex;
    }
}
