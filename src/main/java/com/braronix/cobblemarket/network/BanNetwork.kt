/*
 * Registers the ban packets and their server handlers. Each client request first checks the ban
 * permission and is dropped silently when the player lacks it. A ban request resolves the player
 * name and parses the duration, then records the ban together with the editing operator and, on an
 * edit, the earlier ban. It then asks for a save, answers with a result and resends the current
 * list. Unban follows the same steps through BanState.unban, while the list and change-log
 * requests only send data back.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.BanInfo
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PlayerNameText
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/** Market bans (node ban): ban for a time or for good, edit, lift, the list in force and the change log. */
object BanNetwork {
    fun register() {
        registerS2CType(BanListPayload.ID, BanListPayload.CODEC)
        registerS2CType(BanChangesPayload.ID, BanChangesPayload.CODEC)
        registerC2S(AdminBanPayload.ID, AdminBanPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, MarketPermissions.BAN)) return@registerC2S
            val server = player.server
            // An unknown name ends the request here, with a failure message that shows the name as
            // it was typed.
            val (uuid, name) = BanState.resolvePlayer(server, p.playerName)
                ?: return@registerC2S result(player, false, Component.translatable("cobblemarket.ban.player_not_found", PlayerNameText.of(p.playerName)))
            // A blank duration is a permanent ban.
            val duration = if (p.duration.isBlank()) null else BanState.parseDuration(p.duration)
                ?: return@registerC2S result(player, false, Component.translatable("cobblemarket.ban.bad_duration", p.duration))
            // One timestamp serves as both the ban time and the base of the end time, so expiresAt
            // = now + duration. For example, now = 1000 and a duration of 60000 give an end of
            // 61000.
            val now = System.currentTimeMillis()
            val state = BanState.get(server)
            // An edit keeps who banned first; the log keeps what the ban was before.
            val before = if (p.isEdit) state.getBanInfo(uuid, now) else null
            // On an edit the first banner stays as bannedBy, while the editing player is logged as
            // operator. When getBanInfo finds nothing, before is null and the change is logged as
            // a new ban by this player.
            state.ban(BanInfo(uuid, name, before?.bannedBy ?: player.name.string, now, duration?.let { now + it }, p.reason.trim()),
                player.name.string, if (before != null) "cobblemarket.ban.action.edit" else "cobblemarket.ban.action.ban", before)
            PersistHelper.requestSave(server)
            result(player, true, Component.translatable("cobblemarket.ban.banned", PlayerNameText.of(name)))
            // Resending the list lets the admin's screen show the change without a new request.
            sendList(player)
        }
        registerC2S(AdminUnbanPayload.ID, AdminUnbanPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, MarketPermissions.BAN)) return@registerC2S
            // unban returns the lifted ban, or null when there was none to lift, which answers
            // with a not-banned failure.
            val lifted = BanState.get(player.server).unban(p.playerUuid, player.name.string, System.currentTimeMillis())
                ?: return@registerC2S result(player, false, Component.translatable("cobblemarket.ban.not_banned"))
            PersistHelper.requestSave(player.server)
            result(player, true, Component.translatable("cobblemarket.ban.unbanned", PlayerNameText.of(lifted.playerName)))
            sendList(player)
        }
        registerC2S(RequestBanListPayload.ID, RequestBanListPayload.CODEC) { _, player ->
            if (MarketPermissions.has(player, MarketPermissions.BAN)) sendList(player)
        }
        registerC2S(RequestBanChangesPayload.ID, RequestBanChangesPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, MarketPermissions.BAN)) return@registerC2S
            // Newest first.
            sendToPlayer(player, BanChangesPayload(BanState.get(player.server).allChanges.asReversed().map {
                // Each logged change becomes a row carrying both durationMs and beforeDurationMs,
                // so the client can show an edit's old and new length side by side.
                BanChangesPayload.Row(it.timestamp, it.operator, it.targetName, it.actionKey, it.durationMs, it.reason, it.originalBanner, it.beforeDurationMs)
            }))
        }
    }

    private fun result(player: ServerPlayer, success: Boolean, message: Component) = sendToPlayer(player, MarketResultPayload(success, message))

    private fun sendList(player: ServerPlayer) =
        sendToPlayer(player, BanListPayload(BanState.get(player.server).getAllBans(System.currentTimeMillis()).toList()))
}
