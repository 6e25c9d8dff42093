// Stand-in for Minecraft's GuiGraphics: draws nothing, but records each text, image and item it is asked to draw,
// at its place on the screen (through the pose), so a screen's content can be read and clicked.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records pile up in drawn in call order, and this class never clears them; fills, gradients,
 * outlines and lines leave no record.
 */
public class GuiGraphics {
    /** One thing drawn: its kind (text, image, item), what it shows, and its box on the screen. */
    public record Drawn(String kind, String label, int x, int y, int width, int height, int color) {
        public boolean contains(double px, double py) { return px >= x && px < x + width && py >= y && py < y + height; }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;
    private final Font font;

    /** Graphics over the client's window, drawing into [buffers]. */
    public GuiGraphics(net.minecraft.client.Minecraft client, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) {
        this(client.font, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
    }

    public GuiGraphics(Font font, int width, int height) { this.font = font; this.width = width; this.height = height; pose.graphics = this; }

    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();
    public net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /** A 3D model drawn at the pose origin (a Pokemon's, by its species id). */
    public void recordModel(String label, float size) { record("model", label, 0, 0, size, size, -1); }

    /** A name tag drawn above the model at the pose origin. */
    public void recordNameTag(String name) { record("nametag", name, 0, 0, 0, 0, -1); }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void flush() {}
    /**
     * Ignored here: later draws and their recorded colors keep no tint, while the game's method
     * tints what is drawn after it.
     */
    public void setColor(float r, float g, float b, float a) {}
    /**
     * Nothing is clipped here, so text and images outside the rectangle are still recorded; the
     * game's method cuts later drawing to it.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}

    private void record(String kind, String label, float x, float y, float w, float h, int color) {
        float[] a = pose.map(x, y);
        float[] b = pose.map(x + w, y + h);
        drawn.add(new Drawn(kind, label, Math.round(Math.min(a[0], b[0])), Math.round(Math.min(a[1], b[1])),
            Math.round(Math.abs(b[0] - a[0])), Math.round(Math.abs(b[1] - a[1])), color));
    }

    private int text(String s, int x, int y, int color) {
        if (!s.isEmpty()) record("text", s, x, y, font.width(s), font.lineHeight, color);
        return x + font.width(s);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return text(text == null ? "" : text, x, y, color); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color); }
    public int drawString(Font font, Component text, int x, int y, int color) { return text(text.getString(), x, y, color); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return text(Font.plain(text), x, y, color); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color); }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) { return drawString(font, text, (int) x, (int) y, color); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { text(text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, Font.plain(text), x, y, color); }

    public void drawWordWrap(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) {
        int line = 0;
        for (String s : font.wrap(text.getString(), width)) text(s, x, y + font.lineHeight * line++, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fill(int x1, int y1, int x2, int y2, int z, int color) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int from, int to) {}
    public void renderOutline(int x, int y, int w, int h, int color) {}
    public void hLine(int x1, int x2, int y, int color) {}
    public void vLine(int x, int y1, int y2, int color) {}

    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) { record("image", tex.toString(), x, y, w, h, -1); }
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { record("image", tex.toString(), x, y, w, h, -1); }
    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) { record("image", tex.toString(), x, y, w, h, -1); }
    public void blit(ResourceLocation tex, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) { record("image", tex.toString(), x, y, w, h, -1); }
    public void blit(ResourceLocation tex, int x1, int x2, int y1, int y2, int z, int uw, int vh, float u, float v, int texW, int texH) { record("image", tex.toString(), x1, y1, x2 - x1, y2 - y1, -1); }
    /** Draws the (u, v, w, h) part of a sprite of size texW × texH. */
    public void blitSprite(ResourceLocation sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) { record("image", sprite.toString(), x, y, w, h, -1); }
    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) { record("image", sprite.toString(), x, y, w, h, -1); }

    public void renderItem(ItemStack stack, int x, int y) { if (!stack.isEmpty()) record("item", stack.getHoverName().getString(), x, y, 16, 16, -1); }
    public void renderItem(ItemStack stack, int x, int y, int seed) { renderItem(stack, x, y); }
    public void renderFakeItem(ItemStack stack, int x, int y) { renderItem(stack, x, y); }
    /**
     * Only the count is recorded; the durability bar and cooldown overlay that the game's method
     * draws are left out.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) text(String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFF);
    }
    /**
     * A null count draws nothing, and the text starts at x; the game's method shows the stack size
     * instead and right-aligns it in the slot.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String count) { if (count != null) text(count, x, y + 9, 0xFFFFFF); }

    public void renderTooltip(Font font, Component text, int x, int y) { text(text.getString(), x + 12, y - 12, 0xFFFFFF); }
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        int i = 0;
        for (FormattedCharSequence line : lines) text(Font.plain(line), x + 12, y - 12 + 10 * i++, 0xFFFFFF);
    }
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int i = 0;
        for (Component line : lines) text(line.getString(), x + 12, y - 12 + 10 * i++, 0xFFFFFF);
    }
}
