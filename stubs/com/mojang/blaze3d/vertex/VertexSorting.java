// Stand-in for Blaze3D's VertexSorting: how translucent vertices are ordered.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
}
