// Stand-in for Minecraft's chat box: the lines the client shows, handed to the host's listener. Lines are laid out
// as the game does, newest at the bottom, 9 px each above y = screen height - 40, from x = 4, 320 px wide at scale 1
// (long lines are not wrapped here).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** Set by the host: called with each line shown. */
    public static Consumer<Component> listener = c -> {};
    public final List<Component> lines = new ArrayList<>();

    public void addMessage(Component message) { lines.add(message); listener.accept(message); }

    public int getWidth() { return 320; }
    public double getScale() { return 1.0; }

    /** Draws the 20 newest lines (while the chat is open), each part of a line where the game puts it. */
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int bottom = mc.getWindow().getGuiScaledHeight() - 40;
        for (int row = 0; row < Math.min(20, lines.size()); row++) {
            int y = bottom - (row + 1) * 9 + 1;
            int[] x = { 4 };
            lines.get(lines.size() - 1 - row).visit((style, text) -> {
                graphics.drawString(mc.font, text, x[0], y, 0xFFFFFF);
                x[0] += mc.font.width(text);
                return java.util.Optional.empty();
            }, net.minecraft.network.chat.Style.EMPTY);
        }
    }

    /** The style of the text at (x, y) while the chat is open (its 20 newest lines show); null elsewhere. */
    public net.minecraft.network.chat.Style getClickedComponentStyleAt(double x, double y) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!(mc.screen instanceof net.minecraft.client.gui.screens.ChatScreen)) return null;
        double chatX = (x - 4) / getScale();
        int row = (int) Math.floor((mc.getWindow().getGuiScaledHeight() - 40 - y) / (9 * getScale()));
        if (chatX < 0 || chatX > getWidth() || row < 0 || row >= Math.min(20, lines.size())) return null;
        Component line = lines.get(lines.size() - 1 - row);
        double[] left = { chatX };
        return line.visit((style, text) -> {
            int w = mc.font.width(text);
            if (left[0] < w) return java.util.Optional.of(style);
            left[0] -= w;
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY).orElse(null);
    }
}
