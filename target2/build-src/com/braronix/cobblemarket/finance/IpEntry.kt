package com.braronix.cobblemarket.finance

/**
 * Pairs an IP string with the time it was recorded in at.
 */
data class IpEntry(
    val ip: String,
    val at: Long,
)
