package com.braronix.cobblemarket.currency

/**
 * A roster source of a gacha tier, identified by [id]; [label] is an optional display label.
 */
data class GachaSource(val id: String, val label: String = "")
