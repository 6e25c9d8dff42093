/*
 * Defines the texture locations and pixel sizes for the points currency and sell icons, and draws
 * the points symbol as a square of any size by scaling its 48-pixel source.
 */
package com.braronix.cobblemarket.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

val POINTS_SYMBOL_TEXTURE: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/currency/points_symbol.png")

val POINTS_ICON_TEXTURE: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/currency/points_icon.png")

const val POINTS_SYMBOL_SRC = 48

val SELL_ICON_TEXTURE: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/sell.png")

const val SELL_ICON_SRC = 48

const val POINTS_SYMBOL_INLINE_SIZE = 8

const val CURRENCY_BUTTON_ICON_SIZE = 12

const val SELL_BUTTON_ICON_SIZE = 16

fun unitGap(textRenderer: Font): Int = textRenderer.width(" ")

fun drawPointsSymbol(context: GuiGraphics, x: Int, y: Int, size: Int) {
    // The scale maps the source square to the requested size: size 8 gives 8/48 ≈ 0.167, so the
    // 48×48 blit lands as an 8×8 square at x, y.
    val scale = size / POINTS_SYMBOL_SRC.toFloat()
    // Push and pop keep this translate and scale from affecting later draws.
    context.pose().pushPose()
    context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
    context.pose().scale(scale, scale, 1f)
    context.blit(POINTS_SYMBOL_TEXTURE, 0, 0, 0f, 0f, POINTS_SYMBOL_SRC, POINTS_SYMBOL_SRC, POINTS_SYMBOL_SRC, POINTS_SYMBOL_SRC)
    context.pose().popPose()
}
