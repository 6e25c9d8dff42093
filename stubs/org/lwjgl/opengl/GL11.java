// Stand-in for LWJGL's GL11: the stand-in host has no GL device or context (the real binding would abort the JVM
// with none current), so this keeps which capabilities are enabled and draws, clears and binds nothing.
package org.lwjgl.opengl;

import java.util.HashSet;
import java.util.Set;

public final class GL11 {
    private GL11() {}
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_CULL_FACE = 0xB44;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_TEXTURE_2D = 0xDE1;
    private static final Set<Integer> enabled = new HashSet<>();

    public static void glEnable(int cap) { enabled.add(cap); }
    public static void glDisable(int cap) { enabled.remove(cap); }
    public static boolean glIsEnabled(int cap) { return enabled.contains(cap); }
    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void glDepthMask(boolean flag) {}
    public static void glClearColor(float red, float green, float blue, float alpha) {}
    public static void glClear(int mask) {}
    public static void glBindTexture(int target, int texture) {}
}
