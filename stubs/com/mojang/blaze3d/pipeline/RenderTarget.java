// Stand-in for Blaze3D's RenderTarget: a frame buffer of a size; with no GPU its pixels are blank (transparent black).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }

    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    /** The GL texture holding the colours; there is none here. */
    public int getColorTextureId() { return 0; }
    public void destroyBuffers() {}
}
