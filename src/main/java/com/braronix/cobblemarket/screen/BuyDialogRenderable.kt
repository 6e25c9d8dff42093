/*
 * Wraps the screen's buy-dialog drawing so it can be used as a Renderable.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

class BuyDialogRenderable(private val screen: PointsMarketScreen) : Renderable {

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Arguments pass through unchanged; the dialog's drawing and state live in the screen.
        screen.renderBuyDialog(context, mouseX, mouseY, delta)
    }
}
