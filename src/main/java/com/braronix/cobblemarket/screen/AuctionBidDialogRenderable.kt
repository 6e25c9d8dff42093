/*
 * Delegates rendering to the auction screen, which paints the bid dialog background.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 绘制「出价」对话框背景的 Renderable。 */
class AuctionBidDialogRenderable(private val screen: AuctionScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Delta is forwarded; mouse position is not.
        screen.renderBidDialogBackground(context, delta)
    }
}
