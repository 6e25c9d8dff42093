// Stand-in for Minecraft's MultiBufferSource: where draw calls put their vertices (here: nowhere).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
