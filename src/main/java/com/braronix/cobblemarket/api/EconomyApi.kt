/*
 * Reports balances and takes payments in two currencies for callers outside the market, sending
 * PRIMARY to CurrencyHandler and POINTS to the per-server PointsState. balance returns both as
 * Long, and canAfford builds on it. charge does not call canAfford: it checks the balance itself,
 * then removes the funds and maps each outcome to a ChargeResult. Only POINTS deductions are
 * written to the points audit log.
 */
package com.braronix.cobblemarket.api

import com.braronix.cobblemarket.config.CurrencyHandler
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsAuditLogger
import com.braronix.cobblemarket.currency.PointsLogType
import com.braronix.cobblemarket.currency.PointsState
import net.minecraft.server.level.ServerPlayer
import java.math.BigInteger

/**
 * 面向其它 Mod 的经济访问入口。
 *
 * 提供 [balance] / [canAfford] / [charge] 查询与扣款。
 */
object EconomyApi {
    fun balance(player: ServerPlayer, currency: MarketCurrency): Long = when (currency) {
        // The primary balance is a BigInteger, so it is clamped before toLong; a balance larger
        // than Long.MAX_VALUE is reported as Long.MAX_VALUE instead of wrapping.
        MarketCurrency.PRIMARY -> CurrencyHandler.getBalance(player)
            .min(BigInteger.valueOf(Long.MAX_VALUE)).toLong()
        MarketCurrency.POINTS -> PointsState.get(player.server).getBalance(player.uuid)
    }

    fun canAfford(player: ServerPlayer, amount: Long, currency: MarketCurrency): Boolean {
        // Zero or negative amounts are always affordable, which matches charge returning SUCCESS
        // for them without touching any balance.
        if (amount <= 0L) return true
        return balance(player, currency) >= amount
    }

    /**
     * 为其它 Mod 的付费服务扣款。
     */
    fun charge(
        player: ServerPlayer,
        amount: Long,
        currency: MarketCurrency,
        detailZh: String,
        detailEn: String = detailZh,
    ): ChargeResult {
        if (amount <= 0L) return ChargeResult.SUCCESS
        return when (currency) {
            MarketCurrency.PRIMARY -> {
                // CurrencyHandler.remove takes an Int, so an amount such as 3,000,000,000 is
                // rejected here before toInt could truncate it.
                if (amount > Int.MAX_VALUE) return ChargeResult.AMOUNT_TOO_LARGE
                // The comparison is done in BigInteger, so large balances are compared exactly; a
                // false from remove is also reported as INSUFFICIENT_FUNDS.
                if (CurrencyHandler.getBalance(player) < BigInteger.valueOf(amount)) {
                    ChargeResult.INSUFFICIENT_FUNDS
                } else if (CurrencyHandler.remove(player, amount.toInt())) {
                    ChargeResult.SUCCESS
                } else {
                    ChargeResult.INSUFFICIENT_FUNDS
                }
            }
            MarketCurrency.POINTS -> {
                val state = PointsState.get(player.server)
                // A false result from removeBalance, even after this check passed, is also
                // reported as insufficient funds, and nothing is logged.
                if (state.getBalance(player.uuid) < amount) {
                    ChargeResult.INSUFFICIENT_FUNDS
                } else if (state.removeBalance(player.uuid, amount)) {
                    // Logged only after the removal succeeds; balanceAfter is read after the
                    // deduction, and the player's own name fills operatorName.
                    PointsAuditLogger.log(
                        type = PointsLogType.TAKE,
                        targetUuid = player.uuid,
                        targetName = player.name.string,
                        amount = amount,
                        balanceAfter = state.getBalance(player.uuid),
                        operatorName = player.name.string,
                        detail = detailZh,
                        detailEn = detailEn,
                    )
                    ChargeResult.SUCCESS
                } else {
                    ChargeResult.INSUFFICIENT_FUNDS
                }
            }
        }
    }

    enum class ChargeResult {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        AMOUNT_TOO_LARGE,
    }
}
