/*
 * Draws the review dialog background by delegating to the owning BuyOrderScreen, forwarding only
 * the frame delta and ignoring mouse coordinates.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 评价弹窗背景 Renderable */
internal class ReviewDialogRenderable(private val screen: BuyOrderScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        screen.renderReviewDialogBackground(context, delta)
    }
}
