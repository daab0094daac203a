/*
 * Immutable pair of a bookmark and a duration as ints; toString prints both in the form
 * BookmarkInfo(bookmark=..., duration=...).
 */
package com.obdarel.filemanager.app;

class BookmarkerInfo {
    public final int mBookmark;
    public final int mDuration;

    public BookmarkerInfo(int bookmark, int duration) {
        mBookmark = bookmark;
        mDuration = duration;
    }

    @Override
    public String toString() {
        return "BookmarkInfo(" + "bookmark=" + mBookmark + ", " + "duration="
                + mDuration + ")";
    }
}
