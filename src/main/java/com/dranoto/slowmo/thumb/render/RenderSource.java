/*
 * Names the video file that the render manager opens by path.
 */
package com.dranoto.slowmo.thumb.render;

public class RenderSource {
    public String path;
}
