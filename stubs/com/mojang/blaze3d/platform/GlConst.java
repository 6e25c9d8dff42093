// Stand-in for Mojang's GlConst: the OpenGL constants the mod names.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
}
