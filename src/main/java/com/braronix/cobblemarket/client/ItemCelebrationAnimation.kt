package com.braronix.cobblemarket.client

import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.CobbleMarket
import kotlin.collections.ArrayDeque
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.nbt.CompoundTag
import net.minecraft.util.Mth
import net.minecraft.world.item.ItemStack

/**
 * Item celebration: received items fly or drop to the screen center, with a pickup sound.
 * One item shows at a time; further triggers are queued and run one after another.
 *
 * Entrance:
 *  - Origin set via [setPendingOrigin] (market buy / store purchase): flies in from the clicked icon.
 *  - No origin: drops from above and bounces in a few decaying hops like a dropped item landing.
 * Then holds briefly and fades. The item's fade goes through [RenderSystem.setShaderColor];
 * the count badge fades through its text color.
 */
object ItemCelebrationAnimation {

    // Fly-in path durations (to-origin)
    private const val FLY_MS = 700f
    private const val HOLD_MS = 1600f
    private const val FLY_FADE_MS = 400f
    /**
     * 700 + 1600 + 400 = 2700 ms total for the fly-in path.
     */
    private const val FLY_DURATION_MS = (FLY_MS + HOLD_MS + FLY_FADE_MS).toLong()

    // Drop-bounce path durations (no origin: fall from above, bounce, fade)
    private const val DROP_MS = 672f
    private const val BOUNCE_MS = 1792f
    private const val DROP_FADE_MS = 336f
    /**
     * 672 + 1792 + 336 = 2800 ms total for the drop-bounce path.
     */
    private const val DROP_DURATION_MS = (DROP_MS + BOUNCE_MS + DROP_FADE_MS).toLong()

    private const val ICON_SCALE = 8f
    private const val BADGE_SCALE = 2f
    // The drop starts this far above the rest position, at this fraction of the full size.
    private const val SCRATCH_FROM_Y = 220f
    private const val SCRATCH_FROM_SCALE = 0.2f
    // Bounce-peak heights above the rest position (px): hop 1 / hop 2 / hop 3, shrinking each time.
    private val BOUNCE_HEIGHTS = floatArrayOf(60f, 40f, 22f)

    data class Origin(val x: Float, val y: Float, val scale: Float) {
        companion object {
            /** Icon at (x, y) with the given size -> origin at its center, scaled relative to 16px. */
            fun ofIcon(x: Int, y: Int, size: Int): Origin =
                Origin(x + size / 2f, y + size / 2f, size / 16f)
        }
    }

    /** A queued reward waiting for its turn, with its resolved entrance origin (if any). */
    private data class Pending(val itemNbt: CompoundTag, val count: Int, val origin: Origin?)

    // --- Queue + current animation state ---
    private val queue = ArrayDeque<Pending>()
    private var stack: ItemStack? = null
    private var origin: Origin? = null     // null = drop-from-top path; otherwise fly from here
    private var currentDurationMs: Long = DROP_DURATION_MS
    private var startTime = 0L
    private var active = false
    private var soundPlayed = false

    // --- Pending entrance origin for the next trigger (market/store buy) ---
    private var pendingOrigin: Origin? = null
    private var pendingOriginAt = 0L
    private const val PENDING_ORIGIN_TTL_MS = 3000L      // older origins are discarded

    /**
     * Arm an entrance origin (screen coords) for the next [trigger]. Converted by the screen's
     * GUI scale factor (factor 1 -> no-op). Null clears it.
     */
    fun isBusy(): Boolean = active || queue.isNotEmpty()

    fun setPendingOrigin(origin: Origin?) {
        val conv = origin?.let {
            // With no screen open there is nothing to convert by, so the origin is kept as given.
            val s = net.minecraft.client.Minecraft.getInstance().screen ?: return@let it
            val f = GuiScale.factorFor(s)
            // Example: with factor 2, an icon origin (10, 20, scale 1) becomes (20, 40, scale 2).
            if (f == 1f) it else Origin(it.x * f, it.y * f, it.scale * f)
        }
        pendingOrigin = conv; pendingOriginAt = System.currentTimeMillis()
    }

    /** Pop the pending origin (fresh only); null -> drop-from-top. */
    private fun takePendingOrigin(): Origin? {
        val o = pendingOrigin ?: return null
        pendingOrigin = null
        // The origin is consumed even when stale, so an old click can never be applied to a later
        // trigger; with a 3000 ms TTL, an origin armed at t=0 still counts for a trigger at
        // t=3000.
        return if (System.currentTimeMillis() - pendingOriginAt <= PENDING_ORIGIN_TTL_MS) o else null
    }

