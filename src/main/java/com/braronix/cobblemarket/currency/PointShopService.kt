/*
 * Runs point top-up orders from start to finish. A player creates an order for a configured tier
 * and claims payment, or cancels it. A server owner then grants the points or rejects the order.
 * Each step loads the order through PointOrderState, checks ownership and status, changes the
 * order, writes a log entry and requests a save. Expired unpaid orders are voided in two ways: on
 * demand in createOrder and markPaid, and in a background pass that tick runs at most once a
 * minute.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.market.OfflineMessageState
import com.braronix.cobblemarket.network.sendSound
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.util.PersistHelper
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import java.util.UUID

object PointShopService {

    /**
     * Extra time allowed after an order's expireAt before it is voided: 30 × 60 × 1000 = 1,800,000
     * ms.
     */
    private const val PAYMENT_GRACE_MS: Long = 30L * 60L * 1000L
    private const val KEEP_FINISHED_DAYS: Long = 90L
    private const val SCAN_INTERVAL_MS: Long = 60_000L
    private const val MAX_ACTIVE_ORDERS: Int = 3

    /**
     * Held in memory only and shared by every caller of this object. A value of 0 lets the next
     * tick scan at once.
     */
    private var lastScanAt: Long = 0L

    fun reset() { lastScanAt = 0L }

    /** 创建订单：校验功能开关/档位/主动订单上限，先作废超时订单，再生成订单。 */
    fun createOrder(server: MinecraftServer, playerUuid: UUID, playerName: String, tierIndex: Int): PointShopResult {
        if (!CobbleMarketConfig.pointsEnabled || !CobbleMarketConfig.pointsShopEnabled) {
            return PointShopResult.Failure(PointShopError.DISABLED)
        }
        val tier = CobbleMarketConfig.pointsShopTiers.getOrNull(tierIndex)
            ?: return PointShopResult.Failure(PointShopError.NO_TIER)
        val state = PointOrderState.get(server)
        val now = System.currentTimeMillis()
        // Expired orders are voided before the cap check, so stale unpaid orders do not use up the
        // player's slots.
        state.voidExpired(now, PAYMENT_GRACE_MS)
        // With 3 active orders the fourth is refused. Once one of them is cancelled, voided or
        // finished, a new order fits again.
        if (state.activeOrdersOf(playerUuid).size >= MAX_ACTIVE_ORDERS) {
            return PointShopResult.Failure(PointShopError.TOO_MANY_ACTIVE)
        }
        // A tier with a blank QR image falls back to the global pay image. If create returns null,
        // nothing is logged or saved.
        val order = state.create(
            playerUuid, playerName,
            tierName = tier.name,
            baseCents = tier.priceCents,
            points = tier.points,
            timeoutMinutes = CobbleMarketConfig.pointsShopOrderTimeoutMinutes,
            qrFile = tier.qr.ifBlank { CobbleMarketConfig.pointsShopPayQrImage },
            now = now
        ) ?: return PointShopResult.Failure(PointShopError.GENERATE_FAILED)
        PointOrderLogger.log(PointOrderLogType.CREATE, order, playerName, "档位 ${tier.name}", "Tier ${tier.name}")
        PersistHelper.requestSave(server)
        return PointShopResult.Success(order)
    }

    /** 声称已支付：仅订单本人；按宽限期再确认超时。 */
    fun markPaid(server: MinecraftServer, playerUuid: UUID, orderNo: String): PointShopResult {
        val state = PointOrderState.get(server)
        val order = state.find(orderNo) ?: return PointShopResult.Failure(PointShopError.NOT_FOUND)
        if (order.playerUuid != playerUuid) return PointShopResult.Failure(PointShopError.NOT_OWNER)
        val now = System.currentTimeMillis()
        // The timeout check runs before the status check, so an expired unpaid order reports
        // EXPIRED rather than BAD_STATUS. Example: with expireAt at 10:00, a claim at 10:20 is
        // still accepted, but a claim at 10:31 voids the order.
        if (order.status == PointOrderStatus.PENDING_PAYMENT && now - PAYMENT_GRACE_MS > order.expireAt) {
            state.markVoid(order, PointOrderVoidReason.TIMEOUT, null, now)
            PointOrderLogger.log(PointOrderLogType.VOID_TIMEOUT, order, "服务器（超时）", "", "Server (timeout)")
            PersistHelper.requestSave(server)
            return PointShopResult.Failure(PointShopError.EXPIRED)
        }
        if (order.status != PointOrderStatus.PENDING_PAYMENT) return PointShopResult.Failure(PointShopError.BAD_STATUS)
        state.markPaid(order, now)
        PointOrderLogger.log(PointOrderLogType.PAID, order, order.playerName)
        PersistHelper.requestSave(server)
        // Runs only after the paid state is recorded and a save is requested.
        notifyOwnersNewOrder(server, order)
        return PointShopResult.Success(order)
    }

    /** 有新充值待确认：提醒所有在线的服主。 */
    private fun notifyOwnersNewOrder(server: MinecraftServer, order: PointOrder) {
        val msg = Component.translatable(
            "cobblemarket.points.shop.new_order",
            order.playerName, order.tierName, moneyLabel(order.payCents), PointOrderNumbers.format(order.orderNo)
        ).withStyle(ChatFormatting.GOLD)
        // Only owners who are online at this moment see the message. Nothing is queued for offline
        // owners.
        server.playerList.players.filter { MarketPermissions.isServerOwner(it) }.forEach { it.displayClientMessage(msg, false) }
    }

    /** 玩家取消：仅订单本人，且仅待付款/待确认订单。 */
    fun cancelOrder(server: MinecraftServer, playerUuid: UUID, orderNo: String): PointShopResult {
        val state = PointOrderState.get(server)
        val order = state.find(orderNo) ?: return PointShopResult.Failure(PointShopError.NOT_FOUND)
        if (order.playerUuid != playerUuid) return PointShopResult.Failure(PointShopError.NOT_OWNER)
        // Unlike markPaid, cancelling does not check for timeout. Any order that isActive accepts
        // can be voided by its owner.
        if (!order.isActive()) return PointShopResult.Failure(PointShopError.BAD_STATUS)
        state.markVoid(order, PointOrderVoidReason.PLAYER_CANCEL, null, System.currentTimeMillis())
        PointOrderLogger.log(PointOrderLogType.VOID_PLAYER, order, order.playerName)
        PersistHelper.requestSave(server)
        return PointShopResult.Success(order)
    }

    /** 服主发放：操作者不能是订单本人；状态须为待确认；给积分 + 入账日志 + 在线放音效。 */
    fun confirm(server: MinecraftServer, operatorUuid: UUID?, operatorName: String, orderNo: String): PointShopResult {
        val state = PointOrderState.get(server)
        val order = state.find(orderNo) ?: return PointShopResult.Failure(PointShopError.NOT_FOUND)
        // 操作者不能是下单人本人
        if (operatorUuid != null && order.playerUuid == operatorUuid) {
            return PointShopResult.Failure(PointShopError.BAD_STATUS)
        }
        if (order.status != PointOrderStatus.PENDING_CONFIRM) return PointShopResult.Failure(PointShopError.BAD_STATUS)
        val now = System.currentTimeMillis()
        // The order is marked granted and a save is requested before the balance is credited
        // below.
        state.markGranted(order, operatorName, now)
        PointOrderLogger.log(PointOrderLogType.GRANT, order, operatorName)
        PersistHelper.requestSave(server)
        val pState = PointsState.get(server)
        // The balance returned after the addition is recorded in the audit entry.
        val newBalance = pState.addBalance(order.playerUuid, order.points)
        PointsAuditLogger.log(
            PointsLogType.SHOP_CONFIRM, order.playerUuid, order.playerName,
            order.points, newBalance, operatorName,
            "充值发放：订单 ${order.orderNo}（档位 ${order.tierName}，实付 ${formatCents(order.payCents)}）",
            "Top-up: order ${order.orderNo} (tier ${order.tierName}, paid ${formatCents(order.payCents)})"
        )
        // The sound plays only if the player is online. The text notice below goes through
        // OfflineMessageState whether or not they are online.
        server.playerList.getPlayer(order.playerUuid)?.let { it.sendSound("points_in") }
        val granted = Component.translatable(
            "cobblemarket.points.shop.granted",
            CurrencyService.amountText(order.points, MarketCurrency.POINTS), PointOrderNumbers.format(order.orderNo)
        ).withStyle(ChatFormatting.GREEN)
        OfflineMessageState.notify(server, order.playerUuid, granted)
        return PointShopResult.Success(order)
    }

    /** 服主拒绝：作废订单并通知玩家。 */
    fun reject(server: MinecraftServer, operatorName: String, orderNo: String): PointShopResult {
        val state = PointOrderState.get(server)
        val order = state.find(orderNo) ?: return PointShopResult.Failure(PointShopError.NOT_FOUND)
        // There is no operator identity check here. Any active order can be voided.
        if (!order.isActive()) return PointShopResult.Failure(PointShopError.BAD_STATUS)
        state.markVoid(order, PointOrderVoidReason.OPERATOR, operatorName, System.currentTimeMillis())
        PointOrderLogger.log(PointOrderLogType.VOID_OPERATOR, order, operatorName)
        PersistHelper.requestSave(server)
        val notice = Component.translatable("cobblemarket.points.shop.rejected", PointOrderNumbers.format(order.orderNo))
            .withStyle(ChatFormatting.RED)
        OfflineMessageState.notify(server, order.playerUuid, notice)
        return PointShopResult.Success(order)
    }

    /** 清理 90 天前的已终结订单。 */
    fun purgeFinished(server: MinecraftServer): Int {
        // Returns how many orders were removed. A save is requested only when that count is above
        // zero.
        val removed = PointOrderState.get(server).purgeFinished(System.currentTimeMillis(), KEEP_FINISHED_DAYS)
        if (removed > 0) PersistHelper.requestSave(server)
        return removed
    }

    /** 节流自维护：每 60s 把超时待付款标 VOID、清理 90 天前已终结。 */
    fun tick(server: MinecraftServer) {
        val now = System.currentTimeMillis()
        // Calls that come less than 60,000 ms after the last scan return at once. lastScanAt is
        // updated before the work is queued, so repeated calls do not queue it twice.
        if (now - lastScanAt < SCAN_INTERVAL_MS) return
        lastScanAt = now
        // The scan is queued to run on the server thread and uses the time captured above, not the
        // time it actually runs.
        server.execute {
            val state = PointOrderState.get(server)
            val voided = state.voidExpired(now, PAYMENT_GRACE_MS)
            val purged = state.purgeFinished(now, KEEP_FINISHED_DAYS)
            if (voided > 0 || purged > 0) {
                PersistHelper.requestSave(server)
                CobbleMarket.LOGGER.info("Point orders: {} expired voided, {} finished purged", voided, purged)
            }
        }
    }

    /**
     * Splits cents into whole and fractional parts and pads the fraction to two digits: 12345
     * becomes "123.45" and 5 becomes "0.05".
     */
    fun formatCents(cents: Long): String = "${cents / 100}." + (cents % 100).toString().padStart(2, '0')

    fun moneyLabel(cents: Long): String {
        val unit = CobbleMarketConfig.pointsShopCurrencyLabel
        // An empty currency label gives the bare number with no trailing space.
        return if (unit.isEmpty()) formatCents(cents) else "${formatCents(cents)} $unit"
    }
}
