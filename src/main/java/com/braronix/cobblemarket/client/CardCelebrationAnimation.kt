package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics

/**
 * The card celebration: after a Meowth card is granted, the card icon rises from where the apply button
 * showed it (or from the screen's centre) to the middle of the screen, grows and fades out.
 */
object CardCelebrationAnimation {
    private const val DURATION_MS = 1600L
    private const val PENDING_TTL_MS = 10_000L

    private var pendingStart: Pair<Int, Int>? = null
    private var pendingAt = 0L
    private var kind: String? = null
    private var start: Pair<Int, Int>? = null
    private var startTime = 0L

    /** The point the next celebration starts from, valid for a few seconds. */
    fun setPendingStart(x: Int, y: Int) {
        pendingStart = x to y
        pendingAt = System.currentTimeMillis()
    }

    /** Starts the celebration of a card [kind] ("purple" or "black"). */
    fun trigger(kind: String) {
        this.kind = kind
        start = pendingStart?.takeIf { System.currentTimeMillis() - pendingAt <= PENDING_TTL_MS }
        pendingStart = null
        startTime = System.currentTimeMillis()
    }

    fun register() {
        // On the HUD while no screen is open; above an open screen the client's screen overlay draws it.
        com.braronix.cobblemarket.platform.registerHudRender { gg, dt -> if (Minecraft.getInstance().screen == null) renderOverlay(gg, dt) }
    }

    fun renderOverlay(context: GuiGraphics, delta: Float) {
        val card = kind ?: return
        val t = (System.currentTimeMillis() - startTime).toFloat() / DURATION_MS
        if (t >= 1f) { kind = null; return }
        val w = context.guiWidth(); val h = context.guiHeight()
        val (sx, sy) = start ?: (w / 2 to h / 2)
        val rise = (t / 0.5f).coerceAtMost(1f)
        val x = sx + ((w / 2 - sx) * rise).toInt()
        val y = sy + ((h / 2 - sy) * rise).toInt()
        val size = (16 + 48 * rise).toInt()
        drawShopCardIcon(context, card, x - size / 2, y - size / 2, size)
        if (Minecraft.getInstance().screen == null && t < 0.9f) {
            val text = net.minecraft.network.chat.Component.translatable("cobblemarket.card.celebration.$card")
            val font = Minecraft.getInstance().font
            context.drawString(font, text, w / 2 - font.width(text) / 2, y + size / 2 + 4, 0xFFD700)
        }
    }
}
