package com.braronix.cobblemarket.teleport

/**
 * Only id is required; a bare id makes a tab with no entries and no disabled dimensions.
 */
data class TeleportTab(
    val id: String,
    val name: String = "",
    val entries: List<TeleportEntry> = emptyList(),
    val disabledDimensions: List<String> = emptyList(),
)
