/*
 * Delegates rendering to the finance screen, which paints its confirm dialog background.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 绘制确认弹窗背景的 Renderable。 */
class AdminFinanceConfirmDialogRenderable(private val screen: AdminFinanceScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Neither mouse position nor delta is forwarded.
        screen.renderDialogBackground(context)
    }
}
