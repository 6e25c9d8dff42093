package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * A thin draggable scrollbar for the market's list panels.
 *
 * It owns only the bar GEOMETRY/behaviour and returns the NEW scroll value — it never mutates the
 * screen's scroll field. The screen feeds total/visible rows + current scroll in and applies whatever
 * scroll comes back. Everything is recomputed every draw, so only one instance ([shared]) is needed
 * across the screens.
 */
class ScrollBar {
    private var trackX = 0
    private var trackTop = 0
    private var trackH = 0
    private var thumbY = 0
    private var thumbH = 0
    private var totalRows = 0
    private var visibleRows = 0
    private var dragging = false
    private var grabOffset = 0

    /**
     * Stores the given geometry and renders the scrollbar. Returns whether it's visible
     * (total > rows and a positive track height).
     */
    fun draw(ctx: GuiGraphics, x: Int, top: Int, trackH: Int, total: Int, rows: Int, scroll: Int): Boolean {
        // When hidden, clears the stored row counts so mouseClicked ignores presses.
        if (total <= rows || trackH <= 0) {
            totalRows = 0; visibleRows = 0
            return false
        }
        trackX = x; trackTop = top; this.trackH = trackH
        totalRows = total; visibleRows = rows
        // Integer division floors, so a long list could make the thumb vanish; e.g. trackH 60,
        // rows 5, total 100 gives 3, raised to MIN_THUMB_H 6.
        thumbH = (trackH * rows / total).coerceAtLeast(MIN_THUMB_H)
        val maxScroll = (total - rows).coerceAtLeast(1)
        val scrollClamped = scroll.coerceIn(0, maxScroll)
        thumbY = top + ((trackH - thumbH) * scrollClamped / maxScroll)
        ctx.fill(x, top, x + TRACK_W, top + trackH, TRACK_COLOR)
        // Thumb is centred on the track line.
        val thumbLeft = x - (THUMB_W - TRACK_W) / 2
        ctx.fill(thumbLeft, thumbY, thumbLeft + THUMB_W, thumbY + thumbH, THUMB_COLOR)
        return true
    }

    /** Returns the new scroll if the press grabbed the thumb or clicked the track (jump), else null. */
    fun mouseClicked(mx: Double, my: Double, scroll: Int): Int? {
        if (totalRows <= visibleRows || trackH <= 0) return null
        val thumbLeft = trackX - (THUMB_W - TRACK_W) / 2
        // HIT_SLACK widens the hit area beyond the 3 px thumb so it is easier to grab.
        if (mx < thumbLeft - HIT_SLACK ||
            mx >= thumbLeft + THUMB_W + HIT_SLACK) return null
        if (my < trackTop || my >= trackTop + trackH) return null
        // A press on the thumb keeps the grab point under the cursor; a press elsewhere on the
        // track centres the thumb on the cursor, so the view jumps there and dragging continues
        // from it.
        grabOffset = if (my.toInt() in thumbY until thumbY + thumbH) (my.toInt() - thumbY) else thumbH / 2
        dragging = true
        return scrollFor(my.toInt() - grabOffset, scroll)
    }

    /** Returns the new scroll while dragging, else null. */
    fun mouseDragged(my: Double, scroll: Int): Int? {
        if (!dragging) return null
        return scrollFor(my.toInt() - grabOffset, scroll)
    }

    /**
     * Returns true only when a drag was in progress, so the caller can consume the release.
     */
    fun mouseReleased(): Boolean {
        val was = dragging; dragging = false; return was
    }

    fun cancel() {
        dragging = false
    }

    private fun scrollFor(thumbTop: Int, fallback: Int): Int {
        val maxScroll = (totalRows - visibleRows).coerceAtLeast(0)
        if (maxScroll <= 0) return fallback
        val travel = (trackH - thumbH).coerceAtLeast(1)
        // Keeps the thumb inside the track, so dragging past either end pins scroll at 0 or
        // maxScroll.
        val clamped = thumbTop.coerceIn(trackTop, trackTop + trackH - thumbH)
        // Maps thumb travel back to rows; e.g. maxScroll 95, travel 54, thumb 27 px down gives
        // 47.5, rounded to 48.
        return (maxScroll * (clamped - trackTop).toFloat() / travel).roundToInt().coerceIn(0, maxScroll)
    }

    companion object {
        /** One instance shared across the screens — geometry is refreshed every draw. */
        val shared = ScrollBar()

        private const val MIN_THUMB_H = 6
        private const val TRACK_W = 1
        private const val THUMB_W = 3
        private const val HIT_SLACK = 3
        private const val TRACK_COLOR = 0x40FFFFFF
        private val THUMB_COLOR = 0xFFFFFFFF.toInt()
    }
}