    /** Queue the item onto the chain with its entrance origin, if enabled for this source. */
    fun trigger(itemNbt: CompoundTag, count: Int, source: String) {
        // Market/store purchases use the market-buy switch, everything else the auction/order one.
        val allow = if (source == "MARKET" || source == "STORE") ClientConfig.celebrationItemOnMarketBuy
            else ClientConfig.celebrationItemOnAuctionAndOrder
        if (!allow) return
        // The origin is taken at trigger time, not at start time, so each queued item keeps the
        // origin that was armed for it.
        queue.addLast(Pending(itemNbt, count, takePendingOrigin()))
        // Only starts immediately when idle; otherwise the entry waits until the current animation
        // runs its full duration.
        if (!active) startNext()
    }

    /** Advance the chain: pop entries (parsing as we go) until one parses to a non-empty stack and starts; resets when drained. */
    private fun startNext() {
        val level = net.minecraft.client.Minecraft.getInstance().level ?: run {
            CobbleMarket.LOGGER.warn("[\u5e86\u795d] \u7269\u54c1\u5e86\u795d\uff1a\u6ca1\u6709\u6ce8\u518c\u8868\uff08world \u4e3a\u7a7a\uff09\uff0c\u6574\u961f\u5217\u4f5c\u5e9f")
            reset(); return
        }
        val registries = level.registryAccess() ?: run {
            CobbleMarket.LOGGER.warn("[\u5e86\u795d] \u7269\u54c1\u5e86\u795d\uff1a\u6ca1\u6709\u6ce8\u518c\u8868\uff08world \u4e3a\u7a7a\uff09\uff0c\u6574\u961f\u5217\u4f5c\u5e9f")
            reset(); return
        }
        while (true) {
            // An empty queue ends the chain: reset clears active so the next trigger starts a
            // fresh animation.
            val entry = queue.removeFirstOrNull() ?: run { reset(); return }
            val parsed = try { ItemStack.parseOptional(registries, entry.itemNbt) }
                         catch (e: Exception) {
                             CobbleMarket.LOGGER.warn("[\u5e86\u795d] \u7269\u54c1\u5e86\u795d\uff1a\u6808\u91cd\u5efa\u629b\u5f02\u5e38\uff0c\u8df3\u8fc7\u8fd9\u4e00\u4ef6 \u2014\u2014 {}", e.message)
                             // A stack that throws while parsing is skipped rather than stalling
                             // the chain; the loop moves on to the next queued entry.
                             continue
                         }
            if (!parsed.isEmpty) {
                // Counts below 1 are shown as 1 so a zero or negative count never empties the
                // stack after parsing.
                val s = parsed.also { it.count = entry.count.coerceAtLeast(1) }
                stack = s
                origin = entry.origin
                currentDurationMs = if (entry.origin != null) FLY_DURATION_MS else DROP_DURATION_MS
                soundPlayed = false
                startTime = System.currentTimeMillis()
                active = true
                return
            }
            CobbleMarket.LOGGER.warn("[\u5e86\u795d] \u7269\u54c1\u5e86\u795d\uff1a\u6808\u91cd\u5efa\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u8fd9\u4e00\u4ef6 \u2014\u2014 nbt={}", entry.itemNbt)
        }
    }

    fun register() {
        // Drawn from the HUD render callback, only while no screen is open.
        com.braronix.cobblemarket.platform.registerHudRender { gg, dt ->
            if (net.minecraft.client.Minecraft.getInstance().screen == null) renderOverlay(gg, dt)
        }
    }

