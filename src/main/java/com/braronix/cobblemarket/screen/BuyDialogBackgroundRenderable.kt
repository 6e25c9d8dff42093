/*
 * Lets the market screen's buy-dialog panel be drawn as a Renderable by passing each frame's draw
 * call back to the screen.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 购买对话框背景组件：委托 ItemMarketScreen 绘制对话框底板。 */
internal class BuyDialogBackgroundRenderable(private val screen: ItemMarketScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Mouse position and partial tick are not passed on; only the graphics context is used.
        screen.renderBuyDialogBackground(context)
    }
}
