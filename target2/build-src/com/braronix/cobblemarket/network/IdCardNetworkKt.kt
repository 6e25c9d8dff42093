package com.braronix.cobblemarket.network

/**
 * This constant is not read anywhere in this file.
 */
private const val MAX_VERSION_LENGTH = 192
