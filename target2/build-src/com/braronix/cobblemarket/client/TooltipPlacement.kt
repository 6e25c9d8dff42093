package com.braronix.cobblemarket.client

/**
 * Picks where a hover tooltip panel goes so it stays off the cursor and on screen. Four
 * candidates are tried in order — right/above, right/below, left/above, left/below — and
 * the first that fits the screen wins; the panel is then placed relative to the cursor
 * and clamped onto the screen.
 */
object TooltipPlacement {
    /** Gap between the panel edge and the mouse cursor. */
    const val GAP = 12

    /** Extra shift for the candidates above the cursor. */
    private const val ABOVE_EXTRA = 4

    data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * Half-open: the right and bottom edges are outside.
         */
        fun contains(mx: Int, my: Int): Boolean =
            mx >= x && mx < x + w && my >= y && my < y + h
    }

    /** Text draw origin. */
    data class Pos(val x: Int, val y: Int)

    /** Shift [rect] (without resizing) so it lies inside the [screenW]×[screenH] screen. */
    private fun clampedInto(rect: Rect, screenW: Int, screenH: Int): Rect {
        /**
         * A panel larger than the screen is pinned to 0 rather than given a negative coordinate.
         */
        val maxX = maxOf(0, screenW - rect.w)
        val maxY = maxOf(0, screenH - rect.h)
        return Rect(rect.x.coerceIn(0, maxX), rect.y.coerceIn(0, maxY), rect.w, rect.h)
    }

    /** True when [rect] lies entirely within the [screenW]×[screenH] screen (no clamping). */
    private fun fitsOnScreen(rect: Rect, screenW: Int, screenH: Int): Boolean =
        rect.x >= 0 && rect.y >= 0 && rect.x + rect.w <= screenW && rect.y + rect.h <= screenH

    /**
     * Where to draw a tooltip's text for the hovered point ([mouseX],[mouseY]). The panel is
     * [textW]×[textH] plus [pad]. Returns null when the point lies inside [avoid]. [anchorY]
     * overrides the vertical anchor used to test the candidates; -1 derives it from [mouseY].
     * If no candidate fits, the side is chosen from the anchor's half of the screen.
     */
    fun place(mouseX: Int, mouseY: Int, textW: Int, textH: Int, pad: Int,
              screenW: Int, screenH: Int,
              avoid: Rect? = null, anchorY: Int = -1): Pos? {
        // The null result tells the caller to draw no tooltip at all.
        if (avoid != null && avoid.contains(mouseX, mouseY)) return null
        val w = textW + 2 * pad
        // Padding is added above the text only, so the text bottom meets the panel bottom. Without
        // anchorY, ay snaps to the middle of a 24-pixel row: mouseY 50 gives 60.
        val h = textH + pad
        // Fallback vertical anchor (mouse row) when no anchor is supplied.
        val ay = if (anchorY >= 0) anchorY else (mouseY / 24) * 24 + 12

        // Candidate panel rects, in priority order.
        val bgXRight = mouseX + GAP - pad
        // The panel's right edge lands at mouseX - GAP + pad, so the text ends GAP left of the
        // cursor.
        val bgXLeft = mouseX - GAP - pad - textW
        // The panel bottom sits ABOVE_EXTRA pixels above ay.
        val bgYAbove = ay - ABOVE_EXTRA - pad - textH
        val bgYBelow = ay + 12 - pad
        val candidates = listOf(
            Rect(bgXRight, bgYAbove, w, h), // above right of cursor
            Rect(bgXRight, bgYBelow, w, h), // below right of cursor
            Rect(bgXLeft, bgYAbove, w, h), // above left of cursor
            Rect(bgXLeft, bgYBelow, w, h), // below left of cursor
        )
        // First on-screen candidate wins.
        val chosen = candidates.indexOfFirst { fitsOnScreen(it, screenW, screenH) }
            .takeIf { it >= 0 } ?: when {
            // Nothing fits: below right in the upper half, above right otherwise.
            ay < screenH / 2 -> 1
            else -> 0
        }
        // Relies on the candidate order: even indexes are above, indexes 2 and 3 are left.
        val above = chosen % 2 == 0
        val left = chosen >= 2
        // Place the chosen side relative to the cursor, then clamp onto the screen.
        val bgY = if (above) mouseY - ABOVE_EXTRA - pad - textH else mouseY + GAP - pad
        val ubX = if (left) mouseX - GAP - pad - textW else mouseX + GAP - pad
        // The final rect uses mouseY and GAP rather than ay and 12, so it can differ from the
        // tested candidate. Clamping keeps it on screen.
        val bg = clampedInto(Rect(ubX, bgY, w, h), screenW, screenH)
        return Pos(bg.x + pad, bg.y + pad)
    }
}
