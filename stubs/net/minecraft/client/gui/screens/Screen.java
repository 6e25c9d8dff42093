// Stand-in for Minecraft's Screen: a title, a size, widgets that draw and take input, focus, and closing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Mouse input goes to children in insertion order and keys to the focused one, but Tab and arrow
 * keys move no focus, unlike the game's Screen.
 */
public abstract class Screen implements Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        // The loader tells its listeners before the screen lays out (they may change its size) and after.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Pre(this));
        init();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(this));
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    protected void rebuildWidgets() { clearWidgets(); setFocused(null); init(); }

    public void tick() {}
    public void added() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) { renderables.add(renderable); return renderable; }

    protected <T extends GuiEventListener> T addWidget(T widget) { children.add(widget); return widget; }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void clearWidgets() { renderables.clear(); children.clear(); }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    public boolean isDragging() { return dragging; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    private net.minecraft.network.chat.Component nextTooltip;

    /** A tooltip drawn at the pointer once, after this frame's widgets. */
    public void setTooltipForNextRenderPass(net.minecraft.network.chat.Component tooltip) { nextTooltip = tooltip; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
        if (nextTooltip != null) { graphics.renderTooltip(font, nextTooltip, mouseX, mouseY); nextTooltip = null; }
    }

    /**
     * Draws nothing; the game's Screen shades or replaces the view behind it.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public void renderTransparentBackground(GuiGraphics graphics) {}

    public void mouseMoved(double mouseX, double mouseY) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) setDragging(false);
        GuiEventListener f = focused;
        return f != null && f.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        GuiEventListener f = focused;
        return f != null && dragging && button == 0 && f.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    /**
     * A child over the pointer that refuses the scroll passes it to later ones; the game's Screen
     * offers it only to the first child under the pointer.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : new ArrayList<>(children))
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) { onClose(); return true; }
        GuiEventListener f = focused;
        return f != null && f.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Always false here; the game's Screen passes the release to the focused child.
     */
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char chr, int modifiers) {
        GuiEventListener f = focused;
        return f != null && f.charTyped(chr, modifiers);
    }

    /**
     * Only the left key's code is passed here; the game's checks count either the left or the
     * right shift, control or alt key.
     */
    public static boolean hasShiftDown() { return Minecraft.getInstance().heldModifier(GLFW.GLFW_KEY_LEFT_SHIFT); }
    public static boolean hasControlDown() { return Minecraft.getInstance().heldModifier(GLFW.GLFW_KEY_LEFT_CONTROL); }
    public static boolean hasAltDown() { return Minecraft.getInstance().heldModifier(GLFW.GLFW_KEY_LEFT_ALT); }
}
