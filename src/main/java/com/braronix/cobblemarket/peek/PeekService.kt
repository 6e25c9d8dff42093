/*
 * Lets a permitted admin watch another online player by making them a spectator next to that
 * player, then later puts back their position, game mode, effects, fire and air from a snapshot
 * kept in PeekState. A session begins in start. tick checks it every server tick (permission,
 * target, dimension and leash). It ends through stopInternal, which first teleports the peeker
 * back and then restores mode and effects a few ticks later through pendingFinalizes. The
 * in-memory maps are keyed by peeker UUID and hold only scheduling, throttling and resync
 * bookkeeping. The PeekState entry is the lasting session record, and it survives disconnects. The
 * join, disconnect, death and shutdown hooks all feed into the same stop and restore paths.
 */
package com.braronix.cobblemarket.peek

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.network.PeekNetwork
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.sendPacketToPlayer
import com.braronix.cobblemarket.util.DimensionText
import java.util.UUID
import kotlin.math.abs
import net.minecraft.ChatFormatting
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.protocol.game.ClientboundGameEventPacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.GameType

object PeekService {
    /**
     * Portal cooldown that blockPortals reapplies on each tick while a session is checked, so the
     * peeker cannot be carried off by a portal between two checks.
     */
    private const val PORTAL_BLOCK_TICKS = 5
    // Leash radius around the target.
    private const val MAX_DISTANCE = 64.0
    /**
     * Minimum wall-clock gap in milliseconds between two leash messages to the same peeker.
     */
    private const val LEASH_NOTICE_INTERVAL_MS = 5_000L
    /**
     * Night vision length in ticks, refreshed every NIGHT_VISION_REFRESH_TICKS, so an active peek
     * effect stays between 220 and 240 ticks. Any night vision longer than 240 ticks is treated as
     * coming from elsewhere and is left untouched.
     */
    private const val NIGHT_VISION_DURATION_TICKS = 240
    private const val NIGHT_VISION_REFRESH_TICKS = 20
    /**
     * Ticks between moving the peeker back (prepareRestore) and restoring their mode and effects
     * (finishRestore in processPendingFinalizes).
     */
    private const val FINALIZE_DELAY_TICKS = 5
    /**
     * Ticks after login before runPendingRestore handles a session left over from a disconnect or
     * crash.
     */
    private const val CRASH_RECOVERY_DELAY_TICKS = 3

    /**
     * When a stop is announced, finishCleanup sends messageKey to the peeker in green. A null key
     * ends the session without any message.
     */
    enum class StopReason(val messageKey: String?) {
        MANUAL("cobblemarket.peek.stopped"),
        TARGET_OFFLINE("cobblemarket.peek.stopped_target_offline"),
        TARGET_DEAD("cobblemarket.peek.stopped_target_dead"),
        TARGET_SPECTATOR("cobblemarket.peek.stopped_target_spectator"),
        RECOVERED("cobblemarket.peek.stopped_recovered"),
        PERMISSION_REVOKED("cobblemarket.peek.stopped_permission"),
        TARGET_CHANGED_DIMENSION("cobblemarket.peek.stopped_dimension"),
        PEEKER_CHANGED_DIMENSION("cobblemarket.peek.stopped_peeker_dimension"),
        /** The peeker got out of spectator for another reason; just drop the saved state. */
        PEEKER_NOT_SPECTATOR(null),
    }

    /**
     * The delayed second half of a stop. Once server.tickCount reaches dueTick,
     * processPendingFinalizes runs finishRestore and passes reason and notifyPeeker on to
     * finishCleanup.
     */
    private class PendingFinalize(
        val reason: StopReason,
        val notifyPeeker: Boolean,
        val dueTick: Int,
    )

    /**
     * An entry here means the peeker has been moved back but does not yet have their mode
     * restored. stopInternal treats a stop as already in progress, and the tick loop skips its
     * checks for that peeker.
     */
    private val pendingFinalizes = mutableMapOf<UUID, PendingFinalize>()
    /**
     * Absolute ticks at which the game mode is resent, in ascending order. A schedule made at tick
     * 1000 gives 1005, 1010, 1020, 1040, 1080 and 1160.
     */
    private val pendingModeSyncs = mutableMapOf<UUID, MutableList<Int>>()
    private val MODE_RESYNC_DELAYS = intArrayOf(5, 10, 20, 40, 80, 160)
    /**
     * Tick at which runPendingRestore handles a rejoined peeker's saved session.
     */
    private val pendingRestores = mutableMapOf<UUID, Int>()
    /**
     * Peekers whose move back, mode restore or player-data save failed. The tick loop leaves them
     * alone. start, stop and onPlayerJoin drop the entry so the next attempt can try again.
     */
    private val blockedCleanup = mutableSetOf<UUID>()
    /**
     * Wall-clock time of the last leash message per peeker, read by sendLeashNotice.
     */
    private val lastLeashNoticeAt = mutableMapOf<UUID, Long>()
    /**
     * Packed ChunkPos of the camera chunk last handled by syncPossessedClientPosition, or the
     * body's chunk right after possessTarget.
     */
    private val lastPossessSyncChunk = mutableMapOf<UUID, Long>()
    /**
     * Server tick up to which the camera packet is resent on every tick.
     */
    private val cameraResendUntil = mutableMapOf<UUID, Int>()
    /**
     * Server tick at which the client position is snapped back onto the possessed camera after
     * onPeekerTeleport.
     */
    private val pendingPossessResyncAt = mutableMapOf<UUID, Int>()
    private const val CAMERA_RESEND_TICKS = 20
    /**
     * Peekers who turned night vision on. The tick loop refreshes the effect only for these.
     */
    private val nightVisionPeekers = mutableSetOf<UUID>()

    private enum class RestoreOutcome { RESTORED, NOT_SPECTATOR, FAILED }

    private enum class PrepareOutcome { READY, NOT_SPECTATOR, FAILED }

    /**
     * Empties the scheduling, resync and throttling maps. Sessions stored in PeekState are not
     * touched.
     */
    fun reset() {
        pendingFinalizes.clear()
        pendingModeSyncs.clear()
        pendingRestores.clear()
        blockedCleanup.clear()
        lastLeashNoticeAt.clear()
        lastPossessSyncChunk.clear()
        cameraResendUntil.clear()
        pendingPossessResyncAt.clear()
    }

    @JvmStatic
    fun hasAnySession(server: MinecraftServer): Boolean = PeekState.get(server).hasSessions()

