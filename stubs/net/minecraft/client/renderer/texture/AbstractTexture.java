// Stand-in for Minecraft's AbstractTexture: a texture the GPU would hold; here nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void close() {}
}
