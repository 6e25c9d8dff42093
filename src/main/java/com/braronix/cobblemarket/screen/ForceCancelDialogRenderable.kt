/*
 * Draws the force-cancel dialog background by delegating to the owning BuyOrderScreen, forwarding
 * only the frame delta and ignoring mouse coordinates.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

/** 强制取消弹窗背景 Renderable */
internal class ForceCancelDialogRenderable(private val screen: BuyOrderScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        screen.renderForceCancelBackground(context, delta)
    }
}
