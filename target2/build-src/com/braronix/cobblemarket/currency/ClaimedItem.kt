package com.braronix.cobblemarket.currency

/**
 * One claimed shop entry and how many of it were taken.
 */
data class ClaimedItem(val entryId: String, val count: Int)
