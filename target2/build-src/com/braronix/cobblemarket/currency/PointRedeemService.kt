package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 积分码兑换服务。
 * 优先用 [ExternalPointCode] 验签；否则按存档中的兑换码使用。
 */
object PointRedeemService {

    // 同一玩家兑换请求的节流间隔
    private const val THROTTLE_MS = 3000L

    // 失败锁定：10 分钟内累计 8 次失败 → 锁 10 分钟
    private const val WINDOW_MS = 10 * 60_000L
    /**
     * Counts failures within WINDOW_MS; the eighth inside ten minutes sets a ten-minute lock.
     */
    private const val MAX_FAILURES = 8
    private const val LOCK_MS = 10 * 60_000L

    /** 返回某玩家是否处于兑换锁定中（>当前时刻的到期时间），否则 null。 */
    fun lockedUntil(playerUuid: UUID, now: Long): Long? {
        val until = lockedUntil[playerUuid] ?: return null
        return if (now < until) until else {
            // An expired lock is dropped on read, so no separate cleanup is needed.
            lockedUntil.remove(playerUuid)
            null
        }
    }

    fun redeem(server: MinecraftServer, player: ServerPlayer, rawCode: String): RedeemOutcome {
        val now = System.currentTimeMillis()
        // The lock is checked before the throttle, so a locked player gets Locked rather than
        // Throttled.
        if (lockedUntil(player.uuid, now) != null) return RedeemOutcome.Locked
        if (!RequestThrottle.allowNotify(player, "points_redeem", THROTTLE_MS)) return RedeemOutcome.Throttled

        val state = PointCodeState.get(server)

        // 1) 优先：带签名的外部兑换码
        ExternalPointCode.verify(
            rawCode, CobbleMarketConfig.pointsExternalSecret, now, CobbleMarketConfig.pointsExternalMaxDays
        )?.let { code ->
            if (!state.markSerialUsed(code.serial)) return invalid(player.uuid, now)
            val pts = PointsState.get(server)
            val after = pts.addBalance(player.uuid, code.amount)
            PointsAuditLogger.log(
                PointsLogType.REDEEM, player.uuid, player.name.string, code.amount, after,
                player.name.string, "外部码 serial=${code.serial}", "External code serial=${code.serial}"
            )
            // History write failures are caught inside remember, so a granted balance is never
            // undone by them.
            remember(server, player, code.amount, after, now)
            // Any success clears the failure history, restarting the lockout count.
            failures.remove(player.uuid)
            return RedeemOutcome.Success(code.amount, after)
        }

        // 2) 其次：存档中的兑换码
        val code = PointCodes.normalize(rawCode)?.let { state.find(it) }
        // Unknown, used-up, expired and other-player codes all give the same Invalid result and
        // count toward lockout.
        if (code == null || code.isExhausted() || code.isExpired(now) ||
            (code.boundPlayer != null && code.boundPlayer != player.uuid)
        ) {
            return invalid(player.uuid, now)
        }
        // The redemption is recorded before the balance is credited.
        state.recordRedemption(code, player.uuid, player.name.string, now)
        val pts = PointsState.get(server)
        val after = pts.addBalance(player.uuid, code.amount)
        PointsAuditLogger.log(
            PointsLogType.REDEEM, player.uuid, player.name.string, code.amount, after,
            player.name.string, "兑换码 ${PointCodes.format(code.code)}", "Code ${PointCodes.format(code.code)}"
        )
        remember(server, player, code.amount, after, now)
        failures.remove(player.uuid)
        return RedeemOutcome.Success(code.amount, after)
    }

    /**
     * Shared across server threads; each player's list is guarded by synchronizing on the list
     * itself.
     */
    private val failures = ConcurrentHashMap<UUID, MutableList<Long>>()
    private val lockedUntil = ConcurrentHashMap<UUID, Long>()

    private fun remember(server: MinecraftServer, player: ServerPlayer, amount: Long, balanceAfter: Long, now: Long) {
        try {
            PointRecordState.get(server).append(
                player.uuid,
                PointRecord(amount = amount, balanceAfter = balanceAfter, at = now)
            )
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to append point record: {}", e.message)
        }
    }

    private fun invalid(playerUuid: UUID, now: Long): RedeemOutcome {
        recordFailure(playerUuid, now)
        return RedeemOutcome.Invalid
    }

    private fun recordFailure(playerUuid: UUID, now: Long) {
        val list = failures.computeIfAbsent(playerUuid) { mutableListOf() }
        synchronized(list) {
            // Failures older than the window are dropped before counting.
            list.removeIf { now - it > WINDOW_MS }
            list.add(now)
            if (list.size >= MAX_FAILURES) {
                lockedUntil[playerUuid] = now + LOCK_MS
                // Cleared on lock, so after it expires the player again needs eight failures to be
                // locked.
                list.clear()
            }
        }
    }
}
