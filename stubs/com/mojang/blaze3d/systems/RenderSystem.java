// Stand-in for Mojang's RenderSystem: GL state calls that draw nothing here.
package com.mojang.blaze3d.systems;

/**
 * Holds only the shader colour, the projection matrix with one saved copy, and the model-view
 * stack; most other state calls do nothing here, whereas the game's change GL state.
 */
public final class RenderSystem {
    private RenderSystem() {}
    private static final float[] shaderColor = { 1f, 1f, 1f, 1f };

    private static final org.joml.Matrix4fStack modelViewStack = new org.joml.Matrix4fStack(16);
    private static org.joml.Matrix4f projection = new org.joml.Matrix4f();
    private static org.joml.Matrix4f savedProjection = new org.joml.Matrix4f();

    public static org.joml.Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static void applyModelViewMatrix() {}
    public static void setProjectionMatrix(org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexSorting sorting) { projection = new org.joml.Matrix4f(matrix); }
    public static org.joml.Matrix4f getProjectionMatrix() { return projection; }
    public static void backupProjectionMatrix() { savedProjection = projection; }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
    public static void disableScissor() {}
    public static void clearColor(float r, float g, float b, float a) {}
    public static void bindTexture(int texture) {}
    /** There is no render thread (no GL context) here, so code that needs one skips its GL work. */
    public static boolean isOnRenderThread() { return false; }
    /** Runs [task] with the "fancy" graphics setting on. */
    public static void runAsFancy(Runnable task) { task.run(); }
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
    /**
     * This stub returns a copy, whereas the game returns its own array, so writing to the result
     * does not change the colour here.
     */
    public static float[] getShaderColor() { return shaderColor.clone(); }
    public static void enableCull() { org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_CULL_FACE); }
    public static void disableCull() { org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_CULL_FACE); }
    public static void blendFunc(Object src, Object dst) {}
    public static void blendFuncSeparate(Object a, Object b, Object c, Object d) {}
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
}
