// Stand-in for Minecraft's LevelRenderer: there is no world drawing here, so a redraw request does nothing.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public void needsUpdate() {}
}
