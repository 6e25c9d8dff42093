// Stand-in for Minecraft's MultiBufferSource: where draw calls put their vertices (here: nowhere).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    static BufferSource immediate(com.mojang.blaze3d.vertex.ByteBufferBuilder buffer) { return new BufferSource(); }

    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
