/*
 * Wraps the Pokemon dialog background as a Renderable: each render call passes the graphics
 * context and frame delta, but not mouse position, to PriceLimitScreen.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable

class PokemonDialogBackground(private val screen: PriceLimitScreen) : Renderable {
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        screen.renderPokemonDialogBackground(context, delta)
    }
}
