/*
 * Holds one display line's text plus optional flags, colour, icon and layout offsets as read-only
 * properties.
 */
package com.braronix.cobblemarket.client

import net.minecraft.network.chat.Component

/**
 * Only text is required, so callers pass just the options they need by name.
 */
class OverviewLine(
    val text: Component, val money: Boolean = false, val color: Int = 0xFFAA00,
    val isGroup: Boolean = false, val fullAmount: String? = null,
    val icon: LineIcon? = null, val height: Int = 10, val iconDy: Int = 0,
    val isPoints: Boolean  = false
)
