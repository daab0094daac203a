/*
 * What to render: the frame times, an optional rotation chain and the target thumbnail size.
 */
package com.dranoto.slowmo.thumb.render;

import com.dranoto.slowmo.thumb.request.FrameTimestamps;

public class RenderRequest {
    public RotationFilter.FilterChain filter;
    public FrameTimestamps frameTimestamps;
    public ScaleParams.Dimensions scale;
}
