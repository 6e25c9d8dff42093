/*
 * Delegates each render call to the owning screen, which paints the cancel-auction dialog
 * background.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 绘制「取消拍卖」对话框背景的 Renderable。 */
class AdminAuctionCancelDialogRenderable(private val screen: AdminAuctionScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Mouse position is ignored; only delta passes through.
        screen.renderCancelDialogBackground(context, delta)
    }
}
