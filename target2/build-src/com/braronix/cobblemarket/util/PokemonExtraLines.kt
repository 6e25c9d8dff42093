package com.braronix.cobblemarket.util

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

object PokemonExtraLines {

    /**
     * Returns null when there is no Gigantamax factor and the Dynamax level is zero or negative,
     * so the caller can skip the tooltip line entirely.
     */
    fun dynamax(gmaxFactor: Boolean, dmaxLevel: Int): MutableComponent? {
        if (!gmaxFactor && dmaxLevel <= 0) {
            return null
        }
        return Component.literal("").apply {
            if (gmaxFactor) {
                append(Component.translatable("cobblemarket.gui.tooltip_gmax"))
            }
            if (dmaxLevel > 0) {
                // With the Gigantamax marker already appended, the inline key is used so both read
                // as one line; otherwise the standalone key is used.
                append(
                    if (gmaxFactor)
                        Component.translatable("cobblemarket.gui.tooltip_dmax_inline", dmaxLevel)
                    else
                        Component.translatable("cobblemarket.gui.tooltip_dmax", dmaxLevel)
                )
            }
        }
    }

    fun originalTrainer(name: String): MutableComponent? {
        // A blank name yields null, so no empty "OT:" line is shown.
        if (name.isBlank()) {
            return null
        }
        return Component.literal("")
            .append(Component.translatable("cobblemarket.gui.tooltip_ot"))
            .append(Component.literal(name))
    }
}
