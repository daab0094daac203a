package com.obdarel.filemanager.data;

/**
 * The moments timeline's unit of work: ItemBaseInfo is what a grid cell needs of an item before
 * its picture is processed (see app.vgallery.ImageProcessBuffer).
 */
public class MomentsAlbum {
    public static class ItemBaseInfo {
        public final Path path;
        public final long dateTakenInMs;
        public final int width;
        public final int height;

        public ItemBaseInfo(Path path, long dateTakenInMs, int width, int height) {
            this.path = path;
            this.dateTakenInMs = dateTakenInMs;
            this.width = width;
            this.height = height;
        }
    }
}
