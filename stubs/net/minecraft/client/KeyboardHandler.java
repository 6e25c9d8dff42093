// Stand-in for Minecraft's KeyboardHandler: the system clipboard, kept in memory, and the keys and characters it hands to
// the open screen, through the loader's screen events.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.launcher.StandInMixins;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
    public String getClipboard() { return clipboard; }

    /** A key pressed (action 1) or let go (action 0): it is held while down, and the open screen gets the press. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        Minecraft mc = Minecraft.getInstance();
        mc.setKeyHeld(key, action != 0);
        Screen screen = mc.screen;
        if (screen == null) return;
        if (action == 0) { screen.keyReleased(key, scanCode, modifiers); return; }
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled()) screen.keyPressed(key, scanCode, modifiers);
    }

    /** A character typed: the open screen gets it, unless a mixin injected at this method's head cancels. */
    public void charTyped(long window, int codepoint, int modifiers) {
        if (StandInMixins.charTypedHead(window, codepoint, modifiers)) return;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && Character.isBmpCodePoint(codepoint)) screen.charTyped((char) codepoint, modifiers);
    }
}
