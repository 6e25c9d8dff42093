package com.braronix.cobblemarket.teleport

/**
 * Defaults give an UNSET mode, no cooldown and an empty ownerUuid.
 */
data class TeleportEntry(
    val id: String,
    val tabId: String,
    val name: String = "",
    val iconFile: String = "",
    val mode: Int = TeleportModes.UNSET,
    val dimension: String = "",
    val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0,
    val yaw: Float = 0f, val pitch: Float = 0f,
    val command: String = "",
    val cooldownSeconds: Int = 0,
    val ownerUuid: String = "",
)
