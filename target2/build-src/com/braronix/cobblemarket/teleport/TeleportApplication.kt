package com.braronix.cobblemarket.teleport

/**
 * Defaults leave mode UNSET, kind NEW and targetEntryId empty, so a bare application names no
 * location or command.
 */
data class TeleportApplication(
    val id: String,
    val applicantUuid: String,
    val applicantName: String,
    val tabId: String,
    val name: String,
    val iconFile: String = "",
    val mode: Int = TeleportModes.UNSET,
    val dimension: String = "",
    val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0,
    val yaw: Float = 0f, val pitch: Float = 0f,
    val command: String = "",
    val createdAt: Long = 0L,
    val kind: String = TELEPORT_APP_KIND_NEW,
    val targetEntryId: String = "",
)
