// Stand-in for Mojang's Window: a window size and a GUI scale (no real window).
package com.mojang.blaze3d.platform;

public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private double guiScale;

    public Window(int screenWidth, int screenHeight, double guiScale) {
        this.screenWidth = screenWidth; this.screenHeight = screenHeight; this.guiScale = guiScale;
    }

    public long getWindow() { return 0L; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getWidth() { return screenWidth; }
    public int getHeight() { return screenHeight; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / guiScale); }
}