    fun renderOverlay(context: GuiGraphics, delta: Float) {
        if (!active) return
        val elapsed = System.currentTimeMillis() - startTime
        // The duration check runs before drawing, so a finished item hands over to the next queued
        // one in the same frame; if the queue is empty startNext resets and nothing is drawn.
        if (elapsed >= currentDurationMs) { startNext(); if (!active) return }
        // Flush pending GUI draws, clear depth so the item draws on top, then flush our own draws.
        context.flush()
        // 256 is the depth buffer bit, so only depth is cleared and the colour already drawn
        // stays.
        com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX)
        draw(context)
        context.flush()
    }

    /** Stop the current animation and hide it. */
    private fun reset() { active = false; stack = null; origin = null; queue.clear() }

    private fun draw(context: GuiGraphics) {
        // If the stack is missing while active, the chain advances instead of drawing nothing
        // forever.
        val current = stack ?: run { startNext(); return }
        val elapsed = (System.currentTimeMillis() - startTime).toFloat()
        val client = net.minecraft.client.Minecraft.getInstance()

        val rawScale: Float
        val alpha: Float
        val posX: Float
        val posY: Float
        val w = client.window.guiScaledWidth
        val h = client.window.guiScaledHeight
        val centerX = w / 2f
        val centerY = h / 2f
        val targetScale = ICON_SCALE / 1f
        val o = origin
        if (o != null) {
            // True fly-in: scale changes while moving so it lands full-size at center.
            when {
                elapsed < FLY_MS -> {
                    val k = smooth(elapsed / FLY_MS)
                    posX = o.x + (centerX - o.x) * k
                    posY = o.y + (centerY - o.y) * k
                    rawScale = o.scale + (targetScale - o.scale) * k
                    alpha = 1f
                }
                elapsed < FLY_MS + HOLD_MS -> {
                    posX = centerX; posY = centerY; rawScale = targetScale; alpha = 1f
                }
                else -> {
                    posX = centerX; posY = centerY; rawScale = targetScale
                    // Alpha goes from 1 down to 0 across FLY_FADE_MS; elapsed never reaches the
                    // full duration here because renderOverlay advances first.
                    alpha = 1f - (elapsed - FLY_MS - HOLD_MS) / FLY_FADE_MS
                }
            }
        } else {
            // Drop: fall from above while growing to full size, then bounce.
            posX = centerX
            val restY = centerY
            val startY = restY - SCRATCH_FROM_Y
            when {
                elapsed < DROP_MS -> {
                    val k = smooth(elapsed / DROP_MS)
                    posY = startY + (restY - startY) * k
                    // Scale grows from 20% of full size at the top to full size at rest; with
                    // ICON_SCALE 8 that is 1.6 up to 8.
                    rawScale = targetScale * SCRATCH_FROM_SCALE + (targetScale - targetScale * SCRATCH_FROM_SCALE) * k
                    alpha = 1f
                }
                elapsed < DROP_MS + BOUNCE_MS -> {
                    // Damped multi-hop bounce: 3 equal hops, each the arch y = A*sin(pi * u) over its
                    // own u in [0,1] with a decaying peak [BOUNCE_HEIGHTS]; ends on the rest line.
                    val t = (elapsed - DROP_MS) / BOUNCE_MS                  // 0..1 over the bounce segment
                    val b = t * 3.0f                                          // 0..3: which hop + phase
                    // Clamped to 2 because b reaches exactly 3.0 when t hits 1, which would
                    // otherwise index past the three-entry BOUNCE_HEIGHTS array.
                    val hop = minOf(b.toInt(), 2)                             // hop index 0..2
                    val a = BOUNCE_HEIGHTS[hop]                               // this hop's peak height
                    // b % 1f is the phase within the current hop; sin(pi*u) is 0 at u=0 and u=1,
                    // so each hop starts and ends on restY. At t=1, b=3 gives hop index 2 with
                    // phase 0, so the last frame still lands exactly on the rest line.
                    posY = restY - a * Mth.sin((b % 1f) * Math.PI.toFloat())
                    rawScale = targetScale
                    alpha = 1f
                }
                else -> {
                    posY = restY; rawScale = targetScale
                    alpha = 1f - (elapsed - DROP_MS - BOUNCE_MS) / DROP_FADE_MS
                }
            }
        }

        // The pickup sound plays once per item, on its first drawn frame.
        if (!soundPlayed) {
            soundPlayed = true
            client.soundManager.play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 1f
                )
            )
        }

        val s = rawScale
        val textRenderer = client.font
        // Item centered on (posX, posY), sized through the pose scale; the fade uses the shader color.
        val m = context.pose()
        m.pushPose()
        // The item model is 16px, so offsetting by 8*s centres the scaled icon on (posX, posY).
        m.translate((posX - 8f * s).toDouble(), (posY - 8f * s).toDouble(), 0.0)
        m.scale(s, s, 1f)
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, alpha)
        drawItemWithBar(context, current, 0, 0)
        // The shader color is restored right away so later HUD draws are not faded.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        m.popPose()

        // Stack count badge, scaled by BADGE_SCALE, fading with the item through the text alpha.
        if (current.count > 1) {
            val text = current.count.toString()
            val width = textRenderer.width(text).toFloat()
            // Clamped because the fade can go slightly below 0 on a late frame; alpha fills the
            // top byte of the ARGB text color.
            val a = (alpha * 255f).toInt().coerceIn(0, 255)
            m.pushPose()
            m.translate(posX.toDouble(), posY.toDouble(), 0.0)
            m.scale(BADGE_SCALE, BADGE_SCALE, 1f)
            // Toward the icon's bottom-right corner.
            m.translate((8f * s / 2f - width).toDouble(), (8f * s / 2f - 8f).toDouble(), 0.0)
            context.drawString(textRenderer, text, 0, 0, (a shl 24) or 0xFFFFFF)
            m.popPose()
        }
    }

    /**
     * Smoothstep: eases in and out, mapping 0 to 0, 0.5 to 0.5 and 1 to 1.
     */
    private fun smooth(t: Float): Float = t * t * (3f - 2f * t)
}
