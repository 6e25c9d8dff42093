// Stand-in for Blaze3D's BufferUploader: draws a mesh with the current shader; there is no GPU here, so it draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
