// Stand-in for Mojang's RenderSystem: GL state calls that draw nothing here.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}
    private static final float[] shaderColor = { 1f, 1f, 1f, 1f };

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean mask) {}
    public static void clear(int mask, boolean onOsx) {}
    public static void setShaderTexture(int unit, Object texture) {}
    public static void setShader(Object shader) {}
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor.clone(); }
    public static void enableCull() {}
    public static void disableCull() {}
    public static void blendFunc(Object src, Object dst) {}
    public static void blendFuncSeparate(Object a, Object b, Object c, Object d) {}
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
}
