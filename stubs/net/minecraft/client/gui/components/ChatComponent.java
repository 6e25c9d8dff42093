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