    @JvmStatic
    fun displayGameMode(server: MinecraftServer, uuid: UUID): GameType? {
        val saved = PeekState.get(server)[uuid] ?: return null
        return runCatching { GameType.valueOf(saved.gameMode) }.getOrNull()
    }

    /**
     * Resolves the target among online players. An offline UUID is reported to the caller and the
     * method returns false without touching any state.
     */
    fun start(server: MinecraftServer, player: ServerPlayer, targetUuid: UUID): Boolean {
        val target = server.playerList.getPlayer(targetUuid)
        if (target == null) {
            notify(player, "cobblemarket.peek.target_offline", ChatFormatting.RED)
            return false
        }
        return start(server, player, target)
    }

    /**
     * Checks run in order: permission, self, owner protection, target alive, target not
     * spectating, same dimension. Only after all of them pass is any state changed. Returns true
     * once a session is started or retargeted, even if the teleport itself then fails.
     */
    fun start(server: MinecraftServer, player: ServerPlayer, target: ServerPlayer): Boolean {
        if (!MarketPermissions.has(player, "cobblemarket.admin.overview")) {
            notify(player, "cobblemarket.peek.no_permission", ChatFormatting.RED)
            return false
        }
        if (player.uuid == target.uuid) {
            notify(player, "cobblemarket.peek.self", ChatFormatting.RED)
            return false
        }
        // Only a server owner may peek at a server owner.
        if (MarketPermissions.isServerOwner(target) && !MarketPermissions.isServerOwner(player)) {
            notify(player, "cobblemarket.peek.target_is_owner", ChatFormatting.RED)
            return false
        }
        if (!target.isAlive || target.isRemoved) {
            notify(player, "cobblemarket.peek.target_dead", ChatFormatting.RED)
            return false
        }
        if (target.isSpectator) {
            notify(player, "cobblemarket.peek.target_spectator", ChatFormatting.RED)
            return false
        }
        // Peeking across dimensions is refused at start. The tick loop would end such a session
        // right away anyway.
        if (player.serverLevel().dimension() != target.serverLevel().dimension()) {
            notify(
                player,
                "cobblemarket.peek.target_other_dimension",
                ChatFormatting.RED,
                dimensionText(target.serverLevel()),
            )
            return false
        }

        val state = PeekState.get(server)
        // Taking the peeker out of blockedCleanup lets this call retry a stuck restore. A session
        // that was blocked is never just retargeted; it goes through the full stop below.
        val wasBlocked = blockedCleanup.remove(player.uuid)
        // Finish a deferred restore first.
        if (!finishPendingFinalizeNow(server, player)) {
            notify(player, "cobblemarket.peek.restore_failed", ChatFormatting.RED)
            return false
        }

        val existing = state[player.uuid]
        // Already peeking from the same dimension: just switch the target.
        if (existing != null &&
            player.isSpectator &&
            player.uuid !in pendingFinalizes &&
            !wasBlocked &&
            existing.worldKey == player.serverLevel().dimension().location().toString()
        ) {
            retarget(server, player, target, existing, state)
            return true
        }
        // Any other leftover session (other dimension, not spectator, blocked) is ended completely
        // before a new snapshot is taken. stopInternal schedules the finalize and
        // finishPendingFinalizeNow runs it at once. If the entry still exists afterwards, the
        // original snapshot is kept and start gives up instead of overwriting it.
        if (existing != null) {
            stopInternal(server, player.uuid, StopReason.MANUAL, false)
            if (!finishPendingFinalizeNow(server, player) || state[player.uuid] != null) {
                notify(player, "cobblemarket.peek.restore_failed", ChatFormatting.RED)
                return false
            }
            blockedCleanup.remove(player.uuid)
        }

        // The snapshot is taken before the mode change and written at once, so a crash from here
        // on is recovered by onPlayerJoin on the next login.
        state.put(player.uuid, capture(player, target.uuid))
        state.saveNow(server)
        // Switch to spectator before teleporting to the target.
        if (!player.isSpectator) {
            // If the mode switch is refused, the snapshot just written is removed again so no
            // stale session stays behind.
            if (!player.gameMode.changeGameModeForPlayer(GameType.SPECTATOR)) {
                state.remove(player.uuid)
                state.saveNow(server)
                notify(player, "cobblemarket.peek.start_failed", ChatFormatting.RED)
                return false
            }
        }
        // The mode is resent even when the player was already a spectator, so the client matches
        // the server before the teleport.
        forceGameModeSync(player)
        blockPortals(player)

        try {
            // Calling hasChangedDimension clears an unfinished dimension-change flag before
            // teleportTo is called.
            if (player.isChangingDimension) player.hasChangedDimension()
            player.teleportTo(
                target.serverLevel(),
                target.x, target.y, target.z,
                target.yRot, target.xRot,
            )
        } catch (e: Exception) {
            // A failed teleport is only logged and the session stays active. The next
            // leashIfTooFar moves the peeker if they are still more than MAX_DISTANCE from the
            // target.
            CobbleMarket.LOGGER.warn(
                "Peek: failed to teleport {} to {}: {}",
                player.gameProfile.name,
                target.gameProfile.name,
                e.message,
            )
        }

        PeekNetwork.sendActive(player, true)
        notify(player, "cobblemarket.peek.started", ChatFormatting.GREEN, target.name)
        CobbleMarket.LOGGER.info(
            "Peek started: {} -> {} ({})",
            player.gameProfile.name,
            target.gameProfile.name,
            target.serverLevel().dimension().location(),
        )
        return true
    }

