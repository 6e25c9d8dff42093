// Stand-in for Minecraft's InventoryScreen: only its helper that draws an entity in a GUI box facing the pointer.
// Nothing is drawn; the GUI records a "model" labelled with the entity's name, as the entity render dispatcher does.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        graphics.recordModel(entity.getName().getString(), 1f);
    }
}
