// Stand-in for Minecraft's AbstractTexture: a texture the GPU would hold; here nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean blur;
    private boolean mipmap;
    /** Whether the texture is sampled smoothly (blur) and with mipmaps. */
    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }
    public boolean isBlurred() { return blur; }
    public void close() {}
}
