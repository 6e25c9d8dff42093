/*
 * Delegates rendering to the finance screen, which paints its add-credit dialog background.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 绘制「增加点券」对话框背景的 Renderable。 */
class AdminFinanceCreditDialogRenderable(private val screen: AdminFinanceScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Mouse position and delta are dropped here.
        screen.renderCreditDialogBackground(context)
    }
}
