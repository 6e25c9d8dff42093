package com.braronix.cobblemarket.currency

const val MAX_GACHA_PRICE = 1_000_000_000L

const val DEFAULT_CLAIM_HOURS = 24

/**
 * 24 * 365 = 8760 hours, one non-leap year.
 */
const val MAX_CLAIM_HOURS = 24 * 365

const val MAX_COOLDOWN_HOURS = 24 * 365
