package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.teleport.TeleportApplication
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportTab

import net.minecraft.network.FriendlyByteBuf

private const val MAX_TELEPORT_ICON_BATCH = 8
private const val MAX_TELEPORT_UUID_STRING_LENGTH = 64

/**
 * Field order here must match readTeleportTab exactly, because the buffer carries no field names.
 * Each entry is written without its tab id.
 */
internal fun FriendlyByteBuf.writeTeleportTab(tab: TeleportTab) {
    writeUtf(tab.id, 64); writeUtf(tab.name, 64); writeInt(tab.entries.size); tab.entries.forEach { writeTeleportEntry(it) }; writeInt(tab.disabledDimensions.size); tab.disabledDimensions.forEach { writeUtf(it, 128) }
}
internal fun FriendlyByteBuf.readTeleportTab(): TeleportTab {
    // Counts outside 0..32 throw, so a tab with more than 32 entries or disabled dimensions fails
    // to decode as a whole.
    val id = readUtf(64); val name = readUtf(64); val entryCount = readInt(); require(entryCount in 0..32) { "teleport entry count out of range: $entryCount" }; val entries = List(entryCount) { readTeleportEntry(id) }
    val dimCount = readInt(); require(dimCount in 0..32) { "teleport disabled dimension count out of range: $dimCount" }; val disabled = List(dimCount) { readUtf(128) }
    return TeleportTab(id, name, entries, disabled)
}
private fun FriendlyByteBuf.writeTeleportEntry(entry: TeleportEntry) { writeUtf(entry.id, 64); writeUtf(entry.name, 64); writeUtf(entry.iconFile, 60); writeInt(entry.mode); writeUtf(entry.dimension, 128); writeDouble(entry.x); writeDouble(entry.y); writeDouble(entry.z); writeFloat(entry.yaw); writeFloat(entry.pitch); writeUtf(entry.command, 256); writeInt(entry.cooldownSeconds); writeUtf(entry.ownerUuid, 64) }
/**
 * The entry's tab id comes from the enclosing tab, not the buffer. A mode outside 0..2 reads as 0,
 * and the cooldown is clamped: 5000 reads as 3600, -1 as 0.
 */
private fun FriendlyByteBuf.readTeleportEntry(tabId: String) = TeleportEntry(readUtf(64), tabId, readUtf(64), readUtf(60), readInt().takeIf { it in 0..2 } ?: 0, readUtf(128), readDouble(), readDouble(), readDouble(), readFloat(), readFloat(), readUtf(256), readInt().coerceIn(0, 3600), readUtf(64))
internal fun FriendlyByteBuf.writeTeleportApplication(app: TeleportApplication) { writeUtf(app.id, 64); writeUtf(app.applicantUuid, 64); writeUtf(app.applicantName, 32); writeUtf(app.tabId, 64); writeUtf(app.name, 64); writeUtf(app.iconFile, 60); writeInt(app.mode); writeUtf(app.dimension, 128); writeDouble(app.x); writeDouble(app.y); writeDouble(app.z); writeFloat(app.yaw); writeFloat(app.pitch); writeUtf(app.command, 256); writeLong(app.createdAt); writeUtf(app.kind, 16); writeUtf(app.targetEntryId, 64) }
/**
 * A mode other than 1 or 2 reads as 0, and any kind other than "edit" reads as "new".
 */
internal fun FriendlyByteBuf.readTeleportApplication() = TeleportApplication(readUtf(64), readUtf(64), readUtf(32), readUtf(64), readUtf(64), readUtf(60), readInt().takeIf { it == 1 || it == 2 } ?: 0, readUtf(128), readDouble(), readDouble(), readDouble(), readFloat(), readFloat(), readUtf(256), readLong(), readUtf(16).takeIf { it == "edit" } ?: "new", readUtf(64))
