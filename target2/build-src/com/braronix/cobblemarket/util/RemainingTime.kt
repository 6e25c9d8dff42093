package com.braronix.cobblemarket.util

import net.minecraft.network.chat.Component

/**
 * Remaining-time formatting. Returns a [Component] describing the time left until `endsAt`.
 *
 * - expired:    translatable `endedKey`
 * - >= 1 day:   `<d>d<h>h`
 * - >= 1 hour:  `<h>h<m>m`
 * - >= 1 min:   `<m>m`, or `<m>m<s>s` below 3 minutes when `secondPrecision = true`
 * - < 1 min:    `<s>s`
 *
 * Set [localizedUnits] = true to use translatable unit components (`cobblemarket.duration.*`)
 * instead of literal unit suffixes.
 */
object RemainingTime {
    private const val WARN_WINDOW_MS = 5 * 60 * 1000L // < 5 分钟高亮
    const val URGENT_COLOR = 0xFF6666
    const val NORMAL_COLOR = 0xAAAAAA

    fun color(endsAt: Long, now: Long = System.currentTimeMillis()): Int =
        if (endsAt - now < WARN_WINDOW_MS) URGENT_COLOR else NORMAL_COLOR

    fun text(
        endsAt: Long,
        endedKey: String,
        now: Long = System.currentTimeMillis(),
        secondPrecision: Boolean = true,
        localizedUnits: Boolean = false
    ): Component {
        val ms = endsAt - now
        if (ms <= 0L) return Component.translatable(endedKey)
        // Whole-second truncation means 1–999 ms still left reads "0s", not the ended text.
        val totalSec = ms / 1000
        val totalMin = totalSec / 60
        // This branch must keep the same thresholds as the literal one below so both styles switch
        // units at the same points.
        if (localizedUnits) {
            return when {
                totalMin < 1L -> Component.translatable("cobblemarket.duration.seconds", totalSec)
                totalMin < 3L && secondPrecision ->
                    Component.translatable("cobblemarket.duration.minutes", totalMin)
                        .append(Component.translatable("cobblemarket.duration.seconds", totalSec % 60))
                totalMin < 60L -> Component.translatable("cobblemarket.duration.minutes", totalMin)
                totalMin / 60 < 24L ->
                    Component.translatable("cobblemarket.duration.hours", totalMin / 60)
                        .append(Component.translatable("cobblemarket.duration.minutes", totalMin % 60))
                else ->
                    Component.translatable("cobblemarket.duration.days", totalMin / 60 / 24)
                        .append(Component.translatable("cobblemarket.duration.hours", totalMin / 60 % 24))
            }
        }
        val text = when {
            totalMin < 1L -> "${totalSec}s"
            // For example, 150,000 ms gives "2m30s", or "2m" when secondPrecision is false.
            totalMin < 3L && secondPrecision -> "${totalMin}m${totalSec % 60}s"
            totalMin < 60L -> "${totalMin}m"
            // For example, 125 min gives "2h5m", while 1,500 min falls through to "1d1h".
            totalMin / 60 < 24L -> "${totalMin / 60}h${totalMin % 60}m"
            else -> "${totalMin / 60 / 24}d${totalMin / 60 % 24}h"
        }
        return Component.literal(text)
    }
}
