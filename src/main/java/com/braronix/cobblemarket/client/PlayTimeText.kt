package com.braronix.cobblemarket.client

import net.minecraft.network.chat.Component

/** Formats a player's total play time (in ticks) as days/hours, hours/minutes or minutes. */
object PlayTimeText {
    private const val LABEL_COLOR = 0x55FF55

    /** Label, separator and play time, with the label coloured green. */
    fun full(ticks: Int): Component {
        // 20 ticks per second, negatives clamped to 0. Example: 1,800,000 ticks is 1500 min, which
        // is 1 day, 1 hour, 0 min.
        val minutes = (ticks.coerceAtLeast(0)) / 20 / 60
        val days = minutes / (60 * 24)
        val hours = (minutes % (60 * 24)) / 60
        val mins = minutes % 60
        // Only the two largest units show, so minutes are dropped once days > 0.
        val units: Component = when {
            days > 0 -> Component.translatable("cobblemarket.playtime.days", days.toString(), hours.toString())
            hours > 0 -> Component.translatable("cobblemarket.playtime.hours", hours.toString(), mins.toString())
            else -> Component.translatable("cobblemarket.playtime.minutes", mins.toString())
        }
        return Component.empty()
            .append(
                Component.translatable("cobblemarket.playtime.label")
                    .withStyle { it.withColor(LABEL_COLOR) },
            )
            .append(Component.translatable("cobblemarket.playtime.separator"))
            .append(units)
    }

    /** Like `full`, but with the "none" value when the play time is unknown. */
    fun unknown(): Component = Component.empty()
        .append(
            Component.translatable("cobblemarket.playtime.label")
                .withStyle { it.withColor(LABEL_COLOR) },
        )
        .append(Component.translatable("cobblemarket.playtime.separator"))
        .append(Component.translatable("cobblemarket.overview.value.none"))

    /** Compact form: whole hours from one hour on, otherwise minutes. */
    fun compact(ticks: Int): Component {
        val minutes = (ticks.coerceAtLeast(0)) / 20 / 60
        return if (minutes >= 60) {
            // Hours truncate, e.g. 119 minutes shows as 1 hour.
            Component.translatable("cobblemarket.overview.value.play_hours", formatPriceLong((minutes / 60).toLong()))
        } else {
            Component.translatable("cobblemarket.overview.value.play_minutes", minutes.toString())
        }
    }
}
