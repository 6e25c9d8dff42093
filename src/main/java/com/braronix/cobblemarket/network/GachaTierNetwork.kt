package com.braronix.cobblemarket.network

internal const val MAX_GACHA_ROLL_COUNT = 10

/**
 * Per-string limit: 512 * 1024 = 524288 characters.
 */
internal const val MAX_GACHA_SNBT_LENGTH = 512 * 1024

internal const val MAX_GACHA_SNBT_LIST = 64

internal const val MAX_GACHA_LABEL_CANDIDATES = 512
