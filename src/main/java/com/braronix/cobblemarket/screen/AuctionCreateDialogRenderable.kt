/*
 * Delegates rendering to the create-auction screen, which paints its dialog background.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 绘制创建拍卖对话框背景的 Renderable。 */
class AuctionCreateDialogRenderable(private val screen: AuctionCreateScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Mouse position and delta are dropped here.
        screen.renderDialogBackground(context)
    }
}
