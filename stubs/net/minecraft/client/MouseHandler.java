// Stand-in for Minecraft's MouseHandler: the pointer position in window pixels, whether the mouse is grabbed, and the
// buttons, drags and wheel it hands to the open screen (in GUI coordinates), through the loader's input and screen events.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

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

    private double guiX() { Minecraft mc = Minecraft.getInstance(); return xpos * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth(); }
    private double guiY() { Minecraft mc = Minecraft.getInstance(); return ypos * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight(); }

    /** A button pressed (action 1) or released (action 0) where the pointer is. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        double x = guiX(), y = guiY();
        if (action == 1) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) screen.mouseClicked(x, y, button);
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)).isCanceled()) {
            screen.mouseReleased(x, y, button);
        }
    }

    /** The pointer moves to (x, y) window pixels with [button] held: the open screen gets the drag. */
    public void onDrag(long window, int button, double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        double fromX = guiX(), fromY = guiY();
        setPosition(x, y);
        if (screen == null) return;
        double dx = guiX() - fromX, dy = guiY() - fromY;
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, guiX(), guiY(), button, dx, dy)).isCanceled()) screen.mouseDragged(guiX(), guiY(), button, dx, dy);
    }

    /** The wheel turns by [scrollY] notches where the pointer is. */
    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        double x = guiX(), y = guiY();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, scrollX, scrollY)).isCanceled()) screen.mouseScrolled(x, y, scrollX, scrollY);
    }
}
