package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.client.render.renderScaledGuiItemIcon
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Draws a Meowth card item icon (1 item) — strictly item rendering, no text.
 * An empty [card] draws nothing; "black" draws the black card, anything else the purple one.
 */
fun drawShopCardIcon(context: GuiGraphics, card: String, x: Int, y: Int, size: Int) {
    // Only the empty string skips drawing; any value other than "black", including unknown ones,
    // draws the purple card.
    if (card.isEmpty()) return
    val rl = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket",
        if (card == "black") "meowth_black_card" else "meowth_purple_card"
    )
    val item = BuiltInRegistries.ITEM.get(rl)
    // An unregistered id resolves to air, so nothing is drawn.
    if (item == Items.AIR) return
    // Item icons are 16 px, so size 32 gives scale 2.0.
    renderScaledGuiItemIcon(ItemStack(item), x, y, size / 16.0, matrixStack = context.pose())
}
