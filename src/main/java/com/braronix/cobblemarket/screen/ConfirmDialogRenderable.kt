/*
 * Wraps ServerConfigScreen's confirm-dialog background as a Renderable; each render call delegates
 * to renderConfirmBackground and ignores mouse position and delta.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

class ConfirmDialogRenderable(
    private val serverConfigScreen: ServerConfigScreen
) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        serverConfigScreen.renderConfirmBackground(context)
    }
}
