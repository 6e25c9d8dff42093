// Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder collected, ready to draw.
package com.mojang.blaze3d.vertex;

public final class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, int vertexCount) { this.mode = mode; this.vertexCount = vertexCount; }

    public VertexFormat.Mode mode() { return mode; }
    public int vertexCount() { return vertexCount; }
    @Override public void close() {}
}
