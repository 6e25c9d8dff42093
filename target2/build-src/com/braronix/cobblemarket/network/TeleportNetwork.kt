package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.teleport.TeleportService
import com.braronix.cobblemarket.teleport.TeleportState
import com.braronix.cobblemarket.ui.TeleportIconImage
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import com.braronix.cobblemarket.teleport.TeleportApplication
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportTab
import net.minecraft.network.FriendlyByteBuf

object TeleportNetwork {
    fun register() {
        registerS2CType(TeleportDataPayload.ID, TeleportDataPayload.CODEC)
        registerS2CType(TeleportIconPayload.ID, TeleportIconPayload.CODEC)
        registerS2CType(TeleportSaveResultPayload.ID, TeleportSaveResultPayload.CODEC)
        registerS2CType(TeleportApplicationsPayload.ID, TeleportApplicationsPayload.CODEC)

        registerC2S(RequestTeleportDataPayload.ID, RequestTeleportDataPayload.CODEC) { _, player ->
            if (denyWhenDisabled(player, notify = false)) return@registerC2S
            // Background requests are silent on every check: denyWhenDisabled runs with notify =
            // false, and the throttle check uses allow keyed on the UUID.
            if (!RequestThrottle.allow(player.uuid, "teleport_data", 500L)) return@registerC2S
            sendToPlayer(player, snapshot(player.server))
        }

        registerC2S(RequestTeleportIconsPayload.ID, RequestTeleportIconsPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player, notify = false)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_icons", 500L)) return@registerC2S
            // The icon work runs later through server.execute, after the throttle check has
            // already let the request through.
            player.server.execute {
                // Duplicates are dropped before the cap, so each request answers at most 8
                // distinct names; ["a","a","b"] sends two payloads.
                payload.fileNames
                    .distinct()
                    .take(8)
                    .forEach { fileName ->
                        val data = TeleportIconImage.load(fileName) ?: ByteArray(0)
                        sendToPlayer(player, TeleportIconPayload(fileName, data))
                    }
            }
        }

        registerC2S(UseTeleportPayload.ID, UseTeleportPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            player.server.execute { TeleportService.usePosition(player, payload.entryId) }
        }

        registerC2S(SaveTeleportEntryPayload.ID, SaveTeleportEntryPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            // Save, add, remove and both tab edits share the "teleport_save" key, so together they
            // get one 500 ms window per player.
            if (!RequestThrottle.allowNotify(player, "teleport_save", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.saveEntry(player, payload)
                sendToPlayer(player, TeleportSaveResultPayload(payload.entryId, result.success, result.message))
                // All players are refreshed only when the change succeeded; a failure reaches just
                // the sender.
                if (result.success) broadcast(player.server)
            }
        }

        registerC2S(AddTeleportEntryPayload.ID, AddTeleportEntryPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_save", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.addEntry(player, payload)
                sendToPlayer(player, TeleportSaveResultPayload(result.entryId, result.success, result.message))
                if (result.success) broadcast(player.server)
            }
        }

        registerC2S(RemoveTeleportEntryPayload.ID, RemoveTeleportEntryPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_save", 500L)) return@registerC2S
            player.server.execute {
                if (TeleportService.removeEntry(player, payload.entryId)) {
                    broadcast(player.server)
                }
            }
        }

        registerC2S(AddTeleportTabPayload.ID, AddTeleportTabPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_save", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.addTab(player, payload.name)
                sendToPlayer(player, TeleportSaveResultPayload(result.entryId, result.success, result.message))
                if (result.success) broadcast(player.server)
            }
        }

        registerC2S(EditTeleportTabPayload.ID, EditTeleportTabPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_save", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.editTab(player, payload)
                // Tab edits have no entry id to report, so the result carries an empty one.
                sendToPlayer(player, TeleportSaveResultPayload("", result.success, result.message))
                if (result.success) {
                    broadcast(player.server)
                    // Deleting a tab also re-sends the application list to admins, on top of the
                    // full teleport snapshot.
                    if (payload.delete) broadcastApplications(player.server)
                }
            }
        }

        registerC2S(ApplyTeleportPayload.ID, ApplyTeleportPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_apply", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.applyForTeleport(player, payload)
                sendToPlayer(player, TeleportSaveResultPayload("", result.success, result.message))
                if (result.success) broadcastApplications(player.server)
            }
        }

        registerC2S(RequestTeleportApplicationsPayload.ID, RequestTeleportApplicationsPayload.CODEC) { _, player ->
            if (denyWhenDisabled(player, notify = false)) return@registerC2S
            // The permission check comes before the throttle, so a request without admin rights
            // never uses up the "teleport_applications" window.
            if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "teleport_applications", 500L)) return@registerC2S
            player.server.execute { sendToPlayer(player, applicationsSnapshot(player.server)) }
        }

        registerC2S(TeleportToApplicationPayload.ID, TeleportToApplicationPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            player.server.execute { TeleportService.teleportToApplication(player, payload.applicationId) }
        }

        registerC2S(ReviewTeleportApplicationPayload.ID, ReviewTeleportApplicationPayload.CODEC) { payload, player ->
            if (denyWhenDisabled(player)) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "teleport_review", 500L)) return@registerC2S
            player.server.execute {
                val result = TeleportService.reviewApplication(player, payload.applicationId, payload.approve)
                // The review outcome goes to chat, not back as a TeleportSaveResultPayload.
                player.displayClientMessage(result.message, false)
                if (result.success) {
                    broadcastApplications(player.server)
                    // Only an approval also re-sends the teleport data to everyone; a rejection
                    // refreshes the admin application list alone.
                    if (payload.approve) broadcast(player.server)
                }
            }
        }

        // Runs after every payload type and handler is registered.
        TeleportIconImage.ensureDir()
    }

    /**
     * Returns true when teleporting is disabled, and the caller then drops the packet. The message
     * only appears when notify is true.
     */
    private fun denyWhenDisabled(player: ServerPlayer, notify: Boolean = true): Boolean {
        if (CobbleMarketConfig.teleportEnabled) return false
        if (notify) {
            player.displayClientMessage(
                Component.translatable("cobblemarket.teleport.err.disabled").withStyle(ChatFormatting.RED),
                false,
            )
        }
        return true
    }

    fun snapshot(server: MinecraftServer): TeleportDataPayload {
        val state = TeleportState.get(server)
        // Dimension ids, deduplicated and sorted so the order is stable, then capped at 256
        // entries.
        val worlds = server.allLevels
            .map { it.dimension().location().toString() }
            .distinct()
            .sorted()
            .take(256)
        // The state revision is sent along with the tabs and world list.
        return TeleportDataPayload(state.revision, state.allTabs(), worlds)
    }

    fun applicationsSnapshot(server: MinecraftServer): TeleportApplicationsPayload {
        return TeleportApplicationsPayload(TeleportState.get(server).allApplications())
    }

    private fun broadcast(server: MinecraftServer) {
        // The snapshot is built once and the same payload is sent to every online player.
        val payload = snapshot(server)
        server.playerList.players.forEach { sendToPlayer(it, payload) }
    }

    // Application lists are only sent to players with teleport admin rights
    private fun broadcastApplications(server: MinecraftServer) {
        val payload = applicationsSnapshot(server)
        server.playerList.players.forEach { player ->
            if (MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
                sendToPlayer(player, payload)
            }
        }
    }
}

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
