// Stand-in for Blaze3D's BufferBuilder: collects vertices (position transformed by the matrix, colour); nothing is uploaded.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode) { this.mode = mode; }

    public BufferBuilder addVertex(Matrix4f matrix, float x, float y, float z) {
        matrix.transformPosition(new Vector3f(x, y, z));
        vertices++;
        return this;
    }

    public BufferBuilder addVertex(float x, float y, float z) { vertices++; return this; }
    public BufferBuilder setColor(float r, float g, float b, float a) { return this; }
    public BufferBuilder setColor(int argb) { return this; }
    public BufferBuilder setUv(float u, float v) { return this; }

    /** The collected vertices; throws when there are none, as the game does. */
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, vertices);
    }
}
