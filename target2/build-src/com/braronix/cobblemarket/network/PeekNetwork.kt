package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.peek.PeekMarkState
import com.braronix.cobblemarket.peek.PeekService
import com.braronix.cobblemarket.peek.PeekState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.server.level.ServerPlayer
import net.minecraft.stats.Stats

/** 观察模式 S2C/C2S 包路由。 */
object PeekNetwork {

    fun register() {
        registerS2CType(PeekActivePayload.ID, PeekActivePayload.CODEC)
        registerS2CType(PeekTargetsPayload.ID, PeekTargetsPayload.CODEC)

        registerC2S(StartPeekPayload.ID, StartPeekPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allowNotify(player, "peek", 500L)) return@registerC2S
            PeekService.start(player.server, player, payload.targetUuid)
        }
        registerC2S(StopPeekPayload.ID, StopPeekPayload.CODEC) { _, player ->
            if (!RequestThrottle.allow(player.uuid, "peek_stop", 250L)) return@registerC2S
            PeekService.stop(player.server, player)
        }
        registerC2S(RequestPeekTargetsPayload.ID, RequestPeekTargetsPayload.CODEC) { _, player ->
            if (!RequestThrottle.allow(player.uuid, "peek_targets", 500L)) return@registerC2S
            // Here the throttle runs before the permission check, so callers without permission
            // also use up the 500 ms window.
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            sendTargets(player)
        }
        registerC2S(SetPeekMarkPayload.ID, SetPeekMarkPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "peek_mark", 500L)) return@registerC2S
            // Only online targets can be marked. An offline UUID is silently ignored.
            val target = player.server.playerList.getPlayer(payload.targetUuid) ?: return@registerC2S
            // An admin cannot mark themselves. The target list never offers the viewer anyway.
            if (target.uuid == player.uuid) return@registerC2S
            val state = PeekMarkState.get(player.server)
            // The reason is sanitized before it is stored.
            state.set(target.uuid, player, PeekMarkState.sanitizeReason(payload.reason))
            // Persist right away rather than waiting for a later save.
            state.saveNow(player.server)
            sendTargets(player)
        }
        registerC2S(ClearPeekMarkPayload.ID, ClearPeekMarkPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "peek_clear_mark", 500L)) return@registerC2S
            val state = PeekMarkState.get(player.server)
            // Save only when a mark was actually removed. The list is resent either way, so the
            // client matches server state.
            if (state.clear(payload.targetUuid, player.uuid)) {
                state.saveNow(player.server)
            }
            sendTargets(player)
        }
        registerC2S(SetPeekNightVisionPayload.ID, SetPeekNightVisionPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "peek_night_vision", 500L)) return@registerC2S
            PeekService.setNightVision(player.server, player, payload.enabled)
        }
        registerC2S(PossessPeekTargetPayload.ID, PossessPeekTargetPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "peek_possess", 500L)) return@registerC2S
            PeekService.possessTarget(player.server, player)
        }
        registerC2S(BroadcastPeekInvitePayload.ID, BroadcastPeekInvitePayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) return@registerC2S
            // Limits each player to one invite broadcast every 30 seconds.
            if (!RequestThrottle.allow(player.uuid, "peek_invite", 30_000L)) return@registerC2S
            PeekService.broadcastInvite(player.server, player)
        }
    }

    /**
     * Excludes the viewer and spectators. The server owner is hidden from everyone but the owner.
     * Entries are sorted by lowercased name, so "alex" comes before "Bob".
     */
    private fun buildTargetEntries(player: ServerPlayer): List<PeekTargetEntry> {
        val markState = PeekMarkState.get(player.server)
        return player.server.playerList.players
            .asSequence()
            .filter { it.uuid != player.uuid }
            .filterNot { it.isSpectator }
            .filter { target ->
                // 服主只对服主本人可见。
                !MarketPermissions.isServerOwner(target) || MarketPermissions.isServerOwner(player)
            }
            .sortedBy { it.gameProfile.name.lowercase() }
            .map { target ->
                PeekTargetEntry(
                    uuid = target.uuid,
                    name = target.gameProfile.name,
                    dimension = target.serverLevel().dimension().location().toString(),
                    marks = markState.marksFor(target.uuid).map { PeekMarkEntry(it.byName, it.at, it.reason.orEmpty()) },
                    markedByMe = markState.get(target.uuid, player.uuid) != null,
                    playTimeTicks = runCatching {
                        // If the stats read fails, play time falls back to 0 instead of dropping
                        // the whole list.
                        target.stats.getValue(Stats.CUSTOM, Stats.PLAY_TIME)
                    }.getOrDefault(0),
                )
            }
            .toList()
    }

    private fun sendTargets(player: ServerPlayer) {
        sendToPlayer(player, PeekTargetsPayload(buildTargetEntries(player)))
    }

    /** 向该玩家重新发送目标列表。 */
    fun refreshTargets(player: ServerPlayer) {
        sendTargets(player)
    }

    fun sendActive(player: ServerPlayer, active: Boolean) {
        // The target is looked up only when active. An inactive state always sends a null target.
        val targetUuid = if (active) PeekState.get(player.server).get(player.uuid)?.targetUuid else null
        sendToPlayer(player, PeekActivePayload(active, targetUuid))
    }
}
