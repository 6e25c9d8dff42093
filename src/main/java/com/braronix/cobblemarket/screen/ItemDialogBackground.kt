/*
 * Wraps the item dialog background as a Renderable: each render call passes only the graphics
 * context to PriceLimitScreen.renderItemDialogBackground, ignoring mouse position and delta.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

class ItemDialogBackground(private val screen: PriceLimitScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        screen.renderItemDialogBackground(context)
    }
}
