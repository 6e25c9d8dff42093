// Stand-in for Blaze3D's VertexFormat: the layout of a vertex, and the primitive modes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    public enum Mode { LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }

    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
