/*
 * Wraps the screen's edit-dialog background drawing as a Renderable.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

class EditDialogRenderable(private val screen: PointsMarketScreen) : Renderable {

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Only the dialog background is drawn here; all arguments are forwarded unchanged.
        screen.renderEditDialogBackground(context, mouseX, mouseY, delta)
    }
}
