package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

private fun gui(path: String) = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/$path.png")

/** 40×40 dialog frame (one frame). */
val DIALOG_BACKGROUND_TEXTURE: ResourceLocation = gui("dialog_background")
/** 40×40 alpha mask of the dialog's inside. */
val DIALOG_BACKGROUND_INNER_MASK: ResourceLocation = gui("dialog_background_inner_mask")
/** Button sheet: three 40×40 frames stacked (normal, hovered, selected), 40×120. */
val BUTTON_TEXTURE: ResourceLocation = gui("button")
/** The small-button sheet, laid out like [BUTTON_TEXTURE]. */
val BUTTON_TEXTURE_S: ResourceLocation = gui("button_s")
/** Row sheet, laid out like [BUTTON_TEXTURE]. */
val ROW_BACKGROUND_TEXTURE: ResourceLocation = gui("row_background")
val DIALOG_BUTTON_TEXTURE: ResourceLocation = gui("dialog_button")
val DIALOG_BUTTON_FOCUSED_TEXTURE: ResourceLocation = gui("dialog_button_focused")
val DIALOG_BUTTON_DISABLED_TEXTURE: ResourceLocation = gui("dialog_button_disabled")
val POKEMON_SLOT_TEXTURE: ResourceLocation = gui("pokemon_slot")
val POKEMON_SLOT_BIG_TEXTURE: ResourceLocation = gui("pokemon_slot_big")
val PANEL_DIVIDER_TEXTURE: ResourceLocation = gui("panel_divider")

private const val FRAME = 40
private const val CORNER = 8

/**
 * Draws frame [frame] of a nine-slice sheet 40 px wide and [sheetHeight] tall (frames 40 px tall,
 * stacked): the corners keep their size, the edges and the middle stretch to w×h.
 */
fun drawNineSlice(context: GuiGraphics, tex: ResourceLocation, x: Int, y: Int, w: Int, h: Int, frame: Int, sheetHeight: Int) {
    if (w <= 0 || h <= 0) return
    val v0 = (frame * FRAME).coerceIn(0, (sheetHeight - FRAME).coerceAtLeast(0))
    val c = minOf(CORNER, w / 2, h / 2)
    val inner = FRAME - 2 * CORNER
    val midW = w - 2 * c
    val midH = h - 2 * c
    fun part(dx: Int, dy: Int, dw: Int, dh: Int, u: Int, v: Int, uw: Int, vh: Int) {
        if (dw > 0 && dh > 0) context.blit(tex, x + dx, y + dy, dw, dh, u.toFloat(), (v0 + v).toFloat(), uw, vh, FRAME, sheetHeight)
    }
    part(0, 0, c, c, 0, 0, CORNER, CORNER)
    part(c, 0, midW, c, CORNER, 0, inner, CORNER)
    part(w - c, 0, c, c, FRAME - CORNER, 0, CORNER, CORNER)
    part(0, c, c, midH, 0, CORNER, CORNER, inner)
    part(c, c, midW, midH, CORNER, CORNER, inner, inner)
    part(w - c, c, c, midH, FRAME - CORNER, CORNER, CORNER, inner)
    part(0, h - c, c, c, 0, FRAME - CORNER, CORNER, CORNER)
    part(c, h - c, midW, c, CORNER, FRAME - CORNER, inner, CORNER)
    part(w - c, h - c, c, c, FRAME - CORNER, FRAME - CORNER, CORNER, CORNER)
}

/** Dims everything drawn so far behind a dialog. */
fun drawScreenDimMask(context: GuiGraphics, width: Int, height: Int) {
    context.fill(0, 0, width, height, 0x80000000.toInt())
}

/** A horizontal divider centred on [centerX]. */
fun drawPanelDivider(context: GuiGraphics, centerX: Int, y: Int) {
    context.blit(PANEL_DIVIDER_TEXTURE, centerX - 80, y, 0f, 0f, 160, 2, 160, 2)
}

fun drawPokemonSlot(context: GuiGraphics, x: Int, y: Int, size: Int) {
    context.blit(POKEMON_SLOT_TEXTURE, x, y, size, size, 0f, 0f, 64, 64, 64, 64)
}

fun drawPokemonSlotBig(context: GuiGraphics, x: Int, y: Int, size: Int) {
    context.blit(POKEMON_SLOT_BIG_TEXTURE, x, y, size, size, 0f, 0f, 128, 128, 128, 128)
}

/** The top and bottom colours of a tier-colour gradient: the colour, and the same colour darker. */
fun dialogInnerTintPreviewColors(color: Int): Pair<Int, Int> {
    val r = (color shr 16) and 0xFF
    val g = (color shr 8) and 0xFF
    val b = color and 0xFF
    val top = (0x60 shl 24) or (r shl 16) or (g shl 8) or b
    val bottom = (0x60 shl 24) or ((r / 2) shl 16) or ((g / 2) shl 8) or (b / 2)
    return top to bottom
}

/** A tier-colour tint inside a dialog frame (inset by the frame's corner). */
fun drawDialogInnerTint(context: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
    val (top, bottom) = dialogInnerTintPreviewColors(color)
    val inset = 3
    context.fillGradient(x + inset, y + inset, x + w - inset, y + h - inset, top, bottom)
}