    /**
     * Switches an active session to a new target. The original snapshot is kept and only
     * targetUuid changes, so the final restore still returns the peeker to where the first peek
     * began. Resetting the camera drops any possession of the previous target.
     */
    private fun retarget(
        server: MinecraftServer,
        player: ServerPlayer,
        target: ServerPlayer,
        saved: PeekState.SavedState,
        state: PeekState,
    ) {
        pendingRestores.remove(player.uuid)
        lastLeashNoticeAt.remove(player.uuid)
        saved.targetUuid = target.uuid
        state.saveNow(server)
        player.camera = null
        forceCamera(player, player)
        try {
            if (player.isChangingDimension) player.hasChangedDimension()
            player.teleportTo(
                target.serverLevel(),
                target.x, target.y, target.z,
                target.yRot, target.xRot,
            )
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Peek: failed to retarget {} to {}: {}",
                player.gameProfile.name,
                target.gameProfile.name,
                e.message,
            )
        }
        blockPortals(player)
        PeekNetwork.sendActive(player, true)
        notify(player, "cobblemarket.peek.started", ChatFormatting.GREEN, target.name)
        CobbleMarket.LOGGER.info(
            "Peek retargeted: {} -> {} ({})",
            player.gameProfile.name,
            target.gameProfile.name,
            target.serverLevel().dimension().location(),
        )
    }

    /**
     * Manual stop. Without a saved session it still pushes camera, mode and inactive state to the
     * client, then returns false.
     */
    fun stop(server: MinecraftServer, player: ServerPlayer): Boolean {
        val state = PeekState.get(server)
        if (state[player.uuid] == null) {
            // No saved session: resync the client's camera and game mode so it stops
            // believing it is peeking.
            pendingFinalizes.remove(player.uuid)
            blockedCleanup.remove(player.uuid)
            player.camera = null
            forceCamera(player, player)
            if (player.isChangingDimension) player.hasChangedDimension()
            forceGameModeSync(player)
            scheduleModeResync(player)
            PeekNetwork.sendActive(player, false)
            CobbleMarket.LOGGER.warn(
                "Peek: {} ran /market peek stop without a saved session (mode={})",
                player.gameProfile.name,
                player.gameMode.gameModeForPlayer.name,
            )
            notify(player, "cobblemarket.peek.not_peeking", ChatFormatting.RED)
            return false
        }
        // Clearing blockedCleanup lets a manual stop retry a restore that failed before.
        blockedCleanup.remove(player.uuid)
        return stopInternal(server, player.uuid, StopReason.MANUAL, true)
    }

    /**
     * Returns false only when the peeker has no saved session. It returns true when the session
     * ended, was scheduled to finish, was kept for an offline peeker, or was parked after a failed
     * move back.
     */
    private fun stopInternal(
        server: MinecraftServer,
        peekerUuid: UUID,
        reason: StopReason,
        notifyPeeker: Boolean,
    ): Boolean {
        val state = PeekState.get(server)
        val saved = state[peekerUuid] ?: return false
        // Peek night vision is removed before anything else, even if the restore below fails.
        nightVisionPeekers.remove(peekerUuid)
        server.playerList.getPlayer(peekerUuid)?.let { clearNightVision(it) }
        // A finalize is already queued, so a second stop adds nothing.
        if (peekerUuid in pendingFinalizes) return true
        pendingRestores.remove(peekerUuid)
        val peeker = server.playerList.getPlayer(peekerUuid)
        if (peeker == null) {
            // The session stays saved and is restored on the next login.
            CobbleMarket.LOGGER.info(
                "Peek: session of offline {} kept until next login (reason={})",
                peekerUuid, reason.name
            )
            return true
        }
        // READY queues the mode restore. NOT_SPECTATOR ends the session without restoring. FAILED
        // keeps the session and parks it in blockedCleanup.
        val outcome = prepareRestore(server, peeker, saved)
        return when (outcome) {
            PrepareOutcome.FAILED -> {
                blockedCleanup.add(peekerUuid)
                if (notifyPeeker) {
                    notify(peeker, "cobblemarket.peek.restore_failed", ChatFormatting.RED)
                }
                CobbleMarket.LOGGER.warn(
                    "Peek: restore failed for {} (reason={}); session kept",
                    peeker.gameProfile.name, reason.name
                )
                true
            }
            PrepareOutcome.NOT_SPECTATOR -> {
                finishCleanup(server, peeker, peekerUuid, reason, notifyPeeker, restored = false)
            }
            PrepareOutcome.READY -> {
                // Example: a stop at tick 2000 is finalized by processPendingFinalizes on the
                // first tick at or after 2005.
                val dueTick = server.tickCount + FINALIZE_DELAY_TICKS
                pendingFinalizes[peekerUuid] = PendingFinalize(
                    reason = reason,
                    notifyPeeker = notifyPeeker,
                    dueTick = dueTick,
                )
                CobbleMarket.LOGGER.info(
                    "Peek: {} moved back; mode restore scheduled in {} ticks (reason={})",
                    peeker.gameProfile.name, FINALIZE_DELAY_TICKS, reason.name
                )
                true
            }
        }
    }

    /**
     * First phase of a restore: takes back the camera, dismounts and teleports the peeker to the
     * saved spot. Mode and effects are left unchanged. A peeker who is no longer a spectator is
     * only resynced and not moved.
     */
    private fun prepareRestore(
        server: MinecraftServer,
        peeker: ServerPlayer,
        saved: PeekState.SavedState,
    ): PrepareOutcome {
        // Someone else already changed the mode, so the client is only resynced and nothing is
        // restored.
        if (!peeker.isSpectator) {
            return try {
                peeker.camera = null
                forceCamera(peeker, peeker)
                forceGameModeSync(peeker)
                scheduleModeResync(peeker)
                PrepareOutcome.NOT_SPECTATOR
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to sync client state for {}: {}",
                    peeker.gameProfile.name,
                    e.message,
                )
                PrepareOutcome.NOT_SPECTATOR
            }.also {
                CobbleMarket.LOGGER.info(
                    "Peek: {} is no longer a spectator ({}); clearing state without restoring",
                    peeker.gameProfile.name, peeker.gameMode.gameModeForPlayer.name
                )
            }
        }
        return try {
            // 1. Reclaim the camera.
            peeker.camera = null
            forceCamera(peeker, peeker)

            // 2. Dismount.
            if (peeker.isPassenger) peeker.stopRiding()

            // 3. Teleport back.
            val spot = resolveSpot(server, saved)
            if (peeker.isChangingDimension) peeker.hasChangedDimension()
            // Uses the saved yaw and pitch, so the peeker faces the way they did when the peek
            // started.
            peeker.teleportTo(spot.world, spot.x, spot.y, spot.z, saved.yaw, saved.pitch)
            // Sets the default portal cooldown and clears any portal in progress, so arriving at
            // the saved spot does not start a dimension change.
            peeker.setPortalCooldown()
            peeker.portalProcess = null
            // The camera is sent again after the teleport, so the client keeps viewing from its
            // own body at the new spot.
            forceCamera(peeker, peeker)
            // Other clients are told the new body position, since a spectator teleport may not
            // have been shown to them.
            broadcastPosition(server, peeker)
            PrepareOutcome.READY
        } catch (e: Exception) {
            CobbleMarket.LOGGER.error(
                "Peek: failed to move {} back — session kept, the player is still a spectator",
                peeker.gameProfile.name,
                e,
            )
            PrepareOutcome.FAILED
        }
    }

    /**
     * Second phase of a restore: game mode, effects, fire and air from the snapshot. Returns false
     * and logs if any step throws. Unreadable single effects are skipped and do not count as a
     * failure.
     */
    private fun finishRestore(peeker: ServerPlayer, saved: PeekState.SavedState): Boolean {
        return try {
            forceCamera(peeker, peeker)
            // Example: "CREATIVE" gives CREATIVE. A name that is not a GameType constant falls
            // back to SURVIVAL.
            val mode = runCatching { GameType.valueOf(saved.gameMode) }.getOrNull()
                ?.takeIf { it != GameType.DEFAULT_MODE }
                ?: GameType.SURVIVAL
            // A snapshot taken while already spectating leaves the player a spectator.
            if (mode != GameType.SPECTATOR) {
                peeker.gameMode.changeGameModeForPlayer(mode)
            }
            forceGameModeSync(peeker)
            scheduleModeResync(peeker)

            // All current effects, including peek night vision and anything gained while
            // spectating, are cleared before the saved ones are loaded back.
            peeker.removeAllEffects()
            for (effectNbt in saved.effects) {
                try {
                    peeker.addEffect(MobEffectInstance.load(effectNbt))
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn(
                        "Peek: skipping unreadable saved effect for {}: {}",
                        peeker.gameProfile.name,
                        e.message,
                    )
                }
            }
            peeker.remainingFireTicks = saved.fireTicks
            peeker.airSupply = saved.air
            peeker.setPortalCooldown()
            peeker.portalProcess = null
            true
        } catch (e: Exception) {
            CobbleMarket.LOGGER.error(
                "Peek: failed to finish restoring {} — session kept",
                peeker.gameProfile.name,
                e,
            )
            false
        }
    }

    /**
     * Runs both restore phases back to back, without the FINALIZE_DELAY_TICKS wait. It does not
     * call finishCleanup, so the PeekState entry is left in place.
     */
    private fun restoreNow(
        server: MinecraftServer,
        peeker: ServerPlayer,
        saved: PeekState.SavedState,
    ): RestoreOutcome {
        return when (prepareRestore(server, peeker, saved)) {
            PrepareOutcome.FAILED -> RestoreOutcome.FAILED
            PrepareOutcome.NOT_SPECTATOR -> RestoreOutcome.NOT_SPECTATOR
            PrepareOutcome.READY ->
                if (finishRestore(peeker, saved)) RestoreOutcome.RESTORED else RestoreOutcome.FAILED
        }
    }

    /**
     * Ends a session for good, but only after every player's data has been saved. If saving
     * throws, the session is kept and parked in blockedCleanup, and true is still returned.
     */
    private fun finishCleanup(
        server: MinecraftServer,
        peeker: ServerPlayer,
        peekerUuid: UUID,
        reason: StopReason,
        notifyPeeker: Boolean,
        restored: Boolean,
    ): Boolean {
        val playerDataSaved = try {
            server.playerList.saveAll()
            true
        } catch (e: Exception) {
            CobbleMarket.LOGGER.error(
                "Peek: failed to save player data after restoring {}; keeping the session for the next login",
                peeker.gameProfile.name,
                e,
            )
            false
        }
        if (!playerDataSaved) {
            blockedCleanup.add(peekerUuid)
            notify(peeker, "cobblemarket.peek.restore_failed", ChatFormatting.RED)
            return true
        }
        // From here on the session is really over, so every piece of per-peeker bookkeeping except
        // pendingModeSyncs is dropped.
        blockedCleanup.remove(peekerUuid)
        lastLeashNoticeAt.remove(peekerUuid)
        lastPossessSyncChunk.remove(peekerUuid)
        cameraResendUntil.remove(peekerUuid)
        pendingPossessResyncAt.remove(peekerUuid)
        if (notifyPeeker) {
            reason.messageKey?.let { notify(peeker, it, ChatFormatting.GREEN) }
        }
        val state = PeekState.get(server)
        // The entry is removed and written at once, so a later login does not try to restore it
        // again.
        state.remove(peekerUuid)
        state.saveNow(server)
        PeekNetwork.sendActive(peeker, false)
        CobbleMarket.LOGGER.info(
            "Peek ended: {} (reason={}, restored={})",
            peekerUuid, reason.name, restored,
        )
        return true
    }

    /**
     * Runs a queued finalize at once instead of waiting for its tick. Returns true when nothing
     * was queued, when the session is already gone, or when cleanup ran. Returns false only when
     * finishRestore fails, and then the peeker is parked in blockedCleanup.
     */
    private fun finishPendingFinalizeNow(server: MinecraftServer, player: ServerPlayer): Boolean {
        val pending = pendingFinalizes.remove(player.uuid) ?: return true
        val saved = PeekState.get(server)[player.uuid] ?: return true
        // No longer a spectator: skip the restore, resync the client and still end the session.
        if (!player.isSpectator) {
            try {
                player.camera = null
                forceCamera(player, player)
                forceGameModeSync(player)
                scheduleModeResync(player)
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to sync client state for {}: {}",
                    player.gameProfile.name,
                    e.message,
                )
            }
        } else if (!finishRestore(player, saved)) {
            blockedCleanup.add(player.uuid)
            return false
        }
        finishCleanup(
            server,
            player,
            player.uuid,
            pending.reason,
            notifyPeeker = false,
            restored = true,
        )
        return true
    }

    /**
     * Tells this client which entity to view from. Failures are logged and not rethrown, so
     * callers can keep going.
     */
    private fun forceCamera(player: ServerPlayer, camera: Entity) {
        try {
            sendPacketToPlayer(player, ClientboundSetCameraPacket(camera))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Peek: failed to force camera sync for {}: {}",
                player.gameProfile.name, e.message
            )
        }
    }

    /**
     * Sends the player their own mode change, updates their game mode in the player list, then
     * resends abilities so flight and similar settings match the new mode.
     */
    private fun forceGameModeSync(player: ServerPlayer) {
        try {
            val mode = player.gameMode.gameModeForPlayer
            sendPacketToPlayer(
                player,
                ClientboundGameEventPacket(
                    ClientboundGameEventPacket.CHANGE_GAME_MODE,
                    mode.id.toFloat(),
                )
            )
            sendPacketToPlayer(
                player,
                ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                    player,
                )
            )
            player.onUpdateAbilities()
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Peek: failed to force game mode sync for {}: {}",
                player.gameProfile.name,
                e.message,
            )
        }
    }

    /**
     * Replaces any earlier schedule for this player with six resends spread over the next 160
     * ticks.
     */
    private fun scheduleModeResync(player: ServerPlayer) {
        val now = player.server.tickCount
        pendingModeSyncs[player.uuid] = MODE_RESYNC_DELAYS.map { now + it }.toMutableList()
    }

    /**
     * A player whose deadlines have passed gets one packet per tick, however many deadlines were
     * overdue. Example: with due ticks 1005 and 1010 and now = 1012, both are removed and one sync
     * is sent. Players who go offline lose their schedule.
     */
    private fun processPendingModeSyncs(server: MinecraftServer, now: Int) {
        if (pendingModeSyncs.isEmpty()) return
        for ((uuid, dueTicks) in pendingModeSyncs.entries.toList()) {
            val player = server.playerList.getPlayer(uuid)
            if (player == null) {
                pendingModeSyncs.remove(uuid)
                continue
            }
            var sent = false
            while (dueTicks.isNotEmpty() && dueTicks.first() <= now) {
                dueTicks.removeAt(0)
                sent = true
            }
            if (sent) forceGameModeSync(player)
            if (dueTicks.isEmpty()) pendingModeSyncs.remove(uuid)
        }
    }

    /**
     * Sets the portal cooldown to PORTAL_BLOCK_TICKS and cancels any portal already in progress.
     */
    private fun blockPortals(player: ServerPlayer) {
        player.setPortalCooldown(PORTAL_BLOCK_TICKS)
        player.portalProcess = null
    }

    /**
     * One teleport packet built from the player's current position goes to every other online
     * player. Each send has its own try, so one failing connection does not stop the rest.
     */
    private fun broadcastPosition(server: MinecraftServer, player: ServerPlayer) {
        try {
            val packet = ClientboundTeleportEntityPacket(player)
            for (other in server.playerList.players) {
                if (other === player) continue
                try { sendPacketToPlayer(other, packet) } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn(
                        "Peek: failed to broadcast position to {}: {}",
                        other.gameProfile.name, e.message
                    )
                }
            }
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Peek: failed to broadcast position for {}: {}",
                player.gameProfile.name, e.message
            )
        }
    }

    private class RestoreSpot(
        val world: ServerLevel,
        val x: Double,
        val y: Double,
        val z: Double,
    )

    /**
     * Returns the snapshot position in its saved dimension. If the key cannot be parsed or that
     * level is not loaded, it returns the overworld shared spawn instead.
     */
    private fun resolveSpot(server: MinecraftServer, saved: PeekState.SavedState): RestoreSpot {
        // Prefer the saved dimension.
        val key = try {
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.worldKey))
        } catch (e: Exception) {
            null
        }
        val world = key?.let { server.getLevel(it) }
        if (world != null) {
            return RestoreSpot(world, saved.x, saved.y, saved.z)
        }

        // The saved dimension is gone: fall back to the overworld spawn.
        CobbleMarket.LOGGER.warn(
            "Peek: saved world '{}' is unavailable; sending the player to the overworld spawn",
            saved.worldKey,
        )
        /**
         * Centres on the spawn block. Spawn (100, 64, -20) becomes (100.5, 64.0, -19.5).
         */
        val spawn = server.overworld().sharedSpawnPos
        val overworld = server.overworld()
        return RestoreSpot(overworld, spawn.x + 0.5, spawn.y.toDouble(), spawn.z + 0.5)
    }

    /**
     * Builds the snapshot that finishRestore later applies. Effects are stored as NBT. An effect
     * that throws, or that does not save as a CompoundTag, is left out instead of failing the
     * whole capture.
     */
    private fun capture(player: ServerPlayer, targetUuid: UUID): PeekState.SavedState {
        val effects = player.activeEffects.mapNotNull { effect ->
            try {
                effect.save() as? CompoundTag
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to capture effect for {}: {}",
                    player.gameProfile.name,
                    e.message,
                )
                null
            }
        }.toMutableList()
        return PeekState.SavedState(
            targetUuid = targetUuid,
            worldKey = player.serverLevel().dimension().location().toString(),
            x = player.x,
            y = player.y,
            z = player.z,
            yaw = player.yRot,
            pitch = player.xRot,
            gameMode = player.gameMode.gameModeForPlayer.name,
            effects = effects,
            fireTicks = player.remainingFireTicks,
            air = player.airSupply,
            startedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Ignored when the player has no session. When turned on, the effect is applied now and then
     * kept fresh by tick.
     */
    fun setNightVision(server: MinecraftServer, player: ServerPlayer, enabled: Boolean) {
        if (PeekState.get(server)[player.uuid] == null) return
        if (enabled) {
            nightVisionPeekers += player.uuid
            applyNightVision(player)
        } else {
            nightVisionPeekers -= player.uuid
            clearNightVision(player)
        }
    }

    /**
     * Night vision longer than NIGHT_VISION_DURATION_TICKS is kept as it is. Otherwise a fresh
     * 240-tick instance replaces whatever is left of the current one.
     */
    private fun applyNightVision(player: ServerPlayer) {
        val existing = player.getEffect(MobEffects.NIGHT_VISION)
        if (existing != null && existing.duration > NIGHT_VISION_DURATION_TICKS) return
        // No particles and no icon: ambient = false, visible = false, showIcon = false
        player.addEffect(
            MobEffectInstance(
                MobEffects.NIGHT_VISION,
                NIGHT_VISION_DURATION_TICKS,
                0,
                false,
                false,
                false,
            )
        )
    }

    /**
     * Removes night vision only when its remaining time fits what applyNightVision gives.
     */
    private fun clearNightVision(player: ServerPlayer) {
        val effect = player.getEffect(MobEffects.NIGHT_VISION) ?: return
        // Longer effects were not applied by peek; leave them alone.
        if (effect.duration > NIGHT_VISION_DURATION_TICKS) return
        player.removeEffect(MobEffects.NIGHT_VISION)
    }

    /**
     * Makes the target the camera of a peeker who is spectating in the same dimension. Any failed
     * check simply returns without a message.
     */
    fun possessTarget(server: MinecraftServer, player: ServerPlayer) {
        val saved = PeekState.get(server)[player.uuid] ?: return
        if (!player.isSpectator) return
        val target = server.playerList.getPlayer(saved.targetUuid) ?: return
        if (target.isSpectator || target.uuid == player.uuid) return
        if (player.serverLevel().dimension() != target.serverLevel().dimension()) return
        // Already viewing through the target: nothing to change.
        if (player.camera?.uuid == target.uuid) return
        player.camera = target
        // Remember the body's chunk for later position resyncs.
        lastPossessSyncChunk[player.uuid] = player.chunkPosition().toLong()
    }

    /**
     * Sends a clickable join message to every online holder of the overview permission other than
     * the peeker and the target, then tells the peeker how many received it.
     */
    fun broadcastInvite(server: MinecraftServer, player: ServerPlayer) {
        val state = PeekState.get(server)
        val saved = state[player.uuid] ?: return
        val target = server.playerList.getPlayer(saved.targetUuid) ?: return
        val message = inviteMessage(player, target)
        var invited = 0
        for (receiver in server.playerList.players) {
            // Skip the inviter and the target.
            if (receiver.uuid == player.uuid || receiver.uuid == saved.targetUuid) continue
            if (!MarketPermissions.has(receiver, "cobblemarket.admin.overview")) continue
            receiver.displayClientMessage(message, false)
            invited++
        }
        if (invited > 0) {
            notify(player, "cobblemarket.peek.invite_sent", ChatFormatting.GREEN, invited)
        } else {
            notify(player, "cobblemarket.peek.invite_no_one", ChatFormatting.YELLOW)
        }
    }

    /**
     * Builds prefix, inviter name, body and a green join link. Clicking the link runs the peek
     * command with the target's profile name, which sends the receiver into start through the
     * command handler.
     */
    private fun inviteMessage(inviter: ServerPlayer, target: ServerPlayer): Component {
        val targetName = target.gameProfile.name
        val join = Component.translatable("cobblemarket.peek.invite_join")
            .withStyle { style ->
                style.withColor(ChatFormatting.GREEN)
                    .withClickEvent(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/market peek $targetName"))
                    .withHoverEvent(
                        HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            Component.translatable("cobblemarket.peek.invite_join_hover", targetName),
                        )
                    )
            }
        return Component.empty()
            .append(Component.translatable("cobblemarket.peek.invite_prefix").withStyle(ChatFormatting.GOLD))
            .append(" ")
            .append(Component.literal(inviter.gameProfile.name).withStyle(ChatFormatting.AQUA))
            .append(" ")
            .append(Component.translatable("cobblemarket.peek.invite_body"))
            .append(" ")
            .append(join)
    }

    /**
     * Order matters. Mode resyncs run first, then rejoin restores, then due finalizes, then the
     * per-session checks, whose stops are applied after the loop. Night vision is refreshed last,
     * so it sees the stops made on this tick.
     */
    fun tick(server: MinecraftServer) {
        val now = server.tickCount
        processPendingModeSyncs(server, now)

        if (pendingRestores.isNotEmpty()) {
            // Due entries are taken out of the map before they run. A player who went offline in
            // the meantime is simply dropped.
            for (uuid in pendingRestores.filterValues { now >= it }.keys.toList()) {
                pendingRestores.remove(uuid)
                val player = server.playerList.getPlayer(uuid) ?: continue
                runPendingRestore(server, player)
            }
        }

        val state = PeekState.get(server)
        // With no sessions left, any queued finalize has nothing to work on. The night vision
        // refresh is also skipped.
        if (!state.hasSessions()) {
            if (pendingFinalizes.isNotEmpty()) pendingFinalizes.clear()
            return
        }
        processPendingFinalizes(server, state, now)

        // Mutating SavedStates inside the loop results in `ConcurrentModificationException`
        // Process after the loop finishes instead
        val toStop = mutableListOf<Pair<UUID, StopReason>>()
        for ((peekerUuid, saved) in state.all()) {
            val peeker = server.playerList.getPlayer(peekerUuid)
            // An offline peeker keeps their PeekState entry. Only in-memory camera and night
            // vision bookkeeping is dropped.
            if (peeker == null) {
                nightVisionPeekers.remove(peekerUuid)
                lastPossessSyncChunk.remove(peekerUuid)
                cameraResendUntil.remove(peekerUuid)
                pendingPossessResyncAt.remove(peekerUuid)
                continue
            }
            if (peekerUuid in pendingFinalizes) {
                // Waiting for the delayed mode restore; keep portals blocked.
                blockPortals(peeker)
                continue
            }
            // Parked after a failed restore: no checks and no stop until start, stop or a rejoin
            // lets it go.
            if (peekerUuid in blockedCleanup) continue
            if (!MarketPermissions.has(peeker, "cobblemarket.admin.overview")) {
                toStop += peekerUuid to StopReason.PERMISSION_REVOKED
                continue
            }
            if (!peeker.isSpectator) {
                toStop += peekerUuid to StopReason.PEEKER_NOT_SPECTATOR
                continue
            }
            blockPortals(peeker)

            val target = server.playerList.getPlayer(saved.targetUuid)
            if (target == null) {
                toStop += peekerUuid to StopReason.TARGET_OFFLINE
                continue
            }
            if (!target.isAlive || target.isRemoved) {
                toStop += peekerUuid to StopReason.TARGET_DEAD
                continue
            }
            if (target.isSpectator) {
                toStop += peekerUuid to StopReason.TARGET_SPECTATOR
                continue
            }
            if (peeker.serverLevel().dimension() != target.serverLevel().dimension()) {
                // If the target left the dimension the peek started in, the target moved; otherwise the peeker did.
                val targetChanged = target.serverLevel().dimension().location().toString() != saved.worldKey
                toStop += peekerUuid to
                        if (targetChanged) StopReason.TARGET_CHANGED_DIMENSION
                        else StopReason.PEEKER_CHANGED_DIMENSION
                continue
            }
            // Leashing runs before the camera sync, so a peeker pulled back this tick is synced
            // from their new position.
            leashIfTooFar(peeker, target)
            syncPossessedClientPosition(peeker, now)
        }
        // Each stop notifies the peeker, so these messages come from the per-tick checks.
        for ((uuid, reason) in toStop) stopInternal(server, uuid, reason, notifyPeeker = true)

        // Refresh night vision for peekers that are still spectating.
        if (nightVisionPeekers.isNotEmpty() && now % NIGHT_VISION_REFRESH_TICKS == 0) {
            // Runs on ticks divisible by 20, for example 1240. Peekers whose session ended or who
            // left spectator lose the effect and drop out of the set.
            for (uuid in nightVisionPeekers.toList()) {
                val peeker = server.playerList.getPlayer(uuid)
                if (peeker == null) {
                    nightVisionPeekers.remove(uuid)
                    continue
                }
                if (state[uuid] == null || !peeker.isSpectator) {
                    nightVisionPeekers.remove(uuid)
                    clearNightVision(peeker)
                } else {
                    applyNightVision(peeker)
                }
            }
        }
    }

    /**
     * Measures from the possessed camera if there is one, otherwise from the body. Past
     * MAX_DISTANCE, the peeker gives up possession and is teleported onto the target.
     */
    private fun leashIfTooFar(peeker: ServerPlayer, target: ServerPlayer) {
        val focus: Entity = peeker.camera ?: peeker
        val sameWorld = focus.level() == target.level()
        // Squared distances avoid a square root. At 70 blocks, 4900 is more than 64 × 64 = 4096,
        // so the peeker is leashed. At 60 blocks, 3600 is within range.
        val tooFar = !sameWorld || focus.distanceToSqr(target) > MAX_DISTANCE * MAX_DISTANCE
        if (!tooFar) return

        try {
            peeker.camera = null
            forceCamera(peeker, peeker)
            if (peeker.isChangingDimension) peeker.hasChangedDimension()
            // The target's position is used with the peeker's own rotation, so the view direction
            // does not jump.
            peeker.teleportTo(
                target.serverLevel(),
                target.x,
                target.y,
                target.z,
                peeker.yRot,
                peeker.xRot
            )
            blockPortals(peeker)
            sendLeashNotice(peeker)
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Peek: failed to leash {} back to {}: {}",
                peeker.gameProfile.name,
                target.gameProfile.name,
                e.message,
            )
        }
    }

    /**
     * Shows the leash message on the action bar, at most once per LEASH_NOTICE_INTERVAL_MS.
     * Example: after a notice at 10,000 ms, a call at 13,000 is dropped and one at 15,000 is
     * shown.
     */
    private fun sendLeashNotice(peeker: ServerPlayer) {
        val now = System.currentTimeMillis()
        val last = lastLeashNoticeAt[peeker.uuid] ?: 0L
        if (now - last < LEASH_NOTICE_INTERVAL_MS) return
        lastLeashNoticeAt[peeker.uuid] = now
        peeker.displayClientMessage(
            Component.translatable("cobblemarket.peek.leash", MAX_DISTANCE.toInt())
                .withStyle(ChatFormatting.YELLOW),
            true,
        )
    }

    @JvmStatic
    fun onPeekerTeleport(
        peeker: ServerPlayer,
        x: Double,
        y: Double,
        z: Double,
    ) {
        // Moves under 0.01 blocks on every axis are ignored.
        if (abs(peeker.x - x) < 0.01 &&
            abs(peeker.y - y) < 0.01 &&
            abs(peeker.z - z) < 0.01
        ) return

        val server = peeker.server ?: return
        val saved = PeekState.get(server)[peeker.uuid] ?: return
        if (!peeker.isSpectator) return
        val camera = peeker.camera ?: return
        if (camera === peeker) return
        if (peeker.serverLevel() !== camera.level()) return
        // The destination is already where the camera is, so no resync is needed.
        if (abs(camera.x - x) < 0.01 &&
            abs(camera.y - y) < 0.01 &&
            abs(camera.z - z) < 0.01
        ) return

        val target = server.playerList.getPlayer(saved.targetUuid) ?: return
        if (peeker.serverLevel() !== target.serverLevel()) return

        // Resync the client to the camera on the next tick.
        pendingPossessResyncAt[peeker.uuid] = server.tickCount + 1
        // The distance is measured from the target, not from the camera. Past MAX_DISTANCE the
        // camera packet is resent for CAMERA_RESEND_TICKS and the peeker gets a leash notice.
        val dx = x - target.x
        val dy = y - target.y
        val dz = z - target.z
        if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE * MAX_DISTANCE) {
            cameraResendUntil[peeker.uuid] = server.tickCount + CAMERA_RESEND_TICKS
            sendLeashNotice(peeker)
        }
    }

    /**
     * Keeps the possessing client's own position on the camera entity. It runs a one-off snap
     * queued by onPeekerTeleport, a snap every CAMERA_RESEND_TICKS, a body or client move when the
     * camera changes chunk, and camera resends during the resend window.
     */
    private fun syncPossessedClientPosition(peeker: ServerPlayer, now: Int) {
        val camera = peeker.camera
        // Not possessing: all possession bookkeeping is dropped.
        if (camera == null || camera === peeker) {
            lastPossessSyncChunk.remove(peeker.uuid)
            cameraResendUntil.remove(peeker.uuid)
            pendingPossessResyncAt.remove(peeker.uuid)
            return
        }
        // A camera in another level is skipped. The dimension check in tick ends such sessions.
        if (peeker.serverLevel() !== camera.level()) return

        val resyncAt = pendingPossessResyncAt[peeker.uuid]
        if (resyncAt != null && now >= resyncAt) {
            pendingPossessResyncAt.remove(peeker.uuid)
            try {
                peeker.connection.teleport(
                    camera.x,
                    camera.y,
                    camera.z,
                    camera.yRot,
                    camera.xRot,
                )
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to resync client position for {}: {}",
                    peeker.gameProfile.name,
                    e.message,
                )
            }
        }

        // Every 20th server tick the client position is set back to the camera, even with nothing
        // queued.
        if (now % CAMERA_RESEND_TICKS == 0) {
            try {
                peeker.connection.teleport(
                    camera.x,
                    camera.y,
                    camera.z,
                    camera.yRot,
                    camera.xRot,
                )
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to periodic-sync client position for {}: {}",
                    peeker.gameProfile.name,
                    e.message,
                )
            }
        }

        // Runs only when the camera chunk differs from the last one handled. That first happens on
        // the first tick after possessTarget, which stored the body's chunk.
        val cameraChunk = camera.chunkPosition()
        val previous = lastPossessSyncChunk.put(peeker.uuid, cameraChunk.toLong())
        if (previous == null || previous != cameraChunk.toLong()) {
            try {
                val bodyChunk = peeker.chunkPosition()
                // If the body is in a different chunk, the whole entity is moved on the server.
                // Otherwise only the client position is corrected.
                if (bodyChunk != cameraChunk) {
                    CobbleMarket.LOGGER.warn(
                        "Peek: possessed body lags behind camera for {} (body {}, camera {}); teleporting body",
                        peeker.gameProfile.name,
                        bodyChunk,
                        cameraChunk,
                    )
                    peeker.teleportTo(
                        peeker.serverLevel(),
                        camera.x,
                        camera.y,
                        camera.z,
                        peeker.yRot,
                        peeker.xRot,
                    )
                } else {
                    peeker.connection.teleport(
                        camera.x,
                        camera.y,
                        camera.z,
                        camera.yRot,
                        camera.xRot,
                    )
                }
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn(
                    "Peek: failed to sync client position for {}: {}",
                    peeker.gameProfile.name,
                    e.message,
                )
            }
            // Example: moving from chunk (10, 4) to (13, 4) is a jump of 3 on x, which is more
            // than 2, so the camera is resent for the next 20 ticks. A missing previous chunk
            // counts as a jump too.
            val previousX = previous?.let { ChunkPos.getX(it) }
            val previousZ = previous?.let { ChunkPos.getZ(it) }
            // A jump of more than two chunks: keep resending the camera for a while.
            if (previousX == null ||
                previousZ == null ||
                abs(cameraChunk.x - previousX) > 2 ||
                abs(cameraChunk.z - previousZ) > 2
            ) {
                cameraResendUntil[peeker.uuid] = now + CAMERA_RESEND_TICKS
            }
        }

        // While the resend window is open the camera packet goes out on every tick. Once it
        // expires the entry is dropped.
        val resendUntil = cameraResendUntil[peeker.uuid]
        if (resendUntil != null) {
            if (now <= resendUntil) {
                forceCamera(peeker, camera)
            } else {
                cameraResendUntil.remove(peeker.uuid)
            }
        }
    }

    /**
     * Finalizes every entry whose dueTick has been reached. Entries are removed first, so one
     * whose session or player is gone is just discarded.
     */
    private fun processPendingFinalizes(server: MinecraftServer, state: PeekState, now: Int) {
        if (pendingFinalizes.isEmpty()) return
        for (peekerUuid in pendingFinalizes.filterValues { now >= it.dueTick }.keys.toList()) {
            val pending = pendingFinalizes.remove(peekerUuid) ?: continue
            val saved = state[peekerUuid] ?: continue
            val peeker = server.playerList.getPlayer(peekerUuid) ?: continue
            // The mode was changed by something else in the meantime, so the session ends without
            // restoring.
            if (!peeker.isSpectator) {
                try {
                    peeker.camera = null
                    forceCamera(peeker, peeker)
                    forceGameModeSync(peeker)
                    scheduleModeResync(peeker)
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn(
                        "Peek: failed to sync client state for {}: {}",
                        peeker.gameProfile.name,
                        e.message,
                    )
                }
                finishCleanup(server, peeker, peekerUuid, pending.reason, pending.notifyPeeker, restored = false)
                continue
            }
            // A failed restore keeps the session and parks it. Until it is released, the tick loop
            // does not stop it again.
            if (!finishRestore(peeker, saved)) {
                blockedCleanup.add(peekerUuid)
                if (pending.notifyPeeker) {
                    notify(peeker, "cobblemarket.peek.restore_failed", ChatFormatting.RED)
                }
                continue
            }
            finishCleanup(
                server,
                peeker,
                peekerUuid,
                pending.reason,
                pending.notifyPeeker,
                restored = true,
            )
        }
    }

    /**
     * Runs when a player joins. If they have a saved session, any earlier block is lifted and
     * handling is queued CRASH_RECOVERY_DELAY_TICKS later.
     */
    fun onPlayerJoin(player: ServerPlayer) {
        val server = player.server
        // Night vision is tracked in memory only, so a rejoining player starts without the
        // refresh.
        nightVisionPeekers.remove(player.uuid)
        val state = PeekState.get(server)
        if (state[player.uuid] == null) return

        blockedCleanup.remove(player.uuid)
        // The saved session is handled a few ticks later in tick().
        pendingRestores[player.uuid] = server.tickCount + CRASH_RECOVERY_DELAY_TICKS

        // A player still in spectator is told the peek is active until the queued restore runs.
        if (player.isSpectator) {
            PeekNetwork.sendActive(player, true)
        }
    }

    /**
     * Drops the leaving player's queued work, then stops every session that was watching them.
     * Their own session, if any, stays in PeekState for the next login.
     */
    fun onPlayerDisconnect(player: ServerPlayer) {
        val server = player.server
        pendingRestores.remove(player.uuid)
        pendingModeSyncs.remove(player.uuid)
        lastLeashNoticeAt.remove(player.uuid)
        pendingFinalizes.remove(player.uuid)
        blockedCleanup.remove(player.uuid)
        val affected = PeekState.get(server).all()
            .filterValues { it.targetUuid == player.uuid }
            .keys.toList()
        for (peekerUuid in affected) {
            stopInternal(server, peekerUuid, StopReason.TARGET_OFFLINE, notifyPeeker = true)
        }
    }

    /**
     * Stops every session that was watching the dead player, with TARGET_DEAD.
     */
    fun onPlayerDeath(player: ServerPlayer) {
        val server = player.server
        val affected = PeekState.get(server).all()
            .filterValues { it.targetUuid == player.uuid }
            .keys.toList()
        for (peekerUuid in affected) {
            stopInternal(server, peekerUuid, StopReason.TARGET_DEAD, notifyPeeker = true)
        }
    }

    /**
     * Restores every online peeker at once, because later ticks will not run. The PeekState
     * entries are not removed here, so on the next login runPendingRestore finds a non-spectator
     * and discards the entry.
     */
    fun onServerStopping(server: MinecraftServer) {
        val state = PeekState.get(server)
        for ((peekerUuid, saved) in state.all()) {
            val peeker = server.playerList.getPlayer(peekerUuid) ?: continue
            restoreNow(server, peeker, saved)
        }
        pendingFinalizes.clear()
        pendingModeSyncs.clear()
        pendingRestores.clear()
        blockedCleanup.clear()
    }

    /**
     * A peeker who is still spectating is restored through the normal stop with RECOVERED.
     * Otherwise the saved session is dropped without restoring anything.
     */
    private fun runPendingRestore(server: MinecraftServer, player: ServerPlayer) {
        val state = PeekState.get(server)
        if (state[player.uuid] == null) return

        if (player.isSpectator) {
            CobbleMarket.LOGGER.info(
                "Peek: restoring {} after reconnect / crash",
                player.gameProfile.name,
            )
            stopInternal(server, player.uuid, StopReason.RECOVERED, notifyPeeker = true)
        } else {
            // No longer a spectator: the saved session is stale.
            CobbleMarket.LOGGER.info(
                "Peek: discarding stale session for {} (current mode {})",
                player.gameProfile.name,
                player.gameMode.gameModeForPlayer.name,
            )
            state.remove(player.uuid)
            state.saveNow(server)
        }
    }

    /**
     * Sends a translated message with the given colour to chat, not the action bar.
     */
    private fun notify(player: ServerPlayer, key: String, color: ChatFormatting, vararg args: Any) {
        player.displayClientMessage(
            Component.translatable(key, *args).withStyle(color),
            false,
        )
    }

    /**
     * Display text for a level, used in the other-dimension refusal message.
     */
    private fun dimensionText(world: ServerLevel): Component = DimensionText.of(world)
}
