package com.braronix.cobblemarket.network

/**
 * Equals SIG_UUID_MAX, which PhotoDataPayload applies to photo ids.
 */
private const val PHOTO_ID_MAX_LENGTH = 40
private const val PHOTO_NAME_MAX_LENGTH = 32
// Matches PhotoDataPayload's name cap (PHOTO_DATA_NAME_MAX, 64).
private const val PHOTO_NAME_PACKET_MAX = 64
