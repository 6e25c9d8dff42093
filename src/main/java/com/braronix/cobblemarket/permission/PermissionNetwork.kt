/*
 * Sets up the market's permission traffic between server and client. Each player receives a
 * permission snapshot on join and again on a throttled request. Server owners also get an editor:
 * they can read the permission list and the audit log, save a player's node set, or remove a
 * player entirely. Save and remove run on the server thread in a fixed order: change
 * PermissionState, write the audit log, notify the target, refresh the target's snapshot, then
 * send the updated list back to the owner. All of these paths read the per-server PermissionState,
 * and snapshots also read the owner list in CobbleMarketConfig.
 */
package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.market.OfflineMessageState
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.sendResultSound
import com.braronix.cobblemarket.network.sendSound
import com.braronix.cobblemarket.platform.onPlayerJoin
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import java.util.UUID

object PermissionNetwork {

    /**
     * S2C types are registered before the C2S handlers that send them. Every editor handler checks
     * isServerOwner first and silently drops requests from anyone else.
     */
    fun register() {
        registerS2CType(PermissionSnapshotPayload.ID, PermissionSnapshotPayload.CODEC)

        registerC2S(RequestPermissionSnapshotPayload.ID, RequestPermissionSnapshotPayload.CODEC) { _, sp ->
            if (!RequestThrottle.allow(sp.uuid, "request_permission_snapshot", 500)) return@registerC2S
            val server = sp.server
            BanState.notifyOnMarketOpen(server, sp)
            sendToPlayer(sp, snapshotOf(sp))
        }

        // Pushes the snapshot on join so the client has its permissions without having to ask.
        onPlayerJoin { sp ->
            sendToPlayer(sp, snapshotOf(sp))
        }

        // ── permission editor ────────────────────────────────────────────────
        registerS2CType(PermissionListDataPayload.ID, PermissionListDataPayload.CODEC)
        registerS2CType(PermissionAuditPayload.ID, PermissionAuditPayload.CODEC)

        registerC2S(RequestPermissionAuditPayload.ID, RequestPermissionAuditPayload.CODEC) { _, sp ->
            if (!MarketPermissions.isServerOwner(sp)) return@registerC2S
            // Each audit entry is copied field by field into a row, in the order readRecent
            // returns them.
            val rows = PermissionFileLogger.readRecent().map {
                PermissionAuditPayload.Row(it.timestamp, it.operator, it.targetName, it.added, it.removed, it.remaining)
            }
            sendToPlayer(sp, PermissionAuditPayload(rows))
        }

        registerC2S(RequestPermissionListPayload.ID, RequestPermissionListPayload.CODEC) { _, sp ->
            if (!MarketPermissions.isServerOwner(sp)) return@registerC2S
            sendToPlayer(sp, listDataOf(sp.server))
        }

        registerC2S(SavePlayerPermissionsPayload.ID, SavePlayerPermissionsPayload.CODEC) { payload, sp ->
            if (!MarketPermissions.isServerOwner(sp)) return@registerC2S
            // The throttle runs only after the owner check, so requests from non-owners never
            // reach it.
            if (!RequestThrottle.allowNotify(sp, "save_player_permissions", 500)) return@registerC2S
            val server = sp.server
            // The rest runs as a task on the server thread, so the lookup, state change and
            // replies all happen there.
            server.execute {
                val targetUuid: java.util.UUID
                val targetName: String
                // An EMPTY_UUID means the client sent only a name. If the name cannot be resolved,
                // the owner gets a failure result and nothing is changed.
                if (payload.playerUuid == EMPTY_UUID) {
                    val resolved = BanState.resolvePlayer(server, payload.playerName)
                    if (resolved == null) {
                        sendToPlayer(sp, MarketResultPayload(false, net.minecraft.network.chat.Component.translatable("cobblemarket.ban.player_not_found", com.braronix.cobblemarket.util.PlayerNameText.of(payload.playerName))))
                        return@execute
                    }
                    targetUuid = resolved.first; targetName = resolved.second
                } else { targetUuid = payload.playerUuid; targetName = payload.playerName }
                // Drops node strings that are not in MarketPermissions.ALL and merges duplicates.
                // For example, ["junk", n, n] with n in ALL becomes {n}.
                val nodes = payload.nodes.filter { it in MarketPermissions.ALL }.toSet()
                val ps = PermissionState.get(server)
                // setNodes replaces the target's stored set and returns which nodes were added and
                // which were removed. These drive the log entry and the notification.
                val (added, removed) = ps.setNodes(targetUuid, targetName, nodes, sp.name.string)
                // A failed audit write only warns the operator in yellow; the permission change
                // still stands.
                val logged = PermissionFileLogger.log(sp.name.string, targetName, targetUuid, added, removed, nodes)
                if (!logged) sp.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("cobblemarket.perm.audit_write_failed")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW), false
                )
                // The target gets a sound and a message only when the set actually changed.
                // Re-saving an identical set still plays the result sound, refreshes the target
                // and resends the list.
                if (added.isNotEmpty() || removed.isNotEmpty()) {
                    server.playerList.getPlayer(targetUuid)?.let { sendSound(it, "permission_change") }
                    notifyChanged(server, targetUuid, added, removed)
                }
                sendResultSound(sp)
                // refresh does nothing if the target is offline.
                refresh(server, targetUuid)
                sendToPlayer(sp, listDataOf(server))
            }
        }

        registerC2S(RemovePlayerPermissionsPayload.ID, RemovePlayerPermissionsPayload.CODEC) { payload, sp ->
            if (!MarketPermissions.isServerOwner(sp)) return@registerC2S
            if (!RequestThrottle.allowNotify(sp, "remove_player_permissions", 500)) return@registerC2S
            val server = sp.server
            server.execute {
                // removePlayer returns null when the player had no grant. In that case there is no
                // log entry, notification or result sound, but the refresh and the list still go
                // out.
                val grant = PermissionState.get(server).removePlayer(payload.playerUuid)
                if (grant != null) {
                    // Logged as removing every node the grant held, with nothing remaining.
                    val logged = PermissionFileLogger.log(sp.name.string, grant.playerName, grant.playerUuid, emptySet(), grant.nodes, emptySet())
                    if (!logged) sp.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("cobblemarket.perm.audit_write_failed")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW), false
                    )
                    server.playerList.getPlayer(grant.playerUuid)?.let { sendSound(it, "permission_change") }
                    notifyChanged(server, grant.playerUuid, emptySet(), grant.nodes)
                    sendResultSound(sp)
                }
                refresh(server, payload.playerUuid)
                sendToPlayer(sp, listDataOf(server))
            }
        }
    }

    /**
     * For each grant, lists its nodes in MarketPermissions.ALL order and leaves out any stored
     * node that is not in ALL.
     */
    private fun listDataOf(server: net.minecraft.server.MinecraftServer): PermissionListDataPayload =
        PermissionListDataPayload(
            PermissionState.get(server).getAll().map { g ->
                PermissionListDataPayload.Entry(
                    g.playerUuid,
                    g.playerName,
                    MarketPermissions.ALL.filter { it in g.nodes }
                )
            }
        )

    /**
     * Owners receive every node in ALL whatever their stored grant. Everyone else receives their
     * stored nodes filtered to ALL, in ALL order.
     */
    fun snapshotOf(player: ServerPlayer): PermissionSnapshotPayload {
        val owner = MarketPermissions.isServerOwner(player)
        val perms = if (owner) {
            MarketPermissions.ALL
        } else {
            MarketPermissions.ALL.filter { it in PermissionState.get(player.server).getNodes(player.uuid) }
        }
        return PermissionSnapshotPayload(
            nodes = perms,
            owner = owner,
            canManage = MarketPermissions.canManage(player),
            ownerListEmpty = CobbleMarketConfig.serverOwners.isEmpty()
        )
    }

    /**
     * Sends a fresh snapshot only if the player is online.
     */
    fun refresh(server: MinecraftServer, playerUuid: UUID) {
        val player = server.playerList.getPlayer(playerUuid) ?: return
        sendToPlayer(player, snapshotOf(player))
    }

    /**
     * Sends the target player a summary of granted, revoked and current permissions.
     */
    fun notifyChanged(server: MinecraftServer, playerUuid: UUID, added: Set<String>, removed: Set<String>) {
        // An empty diff produces no message at all.
        if (added.isEmpty() && removed.isEmpty()) return

        val msg = net.minecraft.network.chat.Component.literal("")
        if (added.isNotEmpty())
            msg.append(net.minecraft.network.chat.Component.translatable("cobblemarket.perm.notify_granted", nodesText(added)).withStyle(net.minecraft.ChatFormatting.GREEN))
        if (removed.isNotEmpty()) {
            if (added.isNotEmpty()) msg.append(net.minecraft.network.chat.Component.literal("\n"))
            msg.append(net.minecraft.network.chat.Component.translatable("cobblemarket.perm.notify_revoked", nodesText(removed)).withStyle(net.minecraft.ChatFormatting.YELLOW))
        }
        // Read after the change, so this line shows the player's new set.
        val current = PermissionState.get(server).getNodes(playerUuid)
        msg.append(net.minecraft.network.chat.Component.literal("\n"))
        msg.append(if (current.isEmpty())
            net.minecraft.network.chat.Component.translatable("cobblemarket.perm.notify_none").withStyle(net.minecraft.ChatFormatting.GRAY)
        else
            net.minecraft.network.chat.Component.translatable("cobblemarket.perm.notify_current", nodesText(current)).withStyle(net.minecraft.ChatFormatting.GRAY))

        // Hands the composed message to OfflineMessageState for this UUID instead of sending it to
        // the player directly.
        OfflineMessageState.notify(server, playerUuid, msg)
    }

    private fun nodesText(nodes: Set<String>): net.minecraft.network.chat.Component {
        val t = net.minecraft.network.chat.Component.literal("")
        // Ordered by ALL; nodes not in ALL are not shown.
        val labels = MarketPermissions.ALL.filter { it in nodes }
        labels.forEachIndexed { i, node ->
            if (i > 0) t.append(net.minecraft.network.chat.Component.literal(", "))
            // Strips the admin prefix to build the translation key: cobblemarket.admin.x becomes
            // cobblemarket.perm.node.x. A node without that prefix is used whole.
            t.append(net.minecraft.network.chat.Component.translatable("cobblemarket.perm.node.${node.removePrefix("cobblemarket.admin.")}"))
        }
        return t
    }
}
