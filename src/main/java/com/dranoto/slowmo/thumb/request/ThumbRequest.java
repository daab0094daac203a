/*
 * Request for a strip of thumbnails: how many, their size, the cache and the video.
 */
package com.dranoto.slowmo.thumb.request;

import com.dranoto.slowmo.cache.bitmap.BitmapCache;
import com.dranoto.slowmo.thumb.video.ThumbSize;
import com.dranoto.slowmo.thumb.video.VideoSource;

public class ThumbRequest {
    public int frameCount;
    public ThumbSize size;
    public BitmapCache cache;
    public VideoSource source;
}
