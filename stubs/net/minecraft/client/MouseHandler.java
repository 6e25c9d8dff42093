// Stand-in for Minecraft's MouseHandler: the pointer position in window pixels and whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean grabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    /** The pointer moves there, and GLFW's cursor in the window with it. */
    public void setPosition(double x, double y) {
        xpos = x; ypos = y;
        org.lwjgl.glfw.GLFW.glfwSetCursorPos(Minecraft.getInstance().getWindow().getWindow(), x, y);
    }
    public boolean isMouseGrabbed() { return grabbed; }
    public void grabMouse() { grabbed = true; }
    public void releaseMouse() { grabbed = false; }
}
