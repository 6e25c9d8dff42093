// Stand-in for Minecraft's chat box: the lines the client shows, handed to the host's listener.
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
}
