// Stand-in for Mojang's Window: a window size and a GUI scale, with a real GLFW window on GLFW's null platform
// (no display, no GL context), so the mod's GLFW calls on its handle run for real.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private double guiScale;
    private long handle;

    public Window(int screenWidth, int screenHeight, double guiScale) {
        this.screenWidth = screenWidth; this.screenHeight = screenHeight; this.guiScale = guiScale;
    }

    /** The GLFW window's handle; the window is opened on the first call, on GLFW's null platform with no client API. */
    public long getWindow() {
        if (handle == 0L) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start on its null platform");
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(screenWidth, screenHeight, "Minecraft", 0L, 0L);
            if (handle == 0L) throw new IllegalStateException("GLFW opened no window");
        }
        return handle;
    }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getWidth() { return screenWidth; }
    public int getHeight() { return screenHeight; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / guiScale); }
}
