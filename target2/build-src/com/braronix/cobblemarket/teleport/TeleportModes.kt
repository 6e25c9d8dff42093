package com.braronix.cobblemarket.teleport

/**
 * Integer codes for mode; UNSET (0) is the default in both models.
 */
object TeleportModes {
    const val UNSET = 0
    const val COORDS = 1
    const val COMMAND = 2
}
