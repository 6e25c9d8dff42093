/*
 * Lays out a dialog centered on screen as a title band, a content band and a bottom button band.
 * `of` derives every rectangle from screen and content sizes. Callers draw content between
 * beginContent and endContent and limit scrolling with maxScroll.
 */
package com.braronix.cobblemarket.screen

import kotlin.math.max
import net.minecraft.client.gui.GuiGraphics

data class DialogGeometry(
    val w: Int,
    val h: Int,
    val x: Int,
    val y: Int,
    val contentTop: Int,
    val contentH: Int,
    val contentNeeded: Int,
    val buttonY: Int,
) {
    val needsScroll: Boolean get() = contentNeeded > contentH
    /**
     * Example: needing 300 with a 200 band allows scrolling by 100; it is 0 when the content fits.
     */
    fun maxScroll(): Int = max(0, contentNeeded - contentH)

    fun beginContent(context: GuiGraphics) {
        // Clips content drawing to the content band; each call must be matched by endContent.
        context.enableScissor(x, contentTop, x + w, contentTop + contentH)
    }

    fun endContent(context: GuiGraphics) {
        context.disableScissor()
    }

    companion object {
        const val TITLE_H = 26
        const val BOTTOM_H = 30
        const val PAD_W = 24
        const val SCREEN_MARGIN = 20
        const val BUTTON_H = 20

        fun of(
            screenW: Int,
            screenH: Int,
            contentW: Int,
            contentNeeded: Int,
            minW: Int = 200,
            maxW: Int = 460,
            titleH: Int = TITLE_H,
            bottomH: Int = BOTTOM_H,
            padW: Int = PAD_W,
        ): DialogGeometry {
            // Example: contentW 500 gives 524, clamped to 460; on a 300-wide screen the cap is
            // 280. The cap never drops below minW, even on tiny screens.
            val w = (contentW + padW).coerceIn(minW, maxW).coerceAtMost(max(minW, screenW - SCREEN_MARGIN))
            val wanted = titleH + contentNeeded + bottomH
            // A short screen shrinks the content band, possibly to 0, which makes needsScroll
            // true.
            val h = wanted.coerceAtMost(max(titleH + bottomH, screenH - SCREEN_MARGIN))
            val x = (screenW - w) / 2
            val y = (screenH - h) / 2
            val contentTop = y + titleH
            val contentH = (h - titleH - bottomH).coerceAtLeast(0)
            // Buttons sit 10px above the bottom edge of the dialog
            val buttonY = y + h - 10 - BUTTON_H
            return DialogGeometry(w, h, x, y, contentTop, contentH, contentNeeded, buttonY)
        }
    }
}
