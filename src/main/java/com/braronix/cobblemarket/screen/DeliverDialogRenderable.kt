/*
 * Draws the deliver-confirmation dialog background by delegating to the owning BuyOrderScreen;
 * mouse position and delta go unused.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 交付确认弹窗背景 Renderable */
internal class DeliverDialogRenderable(private val screen: BuyOrderScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        screen.renderDeliverDialogBackground(context)
    }
}
