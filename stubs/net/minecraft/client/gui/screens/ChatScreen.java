// Stand-in for Minecraft's ChatScreen: the open chat, its lines drawn above its input line.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Enter sends nothing here; the game's ChatScreen sends the typed line and offers command
 * suggestions.
 */
public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) { super(Component.translatable("chat_screen.title")); this.initial = initial; }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        addRenderableWidget(input);
        setFocused(input);
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        minecraft.gui.getChat().render(graphics, 0, mouseX, mouseY, true);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
